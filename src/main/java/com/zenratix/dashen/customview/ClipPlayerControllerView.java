/*
 * Player controls for picking a clip: a thumbnail strip with a moving progress line, a clipping
 * view whose start and end percents mark the selection, and texts for the start, end and selected
 * length. Child views are looked up in onFinishInflate, and a SimpleExoPlayer attached through
 * setPlayer reports to ComponentListener, which calls updateProgress and updatePositionText.
 * updateProgress starts or cancels an animator that moves the line at playback speed, stopping and
 * pausing at the end percent. Dragging a border pauses the player and seeks after 30 ms, and
 * getTimeClipping returns the selection in milliseconds.
 */
package com.zenratix.dashen.customview;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.ui.bundle.compat.OnScrollBorderListener;
import android.ui.bundle.compat.ThumbnailView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;
import com.zenratix.dashen.R;

import java.util.Formatter;
import java.util.Locale;

public class ClipPlayerControllerView extends FrameLayout {
    private static final String TAG = ClipPlayerControllerView.class.getSimpleName();

    /**
     * Its start and end percents are multiplied by the content duration to give millisecond
     * positions throughout this class.
     */
    private ThumbnailView clippingView;
    private View line;
    private TextView tvStart;
    private TextView tvEnd;
    private ImageView thumbnailImage;

    private SimpleExoPlayer player;

