/*
 * Routes the material screen's taps by a selector fixed at construction, each acting on the
 * material at the activity's current index. The taps copy its text to the clipboard, call
 * showCurrentMaterial, or save its media through the activity's media cache.
 */
package dssy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import com.zenratix.dashen.R;
import com.zenratix.dashen.entity.ShareMaterial;
import com.zenratix.dashen.ui.activity.ShareMaterialActivity;

/** Clicks of ShareMaterialActivity: 0 copy the material's text, 1 show another, 2 save its media. */
public final class ShareMaterialClickListener implements View.OnClickListener {
	private final ShareMaterialActivity activity;
	private final int selector;

	public ShareMaterialClickListener(final ShareMaterialActivity activity, final int selector) {
		this.activity = activity;
		this.selector = selector;
	}

	@Override
	public void onClick(final View v) {
		// A negative index means no material is chosen, so every button does nothing. Otherwise
		// the index must lie within shareMaterials.
		if (activity.currentIndex < 0) {
			return;
		}
		final ShareMaterial material = (ShareMaterial) activity.shareMaterials.get(activity.currentIndex);
		// A selector outside 0 to 2 matches no case, so the tap does nothing.
		switch (selector) {
			case 0:
				// The clip's label is the word text, and its content is only the material's text.
				activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("text", material.getText()));
				activity.showToast(activity.getString(R.string.sm_copied));
				break;
			case 1:
				activity.showCurrentMaterial();
				break;
			case 2:
				activity.mediaCache.save(activity, material.getMediaUrl(), activity.getString(R.string.sm_saved));
				break;
		}
	}
}
