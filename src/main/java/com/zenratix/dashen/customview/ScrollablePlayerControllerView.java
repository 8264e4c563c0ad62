/*
 * Binds a FrameLayout controller to a SimpleExoPlayer and shows progress by horizontally scrolling
 * a thumbnail strip, where scroll offset / strip width = position / duration. setPlayer registers
 * the shared listener. setThumbnail sizes the strip, scrolls it to the current position, fades it
 * in and wires the scroll touches and buttons. While playing, an animator moves scrollX linearly
 * to the end over the remaining play time. A drag cancels it, and on release the scroll offset is
 * turned back into a seek. Player callbacks go through updateProgress, which starts or stops the
 * animation according to the playback state.
 */
package com.zenratix.dashen.customview;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.ui.bundle.compat.CustomHorizontalScrollView;
import android.ui.bundle.compat.OnScrollStateChangeListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;
import com.zenratix.dashen.R;

import java.util.Formatter;
import java.util.Locale;

public class ScrollablePlayerControllerView extends FrameLayout {
    private final static String TAG = ClipPlayerControllerView.class.getSimpleName();
    private TextView positionText;
    private ImageButton playBtn;
    private ImageButton repeatBtn;
    private CustomHorizontalScrollView progressScrollView;
    private ImageView thumbnailImage;

    private TextView tvTotalDuration;

    /**
     * One builder and formatter pair is reused by every time-text update, for both text views.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    private SimpleExoPlayer player;
    private View line;
    /**
     * Turns the strip's scroll offset back into a position, e.g. scrollX 500 on a 2000 px strip
     * gives p = 0.25, which seeks to 30000 ms of a 120000 ms clip. It depends on setThumbnail
     * having set the minimum width.
     */
    private final Runnable seekTo = new Runnable() {
        @Override
        public void run() {
            int minWidth = thumbnailImage.getMinimumWidth();
            int scrollX = progressScrollView.getScrollX();
            float p = scrollX * 1f / minWidth;
            Log.i(TAG, "seekTo: " + scrollX);
            if (player != null) {
                player.seekTo((long) (player.getContentDuration() * p));
                updatePositionText();
            }
        }
    };

    /**
     * Child views are looked up only here, so the view must be inflated from a layout holding
     * these ids; until then the fields are null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        positionText = findViewById(R.id.position_text);
        playBtn = findViewById(R.id.btn_play);
        repeatBtn = findViewById(R.id.btn_repeat);
        progressScrollView = findViewById(R.id.progress_scroll);
        thumbnailImage = findViewById(R.id.thumbnail_image);
        tvTotalDuration = findViewById(R.id.tv_total_duration);
        line = findViewById(R.id.line);
    }

    private long maxPosition = -1;
    private final ComponentListener componentListener = new ComponentListener();

    public ScrollablePlayerControllerView(@NonNull Context context) {
        this(context, null);
    }

    public ScrollablePlayerControllerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollablePlayerControllerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Setting the same player is a no-op. The listener is removed from the old player so only the
     * current one drives this view, and passing null simply detaches.
     */
    public void setPlayer(SimpleExoPlayer player) {
        if (this.player == player) {
            return;
        }
        SimpleExoPlayer oldPlayer = this.player;
        if (oldPlayer != null) {
            oldPlayer.removeListener(componentListener);
        }
        this.player = player;
        if (player != null) {
            player.addListener(componentListener);
        }
    }

    /**
     * Needs a non-null player, a laid-out view and drawable bounds. The strip width keeps the
     * drawable's aspect ratio at the image's height, e.g. bounds 1600x100 and an image height of
     * 60 give a ratio of 16 and a width of 960 px.
     */
    public void setThumbnail(Drawable drawable) {
        line.setVisibility(View.VISIBLE);
        thumbnailImage.setImageDrawable(drawable);
        Rect bounds = drawable.getBounds();
        float whRadio = bounds.right * 1f / bounds.bottom;
        int minWidth = (int) (thumbnailImage.getHeight() * whRadio);
        long contentDuration = player.getContentDuration();
        Log.i(TAG, "setThumbnail:" + thumbnailImage.getWidth() + ",min:" + thumbnailImage.getMinimumWidth() + ",bounds:" + drawable.getBounds() + ",height:" + thumbnailImage.getHeight() + ",whRadio:" + whRadio);
        thumbnailImage.setMinimumWidth(minWidth);
        ViewGroup.LayoutParams layoutParams = thumbnailImage.getLayoutParams();
        layoutParams.width = minWidth;
        thumbnailImage.setLayoutParams(layoutParams);
        // With half this view's width padded on each side, the scroll range equals the strip
        // width. scrollX 0 puts the strip's start at the horizontal center and scrollX equal to
        // the strip width puts its end there.
        progressScrollView.setPadding(getWidth() / 2, 0, getWidth() / 2, 0);
        // Inverse of the seekTo mapping, e.g. 30000 of 120000 ms on a 960 px strip gives offset
        // 240.
        int scrollOffset = (int) (player.getCurrentPosition() * 1f / contentDuration * minWidth);
        progressScrollView.scrollTo(scrollOffset, 0);
        progressScrollView.setVisibility(VISIBLE);
        // Made transparent before the animation starts, then faded in over 600 ms.
        progressScrollView.setAlpha(0f);
        updateProgress();
        progressScrollView.animate().alpha(1).setDuration(600).start();
        // A finger down stops the animation so it does not fight the drag; lifting or cancelling
        // schedules the seek.
        progressScrollView.setOnScrollStateChangeListener(new OnScrollStateChangeListener() {
            @Override
            public void OnScrollStateChange(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    progressStop();
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    onProgressStatusChange();
                }
            }
        });

