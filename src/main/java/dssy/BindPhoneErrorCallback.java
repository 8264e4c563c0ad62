package dssy;

import com.zenratix.dashen.R;
import com.zenratix.dashen.ui.activity.BindPhoneActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Sending the SMS code: closes the loading dialog, and says so when the code could not be sent. */
public final class BindPhoneErrorCallback implements Function1<Boolean, Unit> {
	private final BindPhoneActivity activity;

	public BindPhoneErrorCallback(final BindPhoneActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final Boolean sent) {
		activity.dismissLoading();
		if (!sent) {
			activity.showToast(activity.getString(R.string.error_network));
		}
		return Unit.INSTANCE;
	}
}
