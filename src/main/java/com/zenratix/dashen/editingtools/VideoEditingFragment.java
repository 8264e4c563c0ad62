/*
 * Runs one video editing tool, chosen from the page props, over a single source video.
 * onCreateView calls prepare to resolve the action and source file, then calls a setup method for
 * each tool's panel; every one of these returns early unless the action matches, so only one panel
 * gets wired. setupPlayer always builds an ExoPlayer preview, and the player's first READY event
 * finishes the per-tool setup that needs the video format. The export button calls onActionClick,
 * which opens the shared progressDialog and posts the matching Runnable. Each Runnable writes its
 * result to the shared cacheFile through FFmpeg. Most of them then push a preview fragment for
 * that file, and the audio extraction saves the file to the music folder instead.
 */
package com.zenratix.dashen.editingtools;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.ui.bundle.compat.AudioRecordInfo;
import android.ui.bundle.compat.AudioRecordView;
import android.ui.bundle.cropper.CropImageView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.FileUtils;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.jakewharton.rxbinding3.view.RxView;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.savemedia.SaveMediaUtil;
import com.zenratix.dashen.utils.DirUtil;
import com.zenratix.dashen.utils.FileUtil;
import com.zenratix.dashen.utils.PermissionsUtil;
import com.zenratix.dashen.utils.PlayerUtil;
import com.zenratix.dashen.utils.ToastUtil;
import com.zenratix.dashen.utils.TwoButtonDialog;
import com.zenratix.dashen.utils.VideoUtil;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegProgress;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Fragment in the hybrid navigation stack. Its props carry a numeric edit type and a file URI, and
 * prepare turns these into action and sourceFile before any view is set up.
 */
public class VideoEditingFragment extends BaseToolsFragment {
    /**
     * Props key for the edit type. It is read as a double and truncated to an int before the
     * lookup in EDIT_TYPE_MAP.
     */
    public static final String EXTRA_ACTION = "editType";
    /**
     * Props key for the source URI string. prepare fails when it is missing or empty.
     */
    public static final String EXTRA_FILE = "uri";

    /**
     * Action strings compared with equals by every setup method and used as switch labels in
     * setupToolBar and onActionClick. Changing a value only matters if it stays consistent with
     * EDIT_TYPE_MAP.
     */
    public static final String ACTION_TIME_CLIPPING = "action_time_clipping";
    public static final String ACTION_SIZE_CLIPPING = "action_size_clipping";
    public static final String ACTION_VIDEO_CONCAT = "action_video_concat";
    public static final String ACTION_VIDEO_REVERSE = "action_video_reverse";
    public static final String ACTION_VIDEO_SPEED = "action_video_speed";
    public static final String ACTION_VIDEO_QUALITY = "action_video_quality";
    public static final String ACTION_VIDEO_GIF = "action_video_gif";
    public static final String ACTION_VIDEO_AUDIO_MIX = "action_video_audio_mix";
    public static final String ACTION_EXTRACT_AUDIO = "action_extract_audio";
    public static final String ACTION_VIDEO_MIRROR = "action_video_mirror";


    /**
     * Selects the MD5 tool. It copies the source and appends a counter, so no FFmpeg command runs
     * for it.
     */
    public static final String ACTION_VIDEO_MODIFY_MD5 = "action_video_modify_md5";

    public static final int ADD_VIDEO_START = 0x100;
    public static final int ADD_VIDEO_END = 0x101;

    /**
     * Maps numeric edit types from the props to action strings. A key with no entry yields a null
     * action, and prepare then rejects the page.
     */
    private final static Map<Integer, String> EDIT_TYPE_MAP;

    /**
     * Crop overlay drawn over the player for size clipping. Its image is a blank bitmap sized to
     * the player surface, so its crop rectangles are in surface pixels, not video pixels.
     */
    private CropImageView imageCrop;

    private PlayerView playerView;
    private PlayerControlView playerControlView;
    /**
     * Created in setupPlayer and released in onDestroy. The export Runnables read its current
     * video format to tell whether the source has loaded.
     */
    private SimpleExoPlayer exoPlayer;
    /**
     * Shows the MD5 of the latest modified copy. It is refreshed on every modifyMd5 call.
     */
    private TextView newMd5;

    /**
     * Record toggle for the audio mix tool. Checking it while paused starts playback, and the
     * player listener begins recording once isPlaying turns true.
     */
    private CheckBox btnRecord;
    private AudioRecordView audioRecordView;

    /**
     * Panel for the extract tool. It is filled from a background thread with the audio stream's
     * size, bit rate, channels, duration, sample rate and codec.
     */
    LinearLayout extractAudioInfo;

    private RadioGroup qualityGroup;


    private RadioGroup gifGroup;

    /**
     * Speed slider. Its progress is split into four bands of 25, and the same piecewise mapping is
     * used both by the preview listener and by the speed export.
     */
    private IndicatorSeekBar seekBar;

    private RadioGroup mirrorRatioGroup;

    /**
     * The reverse tool's three options. Together they pick one of the FFmpeg argument sets built
     * in the reverse Runnable.
     */
    private SwitchCompat videoReverse;
    private SwitchCompat audioReverse;
    private CheckBox audioDisable;
    /**
     * Audio-hold switch for the mix tool. When checked, the source audio keeps volume 1 in the mix
     * and in the preview; when unchecked, it gets 0.
     */
    private SwitchCompat switchCompat;

    /**
     * Set by the media-info thread at the first READY state of the extract tool. It is passed to
     * SaveMediaUtil and stays null until that thread has run or when the info has no codec key.
     */
    private String audioCodec;

    /**
     * Null when the edit type is not in EDIT_TYPE_MAP. In that case prepare returns false before
     * any setup method can read it.
     */
    private String action;
    /**
     * Either the file resolved from the URI or, when that path contains a space, a copy of it in
     * the cache's origin folder.
     */
    private File sourceFile;
    /**
     * Taken before any copy is substituted, so the extracted audio is named after the user's file
     * and not after the generated copy name.
     */
    private String sourceFileName;

    /**
     * Appended as decimal text to each MD5 copy and then incremented. Each regeneration therefore
     * writes different trailing bytes: "0", then "1", and so on.
     */
    private int md5Suffix;

    /**
     * Output path shared by all exports and modifyMd5. Each Runnable reassigns it before building
     * its command, and onActionClick previews it for the MD5 tool.
     */
    private File cacheFile;
    /**
     * Inputs of the concat Runnable. When one is null it falls back to sourceFile at export time.
     */
    private File startFile;
    private File endFile;
    /**
     * Kept so onResume can prepare the player again with the same source.
     */
    private ProgressiveMediaSource mediaSource;

    /**
     * Replaced by a new dialog on each showProgress call. The FFmpeg callbacks update it and
     * dismiss it, so it must exist before any Runnable runs.
     */
    private ProgressDialog progressDialog;

