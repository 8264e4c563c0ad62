package dssy;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.ShareForVipActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** After a share link is submitted: clears the field and says so, or shows why it was refused. */
public final class SubmitStateCallback implements Function1<Object, Unit> {
	private final ShareForVipActivity activity;

	public SubmitStateCallback(final ShareForVipActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final Object result) {
		activity.dismissLoading();
		if (result instanceof Throwable) {
			activity.showError((Throwable) result);
		} else {
			activity.binding.edtSfvSubmit.setText("");
			activity.showToast(activity.getString(R.string.sfv_submitted));
		}
		return Unit.INSTANCE;
	}
}
