/*
 * Binds the share screen's player to the surface only while the surface exists, so video frames
 * have somewhere to go; size changes need no action.
 */
package dssy;

import android.view.SurfaceHolder;

import com.zenratix.dashen.ui.activity.ShareMaterialActivity;

/** Shows the material's video on the surface while it exists. */
public final class MaterialSurfaceCallback implements SurfaceHolder.Callback {
	private final ShareMaterialActivity activity;

	public MaterialSurfaceCallback(final ShareMaterialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		activity.getMediaPlayService().mediaPlayer.setDisplay(holder);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		// Detaching here keeps the player from drawing to a surface that is being destroyed.
		activity.getMediaPlayService().mediaPlayer.setDisplay(null);
	}
}