    /**
     * Seeks to the selection start; with a 60000 ms duration and a start percent of 0.25 it seeks
     * to 15000. It is posted with a delay so that repeated border scrolls collapse into one seek.
     */
    private final Runnable seekToStart = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                player.seekTo((long) (player.getContentDuration() * clippingView.getStartPercent()));
            }
        }
    };
    /**
     * Counterpart of seekToStart for the end percent, posted the same way.
     */
    private final Runnable seekToEnd = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                player.seekTo((long) (player.getContentDuration() * clippingView.getEndPercent()));
            }
        }
    };
    private TextView tvSelectedDuration;
    /**
     * Util.getStringForTime writes into formatBuilder through formatter, so this pair is reused
     * for every time text.
     */
    private final StringBuilder formatBuilder;
    private final Formatter formatter;
    /**
     * One listener instance serves every player, so setPlayer can remove exactly the listener it
     * added.
     */
    private final ComponentListener componentListener;

    public ClipPlayerControllerView(Context context) {
        this(context, null);
    }

    public ClipPlayerControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipPlayerControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());
        componentListener = new ComponentListener();
    }

    /**
     * Child views come from the inflated layout; until this runs they are null, and setThumbnail
     * and setClippingView dereference them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvStart = findViewById(R.id.tv_start);
        thumbnailImage = findViewById(R.id.thumbnail_image);
        clippingView = findViewById(R.id.clipping_view);
        tvEnd = findViewById(R.id.tv_end);
        line = findViewById(R.id.line);
        tvSelectedDuration = findViewById(R.id.tv_selected_duration);
    }

    private final class ComponentListener implements Player.EventListener, View.OnClickListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged:" + playbackState);
            // State and speed changes both restart or stop the line animation, since its duration
            // depends on position, state and speed.
            updateProgress();
            updatePositionText();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Log.i(TAG, "onPlaybackParametersChanged:" + playbackParameters);
            updateProgress();
            updatePositionText();
        }

        @Override
        public void onSeekProcessed() {
            Log.i(TAG, "onSeekProcessed:");
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick:" + v.toString());
            if (v.getId() == R.id.btn_play) {
                // Toggles on isPlaying, and the button's selected state follows the requested play
                // state; while buffering isPlaying is false, so a tap then requests play rather
                // than pause.
                if (player.isPlaying()) {
                    player.setPlayWhenReady(false);
                    v.setSelected(false);
                } else {
                    player.setPlayWhenReady(true);
                    v.setSelected(true);
                }
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {

        }
    }

    public void setPlayer(SimpleExoPlayer player) {
        // Same player: return early so the listener is not added twice.
        if (this.player == player) {
            return;
        }
        if (this.player != null) {
            this.player.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
    }

    public void setClippingView(Drawable clippingViewBitmap) {
        // progressStart and getTimeClipping act only while the clipping view is visible, so this
        // call enables both.
        clippingView.setVisibility(View.VISIBLE);
        setThumbnail(clippingViewBitmap);
        clippingView.setOnScrollBorderListener(new OnScrollBorderListener() {
            @Override
            public void OnScrollBorder(float velocityX, float velocityY) {
                Log.i(TAG, String.format("clippingView OnScrollBorder: %s,%s", velocityX, velocityY));
                if (player != null) {
                    player.setPlayWhenReady(false);
                }
                updatePositionText();
                // Both pending seeks are removed first so only the latest border move, 30 ms after
                // scrolling stops arriving, triggers a seek; positive velocityX seeks to the start
                // percent, any other value to the end percent.
                clippingView.removeCallbacks(seekToStart);
                clippingView.removeCallbacks(seekToEnd);
                if (velocityX > 0) {
                    clippingView.postDelayed(seekToStart, 30);
                } else {
                    clippingView.postDelayed(seekToEnd, 30);
                }
            }

            @Override
            public void onScrollStateChange(float velocityX, float velocityY) {
                clippingView.removeCallbacks(seekToEnd);
                clippingView.removeCallbacks(seekToStart);
                // Both branches seek to the selection start and resume playback.
                if (velocityX > 0) {
                    long position = (long) (player.getContentDuration() * clippingView.getStartPercent());
                    Log.i(TAG, String.format("clippingView onScrollStateChange: seek to %d", position));
                    player.seekTo(position);
                    player.setPlayWhenReady(true);
                } else {
                    long position = (long) (player.getContentDuration() * clippingView.getStartPercent());
                    Log.i(TAG, String.format("clippingView onScrollStateChange: seek to %d", position));
                    player.seekTo(position);
                    player.setPlayWhenReady(true);
                }
                updatePositionText();
            }
        });
        // Re-runs the texts whenever the clipping view is laid out again.
        clippingView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                Log.i(TAG, "clippingView onLayoutChange");
                updatePositionText();
            }
        });
    }

    public void setThumbnail(Drawable thumbnailBitmap) {
        // Shows the progress line and lets a player already ready and playing start its animation.
        line.setVisibility(View.VISIBLE);
        thumbnailImage.setImageDrawable(thumbnailBitmap);
        Log.i(TAG, "setThumbnail updateProgress");
        updateProgress();
    }


    /**
     * Cancels any running animation, then animates the line linearly from the current position to
     * the full thumbnail width over the remaining playback time. With duration 10000, position
     * 2500, speed 2.0 and width 400, remaining time is 5000 - 1250 = 3750 ms and the line moves
     * from x 100 to 400.
     */
    private void progressStart() {
        if (player == null) {
            return;
        }
        progressStop();
        long duration = player.getContentDuration();
        long position = player.getCurrentPosition();
        // ExoPlayer reports an unknown duration as a negative value, which would give a
        // meaningless position ratio.
        if (duration < 0) {
            return;
        }
        PlaybackParameters parameters = player.getPlaybackParameters();
        long remainingTimeMs = (long) (duration / parameters.speed) - (long) (position / parameters.speed);
        int right = thumbnailImage.getWidth();
        // Width is 0 before layout, and there is then no strip to move the line across.
        if (right == 0) {
            return;
        }
        int startX = (int) (1.0f * position / duration * right);
        if (clippingView != null && clippingView.getVisibility() == View.VISIBLE) {
            Log.i(TAG, String.format("progressStart line transX:  %d,%d", startX, right));
            final ObjectAnimator animator = ObjectAnimator.ofFloat(line, "translationX", startX, right);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) (animation.getAnimatedValue());
                    float r = clippingView.getEndPercent() * thumbnailImage.getWidth();
                    // Stops and pauses once the line reaches the end percent of the width, e.g.
                    // 320 for an end percent of 0.8 on a 400-pixel strip; an r of 0 disables the
                    // check.
                    if (r > 0 && value >= r) {
                        animation.cancel();
                        player.setPlayWhenReady(false);
                    }
                }
            });
            AnimatorSet set = new AnimatorSet();
            // Stored as the line's tag so progressStop can find and cancel this set later.
            line.setTag(set);
            set.setInterpolator(new LinearInterpolator());
            set.setDuration(remainingTimeMs).play(animator);
            set.start();
        }
    }

    /**
     * Each text is a time plus milliseconds. For example, 75250 ms is formatted as 75000 followed
     * by ".250". %03d pads to three digits, so 5 ms shows ".005". With no player, the duration is 0 and every
     * text shows zero.
     */
    private void updatePositionText() {
        long duration = player == null ? 0 : player.getContentDuration();
        // Nothing is shown for an unknown (negative) duration or before the texts are inflated.
        if (duration < 0 || tvStart == null || tvEnd == null) {
            return;
        }
        if (clippingView != null && tvSelectedDuration != null) {
            long start = (long) (clippingView.getStartPercent() * duration);
            long end = (long) (clippingView.getEndPercent() * duration);
            // Length of the selection: with a 60000 ms duration and percents 0.1 and 0.5, start is
            // 6000, end 30000 and this is 24000.
            long duration1 = end - start;
            tvStart.setText(String.format(Locale.getDefault(), "%s.%03d", Util.getStringForTime(formatBuilder, formatter, start - (start % 1000)), start % 1000));
            tvEnd.setText(String.format(Locale.getDefault(), "%s.%03d", Util.getStringForTime(formatBuilder, formatter, end - (end % 1000)), end % 1000));
            tvSelectedDuration.setText(String.format(Locale.getDefault(), "%s.%03d", Util.getStringForTime(formatBuilder, formatter, duration1 - (duration1 % 1000)), duration1 % 1000));
        }
    }

    private void progressStop() {
        if (line == null) {
            return;
        }
        // The tag is left in place after cancel, and cancelling a finished set again has no
        // effect.
        Object tag = line.getTag();
        if (tag == null) {
            return;
        }
        Log.i(TAG, String.format("progressStop line transX"));
        AnimatorSet set = (AnimatorSet) tag;
        set.cancel();
    }

    /**
     * READY with playWhenReady starts the animation, READY while paused stops it, and ENDED,
     * BUFFERING or IDLE stop it too.
     */
    private void updateProgress() {
        if (player == null) {
            return;
        }

        int playbackState = player.getPlaybackState();
        boolean playing = player.getPlayWhenReady();
        if (playbackState == SimpleExoPlayer.STATE_READY) {
            if (playing) {
                progressStart();
            } else {
                progressStop();
            }
        }
        if (playbackState == SimpleExoPlayer.STATE_ENDED || playbackState == SimpleExoPlayer.STATE_BUFFERING || playbackState == SimpleExoPlayer.STATE_IDLE) {
            progressStop();
        }
    }

    /**
     * Returns {0, 0} when the clipping view is absent or hidden; otherwise start and end in
     * milliseconds, e.g. {6000, 30000} for percents 0.1 and 0.5 of 60000 ms.
     */
    public long[] getTimeClipping() {
        long start = 0;
        long end = 0;
        if (clippingView != null && clippingView.getVisibility() == VISIBLE) {
            start = (long) (clippingView.getStartPercent() * player.getContentDuration());
            end = (long) (clippingView.getEndPercent() * player.getContentDuration());
        }
        return new long[]{start, end};
    }
}