    static {
        // Codes 3 and 4 have no entry, so those numbers fall into the null-action path in prepare.
        EDIT_TYPE_MAP = new HashMap<>();
        EDIT_TYPE_MAP.put(0, ACTION_TIME_CLIPPING);
        EDIT_TYPE_MAP.put(1, ACTION_SIZE_CLIPPING);
        EDIT_TYPE_MAP.put(2, ACTION_VIDEO_GIF);
        EDIT_TYPE_MAP.put(5, ACTION_VIDEO_SPEED);
        EDIT_TYPE_MAP.put(6, ACTION_VIDEO_MIRROR);
        EDIT_TYPE_MAP.put(7, ACTION_VIDEO_MODIFY_MD5);
        EDIT_TYPE_MAP.put(8, ACTION_EXTRACT_AUDIO);
        EDIT_TYPE_MAP.put(9, ACTION_VIDEO_REVERSE);
        EDIT_TYPE_MAP.put(10, ACTION_VIDEO_QUALITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds every tool's panel. The setup methods below make only the relevant
        // panels visible.
        View rootView = inflater.inflate(R.layout.fragment_video_editing, container, false);

        appendStatusBarPadding(rootView.findViewById(R.id.toolbar));

        // When prepare fails, none of the view fields or the player are created. The method shows
        // an error dialog, pops the page and returns the bare layout.
        if (!prepare()) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext()).setMessage(
                    getString(R.string.error_file_cannot_read)
            ).create().show();
            getNavigationFragment().popFragment();
            return rootView;
        }
        imageCrop = rootView.findViewById(R.id.image_crop);
        playerView = rootView.findViewById(R.id.player);
        // Keeps the player's built-in controller from showing by itself before setupPlayer
        // configures it further.
        playerView.setControllerAutoShow(false);
        playerControlView = rootView.findViewById(R.id.player_control);
        setupToolBar(rootView);
        setupGoBackBtn(rootView);
        // Wires the export button. Its clicks reach onActionClick, throttled to one per second.
        setupActionBar(rootView.findViewById(R.id.btn_action));

        // Looked up for every action, but only the audio mix tool gives them listeners.
        audioRecordView = rootView.findViewById(R.id.audio_mix_view);
        switchCompat = rootView.findViewById(R.id.checkbox_audio_hold);
        btnRecord = rootView.findViewById(R.id.btn_record);

