/*
 * Lets the user overlay hand drawing, picked images and text on an image or video and then burns
 * that overlay into the file with FFmpeg. onCreateView reads the props in prepare(), then builds
 * the shared overlay editor and either the image preview or an ExoPlayer preview whose first ready
 * state sizes the overlay and starts thumbnail extraction. The overlay view, layerContainer, is
 * sized to match the displayed media. Export snapshots that view on a background HandlerThread,
 * scales it to the source resolution, saves it as a PNG and runs an FFmpeg overlay. On success it
 * pushes a PreviewFragment with the output and thumbnail paths.
 */
package com.zenratix.dashen.editingtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.ui.bundle.compat.HorizontalSlideColorPicker;
import android.ui.bundle.compat.ThumbPlayerControllerView;
import android.ui.bundle.stikerview.StickerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;

import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.jakewharton.rxbinding3.view.RxView;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.R;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.customview.TuyaView;
import com.zenratix.dashen.utils.ColorUtils;
import com.zenratix.dashen.utils.FileUtil;
import com.syanpicker.GlideEngine;

import io.microshow.rxffmpeg.RxFFmpegCommandList;
import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class WatermarkAddFragment extends BaseToolsFragment {
    /**
     * Prop keys and action codes read by prepare(); only these two action values are accepted,
     * anything else makes onCreateView show an error and pop the fragment.
     */
    public static final String EXTRA_ACTION = "editType";
    public static final String EXTRA_FILE = "uri";
    public static final int ACTION_VIDEO_WATERMARK_ADD = 12;
    public static final int ACTION_IMAGE_WATERMARK_ADD = 13;
    private static final String TAG = WatermarkAddFragment.class.getSimpleName();
    private static final int IMAGE_SELECT = 0X9;
    /**
     * Last measured visible window height in pixels, used by the keyboard listener; 0 means no
     * measurement has been taken yet.
     */
    private int rootViewVisibleHeight = 0;
    private int action;
    /**
     * Container holding the drawing, stickers and text layers; its size is set to the on-screen
     * media rectangle, and its drawn content becomes the watermark.
     */
    private View layerContainer;
    private View toolsLayout;
    private EditText editText;
    private TextView textHandle;
    private View editorLayout;
    private TextView actionBtn;
    private PlayerView playerView;
    private ThumbPlayerControllerView thumbPlayerControllerView;
    private TuyaView tuyaView;
    private InputMethodManager imm;
    private RadioGroup textRadioGroup;
    private ImageButton btnBack;
    private HorizontalSlideColorPicker colorPicker;

    private RelativeLayout gifToolBar;
    private StickerLayout gifContainer;
    private ImageView imageView;
    private AppCompatSeekBar alphaSeek;
    private View penToolBar;

    /**
     * Media file being edited; prepare() may replace it with a copy in the cache so that its path
     * has no spaces.
     */
    private File sourceFile;
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;
    /**
     * Background thread and handler that run addWatermark so bitmap encoding and command setup
     * happen off the UI thread; both are created in onCreateView and the thread is quit in
     * onDestroy.
     */
    private HandlerThread ioThread;
    private Handler ioHandler;
    /**
     * Export job posted to ioHandler by onActionClick: it finds the source size, renders the
     * overlay at that size, writes watermark.png and overlays it on the source with FFmpeg,
     * reporting progress through progressDialog.
     */
    private Runnable addWatermark = new Runnable() {
        @Override
        public void run() {
            int original_width = 0;
            int original_height = 0;
            // The source pixel size is needed so the overlay, drawn at view size, can be scaled to
            // the media's real resolution.
            if (ACTION_VIDEO_WATERMARK_ADD == action) {
                Format videoFormat = exoPlayer.getVideoFormat();
                // The video format is null until the player has read the stream, so exporting
                // before then stops with a toast.
                if (null == videoFormat) {
                    UiThreadUtil.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
                // For rotated video the displayed width is the stored height, e.g. a 1920x1080
                // stream with rotationDegrees 90 gives width 1080 and height 1920.
                original_width = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
                original_height = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;
            } else {
                try {
                    // The image is fully decoded only to read its dimensions and is recycled at
                    // once; a null bitmap from an unreadable file throws here and lands in the
                    // catch.
                    Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
                    original_width = bitmap.getWidth();
                    original_height = bitmap.getHeight();
                    bitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                    UiThreadUtil.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), getString(R.string.error_file_cannot_read), Toast.LENGTH_SHORT).show();
                    });
                    return;
                }
            }
            // Snapshot of every overlay layer at the container's current on-screen size.
            Bitmap layerBitmap = Bitmap.createBitmap(layerContainer.getWidth(), layerContainer.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(layerBitmap);
            layerContainer.draw(canvas);

            Matrix matrix = new Matrix();
            // Stretch the snapshot to the source size; e.g. a 540x960 container over a 1080x1920
            // video scales by 2.0 on both axes. The two factors can differ slightly because the
            // container size was truncated to whole pixels.
            matrix.postScale(original_width * 1.0f / layerBitmap.getWidth(), original_height * 1.0f / layerBitmap.getHeight());
            Bitmap finalBitmap = Bitmap.createBitmap(layerBitmap,
                    0,
                    0,
                    layerBitmap.getWidth(),
                    layerBitmap.getHeight(),
                    matrix,
                    true);
            // The watermark is a fixed-name PNG in the external cache and is overwritten on each
            // export.
            File watermarkPath = new File(getContext().getExternalCacheDir(), "watermark.png");
            watermarkPath.deleteOnExit();
            try (FileOutputStream out = new FileOutputStream(watermarkPath)) {
                // PNG keeps the alpha channel, so the untouched parts of the overlay stay
                // transparent when composited.
                finalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                Log.i(TAG, String.format("save watermark:%s", watermarkPath.getAbsolutePath()));
            } catch (IOException e) {
                UiThreadUtil.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), getString(R.string.error_file_cannot_read), Toast.LENGTH_SHORT).show();
                });
                return;
            }

            // Output file keeps the source file name but sits in the external cache directory; the
            // preview screen receives this path.
            cacheFile = new File(getContext().getExternalCacheDir(), sourceFile.getName());
            cacheFile.deleteOnExit();
            // Input 0 is the source, input 1 the watermark PNG; overlay=0:0 puts the watermark's
            // top-left corner on the frame's top-left, and because the PNG already matches the
            // source size it covers the whole frame.
            String[] commands = new RxFFmpegCommandList()
                    .append("-i")
                    .append(sourceFile.getAbsolutePath())
                    .append("-i")
                    .append(watermarkPath.getAbsolutePath())
                    .append("-filter_complex")
                    .append("overlay=0:0")
                    .append(cacheFile.getAbsolutePath())
                    .build();
            // The callbacks below run when FFmpeg finishes, reports progress, is cancelled or
            // fails; each of them dismisses the progress dialog.
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onFinish() {
                    Log.i(TAG, "on finish");
                    progressDialog.dismissAllowingStateLoss();
                    Bundle bundle = new Bundle();
                    // The preview screen is told whether to treat the output as video or image,
                    // and gets the same thumbnail path that prepareThumbnails writes.
                    bundle.putString("action", action == ACTION_VIDEO_WATERMARK_ADD ? "action_video_preview" : "action_image_preview");
                    bundle.putString("file", cacheFile.getAbsolutePath());
                    // The thumbnail path is rebuilt with the same FileUtil.filenameGenerate call
                    // as prepareThumbnails, so both refer to one cache file.
                    bundle.putString("thumb", new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png")).getAbsolutePath());
                    HybridFragment previewFragment = getReactBridgeManager()
                            .createFragment("PreviewFragment", bundle, null);
                    getNavigationFragment().pushFragment(previewFragment);
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                    // Progress from FFmpeg is passed straight to the dialog.
                    progressDialog.updateProgress(progress);
                    Log.i(TAG, String.format("on progress %s", progress));
                }

                @Override
                public void onCancel() {
                    progressDialog.dismiss();
                    Log.i(TAG, "on cancel");
                    new AlertDialog.Builder(getContext())
                            .setMessage("cancel")
                            .create()
                            .show();
                }

                @Override
                public void onError(String message) {
                    // Failures show FFmpeg's message formatted through the error_format string.
                    progressDialog.dismiss();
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
     * Player for video mode; it stays null in image mode, which is why every lifecycle method
     * checks it before use.
     */
    private SimpleExoPlayer exoPlayer;
    private ProgressiveMediaSource mediaSource;
    /**
     * Shared buffer and US-locale formatter that Util.getStringForTime reuses to turn millisecond
     * offsets into the time strings passed to -ss.
     */
    private StringBuilder formatBuilder = new StringBuilder();
    private Formatter formatter = new Formatter(formatBuilder, Locale.US);
    private File cacheFile;
    private ProgressDialog progressDialog;

    /**
     * Builds the thumbnail strip for the video controller; it runs once after the player first
     * reaches STATE_READY and enables the export button on each path that finishes, whether by
     * cache hit, success, cancel or error.
     */
    Runnable prepareThumbnails = new Runnable() {
        // Number of frames extracted, and the pixel height of each frame; the width follows the
        // video's aspect ratio.
        int frameCount = 10;
        int thumbFixedHeight = 320;

        @Override
        public void run() {
            Format videoFormat = exoPlayer.getVideoFormat();
            if (null == videoFormat) {
                Toast.makeText(getContext(), getString(R.string.error_video_not_ready), Toast.LENGTH_SHORT).show();
                return;
            }
            // Rotation swaps width and height here exactly as in addWatermark.
            int w = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
            int h = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;
            float widthHeightRatio = w * 1.0f / h;
            // Thumbnail width keeps the displayed aspect; e.g. 1080x1920 gives ratio 0.5625 and a
            // width of (int)(320*0.5625) = 180.
            int thumbCalcWidth = (int) (thumbFixedHeight * widthHeightRatio);
            long durationMillis = exoPlayer.getContentDuration();
            float frameTotal = videoFormat.frameRate * durationMillis / 1000;
            int frameInterval = (int) (frameTotal / (frameCount-1));
            Log.i(TAG, String.format("thumbnails widthHeightRatio:%s,thumbCalcWidth:%s,durationMillis:%s,frameTotal:%s,frameInterval:%s,fps: %s",
                    widthHeightRatio,
                    thumbCalcWidth,
                    durationMillis,
                    frameTotal,
                    frameInterval,
                    videoFormat.frameRate));
            // The cached strip file name comes from the source path, so reopening the same file
            // reuses the strip if it exists and can still be decoded.
            File thumbCacheFile = new File(getContext().getExternalCacheDir(), FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), "png"));
            if (thumbCacheFile.exists()) {
                Drawable drawable = BitmapDrawable.createFromPath(thumbCacheFile.getAbsolutePath());
                if (null != drawable) {
                    // Setting the drawable and re-enabling export are posted to the UI thread.
                    UiThreadUtil.runOnUiThread(() -> {
                        if (null != thumbPlayerControllerView) {
                            thumbPlayerControllerView.setThumbnail(drawable);
                        }
                        actionBtn.setEnabled(true);
                    });
                    return;
                }
            }

            String ss;
            // The sampling step leaves the last second of the video out; e.g. an 11000 ms video
            // gives an interval of 1000 ms, so frames are taken at 1 s, 2 s through 10 s.
            long interval = (exoPlayer.getContentDuration() - 1000) / 10;
            RxFFmpegCommandList cmd = new RxFFmpegCommandList()
                    .clearCommands()
                    .append("ffmpeg");
            // Each frame opens the source as its own input with -ss before -i, so every input
            // starts at its own time offset.
            for (int i = 0; i < frameCount; i++) {
                ss = Util.getStringForTime(formatBuilder, formatter, interval * (i + 1));
                cmd.append("-ss")
                        .append(ss)
                        .append("-i")
                        .append(sourceFile.getAbsolutePath());
            }
            int p = 0;
            // Output i maps the video stream of input i, keeps one frame, scales it to the
            // thumbnail size and overwrites thumb<i>.png in the cache directory.
            for (int i = 0; i < frameCount; i++) {
                cmd.append("-map")
                        .append(p + ":v")
                        .append("-frames:v")
                        .append("1")
                        .append("-s")
                        .append(thumbCalcWidth + "x" + thumbFixedHeight)
                        .append("-y")
                        .append(thumbCacheFile.getParent() + "/thumb" + i + ".png");
                p++;
            }
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(cmd.build()).subscribe(new RxFFmpegSubscriber() {
                @Override
                public void onFinish() {
                    Bitmap mergedBitmap = null;
                    try {
                        // The frame files are read back in order and combined one by one with
                        // FileUtil.mergeBitmapLR into a single strip, which is then saved as the
                        // cache file.
                        for (int i = 0; i < frameCount; i++) {
                            String filePath = String.format("%s/thumb%s.png", thumbCacheFile.getParent(), i);
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                            if (mergedBitmap == null) {
                                mergedBitmap = bitmap;
                            } else {
                                mergedBitmap = FileUtil.mergeBitmapLR(mergedBitmap, bitmap, true);
                            }
                        }

                        FileUtil.saveBitmap(mergedBitmap, thumbCacheFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The strip is shown only if the view still exists and at least one frame
                    // decoded.
                    if (thumbPlayerControllerView != null && null != mergedBitmap) {
                        thumbPlayerControllerView.setThumbnail(new BitmapDrawable(mergedBitmap));
                    }
                    actionBtn.setEnabled(true);
                    RxFFmpegInvoke.getInstance().exit();
                }

                @Override
                public void onProgress(int progress, long progressTime) {
                }

                @Override
                public void onCancel() {
                    actionBtn.setEnabled(true);
                }

                @Override
                public void onError(String message) {
                    actionBtn.setEnabled(true);
                    new AlertDialog.Builder(getContext())
                            .setMessage(String.format(getString(R.string.error_format), message))
                            .create()
                            .show();
                    RxFFmpegInvoke.getInstance().exit();
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If prepare() rejects the props, the fragment shows an error and pops itself before any
        // views or players are set up, so the later fields stay null.
        View rootView = inflater.inflate(R.layout.fragment_watermark_add, container, false);
        appendStatusBarPadding(rootView.findViewById(R.id.toolbar));
        if (!prepare()) {
            new androidx.appcompat.app.AlertDialog.Builder(getContext())
                    .setMessage(getString(R.string.error_file_cannot_read))
                    .create()
                    .show();
            getNavigationFragment().popFragment();
            return rootView;
        }
        initUI(rootView);
        // setupPlayer and setupImage each return early unless the action matches, so only one
        // media preview is created.
        setupPlayer();
        setupImage();
        imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The io thread must be started before its looper can back ioHandler, which onActionClick
        // needs.
        ioThread = new HandlerThread("io");
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper());
        return rootView;
    }

    /**
     * Reads the action and file URI from the fragment props and resolves sourceFile; it returns
     * false when the action is unknown or the URI is empty.
     */
    private boolean prepare() {
        Bundle bundle = getProps();
        // The action prop is read as a double and truncated to int before being compared with the
        // action codes.
        action = (int) bundle.getDouble(EXTRA_ACTION);
        if (ACTION_VIDEO_WATERMARK_ADD != action && ACTION_IMAGE_WATERMARK_ADD != action) {
            return false;
        }
        String uri = bundle.getString(EXTRA_FILE);
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        sourceFile = new File(FileUtil.getPathFromUri(Uri.parse(uri)));
        // A source path containing a space is replaced by a copy in externalCacheDir/origin/ whose
        // name comes from FileUtil.filenameGenerate; an existing copy is reused without copying
        // again.
        if (sourceFile.getAbsolutePath().contains(" ")) {
            File cacheFile = new File(getActivity().getExternalCacheDir() + "/origin/",
                    FileUtil.filenameGenerate(sourceFile.getAbsolutePath(), FileUtil.getExtension(sourceFile.getName())));
            cacheFile.getParentFile().mkdirs();
            if (cacheFile.exists()) {
                sourceFile = cacheFile;
                return true;
            }
            FileUtils.copy(sourceFile, cacheFile);
            sourceFile = cacheFile;
        }
        return true;
    }

    /**
     * Sets the toolbar title text according to whether an image or a video is being watermarked.
     */
    private void setupToolBar(View toolbar) {
        TextView title = toolbar.findViewById(R.id.title);
        switch (action) {
            case ACTION_IMAGE_WATERMARK_ADD:
                title.setText("图片加水印");
                break;
            case ACTION_VIDEO_WATERMARK_ADD:
                title.setText("视频加水印");
                break;
            default:
                break;
        }
    }

    /**
     * Binds views and wires the three tool buttons so that opening one tool closes the other two;
     * colour and alpha changes all go through updateColor.
     */
    private void initUI(View rootView) {
        penToolBar = rootView.findViewById(R.id.color_tool_bar);
        tuyaView = rootView.findViewById(R.id.tuya);
        gifToolBar = rootView.findViewById(R.id.rl_gif);
        gifContainer = rootView.findViewById(R.id.gif_container);
        colorPicker = rootView.findViewById(R.id.color_picker);
        toolsLayout = rootView.findViewById(R.id.tools_layout);
        layerContainer = rootView.findViewById(R.id.layer_container);
        playerView = rootView.findViewById(R.id.player);
        imageView = rootView.findViewById(R.id.image);
        editorLayout = rootView.findViewById(R.id.editor_layout);
        editText = rootView.findViewById(R.id.edit_text);
        textHandle = rootView.findViewById(R.id.text_handle);
        thumbPlayerControllerView = rootView.findViewById(R.id.thumb_controller);
        actionBtn = rootView.findViewById(R.id.btn_action);
        alphaSeek = rootView.findViewById(R.id.alpha_seek_bar);
        setupActionBar(actionBtn);
        View penBtn = rootView.findViewById(R.id.btn_pen);
        View iconBtn = rootView.findViewById(R.id.btn_icon);
        View textBtn = rootView.findViewById(R.id.btn_text);
        btnBack = rootView.findViewById(R.id.btn_back);
        textRadioGroup = rootView.findViewById(R.id.text_radio_group);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        setupToolBar(toolbar);
        setupGoBackBtn(rootView);
        penBtn.setOnClickListener(v -> {
            showPenToolBar(penToolBar.getVisibility() == View.GONE);
            showIconToolBar(false);
            showEditor(false);
        });
        // The back button has two roles, chosen by its tag: "confirm" (set by showEditor) turns
        // the typed text into a sticker and closes the editor, otherwise it undoes the last drawn
        // path.
        btnBack.setOnClickListener(v -> {
            if (v.getTag().equals("confirm")) {
                addTextToWindow();
                showEditor(false);
            } else {
                tuyaView.backPath();
            }
        });
        iconBtn.setOnClickListener(v -> {
            showIconToolBar(gifToolBar.getVisibility() == View.GONE);
            showPenToolBar(false);
            showEditor(false);
        });
        textBtn.setOnClickListener(v -> {
            showPenToolBar(false);
            showIconToolBar(false);
            showEditor(editorLayout.getVisibility() == View.GONE);
        });

        // Alpha runs 0..255 and starts fully opaque; it is combined with the picker colour in
        // updateColor.
        alphaSeek.setMax(255);
        alphaSeek.setProgress(255);
        alphaSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // textHandle mirrors the typed text; it is the view later snapshotted into a
                // sticker by addTextToWindow.
                textHandle.setText(s.toString());
            }


        });

        colorPicker.setOnColorChangeListener(color -> updateColor());

    }

    /**
     * Clicks are throttled so that only the first click in any one-second window starts an export.
     * Video mode starts with export disabled until prepareThumbnails re-enables it.
     */
    private void setupActionBar(TextView button) {
        RxView.clicks(button)
                .throttleFirst(1, TimeUnit.SECONDS).subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(Object o) {
                onActionClick(button);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }
        });
        switch (action) {
            case ACTION_VIDEO_WATERMARK_ADD:
                button.setText(getString(R.string.export));
                actionBtn.setEnabled(false);
                break;
            case ACTION_IMAGE_WATERMARK_ADD:
                button.setText(getString(R.string.export));
                actionBtn.setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * Applies the picker colour with the seek bar alpha to whatever the text radio group selects:
     * the text background, the text shadow (radius 4, offset 4,4), or otherwise the text colour
     * together with the pen colour.
     */
    private void updateColor() {
        int color = colorPicker.getSelectedColor();
        int colorAlpha = ColorUtils.getColorWithAlpha(alphaSeek.getProgress(), color);
        switch (textRadioGroup.getCheckedRadioButtonId()) {
            case R.id.radio_background:
                editText.setBackgroundColor(colorAlpha);
                textHandle.setBackgroundColor(colorAlpha);
                break;
            case R.id.radio_shadow:
                editText.setShadowLayer(4, 4, 4, colorAlpha);
                textHandle.setShadowLayer(4, 4, 4, colorAlpha);
                break;
            default:
                tuyaView.setNewPaintColor(colorAlpha);
                editText.setTextColor(colorAlpha);
                textHandle.setTextColor(colorAlpha);
                break;
        }
    }

    /**
     * Showing the editor focuses the field, opens the keyboard, collapses toolsLayout to height 0
     * and turns the back button into a confirm button; hiding it restores a 48dp height and fades
     * the editor out over 500 ms before setting it GONE.
     */
    private void showEditor(boolean show) {
        if (show) {
            editorLayout.setVisibility(View.VISIBLE);
            editorLayout.setAlpha(1);
            // Each time the editor opens, the field is reset to the app name.
            editText.setText(getString(R.string.app_name));
            editText.setFocusable(true);
            editText.requestFocus();
            imm.showSoftInput(editText, 0);
            penToolBar.setVisibility(View.VISIBLE);
            btnBack.setImageResource(R.mipmap.confirm_1);
            btnBack.setTag("confirm");
            actionBtn.setVisibility(View.INVISIBLE);
            gifContainer.EditCancel();
            ViewGroup.LayoutParams layoutParams = toolsLayout.getLayoutParams();
            layoutParams.height = 0;
            textRadioGroup.check(R.id.radio_text);
            toolsLayout.setLayoutParams(layoutParams);
            textRadioGroup.setVisibility(View.VISIBLE);
        } else {
            // Hiding an editor that is already GONE does nothing, so the tool buttons can call
            // showEditor(false) freely.
            if (editorLayout.getVisibility() == View.GONE) {
                return;
            }
            editText.clearFocus();
            textRadioGroup.check(R.id.radio_text);
            int heightSp = 48;
            ViewGroup.LayoutParams layoutParams = toolsLayout.getLayoutParams();
            // 48dp is converted to pixels for the current screen, e.g. 144 px at density 3.
            layoutParams.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, heightSp, getResources().getDisplayMetrics());
            toolsLayout.setLayoutParams(layoutParams);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            penToolBar.setVisibility(View.GONE);
            textRadioGroup.setVisibility(View.GONE);
            editorLayout.animate().setDuration(500).alpha(0)
                    .withEndAction(() -> editorLayout.setVisibility(View.GONE)).start();
            actionBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns a BitmapDrawable's own bitmap when it has one; any other drawable is drawn into a
     * new ARGB bitmap of its intrinsic size, or 1x1 when it reports no intrinsic size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Adds a picked image as a sticker with remove and resize handles.
     */
    private void addExpressionToWindow(Drawable file) {
        Bitmap bitmap = drawableToBitmap(file);
        gifContainer.setRemoveRes(R.mipmap.ic_remove);
        gifContainer.setZoomRoateRes(R.mipmap.ic_resize);
        gifContainer.addSticker(bitmap);
    }

    /**
     * Renders textHandle at its current laid-out size into a bitmap and adds that as a sticker;
     * empty text adds nothing.
     */
    private void addTextToWindow() {
        if (TextUtils.isEmpty(textHandle.getText())) {
            return;
        }
        Bitmap textBitmap = Bitmap.createBitmap(textHandle.getWidth(), textHandle.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        textHandle.draw(canvas);
        gifContainer.setRemoveRes(R.mipmap.ic_remove);
        gifContainer.setZoomRoateRes(R.mipmap.ic_resize);
        gifContainer.addSticker(textBitmap);
    }

    /**
     * Turning the pen on enables drawing, shows the colour bar and gives the back button the
     * "delete" role, which undoes paths; turning it off only disables drawing and hides the bar.
     */
    private void showPenToolBar(boolean show) {
        if (show) {
            tuyaView.setDrawMode(true);
            penToolBar.setVisibility(View.VISIBLE);
            btnBack.setImageResource(R.mipmap.delete);
            btnBack.setTag("delete");
            gifContainer.EditCancel();
        } else {
            tuyaView.setDrawMode(false);
            penToolBar.setVisibility(View.GONE);
        }
    }

    /**
     * Opening the icon tool launches the gallery for a single image with request code 188; the
     * result is handled in onActivityResult. Closing it does nothing.
     */
    private void showIconToolBar(boolean show) {
        if (show) {
            gifContainer.EditCancel();
            PictureSelector.create(WatermarkAddFragment.this)
                    .openGallery(SelectMimeType.ofImage())
                    .setImageEngine(GlideEngine.createGlideEngine()) // 外部传入图片加载引擎
                    .setMaxSelectNum(1)
                    .isDisplayCamera(false)
                    .isPreviewImage(true)
                    .forResult(188);
        }
    }

    /**
     * Image mode only: shows the source image and, on the first layout pass, sizes layerContainer
     * to the rectangle the image occupies in the view.
     */
    private void setupImage() {
        if (ACTION_IMAGE_WATERMARK_ADD != action) {
            return;
        }
        // The full image is decoded here once for display; addWatermark decodes it again to get
        // its size at export time.
        Bitmap bitmap = BitmapFactory.decodeFile(sourceFile.getAbsolutePath());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener stays registered, so this flag limits the sizing to the first layout
            // callback.
            boolean init = false;

            @Override
            public void onGlobalLayout() {
                if (init) {
                    return;
                }
                init = true;
                float ratio = width * 1.0f / height;
                float pWidth = 0;
                float pHeight = 0;
                // An image wider than the view's aspect fills the view's width, otherwise it
                // fills its height.
                if (ratio > imageView.getWidth() * 1.0f / imageView.getHeight()) {
                    pWidth = imageView.getWidth();
                    pHeight = imageView.getWidth() / ratio;
                } else {
                    pHeight = imageView.getHeight();
                    pWidth = imageView.getHeight() * ratio;
                }

                // The overlay is centred over the image and given the fitted size, so its pixels
                // map directly onto image pixels when scaled at export.
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        (int) pWidth,
                        (int) pHeight,
                        Gravity.CENTER
                );
                layerContainer.setLayoutParams(layoutParams);
            }
        });
    }

    /**
     * Video mode only: builds an ExoPlayer for the local file with the built-in controller hidden,
     * hands playback to the thumbnail controller, and adds a listener that sizes the overlay once
     * the video is ready.
     */
    private void setupPlayer() {
        if (ACTION_VIDEO_WATERMARK_ADD != action) {
            return;
        }

        playerView.setVisibility(View.VISIBLE);
        thumbPlayerControllerView.setVisibility(View.VISIBLE);
        exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();

        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                Util.getUserAgent(getContext(), getString(R.string.app_name)), bandwidthMeter);

        Uri baseDirUri = Uri.fromFile(sourceFile);
        // The player is only prepared with this source in onResume.
        mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(baseDirUri);
        playerView.setPlayer(exoPlayer);
        playerView.setUseController(false);
        exoPlayer.setPlayWhenReady(true);
        thumbPlayerControllerView.setPlayer(exoPlayer);
        exoPlayer.addListener(new Player.EventListener() {
            // Set on the first STATE_READY so that thumbnail extraction and overlay sizing happen
            // once, even though onResume prepares the player again.
            boolean init = false;

            @Override
            public void onPlayerStateChanged(boolean playWhenReady,
                                             int playbackState) {
                if (init) {
                    return;
                }

                if (playbackState == Player.STATE_READY) {
                    init = true;
                    // prepareThumbnails is posted to the UI thread, which then starts the FFmpeg
                    // thumbnail command.
                    UiThreadUtil.runOnUiThread(prepareThumbnails);
                    Format videoFormat = exoPlayer.getVideoFormat();
                    int w = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.height : videoFormat.width;
                    int h = videoFormat.rotationDegrees == 90 || videoFormat.rotationDegrees == 270 ? videoFormat.width : videoFormat.height;
                    Log.i("onPlayerStateChanged", String.format("w:%s,h:%s", w, h));
                    float ratio = w * 1.0f / h;
                    float pWidth = 0;
                    float pHeight = 0;
                    // The same fit as the image path; e.g. a 1920x1080 video in a 1080x1500 view
                    // has ratio 1.78 > 0.72, so the overlay becomes 1080 wide and 1080/1.78 ≈ 607
                    // high.
                    if (ratio > playerView.getWidth() * 1.0f / playerView.getHeight()) {
                        pWidth = playerView.getWidth();
                        pHeight = playerView.getWidth() / ratio;
                    } else {
                        pHeight = playerView.getHeight();
                        pWidth = playerView.getHeight() * ratio;
                    }
                    Log.i("onVideoFrame", String.format("ratio:%s,width:%s,height:%s,pWidth:%s,pHeight:%s", ratio, w, h, pWidth, pHeight));
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            (int) pWidth,
                            (int) pHeight,
                            Gravity.CENTER
                    );
                    layerContainer.setLayoutParams(layoutParams);
                }
            }
        });
        View decorView = getWindow().getDecorView();
        // Hide the thumbnail controller while the soft keyboard shrinks the visible window
        keyboardLayoutListener = () -> {
            Rect r = new Rect();
            decorView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            // The first callback only records the baseline height.
            if (rootViewVisibleHeight == 0) {
                rootViewVisibleHeight = visibleHeight;
                return;
            }

            if (rootViewVisibleHeight == visibleHeight) {
                return;
            }

            // A drop of more than 200 px is treated as the keyboard opening and hides the
            // controller; a rise of more than 200 px is treated as closing and shows it. Smaller
            // changes are ignored, and each handled change becomes the new baseline.
            if ((rootViewVisibleHeight - visibleHeight) > 200) {
                rootViewVisibleHeight = visibleHeight;
                thumbPlayerControllerView.setVisibility(View.GONE);
                return;
            }

            if ((visibleHeight - rootViewVisibleHeight) > 200) {
                rootViewVisibleHeight = visibleHeight;
                thumbPlayerControllerView.setVisibility(View.VISIBLE);
                return;
            }

        };
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);


    }

    /**
     * Releases what onCreateView and setupPlayer created: the decor-view listener, the player and
     * the io thread.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != keyboardLayoutListener) {
            getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        }
        if (null != exoPlayer) {
            exoPlayer.release();
        }
        if (null != ioThread) {
            ioThread.quit();
        }
    }

    /**
     * Starts an export: shows the progress dialog, clears sticker edit state so no handles are
     * drawn into the snapshot, pauses video, then posts addWatermark to the io thread.
     */
    public void onActionClick(View view) {
        String tip = getString((ACTION_VIDEO_WATERMARK_ADD == action) ? R.string.video_converting_tip : R.string.image_converting_tip);
        progressDialog = new ProgressDialog(getActivity(), tip).show();
        gifContainer.EditCancel();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
        ioHandler.post(addWatermark);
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
        if (null != exoPlayer) {
            // Re-preparing with position and state reset, then seeking to 0, restarts the video
            // from the beginning on every resume.
            exoPlayer.prepare(mediaSource, true, true);
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns without change.
        if (resultCode == Activity.RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
            case 188:
                // Only the first selected item is used, since the picker allows one; an empty list
                // shows an error dialog.
                List<LocalMedia> mimes = PictureSelector.obtainSelectorList(data);
                if (mimes.isEmpty()) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.error_resource_path_not_found)
                            .setCancelable(true)
                            .create()
                            .show();
                    return;
                }

                Log.d(TAG, "选择的图片信息:" + GsonUtils.toJson(mimes.get(0)));
                // The picked file is decoded from its real path; a null result means it could not
                // be read, so a toast is shown and no sticker is added.
                Drawable picked = BitmapDrawable.createFromPath(mimes.get(0).getRealPath());
                if (null == picked) {
                    Toast.makeText(getContext(), getString(R.string.error_file_cannot_read), Toast.LENGTH_SHORT).show();
                    return;
                }
                addExpressionToWindow(picked);

                break;
            default:
                break;
        }
    }
}
