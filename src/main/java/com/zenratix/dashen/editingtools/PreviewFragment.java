/*
 * Previews one media item (video, audio or image) given through the fragment's props and lets the
 * user save a copy of it. prepare reads the action and the source URI, and onCreateView builds the
 * screen only when that succeeds. It then sets up either the ExoPlayer views (video and audio) or
 * the Fresco image view (images). A save runs the saveFile task on a background HandlerThread and
 * reports back on the UI thread to onOutputComplete or onOutputFailed. onOutputComplete sets the
 * saved flag, which the save button, back button, home button and menu handling all check.
 */
package com.zenratix.dashen.editingtools;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.react.bridge.UiThreadUtil;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenratix.dashen.MainApplication;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.customview.PromptPaymentDialog;
import com.zenratix.dashen.customview.SavedDialog;
import com.zenratix.dashen.utils.TwoButtonDialog;
import com.zenratix.dashen.savemedia.SaveMediaUtil;
import com.zenratix.dashen.utils.DirUtil;

import java.io.File;
import java.util.UUID;

public class PreviewFragment extends BaseToolsFragment {
    /**
     * Started at the end of onCreateView and quit in onDestroy; it stays null when prepare fails,
     * which is why onDestroy null-checks it.
     */
    private HandlerThread ioThread;
    /**
     * Bound to ioThread's looper, so saveFile posted here runs off the UI thread.
     */
    private Handler handler;

    private PlayerView playerView;
    /**
     * Built only for video and audio previews; it stays null for images, so the lifecycle methods
     * check it before use.
     */
    private SimpleExoPlayer exoPlayer;
    private PlayerControlView playerControlView;
    private SimpleDraweeView imageView;

    private ImageButton actionButton;
    private Button btnSave;

    /**
     * Prop keys read by prepare; a non-null EXTRA_URI wins over EXTRA_FILE.
     */
    public final static String EXTRA_ACTION = "action";
    public final static String EXTRA_FILE = "file";
    public final static String EXTRA_THUMB = "thumb";
    public final static String EXTRA_URI = "uri";

    /**
     * The only accepted action values; prepare rejects any other value, including a missing one.
     */
    public final static String ACTION_VIDEO_PREVIEW = "action_video_preview";
    public final static String ACTION_IMAGE_PREVIEW = "action_image_preview";
    public final static String ACTION_AUDIO_PREVIEW = "action_audio_preview";

    private String action;
    private String thumbPath;

    private Uri sourceUri;

    /**
     * Becomes true only in onOutputComplete and never goes back to false.
     */
    private boolean saved;

