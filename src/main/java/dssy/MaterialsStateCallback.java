package dssy;

import com.zenratix.dashen.ui.activity.ShareMaterialActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Shows a share material once they are loaded (there must be one), or the error. */
public final class MaterialsStateCallback implements Function1<Object, Unit> {
	private final ShareMaterialActivity activity;

	public MaterialsStateCallback(final ShareMaterialActivity activity) {
		this.activity = activity;
	}

	@Override
	public Unit invoke(final Object result) {
		if (result instanceof Throwable) {
			activity.showError((Throwable) result);
		} else if (!((List) result).isEmpty()) {
			activity.onShareMaterials((List) result);
		}
		return Unit.INSTANCE;
	}
}