        // setupPlayer must run before setupAudioMixView, which uses exoPlayer at once. The
        // player's listeners read gifGroup and extractAudioInfo only when an event fires, which
        // comes after the later setup calls have assigned them.
        setupExtractAudio(rootView);
        setupPlayer(rootView);
        setupImageCrop(rootView);
        setupVideoMirror(rootView);
        setupReverseView(rootView);
        setupSpeedSeekView(rootView);
        setupQualityView(rootView);
        setupGifView(rootView);
        setupAudioMixView(rootView);
        setupModifyMD5(rootView);
        return rootView;
    }

    /**
     * Returns true only for a mapped action with a non-empty URI. On success it sets sourceFile
     * and sourceFileName, and it swaps in a cached copy when the path contains a space.
     */
    private boolean prepare() {
        Bundle props = getProps();
        // Numbers arrive as doubles. For example, 2.0 is cast to 2, which maps to the GIF tool; a
        // value of 2.9 would also become 2.
        int editType = (int) props.getDouble(EXTRA_ACTION);
        action = EDIT_TYPE_MAP.get(editType);

        // Every value in EDIT_TYPE_MAP appears in this list, so any non-null action passes and a
        // null action falls through to return false.
        if (ACTION_TIME_CLIPPING.equals(action) ||
                ACTION_SIZE_CLIPPING.equals(action) ||
                ACTION_VIDEO_CONCAT.equals(action) ||
                ACTION_VIDEO_REVERSE.equals(action) ||
                ACTION_VIDEO_SPEED.equals(action) ||
                ACTION_VIDEO_QUALITY.equals(action) ||
                ACTION_VIDEO_GIF.equals(action) ||
                ACTION_VIDEO_AUDIO_MIX.equals(action) ||
                ACTION_VIDEO_MODIFY_MD5.equals(action) ||
                ACTION_EXTRACT_AUDIO.equals(action) ||
                ACTION_VIDEO_MIRROR.equals(action)) {

            String uri = props.getString(EXTRA_FILE);
            if (TextUtils.isEmpty(uri)) {
                return false;
            }
            // sourceFileName is taken right after resolution, before the space check may replace
            // sourceFile.
            sourceFile = new File(FileUtil.getPathFromUri(Uri.parse(uri)));
            sourceFileName= sourceFile.getName();

            // The copy's name is generated from the full source path plus its extension. The same
            // source path therefore maps to the same copy, and an existing copy is reused without
            // copying again.
            if (sourceFile.getAbsolutePath().contains(" ")) {
                File fileCopy = new File(getContext().getExternalCacheDir() + "/origin/", FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), FileUtil.getExtension(sourceFile.getName())));
                // Creates the origin folder under the external cache on first use.
                fileCopy.getParentFile().mkdirs();
                if (fileCopy.exists()) {
                    sourceFile = fileCopy;
                    return true;
                } else {
                    FileUtils.copy(sourceFile, fileCopy);
                    sourceFile = fileCopy;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    /**
     * Lower bound for the crop's x and y offsets. A crop that starts at the very left or top edge
     * is moved one pixel in; for example, x = 0 becomes 1.
     */
    private static final int MIN_BAND_WIDTH = 1;

    /**
     * Turns the overlay's crop rectangle into an FFmpeg crop filter in real video pixels, then
     * previews the cropped result.
     */
    Runnable sizeClipping = new Runnable() {
        @Override
        public void run() {
            // A null format means the player has not read the video track yet, so the export is
            // abandoned with a toast.
            Format videoFormat = exoPlayer.getVideoFormat();
            if (videoFormat == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // The output keeps the source's file name and extension, in the root of the external
            // cache. Each export overwrites the last one of the same name.
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            // Asks for the file to be deleted when the VM shuts down normally.
            cacheFile.deleteOnExit();

            // Both rectangles are in the blank bitmap's coordinates, that is, the surface size, so
            // they are scaled by the ratio to the real frame below.
            Rect cropRect = imageCrop.getCropRect();
            Rect wholeImageRect = imageCrop.getWholeImageRect();

            // With a rotation of 90 or 270 the displayed width is the stored height. For example,
            // a stored 1920x1080 frame with rotation 90 gives a real width of 1080 and a height of
            // 1920.
            int realVideoWidth = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
            int realVideoHeight = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;
            // Example: surface width 540, cropRect.left 135, real width 1080 gives 135 / 540 *
            // 1080 = 270. A crop width of 270 on that surface gives 270 / 540 * 1080 = 540 before
            // clamping.
            int x = Float.valueOf(cropRect.left * 1F / wholeImageRect.width() * realVideoWidth).intValue();
            x = x < MIN_BAND_WIDTH ? MIN_BAND_WIDTH : x;
            int y = Float.valueOf(cropRect.top * 1F / wholeImageRect.height() * realVideoHeight).intValue();
            y = y < MIN_BAND_WIDTH ? MIN_BAND_WIDTH : y;
            int width = Float.valueOf(cropRect.width() * 1F / wholeImageRect.width() * realVideoWidth).intValue();
            // Width and height are clamped so the crop ends at least one pixel before the frame
            // edge. Example: a 720 width with x = 180 and a scaled width of 560 gives 180 + 560 =
            // 740 > 719, so the width becomes 539, then the even 538 that the encoder needs.
            width = x + width > realVideoWidth - 1 ? realVideoWidth - x - 1 : width;
            width -= width % 2;
            // Height follows the same clamp and even rounding as width. Example: real height 1920,
            // y = 1 and a scaled height of 1920 gives 1 + 1920 > 1919, so 1918, which is already
            // even.
            int height = Float.valueOf(cropRect.height() * 1F / wholeImageRect.height() * realVideoHeight).intValue();
            height = y + height > realVideoHeight - 1 ? realVideoHeight - y - 1 : height;
            height -= height % 2;

            // Only a video filter is given, so FFmpeg picks the encoders from its defaults for the
            // output's extension.
            String[] cmd = new RxFFmpegCommandList()
                    .append("-i").append(sourceFile.getAbsolutePath())
                    .append("-vf").append(String.format("crop=w=%s:h=%s:x=%s:y=%s", width, height, x, y))
                    .append(cacheFile.getAbsolutePath())
                    .build();
            // The subscriber's callbacks drive the shared dialog. finish and error also call exit
            // on the FFmpeg instance, while cancel does not.
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmd)
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            // Passes a png path in the cache, derived from the source path, as the
                            // preview's thumb.
                            bundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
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
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            // The FFmpeg message is inserted into the error_format string
                            // resource.
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    private static final String TAG = VideoEditingFragment.class.getSimpleName();
    private StringBuilder formatBuilder = new StringBuilder();
    private Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

    /**
     * Re-times the video and audio by the speed chosen on the slider, then previews the result.
     */
    Runnable speed = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();
            // Piecewise linear mapping from progress to speed: 0 gives 0.25x, 25 gives 0.5x, 50
            // gives 1x, 75 gives 2x and 100 gives 4x. For example, 60 gives (60 - 50) / 25 * 1 + 1
            // = 1.4x.
            float progress = seekBar.getProgress();
            float speed;
            if (progress <= 25F) {
                speed = progress / 25F * 0.25F + 0.25F;
            } else if (progress <= 50) {
                speed = (progress - 25F) / 25F * 0.5F + 0.5F;
            } else if (progress <= 75) {
                speed = (progress - 50F) / 25F * 1F + 1F;
            } else {
                speed = (progress - 75F) / 25F * 2F + 2F;
            }

            // setpts scales timestamps by the inverse of the speed, so 2x gives setpts=0.500000*PTS.
            float videoSpeed = 1F / speed;
            // The audio tempo is split into two equal atempo stages whose product is the speed.
            // Over 0.25x to 4x, each stage stays within 0.5 to 2.0. For example, 4x gives
            // atempo=2.000000,atempo=2.000000.
            float audioSpeed = Float.valueOf((float) Math.sqrt(speed));

            // The filter graph names both [0:a] and [0:v], so the command expects the source to
            // have an audio stream. The output map keeps the labelled streams [v] and [a].
            String[] cmd = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-filter_complex")
                    .append(String.format(Locale.CHINA, "[0:v]setpts=%.6f*PTS[v];[0:a]atempo=%.6f,atempo=%.6f[a]", videoSpeed, audioSpeed, audioSpeed))
                    .append("-map")
                    .append("[v]")
                    .append("-map")
                    .append("[a]")
                    .append(cacheFile.getAbsolutePath())
                    .build();
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmd)
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            bundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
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
                            Log.i(TAG, "ffmpeg on cancel");
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }

    };

    /**
     * Re-encodes the video with libx264 at a crf and frame rate picked from the quality group,
     * keeping the audio as it is.
     */
    Runnable quality = new Runnable() {
        @Override
        public void run() {
            Format videoFormat = exoPlayer.getVideoFormat();
            if (videoFormat == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();
            // The defaults, crf 18 at the source frame rate, apply when no listed button is
            // checked. quality_3 keeps the frame rate and only raises crf to 24.
            int crf = 18;
            // The frame rate is truncated to an int. For a 30 fps source, quality_1 gives 15 fps
            // at crf 36 and quality_2 gives 24 fps at crf 28.
            int defaultFps = (int) videoFormat.frameRate;
            int fps = defaultFps;
            switch (qualityGroup.getCheckedRadioButtonId()) {
                case R.id.quality_1:
                    crf = 36;
                    fps = (int) (defaultFps * 0.5);
                    break;
                case R.id.quality_2:
                    crf = 28;
                    fps = (int) (defaultFps * 0.8);
                    break;
                case R.id.quality_3:
                    crf = 24;
                    break;
            }

            // In libx264 a higher crf gives lower quality and a smaller file. "-c:a copy" passes
            // the audio through without re-encoding it.
            String[] cmd = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-b")
                    .append("32k")
                    .append("-r")
                    .append(String.valueOf(fps))
                    .append("-vcodec")
                    .append("libx264")
                    .append("-preset")
                    .append("veryslow")
                    .append("-crf")
                    .append(String.valueOf(crf))
                    .append("-c:a")
                    .append("copy")
                    .append(cacheFile.getAbsolutePath())
                    .build();
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmd)
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            bundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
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
                            Log.i(TAG, "ffmpeg on cancel");
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * Converts the video to an animated GIF at 5 fps with a width chosen in the GIF group, then
     * opens it in the image preview.
     */
    Runnable gif = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }

            // The .gif extension selects FFmpeg's GIF output. The base name is kept, so for
            // example clip.mp4 becomes clip.gif.
            cacheFile = new File(getContext().getExternalCacheDir(), FileUtil.getBaseName(sourceFile.getName()) + ".gif");
            cacheFile.deleteOnExit();

            // 先默认使用分辨率
            String res = "320:-1";
            // Each option sets a width in pixels, and -1 lets the scaler keep the aspect ratio.
            // Options wider than the video are hidden at the first READY state.
            switch (gifGroup.getCheckedRadioButtonId()) {
                case R.id.gif_1:
                    res = "160:-1";
                    break;
                case R.id.gif_2:
                    res = "320:-1";
                    break;
                case R.id.gif_3:
                    res = "640:-1";
                    break;
                case R.id.gif_4:
                    res = "960:-1";
                    break;
            }

            // The filter splits the scaled frames into two copies. palettegen builds a palette
            // from one copy and paletteuse maps the other copy onto it.
            String[] cmd = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-vf").append(String.format(Locale.CHINA, "fps=5,scale=%s:flags=lanczos,split[s0][s1];[s0]palettegen[p];[s1][p]paletteuse", res))
                    //-preset:编码器预设
                    //-superfast 是转换到GIF的时候设置编码速度，这个值为superfast，意思是尽量快的编码
                    .append("-preset").append("superfast")
                    .append(cacheFile.getAbsolutePath())
                    .build();
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmd)
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();

                            // Unlike the video exports, the GIF result is opened with the image
                            // preview action and no thumb.
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_image_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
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
                            Log.i(TAG, "ffmpeg on cancel");
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * Joins startFile and endFile without re-encoding. Each input is remuxed to MPEG-TS, a concat
     * list is written, and the concat demuxer then copies the streams into one mp4.
     */
    Runnable videoConcat = new Runnable() {
        @Override
        public void run() {
            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismissAllowingStateLoss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // When no clip has been set, both fall back to sourceFile, so the source is joined to
            // itself.
            startFile = startFile == null ? sourceFile : startFile;
            endFile = endFile == null ? sourceFile : endFile;

            // The output name is generated from the two file names with an mp4 extension.
            cacheFile = new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(startFile.getName() + endFile.getName(), "mp4"));
            cacheFile.deleteOnExit();

            // step#1
            File input1 = new File(cacheFile.getParent(), "input1.ts");
            // The h264_mp4toannexb bitstream filter rewrites the H.264 stream into the Annex B
            // form that the MPEG-TS container carries. "-c copy" avoids decoding.
            String[] cmd1 = new RxFFmpegCommandList()
                    .append("-i").append(startFile.getAbsolutePath())
                    .append("-c").append("copy")
                    .append("-bsf:v").append("h264_mp4toannexb")
                    .append("-f").append("mpegts")
                    .append(input1.getAbsolutePath())
                    .build();
            Flowable<RxFFmpegProgress> input1Progress = RxFFmpegInvoke.getInstance().runCommandRxJava(cmd1);

            // step#2
            File input2 = new File(cacheFile.getParent(), "input2.ts");
            String[] cmd2 = new RxFFmpegCommandList()
                    .append("-i").append(endFile.getAbsolutePath())
                    .append("-c").append("copy")
                    .append("-bsf:v").append("h264_mp4toannexb")
                    .append("-f").append("mpegts")
                    .append(input2.getAbsolutePath())
                    .build();
            Flowable<RxFFmpegProgress> input2Progress = RxFFmpegInvoke.getInstance().runCommandRxJava(cmd2);

            // step#3
            final File concatList = new File(getContext().getExternalCacheDir(), "concat.txt");
            // Emits a single full-progress event so the list write counts as a stage in the
            // combined progress. An exception thrown while writing is routed by Flowable.create to
            // the subscriber's onError.
            Flowable<RxFFmpegProgress> writeListProgress = Flowable.create(emitter -> {
                try (FileOutputStream fos = new FileOutputStream(concatList)) {
                    String content = String.format("file '%s'\nfile '%s'", input1.getAbsolutePath(), input2.getAbsolutePath());
                    fos.write(content.getBytes());
                    fos.flush();
                }
                emitter.onNext(new RxFFmpegProgress(RxFFmpegSubscriber.STATE_PROGRESS, 100, 100L));
                emitter.onComplete();
            }, BackpressureStrategy.ERROR);

            // step#4
            String[] cmd4 = new RxFFmpegCommandList()
                    .append("-f").append("concat")
                    .append("-safe").append("0")
                    .append("-i").append(concatList.getAbsolutePath())
                    .append("-c").append("copy")
                    .append(cacheFile.getAbsolutePath())
                    .build();
            Flowable<RxFFmpegProgress> concatProgress = RxFFmpegInvoke.getInstance().runCommandRxJava(cmd4);

            // Flowable.concat subscribes to each stage only after the previous one completes, so
            // the TS files and the list exist before the final concat command reads them.
            Flowable.concat(input1Progress, input2Progress, writeListProgress, concatProgress)
                    .subscribe(new RxFFmpegSubscriber() {
                        // Combined progress across stages. A value lower than the last one marks a
                        // new stage and adds 100 to base. Example: the first stage runs 0 to 100,
                        // shown as 0 to 50; a second stage starting at 5 gives (100 + 5) / 2 =
                        // 52.5.
                        int last = 0;
                        int base = 0;

                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            // Negative progress values are dropped before they can change last or
                            // base.
                            if (progress < 0) {
                                return;
                            }
                            if (progress < last) {
                                base += 100;
                            }
                            last = progress;

                            float current = (base + progress) / 2F;
                            progressDialog.updateProgress(current);
                            Log.i(TAG, String.format("ffmpeg on progress %s ,%s", current, progress));
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                        }
                    });
        }
    };

    /**
     * Builds one of several reverse commands from the three options, then previews the result.
     */
    Runnable reverse = new Runnable() {
        @Override
        public void run() {

            if (exoPlayer.getVideoFormat() == null) {
                progressDialog.dismiss();
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }

            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();

            RxFFmpegCommandList cmdList = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath());
            // With audio disabled, the output has video only. The video is either reversed through
            // a filter graph that maps only [v], or copied as it is with -an.
            if (audioDisable.isChecked()) {
                if (videoReverse.isChecked()) {
                    cmdList.append("-filter_complex").append("[0:v]reverse[v]").append("-map").append("[v]").append("-preset").append("superfast");
                } else {
                    cmdList.append("-c").append("copy").append("-an");
                }
            } else {
                // Exactly one of the next four checks matches any pair of switch states.
                if (videoReverse.isChecked() && audioReverse.isChecked()) {
                    cmdList.append("-vf").append("reverse").append("-af").append("areverse").append("-preset").append("superfast");
                }
                if (videoReverse.isChecked() && !audioReverse.isChecked()) {
                    cmdList.append("-vf").append("reverse");
                }
                if (!videoReverse.isChecked() && audioReverse.isChecked()) {
                    // "-map 0" keeps all input streams, "-c:v copy" keeps the video as it is, and
                    // only the audio goes through areverse.
                    cmdList.append("-map").append("0").append("-c:v").append("copy").append("-af").append("areverse");
                }
                // When neither stream changes, the method closes the dialog, shows a toast and
                // returns before any FFmpeg command is built.
                if (!videoReverse.isChecked() && !audioReverse.isChecked()) {
                    UiThreadUtil.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "视频无变化", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
            }

            cmdList.append(cacheFile.getAbsolutePath());
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmdList.build())
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            // 跳转preview fragment
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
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
                            Log.i(TAG, "ffmpeg on cancel");
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * Mixes each recorded clip into the source audio at its recorded offset and keeps the source
     * video stream unchanged.
     */
    Runnable audioMix = new Runnable() {
        @Override
        public void run() {
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();

            RxFFmpegCommandList cmdList = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath());

            StringBuilder sbAdelay = new StringBuilder();
            StringBuilder sbAmix = new StringBuilder();
            // Input 0 is the source video, so the recordings are numbered from 1 in both the -i
            // list and the filter labels.
            int i = 1;
            for (AudioRecordInfo audioInfo : (List<AudioRecordInfo>) audioRecordView.getInfos()) {
                cmdList.append("-i")
                        .append(audioInfo.getPath());
                // Each recording is doubled in volume and delayed on both channels by its offset,
                // read by adelay as milliseconds. Example: the first clip with offset 1500 adds
                // ";[1:a]volume=2,adelay=1500|1500[a1]".
                sbAdelay.append(";[").append(i).append(":a]volume=2,adelay=").append(audioInfo.getOffset()).append("|").append(audioInfo.getOffset()).append("[a").append(i).append("]");
                sbAmix.append("[a").append(i).append("]");
                i++;
            }

            // With two clips and the hold switch off, this gives
            // "[0:a]volume=0[a0];[1:a]…[a1];[2:a]…[a2];[a0][a1][a2]amix=inputs=3:duration=first[aout]".
            // The output length follows the source audio.
            String audioMix = String.format(Locale.CHINA, "[0:a]volume=%d[a0]%s;[a0]%samix=inputs=%d:duration=first[aout]", switchCompat.isChecked() ? 1 : 0, sbAdelay, sbAmix, audioRecordView.getInfos().size() + 1);
            // The mixed audio is mapped as stereo, and the first video stream of input 0 is copied
            // without re-encoding.
            cmdList.append("-filter_complex")
                    .append(audioMix)
                    .append("-map")
                    .append("[aout]")
                    .append("-ac")
                    .append("2")
                    .append("-c:v")
                    .append("copy")
                    .append("-map")
                    .append("0:v:0")
                    .append(cacheFile.getAbsolutePath());
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmdList.build())
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
                            getNavigationFragment().pushFragment(previewFragment);
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismissAllowingStateLoss();
                            Log.i(TAG, "ffmpeg on cancel");
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * Copies the audio stream out of the video into cacheFile, then saves it as audio under the
     * original base name.
     */
    Runnable extractAudio = new Runnable() {
        @Override
        public void run() {
            String audioName = FileUtil.getBaseName(sourceFileName);
            // The output keeps the source's file name and extension. "-vn" drops the video and
            // "-acodec copy" keeps the audio's codec.
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            RxFFmpegCommandList cmdList = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath());

            cmdList.append("-vn")
                    .append("-acodec")
                    .append("copy")
                    .append(cacheFile.getAbsolutePath())
                    .build();
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmdList.build())
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            // SaveMediaUtil receives the codec read from the media info. Any
                            // exception during the save shows a failure toast instead of the
                            // saved-folder toast.
                            progressDialog.dismissAllowingStateLoss();
                            try {
                                SaveMediaUtil.saveMedia(getContext(),Uri.fromFile(cacheFile), MediaType.AUDIO,audioName,audioCodec,null,true);
                                ToastUtil.shortCenterToast(getContext(), "音频已保存至" + DirUtil.getMusicDirForDisplay(getContext()) + "文件夹");
                            }catch (Exception e){
                                ToastUtil.shortCenterToast(getContext(), "保存失败");
                            }
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * Flips or mirrors the video according to the mirror group, then previews the result.
     */
    Runnable videoMirror = new Runnable() {
        @Override
        public void run() {
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();

            RxFFmpegCommandList cmdList = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath());

            // vflip and hflip flip the whole frame. When no button is checked, no case matches and
            // the command carries no filter at all.
            switch (mirrorRatioGroup.getCheckedRadioButtonId()) {
                case R.id.v_mirror:
                    cmdList.append("-vf").append("vflip");
                    break;
                case R.id.h_mirror:
                    cmdList.append("-vf").append("hflip");
                    break;
                case R.id.v_symmetry:
                    // pad doubles the height, and the vertically flipped copy is overlaid at y =
                    // h, the input's height. For example, a 720-pixel-tall video becomes 1440
                    // tall, with the flipped half starting at row 720.
                    String vSymmetryCmd = "[0:v]pad=h=2*ih[a];[0:v]vflip[b];[a][b]overlay=y=h";
                    cmdList.append("-filter_complex").append(vSymmetryCmd);
                    break;
                case R.id.h_symmetry:
                    // Same as the vertical case on the other axis: the width doubles and the
                    // flipped copy is placed at x = w.
                    String hSymmetryCmd = "[0:v]pad=w=2*iw[a];[0:v]hflip[b];[a][b]overlay=x=w";
                    cmdList.append("-filter_complex").append(hSymmetryCmd);
                    break;
            }

            cmdList.append(cacheFile.getAbsolutePath());
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmdList.build())
                    .subscribe(new RxFFmpegSubscriber() {
                        @Override
                        public void onFinish() {
                            progressDialog.dismissAllowingStateLoss();
                            // 跳转preview fragment
                            Bundle bundle = new Bundle();
                            bundle.putString("action", "action_video_preview");
                            bundle.putString("file", cacheFile.getAbsolutePath());
                            HybridFragment previewFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", bundle, null);
                            getNavigationFragment().pushFragment(previewFragment);
                            RxFFmpegInvoke.getInstance().exit();
                        }

                        @Override
                        public void onProgress(int progress, long progressTime) {
                            progressDialog.updateProgress(progress);
                        }

                        @Override
                        public void onCancel() {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage("cancel").create().show();
                        }

                        @Override
                        public void onError(String message) {
                            progressDialog.dismissAllowingStateLoss();
                            new AlertDialog.Builder(getContext()).setMessage(String.format(getString(R.string.error_format), message)).create().show();
                            RxFFmpegInvoke.getInstance().exit();
                        }
                    });
        }
    };

    /**
     * Shows the reverse options and binds the three controls that the reverse Runnable reads.
     */
    private void setupReverseView(View rootView) {
        if (!ACTION_VIDEO_REVERSE.equals(action)) {
            return;
        }
        rootView.findViewById(R.id.reverse_option).setVisibility(View.VISIBLE);
        videoReverse = rootView.findViewById(R.id.video_reverse);
        audioReverse = rootView.findViewById(R.id.audio_reverse);
        audioDisable = rootView.findViewById(R.id.audio_disable);
    }

    /**
     * Shows the target music folder now. The rest of the audio info is filled in at the first
     * READY state.
     */
    private void setupExtractAudio(View rootView) {
        if (!ACTION_EXTRACT_AUDIO.equals(action)) {
            return;
        }
        extractAudioInfo = rootView.findViewById(R.id.extract_audio_info);
        TextView dir = extractAudioInfo.findViewById(R.id.audio_info_dir);
        dir.setText("默认音频文件存储文件夹: " + DirUtil.getMusicDirForDisplay(getContext()));
    }

    /**
     * Shows the source's MD5 struck through and computes a first modified copy at once, so the
     * export button always has a cacheFile to preview.
     */
    private void setupModifyMD5(View rootView) {
        if (!ACTION_VIDEO_MODIFY_MD5.equals(action)) {
            return;
        }
        rootView.findViewById(R.id.modify_md5).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_new_md5_question).setOnClickListener(v -> {
            // 弹窗提醒
            TwoButtonDialog dialog = new TwoButtonDialog(getActivity());
            dialog.setTitle("修改MD5后就是原创视频了吗？").setMessage("不是的，修改MD5只是其中一个步骤。" + "因为视频平台是从多方面进行判断是否为原创视频的，例如MD5是否一致、画面相似度、音频相似度等。").setPositiveButton("我知道了", null).show(true);


        });
        TextView oldMD5 = rootView.findViewById(R.id.tv_old_md5);
        // The MD5 of the whole source file is computed on the calling thread before the page is
        // shown.
        oldMD5.setText(EncryptUtils.encryptMD5File2String(sourceFile).toLowerCase());
        oldMD5.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        newMd5 = rootView.findViewById(R.id.tv_new_md5);
        rootView.findViewById(R.id.btn_new_md5).setOnClickListener(this::modifyMd5);

        modifyMd5(null);
    }

    /**
     * Copies sourceFile into cacheFile in 1 KiB chunks and appends the counter's digits, then
     * shows the copy's MD5. It is called directly from setup and from the button.
     */
    private void modifyMd5(View v) {
        cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
        cacheFile.deleteOnExit();
        try (InputStream in = new FileInputStream(sourceFile); OutputStream out = new FileOutputStream(cacheFile)) {
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop. An interrupt on the current
            // thread also stops the copy early.
            while ((len = in.read(buf)) > 0 && !Thread.currentThread().isInterrupted()) {
                out.write(buf, 0, len);
            }
            // Only these appended bytes differ from the source. Pressing the button again appends
            // the next number and so produces a new MD5.
            out.write(String.valueOf(md5Suffix++).getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.shortBottomToast(getContext(), "修改MD5失败");
        }
        // Runs even after a failed copy, so it shows the MD5 of whatever bytes reached cacheFile.
        newMd5.setText(EncryptUtils.encryptMD5File2String(cacheFile).toLowerCase());
    }

    /**
     * Starts the mix tool paused and ties recording to playback, then asks for the microphone
     * permission when it is missing.
     */
    private void setupAudioMixView(View rootView) {
        if (!ACTION_VIDEO_AUDIO_MIX.equals(action)) {
            return;
        }
        exoPlayer.setPlayWhenReady(false);
        rootView.findViewById(R.id.audio_record_layout).setVisibility(View.VISIBLE);
        // Undo stops any running recording at the current position, pauses playback and clears the
        // record toggle before removing the last clip.
        rootView.findViewById(R.id.record_undo).setOnClickListener(v -> {
            AudioRecordView audioRecordView = v.findViewById(R.id.audio_mix_view);
            audioRecordView.stopRecord(exoPlayer.getCurrentPosition());
            exoPlayer.setPlayWhenReady(false);
            btnRecord.setChecked(false);
            audioRecordView.undo();
        });
        // Checking while playing records from the current position. Checking while paused only
        // starts playback, and onIsPlayingChanged starts the recording. If starting fails,
        // everything is stopped and the toggle is unchecked.
        btnRecord.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                if (exoPlayer.isPlaying()) {
                    try {
                        audioRecordView.startRecord(exoPlayer.getCurrentPosition());
                    } catch (Exception e) {
                        audioRecordView.stopRecord(exoPlayer.getCurrentPosition());
                        exoPlayer.setPlayWhenReady(false);
                        btnRecord.setChecked(false);
                        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    exoPlayer.setPlayWhenReady(true);
                }
            } else {
                exoPlayer.setPlayWhenReady(false);
            }
        });
        // Looks up the same view as the switchCompat field. Setting the volume to 1 or 0 lets the
        // preview match the source volume that audioMix writes.
        SwitchCompat switchCompat = rootView.findViewById(R.id.checkbox_audio_hold);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    exoPlayer.setVolume(1f);
                } else {
                    exoPlayer.setVolume(0f);
                }
            }
        });
        // Request code 16 is matched in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestRecordAudioPermissions(true);
        }
    }

    /**
     * Handles only request code 16. A grant enables recording; an empty result or a denial
     * disables it and offers another request or leaving the page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 16) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {
                btnRecord.setEnabled(true);
            } else {
                btnRecord.setEnabled(false);
                TwoButtonDialog dialog = new TwoButtonDialog(getActivity());
                dialog.setTitle("温馨提示").setMessage("需要麦克风权限才能录音").showMessageCenter().setPositiveButton("立即授权", v -> requestRecordAudioPermissions(false)).setNegativeButton("取消", v -> goBack()).show();
            }
        }
    }

    /**
     * With true, the method requests at once. With false, it requests only if the system would
     * show a rationale; otherwise it sends the user to the app's system settings and leaves the
     * page.
     */
    private void requestRecordAudioPermissions(boolean isNeverAsk) {
        if (isNeverAsk || ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO)) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 16);
        } else {
            TwoButtonDialog dialog = new TwoButtonDialog(getActivity());
            dialog.setTitle("温馨提示").setMessage("请前往系统设置授权此应用使用麦克风权限").setPositiveButton("立即设置", v -> {
                PermissionsUtil.toSystemSetting(getContext());
                goBack();
            }).setNegativeButton("取消", v -> goBack()).show();
        }
    }

    /**
     * quality_2 is checked by default, so an unchanged export uses crf 28 at 80% of the frame
     * rate.
     */
    private void setupQualityView(View rootView) {
        if (!ACTION_VIDEO_QUALITY.equals(action)) {
            return;
        }
        qualityGroup = rootView.findViewById(R.id.quality);
        rootView.findViewById(R.id.layout_quality).setVisibility(View.VISIBLE);
        qualityGroup.check(R.id.quality_2);
    }

    /**
     * Starts on the 160-pixel option, which is always visible. The wider options appear at the
     * first READY state when the video is wide enough.
     */
    private void setupGifView(View rootView) {
        if (!ACTION_VIDEO_GIF.equals(action)) {
            return;
        }
        gifGroup = rootView.findViewById(R.id.gif);
        rootView.findViewById(R.id.gif).setVisibility(View.VISIBLE);
        gifGroup.check(R.id.gif_1);
    }

    /**
     * Previews the slider's speed live and shows it with two decimals. The export recomputes the
     * same speed from the slider's progress.
     */
    private void setupSpeedSeekView(View rootView) {
        if (!ACTION_VIDEO_SPEED.equals(action)) {
            return;
        }
        seekBar = rootView.findViewById(R.id.speed_seek);
        rootView.findViewById(R.id.speed_layout).setVisibility(View.VISIBLE);
        TextView speedValue = rootView.findViewById(R.id.tv_speed);
        seekBar.setOnSeekChangeListener(new OnSeekChangeListener() {
            @Override
            public void onSeeking(SeekParams seekParams) {
                int progress = seekParams.progress;
                float speed;
                if (progress <= 25) {
                    speed = progress / 25F * 0.25F + 0.25F;
                } else if (progress <= 50F) {
                    speed = (progress - 25F) / 25F * 0.5F + 0.5F;
                } else if (progress <= 75) {
                    speed = (progress - 50F) / 25F * 1F + 1F;
                } else {
                    speed = (progress - 75F) / 25F * 2F + 2F;
                }
                speedValue.setText(String.format("%.2f 倍速", speed));
                if (exoPlayer != null) {
                    // The second argument keeps the pitch at 1, so the preview changes tempo
                    // without changing pitch, as atempo does in the export.
                    PlaybackParameters playbackParameters = new PlaybackParameters(speed, 1f);
                    exoPlayer.setPlaybackParameters(playbackParameters);
                }
            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });
        // Starts at 50, which the mapping turns into 1x.
        seekBar.setProgress(50F);
    }

    private void setupVideoMirror(View rootView) {
        if (!ACTION_VIDEO_MIRROR.equals(action)) {
            return;
        }
        rootView.findViewById(R.id.mirror_ratio_layout).setVisibility(View.VISIBLE);
        mirrorRatioGroup = rootView.findViewById(R.id.mirror_ratio);
    }

    /**
     * Binds the aspect-ratio buttons to the crop overlay. The first option clears the ratio for a
     * free crop, and it is checked on setup.
     */
    private void setupImageCrop(View rootView) {
        if (!ACTION_SIZE_CLIPPING.equals(action)) {
            return;
        }
        rootView.findViewById(R.id.layout_resize).setVisibility(View.VISIBLE);
        RadioGroup radioGroup = rootView.findViewById(R.id.aspect_ratio);
        radioGroup.setVisibility(View.VISIBLE);
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.aspect_ratio_1:
                    imageCrop.clearAspectRatio();
                    break;
                case R.id.aspect_ratio_2:
                    imageCrop.setAspectRatio(1, 1);
                    break;
                case R.id.aspect_ratio_3:
                    imageCrop.setAspectRatio(4, 3);
                    break;
                case R.id.aspect_ratio_4:
                    imageCrop.setAspectRatio(3, 4);
                    break;
                case R.id.aspect_ratio_5:
                    imageCrop.setAspectRatio(16, 9);
                    break;
                case R.id.aspect_ratio_6:
                    imageCrop.setAspectRatio(9, 16);
                    break;
            }
        });
        radioGroup.check(R.id.aspect_ratio_1);
    }

    /**
     * Runs for every action. It builds the player on a progressive source from sourceFile, starts
     * playback, and registers listeners that finish per-tool setup once the video is known.
     */
    private void setupPlayer(View rootView) {
        playerView.setVisibility(View.VISIBLE);

        exoPlayer = new SimpleExoPlayer.Builder(requireContext()).build();
        playerView.setKeepContentOnPlayerReset(true);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), PlayerUtil.getUserAgent(getContext()), bandwidthMeter);
        Uri uri = Uri.fromFile(sourceFile);
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        exoPlayer.prepare(mediaSource);

        playerView.setPlayer(exoPlayer);
        playerControlView.setPlayer(exoPlayer);

        // The view's own controller is turned off, and the separate playerControlView bound above
        // provides the controls.
        playerView.setUseController(false);
        exoPlayer.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        // 3600000 ms is one hour.
        playerView.setControllerShowTimeoutMs(3600000);

        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onSurfaceSizeChanged(EventTime eventTime, int width, int height) {
                // Gives the crop overlay a blank bitmap with the surface's size, so crop
                // rectangles are in surface pixels. Surfaces with zero width are skipped.
                if (width > 0 && imageCrop != null) {
                    Bitmap dummyBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    imageCrop.setImageBitmap(dummyBitmap);
                }
            }
        });

        exoPlayer.addListener(new Player.EventListener() {
            // Keeps the one-time setup below to the first READY state, even after onResume
            // prepares the source again.
            boolean init;

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // In the mix tool, playing with the toggle on starts a recording. Any pause stops
                // both recording and clip playback and clears the toggle.
                if (ACTION_VIDEO_AUDIO_MIX.equals(action)) {
                    AudioRecordView audioRecordView = rootView.findViewById(R.id.audio_mix_view);
                    if (isPlaying && btnRecord.isChecked()) {
                        try {
                            audioRecordView.startRecord(exoPlayer.getCurrentPosition());
                        } catch (Exception e) {
                            audioRecordView.stopRecord(exoPlayer.getCurrentPosition());
                            exoPlayer.setPlayWhenReady(false);
                            btnRecord.setChecked(false);
                            Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    if (!isPlaying) {
                        audioRecordView.stopPlayRecord();
                        audioRecordView.stopRecord(exoPlayer.getCurrentPosition());
                        btnRecord.setChecked(false);
                    }
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // The video format is read here for the first time. Its rotation decides the real
                // width used to filter the GIF options.
                if (!init && playbackState == Player.STATE_READY) {
                    init = true;
                    Format videoFormat = exoPlayer.getVideoFormat();
                    int realVideoWidth = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
                    int realVideoHeight = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;

                    // Shows the crop overlay transparent over the video, with no minimum crop size
                    // and no auto zoom.
                    if (ACTION_SIZE_CLIPPING.equals(action)) {
                        imageCrop.setAutoZoomEnabled(false);
                        imageCrop.setBackgroundColor(Color.TRANSPARENT);
                        imageCrop.setVisibility(View.VISIBLE);
                        imageCrop.setOverlayShadowReverse(false);
                        imageCrop.setMinCropResultSize(0, 0);
                    }

                    // Shows each larger width only when the video is at least that wide. For
                    // example, a 600-pixel-wide video shows only the 160 and 320 options.
                    if (ACTION_VIDEO_GIF.equals(action)) {
                        if (realVideoWidth >= 320) {
                            gifGroup.findViewById(R.id.gif_2).setVisibility(View.VISIBLE);
                        }
                        if (realVideoWidth >= 640) {
                            gifGroup.findViewById(R.id.gif_3).setVisibility(View.VISIBLE);
                        }
                        if (realVideoWidth >= 960) {
                            gifGroup.findViewById(R.id.gif_4).setVisibility(View.VISIBLE);
                        }
                        // A duration over 120000 ms (two minutes) pauses playback and offers only
                        // a dialog that leaves the page.
                        if (exoPlayer.getContentDuration() > 2 * 60 * 1000L) {
                            exoPlayer.setPlayWhenReady(false);
                            new TwoButtonDialog(getActivity()).setTitle("温馨提示").setMessage("视频超过2分钟，不适合转GIF，请先裁剪时长").setPositiveButton("知道了", v1 -> {
                                goBack();
                            }).show();
                            return;
                        }
                    }
                    if (ACTION_EXTRACT_AUDIO.equals(action)) {
                        // A null audio format means the player found no audio track, so there is
                        // nothing to extract.
                        if (exoPlayer.getAudioFormat() == null) {
                            exoPlayer.setPlayWhenReady(false);
                            new TwoButtonDialog(getActivity()).setTitle("该视频没有音频").setPositiveButton("知道了", v1 -> {
                                goBack();
                            }).show();
                            return;
                        }
                        // The media info is read off the main thread as ";"-separated "key=value"
                        // pieces. For example, "audiostream_codecpar_channels=2" stores the value
                        // "2" under that key.
                        new Thread(() -> {
                            String mediaInfo = RxFFmpegInvoke.getInstance().getMediaInfo(sourceFile.getAbsolutePath());
                            String[] splitInfo = mediaInfo.split(";");

                            Map<String, String> map = new HashMap<>();
                            for (String str : splitInfo) {
                                // Pieces without "=" are skipped. For a piece with more than one
                                // "=", only the text between the first and second one is kept.
                                if (!str.contains("=")) {
                                    continue;
                                }
                                String[] kvs = str.split("=");
                                map.put(kvs[0], kvs[1]);
                            }
                            String audioSize = map.get("audiostream_size");
                            String audioDuration = map.get("audiostream_duration");
                            String audioBitRate = map.get("audiostream_codecpar_bit_rate");
                            String audioRate = map.get("audiostream_codecpar_sample_rate");
                            String audioChannel = map.get("audiostream_codecpar_channels");
                            audioCodec = map.get("audiostream_avcodocname");
                            try {
                                // The duration's first token is parsed and formatted by VideoUtil.
                                // The bit rate's first token is cut to a whole number and keeps
                                // its unit, so "128000.000 b/s" becomes "128000 b/s".
                                if (!TextUtils.isEmpty(audioDuration)) {
                                    audioDuration = VideoUtil.getVideoDurationInMs(new BigDecimal(audioDuration.split(" ")[0]).longValue());
                                }
                                if (!TextUtils.isEmpty(audioBitRate)) {
                                    String[] infos = audioBitRate.split(" ");
                                    audioBitRate = (new BigDecimal(infos[0]).longValue()) + " " + infos[1];
                                }
                            } catch (Exception e) {
                            }
                            // 生成音频信息
                            String infoLeft = "大小: " + audioSize + "\n" + "比特率: " + audioBitRate + "\n" + "声道数: " + audioChannel;
                            String infoRight = "时长: " + audioDuration + "\n" + "采样率: " + audioRate + "\n" + "编码: " + audioCodec;

                            // The views are updated back on the UI thread and the panel is made
                            // visible.
                            UiThreadUtil.runOnUiThread(() -> {
                                TextView left = extractAudioInfo.findViewById(R.id.audio_info_left);
                                left.setText(infoLeft);
                                TextView right = extractAudioInfo.findViewById(R.id.audio_info_right);
                                right.setText(infoRight);
                                extractAudioInfo.setVisibility(View.VISIBLE);
                            });
                        }).start();
                    }
                }
            }
        });
    }


    /**
     * throttleFirst keeps only the first click in each one-second window, so a double tap cannot
     * start two exports.
     */
    private void setupActionBar(TextView btnAction) {
        btnAction.setVisibility(View.VISIBLE);
        RxView.clicks(btnAction).throttleFirst(1, TimeUnit.SECONDS).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                onActionClick(btnAction);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
        // The extract tool's button label differs. All other tools use the export string resource.
        if (ACTION_EXTRACT_AUDIO.equals(action)) {
            btnAction.setText("保存音频");
        } else {
            btnAction.setText(R.string.export);
        }

    }

    /**
     * Sets the page title from the action. This runs only after prepare succeeded, so action is
     * non-null here.
     */
    private void setupToolBar(View rootView) {
        TextView title = rootView.findViewById(R.id.title);
        switch (action) {
            case ACTION_TIME_CLIPPING:
                title.setText(getText(R.string.video_time_clipping));
                break;
            case ACTION_SIZE_CLIPPING:
                title.setText(getText(R.string.video_size_clipping));
                break;
            case ACTION_VIDEO_CONCAT:
                title.setText(getText(R.string.video_concat));
                break;
            case ACTION_VIDEO_REVERSE:
                title.setText(R.string.video_reverse);
                break;
            case ACTION_VIDEO_SPEED:
                title.setText(R.string.video_speed);
                break;
            case ACTION_VIDEO_QUALITY:
                title.setText(R.string.video_quality);
                break;
            case ACTION_VIDEO_GIF:
                title.setText(R.string.video_gif);
                break;
            case ACTION_VIDEO_AUDIO_MIX:
                title.setText(R.string.video_audio_mix);
                break;
            case ACTION_VIDEO_MODIFY_MD5:
                title.setText(R.string.modify_md5);
                break;
            case ACTION_EXTRACT_AUDIO:
                title.setText(R.string.extract_audio);
                break;
            case ACTION_VIDEO_MIRROR:
                title.setText(R.string.mirror);
                break;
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
        // Preparing again with both reset flags and seeking to 0 restarts the preview from the
        // beginning on each resume, including the first.
        if (exoPlayer != null) {
            // Prepare the player with the source.
            exoPlayer.prepare(mediaSource, true, true);
            exoPlayer.seekTo(0);
        }
    }

    public void showProgress() {
        showProgress(getString(R.string.video_converting_tip));
    }

    /**
     * Each call creates a new dialog and pauses playback, so the preview stops while an export
     * runs.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(getActivity(), message).show();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Opens the progress dialog, then dispatches on action. The FFmpeg tools are posted through
     * UiThreadUtil, while the MD5 and concat actions close the dialog and open the preview
     * directly.
     */
    public void onActionClick(View view) {
        if (ACTION_EXTRACT_AUDIO.equals(action)){
            showProgress("正在提取音频，请不要锁屏或切换应用");
        }else {
            showProgress();
        }
        switch (action) {
            case ACTION_TIME_CLIPPING:
                break;
            case ACTION_SIZE_CLIPPING:
                UiThreadUtil.runOnUiThread(sizeClipping);
                break;
            case ACTION_VIDEO_CONCAT:
            case ACTION_VIDEO_MODIFY_MD5:
                progressDialog.dismiss();
                // 跳转preview fragment
                String concatFile = (cacheFile == null ? sourceFile : cacheFile).getAbsolutePath();
                Bundle concatBundle = new Bundle();
                concatBundle.putString("action", "action_video_preview");
                concatBundle.putString("file", concatFile);
                concatBundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());
                HybridFragment concatFragment = (HybridFragment) getReactBridgeManager().createFragment("PreviewFragment", concatBundle, null);
                getNavigationFragment().pushFragment(concatFragment);
                break;
            case ACTION_VIDEO_REVERSE:
                UiThreadUtil.runOnUiThread(reverse);
                break;
            case ACTION_VIDEO_SPEED:
                UiThreadUtil.runOnUiThread(speed);
                break;
            case ACTION_VIDEO_QUALITY:
                UiThreadUtil.runOnUiThread(quality);
                break;
            case ACTION_VIDEO_GIF:
                UiThreadUtil.runOnUiThread(gif);
                break;
            case ACTION_VIDEO_AUDIO_MIX:
                UiThreadUtil.runOnUiThread(audioMix);
                break;
            case ACTION_EXTRACT_AUDIO:
                UiThreadUtil.runOnUiThread(extractAudio);
                break;
            case ACTION_VIDEO_MIRROR:
                UiThreadUtil.runOnUiThread(videoMirror);
                break;
        }

    }

}
