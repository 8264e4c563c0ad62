/*
 * Fits the share screen's video surface inside its parent frame at the video's aspect ratio once
 * the player has prepared, then starts it looping. The player comes from the activity's
 * MediaPlayService and the surface from its binding.
 */
package dssy;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;

import com.zenratix.dashen.ui.activity.ShareMaterialActivity;

/** A material's video prepared: fits the surface to the video's shape in its frame, then plays it. */
public final class MaterialPlaybackListener implements PlayListener {
	private final ShareMaterialActivity activity;

	public MaterialPlaybackListener(final ShareMaterialActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPrepared(final int duration) {
		final MediaPlayer player = activity.getMediaPlayService().mediaPlayer;
		final View frame = (View) activity.binding.svSm.getParent();
		final ViewGroup.LayoutParams lp = activity.binding.svSm.getLayoutParams();
		if (player.getVideoWidth() > 0 && player.getVideoHeight() > 0) {
			// The smaller ratio wins so the whole video fits: a 1080x1920 frame and a 1920x1080
			// video give 0.5625, hence a 1080x608 surface.
			final float scale = Math.min(frame.getWidth() / (float) player.getVideoWidth(), frame.getHeight() / (float) player.getVideoHeight());
			lp.width = Math.round(player.getVideoWidth() * scale);
			lp.height = Math.round(player.getVideoHeight() * scale);
		} else {
			// A size of zero, as for media with no video track, leaves the surface filling its
			// frame.
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		activity.binding.svSm.setLayoutParams(lp);
		player.setLooping(true);
		player.start();
	}
}
