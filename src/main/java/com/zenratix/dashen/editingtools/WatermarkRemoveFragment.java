/*
 * Lets the user mark rectangles over a playing video and exports a copy in which FFmpeg's delogo
 * filter fills those areas in. onCreateView resolves the source file with prepare and then builds
 * the player. The first time playback becomes ready, a listener sizes the rectangle overlay to the
 * video's shown area and runs prepareThumbnails, which builds or reuses a frame strip and then
 * enables the export button. Export runs removeVideoWatermark, which maps each overlay rectangle
 * from view pixels to video pixels, chains one delogo filter per rectangle in a single FFmpeg
 * command, and on success pushes a React preview screen. Export relies on the player format and
 * the overlay layout set up by those earlier steps.
 */
package com.zenratix.dashen.editingtools;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.FileUtils;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.jakewharton.rxbinding3.view.RxView;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.customview.RecentContainerView;
import com.zenratix.dashen.customview.ScrollablePlayerControllerView;
import com.zenratix.dashen.utils.FileUtil;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class WatermarkRemoveFragment extends BaseToolsFragment {

    /**
     * Key in the navigation props whose string value is parsed as a Uri in prepare to locate the
     * source video.
     */
    public static final String EXTRA_FILE = "uri";
    private static final String TAG = WatermarkRemoveFragment.class.getSimpleName();
    /**
     * Margin in video pixels kept between every delogo rectangle and the frame edges; x and y are
     * raised to at least this value, and width and height are cut so the box ends this far inside
     * the right and bottom edges.
     */
    private static final int minBandWidth = 1;
    private TextView actionBtn;
    private PlayerView playerView;
    private SimpleExoPlayer exoPlayer;
    private ProgressiveMediaSource mediaSource;
    private RecentContainerView recentContainer;
    private File sourceFile;
    private ProgressDialog progressDialog;
    /**
     * Output path for the FFmpeg export, rebuilt on each export in the external cache dir under
     * the source file's own name, and handed to the preview screen.
     */
    private File cacheFile;
    private ScrollablePlayerControllerView thumbPlayerControllerView;
    /**
     * Export step posted to the UI thread by onActionClick after the progress dialog is shown; it
     * dismisses that dialog itself on every exit path, including when the player has no video
     * format yet.
     */
    private final Runnable removeVideoWatermark = new Runnable() {
        @Override
        public void run() {
            Format videoFormat = exoPlayer.getVideoFormat();
            if (videoFormat == null) {
                progressDialog.dismiss();
                Toast.makeText(requireContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // deleteOnExit only removes the file on normal JVM termination, so the export stays
            // available to the preview screen while the app runs.
            cacheFile = new File(requireContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();
            // Rotation 90 or 270 swaps the stored dimensions into displayed ones, e.g. a 1920x1080
            // stream with rotationDegrees 90 gives videoWidth 1080 and videoHeight 1920, matching
            // the portrait overlay the user drew on.
            int videoWidth = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
            int videoHeight = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;
            // The overlay rectangles are in recentContainer's own coordinates, and the player
            // listener sized that container to the shown video area, so dividing by its size gives
            // fractions of the frame.
            RectF truePlayerContainerRect = new RectF(0, 0, recentContainer.getWidth(), recentContainer.getHeight());
            RxFFmpegCommandList cmdList = new RxFFmpegCommandList();
            cmdList.append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-filter_complex");
            StringBuilder delogoFilter = new StringBuilder();
            // Each rectangle is scaled from container to video pixels, e.g. container 540x960,
            // video 1080x1920, left 100 gives rx = 100 / 540 * 1080 = 200; then clamped, e.g. rx
            // 1000 with rw 100 in a 1080 wide video exceeds 1079, so rw becomes 1080 - 1000 - 1 =
            // 79.
            for (RectF recentRect : recentContainer.getRecents()) {
                int rx = Float.valueOf(recentRect.left * 1.0f / truePlayerContainerRect.width() * videoWidth).intValue();
                if (rx < minBandWidth) {
                    rx = minBandWidth;
                }
                int ry = Float.valueOf(recentRect.top * 1.0f / truePlayerContainerRect.height() * videoHeight).intValue();
                if (ry < minBandWidth) {
                    ry = minBandWidth;
                }
                int rw = Float.valueOf(recentRect.width() * 1.0f / truePlayerContainerRect.width() * videoWidth).intValue();
                if (rx + rw > videoWidth - minBandWidth) {
                    rw = videoWidth - rx - minBandWidth;
                }
                int rh = Float.valueOf(recentRect.height() * 1.0f / truePlayerContainerRect.height() * videoHeight).intValue();
                if (ry + rh > videoHeight - minBandWidth) {
                    rh = videoHeight - ry - minBandWidth;
                }
                // The builder is empty only before the first rectangle, so this branch picks the
                // filter that reads input stream [0]; every later one begins with a separator.
                if (delogoFilter.length() < 4) {
                    // A fixed locale keeps %d output as plain ASCII digits whatever the device
                    // language, which FFmpeg's filter parser needs.
                    delogoFilter.append(String.format(Locale.CHINESE, "[0]delogo=x=%d:y=%d:w=%d:h=%d:show=0[out]"
                            , rx
                            , ry
                            , rw
                            , rh));
                } else {
                    //后续拼接的需要用上一個的输出，自身输出全部用[out]
                    delogoFilter.append(String.format(Locale.CHINESE, ";[out]delogo=x=%d:y=%d:w=%d:h=%d:show=0[out]"
                            , rx
                            , ry
                            , rw
                            , rh));
                }

            }
            // -map [out] takes the video from the end of the delogo chain, and -map 0:a? adds the
            // input's audio if present; the trailing ? stops FFmpeg failing on silent files.
            cmdList.append(delogoFilter.toString())
                    .append("-map")
                    .append("[out]")
                    .append("-map")
                    .append("0:a?")
                    .append(cacheFile.getAbsolutePath());
            Log.e("xxx", cmdList.toString());
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmdList.build())
                    .subscribe(new RxFFmpegSubscriber() {

                        @Override
                        public void onFinish() {
                            // dismissAllowingStateLoss is used here because the callback may
                            // arrive after the fragment state was saved.
                            progressDialog.dismissAllowingStateLoss();
                            Bundle props = new Bundle();
                            props.putString("action", "action_video_preview");
                            props.putString("file", cacheFile.getAbsolutePath());
                            // This thumb path is built the same way as the strip cache in
                            // prepareThumbnails, so the preview gets the strip made for this
                            // source file.
                            props.putString("thumb", new File(requireContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());
                            HybridFragment reactFragment = getReactBridgeManager().createFragment("PreviewFragment", props, null);
                            Objects.requireNonNull(getNavigationFragment()).pushFragment(reactFragment);
                            // The FFmpeg instance is exited after success and after failure, but
                            // not on cancel.
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            // FFmpeg reports progress as an int that is passed straight to the
                            // dialog.
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(requireContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismiss();
                            new AlertDialog.Builder(requireContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });

        }
    };
    /**
     * formatter writes into formatBuilder, so both share one buffer and the builder must be
     * cleared before reusing it.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Builds the frame strip shown by thumbPlayerControllerView; the export button only becomes
     * enabled once a strip is shown, from the cache or freshly made.
     */
    private final Runnable prepareThumbnails = new Runnable() {
        // Number of frames sampled into the strip, each scaled to thumbFixedHeight pixels high.
        final int frameCount = 10;
        final int thumbFixedHeight = 320;

        @Override
        public void run() {
            Format videoFormat = exoPlayer.getVideoFormat();
            if (videoFormat == null) {
                Toast.makeText(requireContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // The width-to-height ratio uses the same rotation swap as export, e.g. 1920x1080
            // unrotated gives 1.777, so thumbCalcWidth = (int) (1.777 * 320) = 568.
            float widthHeightRatio = 1.0f * (videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width)
                    / (videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height);
            int thumbCalcWidth = (int) (widthHeightRatio * thumbFixedHeight);
            long durationMillis = exoPlayer.getContentDuration();
            float fps = videoFormat.frameRate;
            // frameTotal and frameInterval are only logged; e.g. 10000 ms at 30 fps gives
            // frameTotal 300 and frameInterval (int) (300 / 9) = 33.
            float frameTotal = durationMillis * fps / 1000.0f;
            int frameInterval = (int) (frameTotal / (frameCount - 1));
            Log.i(TAG, String.format("thumbnails widthHeightRatio:%s,thumbCalcWidth:%s,durationMillis:%s,frameTotal:%s,frameInterval:%s,fps: %s"
                    , widthHeightRatio
                    , thumbCalcWidth
                    , durationMillis
                    , frameTotal
                    , frameInterval
                    , fps));
            // The cache name comes from the source path, so reopening the same file reuses its
            // strip; a file that exists but fails to decode falls through and is rebuilt.
            File cache = new File(requireContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png"));
            if (cache.exists()) {
                Drawable thumbnail = BitmapDrawable.createFromPath(cache.getAbsolutePath());
                if (thumbnail != null) {
                    UiThreadUtil.runOnUiThread(() -> {
                        if (thumbPlayerControllerView != null) {
                            thumbPlayerControllerView.setThumbnail(thumbnail);
                        }
                        actionBtn.setEnabled(true);
                    });
                    return;
                }
            }
            // Sample times leave out the last second, e.g. an 11000 ms video gives interval 1000
            // and frames at 1000, 2000 ... 10000 ms.
            long interval = (exoPlayer.getContentDuration() - 1000) / frameCount;
            // Frame extraction and file writing run on the io scheduler; only the result handling
            // switches to the main thread, so the UI is not blocked.
            Observable.just(sourceFile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(new Function<File, File>() {
                        @Override
                        public File apply(File file) throws Exception {
                            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                            Bitmap target = null;
                            for (int i = 0; i < frameCount; i++) {
                                mediaMetadataRetriever.setDataSource(sourceFile.getAbsolutePath());
                                // getFrameAtTime takes microseconds, hence the * 1000 on
                                // millisecond times; OPTION_CLOSEST_SYNC returns the nearest sync
                                // frame rather than the exact one.
                                Bitmap bitmap1 = mediaMetadataRetriever.getFrameAtTime((i + 1) * interval * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                // extractThumbnail scales and center-crops each frame to exactly
                                // thumbCalcWidth x thumbFixedHeight, so all pieces share one
                                // height before merging.
                                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap1, thumbCalcWidth, thumbFixedHeight);
                                if (bitmap1 != null) {
                                    // The full-size frame is recycled at once, since only the
                                    // small thumbnail is kept.
                                    bitmap1.recycle();
                                }
                                if (target == null) {
                                    target = thumbnail;
                                } else {
                                    // The running bitmap and each new thumbnail go to
                                    // FileUtil.mergeBitmapLR, whose result becomes the new running
                                    // bitmap.
                                    target = FileUtil.mergeBitmapLR(target, thumbnail, true);
                                }
                            }
                            mediaMetadataRetriever.release();
                            // The strip is written to the cache file before recycling, and the
                            // file, not the bitmap, is passed on to onNext.
                            FileUtil.saveBitmap(target, cache);
                            target.recycle();
                            return cache;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<File>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(File file) {
                            if (thumbPlayerControllerView != null) {
                                thumbPlayerControllerView.setThumbnail(BitmapDrawable.createFromPath(file.getAbsolutePath()));
                            }
                            actionBtn.setEnabled(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure only a dialog is shown, and the export button stays
                            // disabled.
                            new android.app.AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), e.getMessage())).create().show();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // If prepare fails, the screen is popped and the view is returned before the player and
        // other views are set up, so exoPlayer stays null; onPause, onResume and onDestroy check
        // it for null.
        View view = inflater.inflate(R.layout.fragment_watermark_remove, container, false);
        appendStatusBarPadding(view.findViewById(R.id.toolbar));
        if (!prepare()) {
            new AlertDialog.Builder(requireContext()).setMessage(getString(R.string.error_file_cannot_read)).create().show();
            Objects.requireNonNull(getNavigationFragment()).popFragment();
            return view;
        }
        playerView = view.findViewById(R.id.player);
        playerView.setControllerAutoShow(false);
        thumbPlayerControllerView = view.findViewById(R.id.thumb_controller);
        actionBtn = view.findViewById(R.id.btn_action);
        recentContainer = view.findViewById(R.id.recent_container);
        setupToolBar(view);
        setupGoBackBtn(view);
        setupActionBar(actionBtn);
        setupPlayer();
        return view;
    }

    /**
     * Resolves the props uri to a file, returning false for an empty uri or a failed copy. Paths
     * containing a space are swapped for a copy in the cache dir's origin folder, named from the
     * source path, and an existing copy is reused, so the FFmpeg and player steps always get a
     * path without spaces.
     */
    private boolean prepare() {
        String uri = getProps().getString(EXTRA_FILE);
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        sourceFile = new File(FileUtil.getPathFromUri(Uri.parse(uri)));
        if (!sourceFile.getAbsolutePath().contains(" ")) {
            return true;
        }
        File targetFile = new File(getActivity().getExternalCacheDir() + "/origin/", FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), FileUtil.getExtension(sourceFile.getName())));
        targetFile.getParentFile().mkdirs();
        if (targetFile.exists()) {
            sourceFile = targetFile;
            return true;
        }
        if (!FileUtils.copy(sourceFile, targetFile)) {
            return false;
        }
        sourceFile = targetFile;
        return true;
    }

    /**
     * The player is released here, when the fragment is destroyed, not when its view is.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    /**
     * Builds a local progressive source for sourceFile and starts playback with the built-in
     * controls off; thumbPlayerControllerView is bound to the same player and acts as the
     * controller.
     */
    private void setupPlayer() {
        playerView.setVisibility(View.VISIBLE);
        thumbPlayerControllerView.setVisibility(View.VISIBLE);
        exoPlayer = new SimpleExoPlayer.Builder(requireContext()).build();
        playerView.setKeepContentOnPlayerReset(true);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(requireContext()).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(requireContext(), Util.getUserAgent(requireContext(), getString(R.string.app_name)), bandwidthMeter);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(sourceFile));
        exoPlayer.prepare(mediaSource);
        playerView.setPlayer(exoPlayer);
        thumbPlayerControllerView.setPlayer(exoPlayer);
        playerView.setUseController(false);
        exoPlayer.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        playerView.setControllerShowTimeoutMs(3600000);
        // The init flag makes this run only on the first STATE_READY; later ready states, such as
        // after onResume prepares again, do not rebuild thumbnails or resize the overlay.
        exoPlayer.addListener(new Player.EventListener() {
            boolean init;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (init || playbackState != Player.STATE_READY) {
                    return;
                }
                init = true;
                UiThreadUtil.runOnUiThread(prepareThumbnails);
                // The overlay is fitted to the video inside the player view, e.g. 1920x1080 (ratio
                // 1.777) in a 1080 wide view gives 1080x607, centered; portrait videos use the
                // view height and scale the width.
                Format videoFormat = exoPlayer.getVideoFormat();
                int videoWidth = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
                int videoHeight = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;
                float ratio = videoWidth * 1.0f / videoHeight;
                float pWidth;
                float pHeight;
                if (ratio > 1) {
                    pWidth = playerView.getWidth();
                    pHeight = playerView.getWidth() / ratio;
                } else {
                    pHeight = playerView.getHeight();
                    pWidth = playerView.getHeight() * ratio;
                }
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(((int) pWidth), ((int) pHeight), Gravity.CENTER);
                recentContainer.setLayoutParams(layoutParams);
                Log.i("onVideoFrame", String.format("ratio:%s,width:%s,height:%s,pWidth:%s,pHeight:%s", ratio, videoWidth, videoHeight, pWidth, pHeight));
            }
        });
    }

    /**
     * throttleFirst passes the first click and drops any further ones for 500 ms, so one tap
     * starts one export; the button stays disabled until prepareThumbnails enables it.
     */
    private void setupActionBar(TextView actionButton) {
        RxView.clicks(actionButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                onActionClick(actionButton);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        actionButton.setText(getString(R.string.export));
        actionBtn.setEnabled(false);
    }

    private void setupToolBar(View view) {
        TextView tvTitle = view.findViewById(R.id.title);
        tvTitle.setText(getText(R.string.remove_video_watermark));
    }

    /**
     * Kept as a plain pass-through to the base class.
     */
    @Override
    protected boolean dispatchBackPressed() {
        return super.dispatchBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar home item goes through the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing stops playback without releasing the player, so onResume can restart it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * prepare with resetPosition and resetState true reloads the source from scratch, and
     * seekTo(0) restarts it from the beginning.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            exoPlayer.prepare(mediaSource, true, true);
            exoPlayer.seekTo(0);
        }
    }

    /**
     * The source file must still exist when export starts; the overlay's cancel is called first,
     * and playback is paused so the player stays still during encoding.
     */
    public void onActionClick(View view) {
        if (sourceFile == null || !sourceFile.exists()) {
            Toast.makeText(requireContext(), R.string.error_output, Toast.LENGTH_SHORT).show();
            return;
        }
        recentContainer.cancel();
        String msg = getString(R.string.video_converting_tip);
        progressDialog = new ProgressDialog(getActivity(), msg).show();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
        UiThreadUtil.runOnUiThread(removeVideoWatermark);
    }

    /**
     * Scales the bitmap to exactly newWidth x newHeight through a matrix, ignoring aspect ratio,
     * and recycles the input, so callers must use only the returned bitmap.
     */
    public Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(((float) newWidth) / originalWidth, ((float) newHeight) / originalHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, false);
        bitmap.recycle();
        return resizedBitmap;
    }

}
