/*
 * Ties a SimpleExoPlayer to a horizontally scrolling thumbnail strip, where the scroll offset
 * stands for a playback position: position equals scrollX divided by the strip's minimum width,
 * times the content duration. While the player is playing, an AnimatorSet scrolls the strip
 * linearly toward the end. While the user drags, playback pauses and the time text follows the
 * finger, and on release a delayed runnable seeks to the dragged position. The child views are
 * looked up in onFinishInflate, and setPlayer must come before setThumbnail, which reads the
 * player's duration. The running animator is stored as progressScroll's tag so that
 * cancelProgressAnimation can find and stop it.
 */
package android.ui.bundle.compat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.ui.bundle.R;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

/**
 * 视频时间属性栏
 * <p>
 * 功能：
 * 1.播放/暂停
 * 2.帧动画显示时间进度
 * 3.Thumb时间滚动偏移量
 * 4.总时长显示
 * 5.重复模式
 */
public class ThumbPlayerControllerView extends FrameLayout {

    public static final String TAG = ThumbPlayerControllerView.class.getSimpleName();
    public TextView positionText;
    public ImageButton playButton;
    public ImageButton repeatButton;
    public CustomHorizontalScrollView progressScroll;
    public ImageView thumbnailImage;
    public ThumbnailView clippingView;
    public View lineView;
    public TextView selectContentText;
    public SimpleExoPlayer player;
    public AudioRecordView audioRecordView;
    /**
     * One builder and formatter are shared by every time-text call in this class.
     */
    public StringBuilder formatBuilder = new StringBuilder();
    public Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    public Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (player == null) {
                return;
            }
            // 根据滚动偏移量计算跳转位置
            seekPosition = (long) (progressScroll.getScrollX() * 1f / thumbnailImage.getMinimumWidth() * player.getContentDuration());
            player.seekTo(seekPosition);
            // A position at or past the end wraps back to the start instead of leaving the player
            // at the end.
            if (seekPosition >= player.getDuration()) {

                player.seekTo(0);
            }
            // Refreshes the progress animation for the new position, restarting it only if the
            // player is ready and set to play.
            updatePlaybackState();
            seekPosition = -1;
        }
    };

    /**
     * -1 whenever no seek is underway; only updateRunnable sets it and clears it.
     */
    public long seekPosition = -1;

    /**
     * A single instance serves as both the player listener and the click listener, so setPlayer
     * can remove the exact object it added.
     */
    public final PlayerListener playerListener = new PlayerListener();

    public ThumbPlayerControllerView(Context context) {
        this(context, null);
    }

    public ThumbPlayerControllerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThumbPlayerControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 获取裁剪时间区间
     */
    public long[] getTimeClipping() {
        long start = 0, end = 0;
        if (clippingView != null && clippingView.getVisibility() == View.VISIBLE) {
            start = (long) ((clippingView.getLeftInterval() / clippingView.getWidth()) * player.getContentDuration());
            end = (long) ((clippingView.getRightInterval() / clippingView.getWidth()) * player.getContentDuration());
        }

        return new long[]{start, end};
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // Each ID must exist in the inflated layout, because most methods below use these fields
        // without a null check.
        positionText = findViewById(R.id.position_text);
        playButton = findViewById(R.id.btn_play);
        repeatButton = findViewById(R.id.btn_repeat);
        progressScroll = findViewById(R.id.progress_scroll);
        thumbnailImage = findViewById(R.id.thumbnail_image);
        clippingView = findViewById(R.id.clipping_view);
        lineView = findViewById(R.id.line);
        selectContentText = findViewById(R.id.select_content);
        audioRecordView = findViewById(R.id.audio_mix_view);

    }

    public void setPlayer(SimpleExoPlayer player) {

        // Setting the same player again is a no-op, which avoids adding its listener twice.
        if (this.player == player) {
            return;
        }

        // Detaching from the old player stops its events from reaching this view. Passing null
        // simply detaches.
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }

        this.player = player;
        if (player != null) {
            player.addListener(playerListener);
        }
    }

    public void setThumbnail(Drawable thumbnail) {
        lineView.setVisibility(VISIBLE);
        thumbnailImage.setImageDrawable(thumbnail);

        Rect rect = thumbnail.getBounds();
        // The strip width keeps the drawable's aspect ratio at the view's current height. Example:
        // bounds 1600×100 and a height of 80 give a ratio of 16 and a width of 1280. Before layout
        // the height is 0, so the width is 0 and startProgressAnimation then does nothing.
        float whRadio = rect.right * 1f / rect.bottom;
        int minimumWidth = (int) (thumbnailImage.getHeight() * whRadio);

        long duration = player.getContentDuration();

        String message = "setThumbnail:" + thumbnailImage.getWidth() + ",min:" + thumbnailImage.getMinimumWidth() + ",bounds:" + thumbnail.getBounds() + ",height:" + thumbnailImage.getHeight() + ",whRadio:" + whRadio;
        thumbnailImage.setMinimumWidth(minimumWidth);


        // Half-width padding on each side lets scrollX 0 place the strip's start at this view's
        // horizontal center, and the maximum scroll place its end there.
        progressScroll.setPadding(getWidth() / 2, 0, getWidth() / 2, 0);
        playButton.setOnClickListener(playerListener);
        repeatButton.setOnClickListener(playerListener);

        progressScroll.animate().alpha(1).setDuration(1500).start();

        progressScroll.setOnScrollStateChangeListener(new OnScrollStateChangeListener() {
            @Override
            public void OnScrollStateChange(View view, MotionEvent e2) {
                // Touch down pauses playback, a move updates the time text, and release schedules
                // the seek.
                switch (e2.getAction()) {
                    case MotionEvent.ACTION_UP:
                        scheduleHide();
                        break;
                    case MotionEvent.ACTION_DOWN:
                        player.setPlayWhenReady(false);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        updateScrollTime();
                        break;
                    default:
                        break;

                }

            }
        });

        // 混音
        if (null != audioRecordView && audioRecordView.getVisibility() != View.GONE) {
            audioRecordView.setMinimumWidth(minimumWidth);

            // 设置视频总长
            audioRecordView.setContentDuration(duration);
        }

        // The strip starts at the player's current position. Example: 15000 of 60000 ms on a
        // 1280-pixel strip gives scrollX 320.
        int scrollX = (int) ((player.getCurrentPosition() * 1f / duration) * minimumWidth);
        progressScroll.scrollTo(scrollX, 0);
        progressScroll.setVisibility(VISIBLE);
        progressScroll.setAlpha(0F);

        updatePlaybackState();
    }

    public void setClippingView(Drawable thumbnail) {
        // The selection text must be visible before setThumbnail, because updateScrollTime only
        // fills it in when it is visible.
        clippingView.setVisibility(VISIBLE);
        selectContentText.setVisibility(VISIBLE);
        setThumbnail(thumbnail);
        // Runs after setThumbnail because it copies the strip width that setThumbnail computes.
        clippingView.setMinimumWidth(thumbnailImage.getMinimumWidth());
    }

    /**
     * 设置混音View
     */
    public void setupAudioRecordView() {
        audioRecordView.setVisibility(VISIBLE);
        findViewById(R.id.btn_play).setVisibility(VISIBLE);
        findViewById(R.id.btn_repeat).setVisibility(INVISIBLE);

    }

    public final void scheduleHide() {
        SimpleExoPlayer player = this.player;
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        updateScrollTime();
        // Removing any pending runnable before posting again folds repeated releases into one
        // seek, made 120 ms after the last one.
        progressScroll.removeCallbacks(updateRunnable);
        progressScroll.postDelayed(updateRunnable, 120);
    }

    public final void startProgressAnimation() {
        if (player == null) {
            return;
        }
        // Cancelling first keeps at most one animator driving the scroll.
        cancelProgressAnimation();
        long duration = player.getContentDuration();
        long position = player.getCurrentPosition();
        // A negative duration means the length is not yet known, so nothing is animated.
        if (duration < 0) {
            return;
        }
        // The remaining media time is divided by playback speed to get wall time. Example: 60000 −
        // 15000 = 45000 ms at speed 1.5 gives 30000 ms.
        long animateTime = (long) ((duration - position) / player.getPlaybackParameters().speed);

        int w = thumbnailImage.getMinimumWidth();
        // A width of 0 means setThumbnail has not yet sized the strip.
        if (w == 0) {
            return;
        }
        // The animated value is a media time in milliseconds, and each update converts it to a
        // scroll offset on the strip.
        ValueAnimator toAnimator = ValueAnimator.ofFloat(position, duration);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setInterpolator(new LinearInterpolator());
        progressScroll.setTag(animatorSet);
        animatorSet.setDuration(animateTime + 500).play(toAnimator);
        int finalW = w;
        toAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                progressScroll.scrollTo((int) (finalW * (value / player.getContentDuration())), 0);
            }
        });
        animatorSet.addListener(new AnimatorListenerAdapter() {
            // Each call gets its own listener and flag, so cancelling one run cannot affect a
            // later run.
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Only a natural finish snaps the strip to its end. A cancel leaves it wherever it
                // stopped.
                if (!canceled) {
                    progressScroll.scrollTo(finalW, 0);
                }
            }
        });
        animatorSet.start();

    }

    public final void cancelProgressAnimation() {
        playButton.setSelected(false);
        // The tag holds the AnimatorSet stored by startProgressAnimation. Without one there is
        // nothing to stop.
        Object animObj = progressScroll.getTag();
        if (animObj == null) {
            return;
        }
        AnimatorSet animatorSet = (AnimatorSet) animObj;
        animatorSet.isRunning();
        long position = player.getCurrentPosition();
        animatorSet.cancel();
        if (lineView == null) {
            return;
        }


        // An AnimatorSet stored as lineView's tag is cancelled as well.
        Object lineTag = lineView.getTag();
        if (lineTag == null) {
            return;
        }
        ((AnimatorSet) lineTag).cancel();


    }

    public final void updateScrollTime() {
        if (thumbnailImage == null || player == null || progressScroll == null) {
            return;
        }
        int w = thumbnailImage.getMinimumWidth();
        long duration = player.getContentDuration();
        if (duration < 0) {
            return;
        }
        // The time text reflects the scroll position, not the player position, so it tracks the
        // finger during a drag. Example: 320 / 1280 = 0.25 of 60000 ms shows 15000 ms.
        float scrollXRadio = progressScroll.getScrollX() * 1f / w;
        positionText.setText(String.format("%s/%s", Util.getStringForTime(formatBuilder, formatter, (long) (scrollXRadio * duration)), Util.getStringForTime(formatBuilder, formatter, duration)));
        if (selectContentText != null && selectContentText.getVisibility() == VISIBLE) {
            if (clippingView != null) {
                // The selected length is the gap between the two intervals as a share of the
                // clipping view width, scaled to the duration.
                long time = (long) (((clippingView.getRightInterval() - clippingView.getLeftInterval()) / (clippingView.getWidth())) * duration);

                selectContentText.setText(Util.getStringForTime(formatBuilder, formatter, time));
            }
        }
    }

    /**
     * 更新显示时间
     */
    public final void updateDurationText() {

        // This reads the player's own position, unlike updateScrollTime. With no player, both
        // times show as zero.
        long duration = player == null ? 0 : player.getContentDuration();

        long position = player == null ? 0 : player.getCurrentPosition();

        if (duration < 0) {
            return;
        }

        if (positionText != null) {
            positionText.setText(String.format("%s/%s", Util.getStringForTime(formatBuilder, formatter, position), Util.getStringForTime(formatBuilder, formatter, duration)));
        }

    }

    public final void updatePlaybackState() {
        if (player == null) {
            return;
        }

        int playbackState = player.getPlaybackState();

        boolean playWhenReady = player.getPlayWhenReady();


        // Only the READY state acts: paused stops the strip animation, and playing restarts it
        // from the current position. Other states leave any running animation as it is.
        switch (playbackState) {
            case Player.STATE_ENDED:
                break;
            case Player.STATE_READY:

                if (!playWhenReady) {
                    cancelProgressAnimation();
                } else {
                    startProgressAnimation();
                }

                break;
            case Player.STATE_BUFFERING:
                break;
            case Player.STATE_IDLE:
                break;
            default:
                break;
        }

    }

    /**
     * 播放器状态及按钮点击监听
     */
    private final class PlayerListener implements Player.EventListener, View.OnClickListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Each state change, including the toggle made in onClick, refreshes both the
            // animation and the time text.
            updatePlaybackState();
            updateDurationText();
        }

        @Override
        public void onClick(View view) {
            if (player == null) {
                return;
            }
            // 播放/暂停
            if (view == playButton) {
                player.setPlayWhenReady(!player.getPlayWhenReady());
            }
        }
    }
}