        // The buttons are wired only here, so they do nothing until a thumbnail has been set.
        playBtn.setOnClickListener(componentListener);
        repeatBtn.setOnClickListener(componentListener);
    }

    /**
     * Removing the pending runnable first means releases less than 80 ms apart produce one seek,
     * taken from the latest scroll offset.
     */
    private void onProgressStatusChange() {
        updatePositionText();
        progressScrollView.removeCallbacks(seekTo);
        progressScrollView.postDelayed(seekTo, 80);
    }

    private void progressStart() {
        if (player == null) {
            return;
        }
        // Cancels any running set first, so only one animator moves the strip at a time.
        progressStop();
        playBtn.setSelected(true);
        long contentDuration = player.getContentDuration();
        long currentPosition = player.getCurrentPosition();
        // ExoPlayer reports an unknown duration as a negative value; the play button stays
        // selected but no animation runs.
        if (contentDuration < 0) {
            return;
        }
        PlaybackParameters playbackParameters = player.getPlaybackParameters();
        // Durations are divided by the playback speed, e.g. at speed 2 with 120000 ms total and
        // 30000 ms played, the animation runs 60000 - 15000 = 45000 ms.
        long time = (long) (contentDuration / playbackParameters.speed);
        long currentTime = (long) (currentPosition / playbackParameters.speed);

        long target = time - currentTime;
        int minWidth = thumbnailImage.getMinimumWidth();
        // A zero width means no thumbnail has been laid out yet.
        if (minWidth == 0) {
            return;
        }
        // Runs from the offset for the current position to the strip width, the end of the range.
        ObjectAnimator animator = ObjectAnimator.ofInt(progressScrollView,
                "scrollX",
                (int) (currentPosition * 1f / contentDuration * minWidth),
                minWidth);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        // The set is stored in the scroll view's tag so progressStop can find and cancel it.
        progressScrollView.setTag(animatorSet);
        animatorSet.setDuration(target).play(animator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator value) {
                updatePositionText();
            }
        });
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                updatePositionText();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                updatePositionText();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                updatePositionText();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                updatePositionText();
            }
        });
        animatorSet.start();
    }

    /**
     * Both texts come from the player, not from the scroll offset, so during a drag they show the
     * player's position until the delayed seek runs. Without a player both are 0.
     */
    private void updatePositionText() {
        long duration = player == null ? 0 : player.getContentDuration();
        long position = player == null ? 0 : player.getCurrentPosition();

        // Skipped while the duration is unknown (negative).
        if (duration >= 0 && positionText != null) {
            positionText.setText(String.format("%s", Util.getStringForTime(formatBuilder, formatter, position)));
            tvTotalDuration.setText(String.format("总时长 %s", Util.getStringForTime(formatBuilder, formatter, duration)));
        }
    }

    /**
     * The play button is deselected even when no animation exists. A set stored in the line view's
     * tag is cancelled too, but only after the scroll view's tag was non-null.
     */
    private void progressStop() {
        playBtn.setSelected(false);
        Object tag = progressScrollView.getTag();
        if (tag == null) {
            return;
        }
        ((AnimatorSet) tag).cancel();
        if (line == null) {
            return;
        }
        Object tag1 = line.getTag();
        if (tag1 == null) {
            return;
        }
        ((AnimatorSet) tag1).cancel();
    }

    /**
     * Only READY with playWhenReady runs the animation; READY while paused, ENDED and IDLE stop
     * it. BUFFERING matches no branch and leaves any running animation alone.
     */
    private void updateProgress() {
        if (player == null) {
            return;
        }
        int playbackState = player.getPlaybackState();
        boolean playWhenReady = player.getPlayWhenReady();
        if (playbackState == Player.STATE_READY) {
            if (playWhenReady) {
                progressStart();
            } else {
                progressStop();
            }
        }
        if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
            progressStop();
        }
    }

    /**
     * One object serves both as player listener and as click listener for both buttons.
     */
    private final class ComponentListener implements Player.EventListener, View.OnClickListener {

        /**
         * Each of these callbacks restarts or stops the animation from the player's current
         * position, so a speed change re-times the remaining scroll.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged:" + playbackState);
            updateProgress();
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            updateProgress();
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateProgress();
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "onClick:" + v.toString());
            Player player1 = player;
            if (player1 == null) {
                return;
            }
            // Read here but not used below.
            long contentDuration = player1.getContentDuration();
            if (v.getId() == R.id.btn_play) {
                if (player1.isPlaying()) {
                    player1.setPlayWhenReady(false);
                    v.setSelected(false);
                } else {
                    // Within 500 ms of the end, play restarts from the beginning, e.g. position
                    // 59800 of 60000 ms seeks to 0.
                    if (Math.abs(player.getContentDuration() - player.getCurrentPosition()) < 500) {
                        player1.seekTo(0);
                    }
                    player1.setPlayWhenReady(true);
                    v.setSelected(true);
                }
            }
            // Pauses, rewinds the strip and the player, then resumes; the resulting state
            // callbacks restart the animation from 0.
            if (v.getId() == R.id.btn_repeat) {
                player1.setPlayWhenReady(false);
                progressScrollView.scrollTo(0, 0);
                player1.seekTo(0);
                player1.setPlayWhenReady(true);
            }
        }

        /**
         * Only logs; the scroll position after a seek is set by the callbacks above.
         */
        @Override
        public void onSeekProcessed() {
            Log.i(TAG, "onSeekProcessed:");
        }
    }
}
