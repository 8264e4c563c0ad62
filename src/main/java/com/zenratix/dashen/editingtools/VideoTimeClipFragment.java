/*
 * Plays a local video so the user can pick a time range, then runs FFmpeg on that range to trim
 * the video, make a GIF or extract MP3 audio, and pushes a preview screen that receives the output
 * path. onCreateView first calls prepare() to turn the props into an action and a source file,
 * then wires the toolbar and the player. When the player first reaches READY, prepareThumbnails
 * builds a strip of ten frames, cached as a PNG, and enables the export button. An export click
 * shows a progress dialog, pauses playback and runs the runnable for the current action. That
 * runnable reads the chosen range from clipPlayerControllerView and writes its result to
 * cacheFile, which its FFmpeg callbacks read back.
 */
package com.zenratix.dashen.editingtools;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.FileUtils;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.jakewharton.rxbinding3.view.RxView;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;
import com.zenratix.dashen.customview.ClipPlayerControllerView;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.utils.FileUtil;
import com.zenratix.dashen.utils.PlayerUtil;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegProgress;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class VideoTimeClipFragment extends BaseToolsFragment {
    private static final String TAG = VideoTimeClipFragment.class.getSimpleName();
    private static final int MIN_BAND_WIDTH = 1;
    public static final String ACTION_TIME_CLIPPING = "action_time_clipping";
    public static final String ACTION_VIDEO_GIF = "action_video_gif";
    public static final String ACTION_EXTRACT_AUDIO = "action_extract_audio";

    /**
     * Maps the numeric editType prop to an action. Only keys 0, 2 and 8 exist, so any other value
     * yields a null action and prepare() fails.
     */
    private static final Map<Integer, String> EDIT_TYPE_MAP = new HashMap<>();

    static {
        EDIT_TYPE_MAP.put(0, ACTION_TIME_CLIPPING);
        EDIT_TYPE_MAP.put(2, ACTION_VIDEO_GIF);
        EDIT_TYPE_MAP.put(8, ACTION_EXTRACT_AUDIO);

    }

    /**
     * Prop keys: "uri" holds the source location as a string, and "editType" holds a number that
     * prepare() reads as a double.
     */
    public static final String EXTRA_FILE = "uri";
    public static final String EXTRA_ACTION = "editType";

    /**
     * Shared buffer and formatter that Util.getStringForTime reuses to turn millisecond positions
     * into FFmpeg time strings. Each export runnable uses them on the UI thread.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.US);

    /**
     * sourceFile is the FFmpeg input, possibly a copy made in prepare(). cacheFile is the output
     * of the latest export and is read back in the onFinish callbacks.
     */
    private File sourceFile, cacheFile;
    private ProgressDialog progressDialog;
    private String action;
    private PlayerView playerView;
    private TextView actionBtn;
    private SimpleExoPlayer exoPlayer;
    private ProgressiveMediaSource mediaSource;

    private ClipPlayerControllerView clipPlayerControllerView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_time_clip, container, false);
        appendStatusBarPadding(view.findViewById(R.id.toolbar));
        // prepare() must run before any view wiring, because setupToolBar switches on action and
        // setupPlayer opens sourceFile.
        if (!prepare()) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.error_file_cannot_read))
                    .create()
                    .show();
            // After popping, the player setup is skipped and exoPlayer stays null, which is why
            // the lifecycle methods below check it before use.
            getNavigationFragment().popFragment();
            return view;
        }
        actionBtn = view.findViewById(R.id.btn_action);
        playerView = view.findViewById(R.id.player);
        playerView.setControllerAutoShow(false);
        clipPlayerControllerView = view.findViewById(R.id.thumb_controller);

        setupToolBar(view);
        setupGoBackBtn(view);
        setupPlayer(view);

        return view;
    }


    private boolean prepare() {
        final Bundle bundle = getProps();
        // Numbers arrive in the props as doubles, so the cast truncates: 2.0 becomes 2, which maps
        // to ACTION_VIDEO_GIF.
        int editType = (int) bundle.getDouble(EXTRA_ACTION);
        action = EDIT_TYPE_MAP.get(editType);
        if (ACTION_TIME_CLIPPING.equals(action) || ACTION_VIDEO_GIF.equals(action) || ACTION_EXTRACT_AUDIO.equals(action)) {
            String uri = bundle.getString(EXTRA_FILE);
            if (!TextUtils.isEmpty(uri)) {
                sourceFile = new File(FileUtil.getPathFromUri(Uri.parse(uri)));
                if (sourceFile.getAbsolutePath().contains(" ")) {
                    //文件名称有空格，拷贝到新目录再处理
                    File destFile = new File(getContext().getExternalCacheDir() + "/origin/", FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), FileUtil.getExtension(sourceFile.getName())));
                    // The "origin" directory may not exist yet, and the copy needs it.
                    destFile.getParentFile().mkdirs();
                    if (destFile.exists()) {
                        sourceFile = destFile;
                    } else {
                        FileUtils.copy(sourceFile, destFile);
                        sourceFile = destFile;
                    }

                }
                // Success depends only on a known action and a non-empty uri string.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            // Frees the player's decoders and resources once the fragment is gone.
            exoPlayer.release();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            // Re-prepares the same source with position and state reset, so coming back to this
            // screen, for example from the preview, starts again at zero. playWhenReady is not set
            // here, so after onPause cleared it the video waits paused at the start.
            exoPlayer.prepare(mediaSource, true, true);
            exoPlayer.seekTo(0);
        }
    }

    private void setupPlayer(View fragmentView) {
        playerView.setVisibility(View.VISIBLE);
        clipPlayerControllerView.setVisibility(View.VISIBLE);

        exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();

        playerView.setKeepContentOnPlayerReset(true);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext())
                .build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), PlayerUtil.getUserAgent(getContext()), bandwidthMeter);

        Uri uri = Uri.fromFile(sourceFile);
        // A progressive source reads the local file directly through the default data source
        // factory, built with the app's user agent and a bandwidth meter.
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

        exoPlayer.prepare(mediaSource);
        playerView.setPlayer(exoPlayer);
        clipPlayerControllerView.setPlayer(exoPlayer);
        // The built-in controller is turned off, so seeking and range selection go through
        // clipPlayerControllerView, which was given the same player above.
        playerView.setUseController(false);
        exoPlayer.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        playerView.setControllerShowTimeoutMs(3600000);

        exoPlayer.addAnalyticsListener(new AnalyticsListener() {

            @Override
            public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
            }


        });

        exoPlayer.addListener(new Player.EventListener() {
            // Guards against repeat runs: onResume re-prepares the source and READY fires again,
            // but the thumbnail strip is built only on the first READY.
            boolean init;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                if (!init && playbackState == Player.STATE_READY) {
                    init = true;
                    Format format = exoPlayer.getVideoFormat();
                    int videoWidth = format == null ? 0 : (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.height : format.width;
                    int videoHeight = format == null ? 0 : (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.width : format.height;
                    UiThreadUtil.runOnUiThread(prepareThumbnails);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }
        });
    }

    private void setupToolBar(View fragmentView) {
        TextView title = fragmentView.findViewById(R.id.title);
        TextView tips = fragmentView.findViewById(R.id.tv_clip_tips);
        TextView tipsSub = fragmentView.findViewById(R.id.tv_clip_tips_sub);

        // action is non-null here because prepare() succeeded. Time clipping keeps the layout's
        // default tip texts.
        switch (action) {
            case ACTION_TIME_CLIPPING:
                title.setText(getText(R.string.video_time_clipping));
                break;
            case ACTION_VIDEO_GIF:
                title.setText(R.string.video_gif);
                tips.setText(R.string.gif_clip_tips);
                tipsSub.setText(R.string.gif_clip_tips_sub);
                break;
            case ACTION_EXTRACT_AUDIO:
                tips.setText(R.string.audio_clip_tips);
                tipsSub.setText(R.string.audio_clip_tips_sub);
                title.setText(R.string.extract_audio);
                break;
        }

        // throttleFirst passes the first click and drops any others within one second, so a double
        // tap cannot start two FFmpeg jobs at once.
        RxView.clicks(actionBtn)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Object o) {
                        onActionClick(actionBtn);
                    }

                    @Override
                    public void onError(Throwable e) {
                        /* do nothing */
                    }

                    @Override
                    public void onComplete() {
                        /* do nothing */
                    }
                });

        // The button is made visible here, but it is enabled only after prepareThumbnails has
        // loaded or built the strip.
        actionBtn.setVisibility(View.VISIBLE);
        actionBtn.setText(R.string.export);
    }

    public void showProgress() {
        showProgress(getString(R.string.video_converting_tip));
    }

    public void showProgress(String msg) {
        // The dialog reference is kept so the export callbacks can update and dismiss it. Playback
        // is paused so the player is not running during encoding.
        progressDialog = new ProgressDialog(getActivity(), msg).show();
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    /**
     * Shows the dialog before starting the job. Each runnable dismisses it again on its early-exit
     * and error paths.
     */
    public void onActionClick(View view) {
        showProgress();
        switch (action) {
            case ACTION_TIME_CLIPPING:
                UiThreadUtil.runOnUiThread(timeClipping);
                break;
            case ACTION_VIDEO_GIF:
                UiThreadUtil.runOnUiThread(gif);
                break;
            case ACTION_EXTRACT_AUDIO:
                UiThreadUtil.runOnUiThread(extractAudio);
                break;
        }

    }

    /**
     * Two FFmpeg passes in sequence. The first re-encodes the whole source with intra-only frames
     * into fixed-<name>, so every frame can serve as a cut point. The second then cuts the chosen
     * range out of that file by stream copy, without re-encoding again.
     */
    Runnable timeClipping = new Runnable() {
        @Override
        public void run() {
            // A null video format means the player is not ready or has no video track. The job is
            // dropped and the user is told.
            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // The output takes the source's file name inside the external cache and is marked for
            // deletion when the VM exits.
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();

            // The two values are the start and end of the range in milliseconds. getStringForTime
            // rounds to whole seconds: a start of 12300 gives "00:12", and a span of 47800 − 12300
            // = 35500 gives a duration of "00:36".
            long[] tc = clipPlayerControllerView.getTimeClipping();
            String ss = Util.getStringForTime(formatBuilder, formatter, tc[0]);
            String dur = Util.getStringForTime(formatBuilder, formatter, tc[1] - tc[0]);

            File fixedCache = new File(cacheFile.getParent(), "fixed-" + cacheFile.getName());

            RxFFmpegCommandList rxFFmpegCommandList = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-strict")
                    .append("-2")
                    .append("-qscale")
                    .append("0")
                    .append("-intra")
                    .append(fixedCache.getAbsolutePath());

            Flowable<RxFFmpegProgress> flowable1 = RxFFmpegInvoke.getInstance().runCommandRxJava(rxFFmpegCommandList.build());

            // Here -ss and -t come before -i, so they apply to the input. Because every frame in
            // fixedCache is intra-coded, the copied cut can start at the requested second.
            // make_zero shifts the output timestamps so they start at zero.
            rxFFmpegCommandList = new RxFFmpegCommandList()
                    .append("-ss")
                    .append(ss)
                    .append("-t")
                    .append(dur)
                    .append("-i")
                    .append(fixedCache.getAbsolutePath())
                    .append("-vcodec")
                    .append("copy")
                    .append("-acodec")
                    .append("copy")
                    .append("-avoid_negative_ts")
                    .append("make_zero")
                    .append(cacheFile.getAbsolutePath());

            Flowable<RxFFmpegProgress> flowable2 = RxFFmpegInvoke.getInstance().runCommandRxJava(rxFFmpegCommandList.build());


            // concat subscribes to flowable2 only after flowable1 completes, so the cut never
            // reads a half-written fixedCache.
            Flowable.concat(flowable1, flowable2)
                    .subscribe(new RxFFmpegSubscriber() {
                        // Each pass reports its own progress from the start, so the bar advances
                        // only on a larger value. When the second pass starts again from zero, the
                        // bar holds until that pass passes the first pass's peak.
                        int last = 0;

                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            // The thumb path uses the same filenameGenerate key and "png"
                            // extension as the strip built by prepareThumbnails, so the preview
                            // gets that cached strip.
                            bundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());

                            // The preview screen is created through the React bridge and receives
                            // action, file and thumb as its props.
                            HybridFragment previewFragment = getReactBridgeManager().createFragment("PreviewFragment", bundle, null);

                            getNavigationFragment().pushFragment(previewFragment);

                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            if (progress > last) {
                                progressDialog.updateProgress(progress);
                                last = progress;
                            }

                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                            Log.i(TAG, "ffmpeg on cancel");
                            new AlertDialog.Builder(getContext())
                                    .setMessage("cancel")
                                    .create()
                                    .show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext())
                                    .setMessage(String.format(getString(R.string.error_format), message))
                                    .create()
                                    .show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * A single FFmpeg pass that writes only the audio of the chosen range to <source base
     * name>.mp3 in the external cache.
     */
    Runnable extractAudio = new Runnable() {
        @Override
        public void run() {
            // The same check as the other actions: extraction needs the player to expose a video
            // format, even though only audio is written.
            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            String base = FileUtil.getBaseName(sourceFile.getName());
            long[] tc = clipPlayerControllerView.getTimeClipping();
            String ss = Util.getStringForTime(formatBuilder, formatter, tc[0]);
            String dur = Util.getStringForTime(formatBuilder, formatter, tc[1] - tc[0]);

            cacheFile = new File(getContext().getExternalCacheDir(), base + ".mp3");
            // Seeking before -i makes the range apply to the input. "-q:a 0" asks for the best
            // variable audio quality, and "-map a" keeps only the audio streams, so the video is
            // dropped.
            RxFFmpegCommandList rxFFmpegCommandList = new RxFFmpegCommandList()
                    .append("-ss")
                    .append(ss)
                    .append("-t")
                    .append(dur)
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-q:a")
                    .append("0")
                    .append("-map")
                    .append("a")
                    .append(cacheFile.getAbsolutePath());

            RxFFmpegCommandList finalRxFFmpegCommandList = rxFFmpegCommandList;
            finalRxFFmpegCommandList.build();

            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(rxFFmpegCommandList.build())
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_audio_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            bundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());

                            HybridFragment previewFragment = getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
                            getNavigationFragment().pushFragment(previewFragment);


                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            // There is only one pass here, so progress goes to the dialog
                            // unchanged.
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext())
                                    .setMessage("cancel")
                                    .create()
                                    .show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext())
                                    .setMessage(String.format(getString(R.string.error_format), message))
                                    .create()
                                    .show();

                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * A single FFmpeg pass that renders the chosen range as a GIF named <source base name>.gif in
     * the external cache.
     */
    Runnable gif = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            cacheFile = new File(getContext().getExternalCacheDir(), FileUtil.getBaseName(sourceFile.getName()) + ".gif");
            cacheFile.deleteOnExit();

            long[] tc = clipPlayerControllerView.getTimeClipping();
            String ss = Util.getStringForTime(formatBuilder, formatter, tc[0]);
            String dur = Util.getStringForTime(formatBuilder, formatter, tc[1] - tc[0]);

            RxFFmpegCommandList rxFFmpegCommandList = new RxFFmpegCommandList();

            // The filter drops to 5 frames per second and scales to 640 pixels wide, with the
            // height (-1) following the aspect ratio, using lanczos. It then splits the stream in
            // two: palettegen builds a palette from one copy and paletteuse maps the other copy
            // onto it, which gives the GIF better colours than the default palette.
            rxFFmpegCommandList
                    .append("-ss")
                    .append(ss)
                    .append("-t")
                    .append(dur)
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-vf")
                    .append(String.format(Locale.CHINA, "fps=5,scale=%s:flags=lanczos,split[s0][s1];[s0]palettegen[p];[s1][p]paletteuse", "640:-1"));

            rxFFmpegCommandList
                    .append("-preset")
                    .append("superfast")
                    .append(cacheFile.getAbsolutePath());

            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(rxFFmpegCommandList.build())
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            // Unlike the other actions, this one passes no thumb, because the GIF
                            // itself is shown.
                            bundle.putString("action", "action_image_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());

                            HybridFragment previewFragment = getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
                            getNavigationFragment().pushFragment(previewFragment);

                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismiss();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext())
                                    .setMessage(String.format(getString(R.string.error_format), message))
                                    .create()
                                    .show();

                            RxFFmpegInvoke.getInstance().exit();

                        }
                    });
        }
    };

    /**
     * Loads or builds the thumbnail strip shown by clipPlayerControllerView and enables export
     * when it is ready. It reads the player's format and duration, so it only runs after the first
     * READY state.
     */
    Runnable prepareThumbnails = new Runnable() {
        final int frameCount = 10;
        final int thumbFixedHeight = 240;

        @Override
        public void run() {
            Format format = exoPlayer.getVideoFormat();
            // Without a video format no frame size is known, so no strip is built and the export
            // button stays as it is.
            if (format == null) {
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }

            // Width and height are swapped for 90° and 270° rotation so the ratio matches the
            // displayed picture. For example, a 1920×1080 stream rotated 90° gives 1080/1920 =
            // 0.5625, so each tile is (int)(240 × 0.5625) = 135 px wide.
            float videoWidth = ((format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.height : format.width)*1.0f;
            float videoHeight = (format.rotationDegrees == 90 || format.rotationDegrees == 270) ? format.width : format.height;
            float widthHeightRatio = videoWidth / videoHeight;


            int thumbCalcWidth = (int) (thumbFixedHeight * widthHeightRatio);
            // frameRate, numBerFrame and frameInterval are only logged. The frame times come from
            // duraSection.
            long durationMillis = exoPlayer.getContentDuration();
            float frameRate = format.frameRate;
            float numBerFrame = (frameRate * durationMillis) / 1000f;
            int frameInterval = (int) (numBerFrame / (frameCount - 1));

            Log.i(TAG, String.format("thumbnails widthHeightRatio:%s,thumbCalcWidth:%s,durationMillis:%s,frameTotal:%s,frameInterval:%s,fps: %s", widthHeightRatio, thumbCalcWidth, durationMillis, numBerFrame, frameInterval, frameRate));

            // Splits the duration minus one second into ten sections. For 61000 ms this gives 6000
            // ms, so frames are taken at 6 s, 12 s, … 60 s, with the last one a second before the
            // end.
            long duraSection = (durationMillis - 1000L) / frameCount;


            // The cache name is keyed by the source path, so a strip built earlier for the same
            // file is decoded and reused without touching the video. If decoding fails, the strip
            // is built again.
            File cache = new File(requireContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png"));
            if (cache.exists()) {
                Drawable thumbs = BitmapDrawable.createFromPath(cache.getAbsolutePath());
                if (thumbs != null) {
                    UiThreadUtil.runOnUiThread(() -> {
                        clipPlayerControllerView.setClippingView(thumbs);
                        actionBtn.setEnabled(true);
                    });
                    return;
                }
            }

            // Frame grabbing and bitmap work run on the io scheduler. Only the view update in
            // onNext returns to the main thread.
            Observable.just(sourceFile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map(new Function<File, File>() {
                        @Override
                        public File apply(File file) throws Exception {
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                            Bitmap tileImage = null;
                            for (int i = 0; i < 10; i++) {
                                retriever.setDataSource(sourceFile.getAbsolutePath());
                                // getFrameAtTime takes microseconds, hence the × 1000.
                                // OPTION_CLOSEST_SYNC returns the nearest keyframe, so a tile can
                                // come from slightly before or after the requested time.
                                Bitmap bitmap = retriever.getFrameAtTime((long) (i + 1) * (duraSection) * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                // extractThumbnail scales and centre-crops each frame to exactly
                                // thumbCalcWidth × 240, so all tiles share one size.
                                Bitmap cropped = ThumbnailUtils.extractThumbnail(bitmap, thumbCalcWidth, thumbFixedHeight);
                                // The full-size frame is no longer needed once the tile exists.
                                if (bitmap != null)
                                    bitmap.recycle();
                                if (tileImage == null) {
                                    tileImage = cropped;
                                } else {
                                    // Each new tile is joined onto the strip built so far through
                                    // FileUtil.mergeBitmapLR.
                                    tileImage = FileUtil.mergeBitmapLR(tileImage, cropped, true);
                                }
                            }
                            retriever.release();
                            // Saving to the cache file lets later openings of the same source take
                            // the early-return path above. The in-memory strip is then freed, and
                            // the main thread decodes the file again.
                            FileUtil.saveBitmap(tileImage, cache);
                            tileImage.recycle();
                            return cache;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<File>() {
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onNext(File thumb) {
                            if (clipPlayerControllerView != null)
                                clipPlayerControllerView.setClippingView(BitmapDrawable.createFromPath(thumb.getAbsolutePath()));
                            // Export is enabled only now, so an export cannot start before the
                            // strip is ready.
                            actionBtn.setEnabled(true);
                        }

                        @Override
                        public void onError(Throwable e) {
                            // If building the strip fails, the error message is shown and the
                            // export button is not enabled on this path.
                            new AlertDialog.Builder(getContext())
                                    .setMessage(String.format(getString(R.string.error_format), e.getMessage()))
                                    .create()
                                    .show();
                        }
                    });
        }
    };
}