    /**
     * Shown by doSave and dismissed by whichever completion callback runs.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        appendStatusBarPadding(view.findViewById(R.id.toolbar));

        // On failure the alert is shown and the fragment is popped, and the early return leaves
        // the views, player and io thread unset.
        if (!prepare()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity())
                    .setMessage(getString(R.string.error_file_cannot_read));
            alertDialogBuilder.create().show();
            getNavigationFragment().popFragment();
            return view;
        }
        imageView = view.findViewById(R.id.image);
        playerView = view.findViewById(R.id.player);
        playerView.setControllerAutoShow(false);
        playerControlView = view.findViewById(R.id.player_control);

        btnSave = view.findViewById(R.id.btn_save);

        setupToolBar(view);
        // onBackClick returns true when it has shown the unsaved-file dialog; goBack runs only
        // when the file is already saved.
        view.findViewById(R.id.btn_action_back).setOnClickListener(v -> {
            if (!onBackClick()) {
                goBack();
            }
        });

        actionButton = view.findViewById(R.id.btn_action);
        setupActionBar(actionButton);

        setupPlayer();
        setupImage();
        ioThread = new HandlerThread("io");
        ioThread.start();
        handler = new Handler(ioThread.getLooper());
        return view;
    }

    private boolean prepare() {
        Bundle props = getProps();
        action = props.getString(EXTRA_ACTION, "");
        thumbPath = props.getString(EXTRA_THUMB, "");
        if (!ACTION_VIDEO_PREVIEW.equals(action) && !ACTION_IMAGE_PREVIEW.equals(action) && !ACTION_AUDIO_PREVIEW.equals(action)) {
            return false;
        }
        String file = props.getString(EXTRA_FILE);
        Uri uriProp = props.getParcelable(EXTRA_URI);
        // isEmpty treats both null and "" as no file.
        if (TextUtils.isEmpty(file) && uriProp == null) {
            return false;
        }
        if (uriProp != null) {
            sourceUri = uriProp;
        } else {
            sourceUri = Uri.fromFile(new File(file));
        }
        return true;
    }

    /**
     * Runs only for images; auto-play lets animated images move without any further call.
     */
    private void setupImage() {
        if (!ACTION_IMAGE_PREVIEW.equals(action)) {
            return;
        }
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        AbstractDraweeController controller = controllerBuilder.setUri(sourceUri)
                .setAutoPlayAnimations(true)
                .build();
        imageView.setController(controller);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Handles both video and audio, which share the same PlayerView and control view; the item
     * starts playing as soon as it is ready.
     */
    private void setupPlayer() {
        if (ACTION_IMAGE_PREVIEW.equals(action)) {
            return;
        }
        playerControlView.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.VISIBLE);
        playerView.setKeepContentOnPlayerReset(true);
        exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        // Produces DataSource instances through which media data is loaded.
        String userAgent = Util.getUserAgent(getContext(), getString(R.string.app_name));
        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), userAgent, defaultBandwidthMeter);
        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(sourceUri);
        exoPlayer.prepare(mediaSource);
        playerView.setPlayer(exoPlayer);
        // The PlayerView's own controller is switched off; the separate playerControlView carries
        // the controls.
        playerView.setUseController(false);
        playerControlView.setPlayer(exoPlayer);
        exoPlayer.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        // 60 * 60 * 1000 = 3,600,000 ms, so a shown controller stays up for an hour.
        playerView.setControllerShowTimeoutMs(60 * 60 * 1000);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Toast.makeText(getContext(), "视频播放异常:" + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The view argument is the toolbar action button; onHomeClick's return value is ignored here.
     */
    private void setupActionBar(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHomeClick();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful save, pressing again does not save a second copy; it only
                // toasts the destination, which is the local folder for audio and the gallery
                // otherwise.
                if (saved) {
                    Toast.makeText(getContext(), "已保存到" + (action.equals(ACTION_AUDIO_PREVIEW) ? "本地文件夹" : "相册"), Toast.LENGTH_SHORT).show();
                } else {
                    doSave();
                }
            }
        });
        if (ACTION_AUDIO_PREVIEW.equals(action)) {
            btnSave.setText("保存到本地文件夹");
        }
    }

    /**
     * A limited account gets the payment prompt and nothing is saved. Otherwise the progress
     * dialog is shown before the task is queued, so the callbacks always have a dialog to dismiss.
     */
    private void doSave() {
        if (MainApplication.SharedInstance().limited()) {
            new PromptPaymentDialog(this, getString(R.string.vip_limited)).show(getParentFragmentManager(), null);
            return;
        }
        progressDialog = new ProgressDialog(getActivity(), "正在保存...").show();
        handler.post(saveFile);
    }

    private void setupToolBar(View view) {
        TextView titleTv = view.findViewById(R.id.title);
        // After prepare has passed, action is always one of the three cases, so the default branch
        // is never taken.
        switch (action) {
            case ACTION_VIDEO_PREVIEW:
                titleTv.setText(getText(R.string.video_preview));
                break;
            case ACTION_IMAGE_PREVIEW:
                titleTv.setText(getText(R.string.image_preview));
                break;
            case ACTION_AUDIO_PREVIEW:
                titleTv.setText(getString(R.string.audio_preview));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home menu item goes through onBackPressed, so it shows the same unsaved-file dialog
        // as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    /**
     * Seeks back to the start. playWhenReady is true only from setupPlayer, so the first resume
     * plays, while a resume after onPause shows the start paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            exoPlayer.seekTo(0);
        }
    }

    /**
     * Quitting the thread stops queued tasks from being delivered, and release frees the player's
     * resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ioThread != null) {
            ioThread.quit();
        }
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    /**
     * If the file is unsaved, shows a dialog whose negative button pops to the root and whose
     * positive button starts a save and stays on this screen, then returns true. If it is saved,
     * pops to the root at once and returns false.
     */
    private boolean onHomeClick() {
        if (!saved) {
            new TwoButtonDialog(getActivity())
                    .setTitle("文件尚未保存")
                    .setMessage("文件尚未保存，是否保存到相册？")
                    .setNegativeButton("不保存",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getNavigationFragment().popToRootFragment();
                                }
                            })
                    .setPositiveButton("保存",
                            view -> doSave()
                    ).show(true);

            return true;
        }
        getNavigationFragment().popToRootFragment();
        return false;
    }

    /**
     * If the file is unsaved, shows the dialog, where the negative button pops only this fragment,
     * and returns true. If it is saved, it does nothing and returns false so the caller handles
     * the back step.
     */
    private boolean onBackClick() {
        if (!saved) {
            new TwoButtonDialog(getActivity())
                    .setTitle("文件尚未保存")
                    .setMessage("文件尚未保存，是否保存到相册？")
                    .setNegativeButton("不保存",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    getNavigationFragment().popFragment();
                                }
                            })
                    .setPositiveButton("保存", view -> doSave()
                    ).show(true);

            return true;
        }
        return false;
    }

    @Override
    protected boolean onBackPressed() {
        return onBackClick();
    }

    /**
     * Runs on the io thread, and every outcome hops back to the UI thread before touching the
     * dialog or toasts. Each save gets a fresh random UUID as its name.
     */
    private final Runnable saveFile = new Runnable() {
        @Override
        public void run() {
            if (sourceUri == null) {
                UiThreadUtil.runOnUiThread(() -> {
                    progressDialog.dismiss();
                    Log.e("PreviewFragment", "sourceUri is null");
                    Toast.makeText(getContext(), R.string.error_output, Toast.LENGTH_SHORT).show();
                });
                return;
            }
            try {
                MediaType mediaType;
                // The final else covers audio, since prepare admits only the three actions.
                if (action.equals(ACTION_IMAGE_PREVIEW)) {
                    mediaType = MediaType.IMAGE;
                } else if (action.equals(ACTION_VIDEO_PREVIEW)) {
                    mediaType = MediaType.VIDEO;
                } else {
                    mediaType = MediaType.AUDIO;
                }
                // The extension goes without its dot (SaveMediaUtil adds it): "clip.mp4" gives "mp4".
                // "noext" (t = -1) and ".mp4" (t = 0) both give "". A null segment throws and lands
                // in the catch below.
                String lastPathSegment = sourceUri.getLastPathSegment();
                int t = lastPathSegment.lastIndexOf(".");
                String ext = t > 0 ? lastPathSegment.substring(t + 1) : "";
                SaveMediaUtil.saveMedia(getContext(), sourceUri, mediaType, UUID.randomUUID().toString(), ext, null, false);
                UiThreadUtil.runOnUiThread(() -> onOutputComplete());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PreviewFragment", "" + sourceUri);
                Log.e("PreviewFragment", "" + e.getMessage());
                UiThreadUtil.runOnUiThread(() -> onOutputFailed());
            }
        }
    };

    protected void onOutputFailed() {
        // As in onOutputComplete: the screen may be gone by the time the save ends.
        if (!isAdded()) {
            return;
        }
        progressDialog.dismiss();
        Toast.makeText(getContext(), "保存到相册失败", Toast.LENGTH_SHORT).show();
    }

    protected void onOutputComplete() {
        // The save can end after this screen's activity is gone (re-created, say): there is then
        // nothing left to show its result on.
        if (!isAdded()) {
            return;
        }
        saved = true;
        progressDialog.dismiss();
        String path = "";
        if (ACTION_AUDIO_PREVIEW.equals(action)) {
            String musicDir = DirUtil.getMusicDirForDisplay(getContext());
            path = "已保存至本地文件夹\n(" + musicDir + ")";
        }
        if (ACTION_IMAGE_PREVIEW.equals(action) || ACTION_VIDEO_PREVIEW.equals(action)) {
            path = "已保存至相册";
        }
        // Mirrors the action-to-type mapping in saveFile; the IMAGE default is only a starting
        // value.
        MediaType mediaType = MediaType.IMAGE;
        switch (action) {
            case ACTION_AUDIO_PREVIEW:
                mediaType = MediaType.AUDIO;
                break;
            case ACTION_VIDEO_PREVIEW:
                mediaType = MediaType.VIDEO;
                break;
            case ACTION_IMAGE_PREVIEW:
                mediaType = MediaType.IMAGE;
                break;
        }
        // The authority string has to match the FileProvider declared in the manifest. A content
        // sourceUri is passed on as is; otherwise its path is treated as a file path.
        Uri fileUri = "content".equals(sourceUri.getScheme()) ? sourceUri
                : FileProvider.getUriForFile(requireContext(), "com.zenratix.dashen.fileprovider",
                new File(sourceUri.getPath()));
        // The dialog receives the shareable URI, the media type and the destination message built
        // above.
        new SavedDialog(this, fileUri, mediaType, path).show(getParentFragmentManager(), null);
    }
}
