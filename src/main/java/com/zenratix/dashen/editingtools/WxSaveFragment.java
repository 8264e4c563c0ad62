/*
 * Shows a preview of one image, video or audio item named in the fragment's props and lets the
 * user save a copy of it. onCreateView first runs prepare to read the action and source uri. The
 * toolbar, player and image setups then each act only for their own action. Tapping save checks
 * the saved flag and a VIP limit, shows a progress dialog and posts saveFile to a private io
 * HandlerThread. That thread saves the media and hops back to the UI thread to call
 * onOutputComplete or onOutputFailed, and onDestroy releases the player and stops the thread.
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

import com.facebook.drawee.backends.pipeline.Fresco;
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
import com.reactnative.hybridnavigation.HybridFragment;
import com.zenratix.dashen.MainApplication;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.customview.ProgressDialog;
import com.zenratix.dashen.customview.PromptPaymentDialog;
import com.zenratix.dashen.savemedia.SaveMediaUtil;
import com.zenratix.dashen.utils.DirUtil;
import com.zenratix.dashen.utils.ToastUtil;

import java.io.File;
import java.util.UUID;

public class WxSaveFragment extends BaseToolsFragment {

    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_FILE = "file";
    public static final String EXTRA_THUMB = "thumb";

    /**
     * prepare rejects any EXTRA_ACTION other than these three, so the later switches on action can
     * rely on one of them matching.
     */
    public static final String ACTION_VIDEO_PREVIEW = "action_video_preview";
    public static final String ACTION_IMAGE_PREVIEW = "action_image_preview";
    public static final String ACTION_AUDIO_PREVIEW = "action_audio_preview";

    private SimpleDraweeView imageView;
    private PlayerView playerView;
    private PlayerControlView playerControlView;
    private ImageButton actionButton;
    /**
     * Set only by prepare: the EXTRA_URI parcelable when present, otherwise a file uri built from
     * EXTRA_FILE.
     */
    private Uri sourceUri;
    private String action;
    private String thumbPath;
    /**
     * Stays null for image previews and when prepare fails, which is why the lifecycle methods
     * check it before use.
     */
    private SimpleExoPlayer exoPlayer;
    private HandlerThread ioThread;
    /**
     * Bound to ioThread's looper, so saveFile runs off the main thread.
     */
    private Handler handler;
    private Button btnSave;
    private ProgressDialog progressDialog;
    /**
     * Once a save succeeds this stays true, and further taps on the save button only repeat the
     * saved message instead of saving again.
     */
    private boolean saved;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wx_save, container, false);
        appendStatusBarPadding(view.findViewById(R.id.toolbar));
        // On bad props the fragment shows an alert, pops itself and returns before the views,
        // player and io thread are set up, leaving those fields null.
        if (!prepare()) {
            AlertDialog alertDialog = new AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.error_file_cannot_read)).create();
            alertDialog.show();
            getNavigationFragment().popFragment();
            return view;
        }
        imageView = view.findViewById(R.id.image);
        playerView = view.findViewById(R.id.player);
        playerView.setControllerAutoShow(false);
        playerControlView = view.findViewById(R.id.player_control);
        // btnSave must be looked up before setupActionBar, which attaches its click listener.
        btnSave = view.findViewById(R.id.btn_save);

        setupToolBar(view);
        View button = view.findViewById(R.id.btn_action_back);
        button.setOnClickListener((v) -> {
            goBack();
        });
        actionButton = view.findViewById(R.id.btn_action);
        setupActionBar(actionButton);
        setupPlayer();
        setupImage();
        // Starting the io thread after the listeners are attached is enough because handler is
        // only used once the save button is tapped.
        ioThread = new HandlerThread("io");
        ioThread.start();
        handler = new Handler(ioThread.getLooper());
        return view;
    }

    private boolean prepare() {
        Bundle extra = getProps();
        // A missing action or thumb becomes an empty string, and an empty action then fails the
        // check below.
        action = extra.getString(EXTRA_ACTION, "");
        thumbPath = extra.getString(EXTRA_THUMB, "");
        if (!ACTION_VIDEO_PREVIEW.equals(action)
            && !ACTION_IMAGE_PREVIEW.equals(action)
            && !ACTION_AUDIO_PREVIEW.equals(action)) {
            return false;
        }
        String path = extra.getString(EXTRA_FILE);
        Uri uri = extra.getParcelable(EXTRA_URI);
        if (TextUtils.isEmpty(path) && uri == null) {
            return false;
        }
        // When both a uri and a file path are given, the uri is used.
        if (uri != null) {
            sourceUri = uri;
        } else {
            sourceUri = Uri.fromFile(new File(path));
        }
        return true;
    }

    private void setupImage() {
        if (!ACTION_IMAGE_PREVIEW.equals(action)) {
            return;
        }

        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
            .setUri(sourceUri)
            .setAutoPlayAnimations(true)
            .build();
        imageView.setController(draweeController);
        imageView.setVisibility(View.VISIBLE);
    }

    private void setupPlayer() {
        // Video and audio both play through ExoPlayer; only image previews skip it.
        if (ACTION_IMAGE_PREVIEW.equals(action)) {
            return;
        }
        playerControlView.setVisibility(View.VISIBLE);
        playerView.setVisibility(View.VISIBLE);
        // Keeps the last shown frame on screen when the player is reset.
        playerView.setKeepContentOnPlayerReset(true);
        exoPlayer = new SimpleExoPlayer
            .Builder(getContext())
            .build();

        String userAgent = Util.getUserAgent(getContext(), getString(R.string.app_name));
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), userAgent, bandwidthMeter);

        ProgressiveMediaSource videoSource = new ProgressiveMediaSource
            .Factory(dataSourceFactory)
            .createMediaSource(sourceUri);

        // The media source must be prepared before playback; setPlayWhenReady(true) then starts
        // playing as soon as the player is ready.
        exoPlayer.prepare(videoSource);
        playerView.setPlayer(exoPlayer);
        playerView.setUseController(false);
        playerControlView.setPlayer(exoPlayer);
        exoPlayer.setPlayWhenReady(true);
        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerHideDuringAds(false);
        // 3600000 ms is one hour, so once shown the controls stay up for the length of a normal
        // viewing.
        playerView.setControllerShowTimeoutMs(3600000);

        // A playback error only raises a long toast with the exception text; the screen stays open
        // and the save button still works.
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(final ExoPlaybackException error) {
                //视频加载失败回调
                Toast toast =  Toast.makeText(getContext(), "该视频不完整，请前往视频号完整播放该视频。\n\n\n错误信息：" + error, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    private void setupActionBar(View actionButton) {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushes the React Native screen registered as Downloader, with empty props, on
                // top of this one.
                Bundle props = new Bundle();
                HybridFragment fragment = getReactBridgeManager()
                    .createFragment("Downloader", props, null);
                getNavigationFragment().pushFragment(fragment);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The repeated message names the local folder for audio and the album for images
                // and videos, matching where onOutputComplete said it was saved.
                if (saved){
                    Toast.makeText(getContext(), new StringBuilder().append("已保存到").append(action.equals(ACTION_AUDIO_PREVIEW) ? "本地文件夹" : "相册").toString(), Toast.LENGTH_SHORT).show();
                } else {
                    //判断VIP是否可用
                    if (MainApplication.SharedInstance().limited()){
                        // Under the VIP limit a payment prompt is shown and nothing is saved or
                        // queued.
                        PromptPaymentDialog dialog = new PromptPaymentDialog(WxSaveFragment.this,getString(R.string.vip_limited));
                        dialog.show(getParentFragmentManager(), null);
                        return;
                    }
                    // The dialog is kept in progressDialog so the UI-thread callbacks from
                    // saveFile can dismiss it when the save ends.
                    progressDialog = new ProgressDialog(getActivity(), "正在保存...").show();
                    handler.post(saveFile);
                }
            }
        });
        // Audio is saved to a local folder rather than the album, so its button label says so.
        if (ACTION_AUDIO_PREVIEW.equals(action)){
            btnSave.setText("保存到本地文件夹");
        }
    }

    private void setupToolBar(View toolBar) {
        TextView titleView = toolBar.findViewById(R.id.title);
        // action has already passed prepare, so exactly one case sets the title.
        switch (action) {
            case ACTION_AUDIO_PREVIEW:
                titleView.setText(getString(R.string.audio_preview));
                break;
            case ACTION_VIDEO_PREVIEW:
                titleView.setText("保存视频");
                break;
            case ACTION_IMAGE_PREVIEW:
                titleView.setText(getText(R.string.image_preview));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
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

    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            // Each resume rewinds playback to the start; it does not change playWhenReady, so
            // playback only runs if that flag is still set.
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ioThread != null) {
            // Quitting the looper discards any saveFile run that has been posted but not yet
            // started.
            ioThread.quit();
        }
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }

    @Override
    protected boolean onBackPressed() {
        // The toolbar back button and the system back key both end in goBack; returning true marks
        // the back event as handled.
        goBack();
        return true;
    }

    protected void onOutputFailed() {
        // As in onOutputComplete: the screen may be gone by the time the save ends.
        if (!isAdded()) {
            return;
        }
        progressDialog.dismiss();
        Toast.makeText(getContext(), R.string.error_output,Toast.LENGTH_SHORT).show();
    }

    protected void onOutputComplete() {
        // The save can end after this screen's activity is gone (re-created, say): there is then
        // nothing left to show its result on.
        if (!isAdded()) {
            return;
        }
        // The flag is set before the dialog goes away, so a tap right after the save cannot queue
        // a second one.
        saved = true;
        progressDialog.dismiss();

        // Audio reports the music directory's display path in parentheses after the
        // saved-to-folder text. Images and videos get the saved-to-album text instead, and any
        // other action would leave an empty message.
        String savePath = ACTION_AUDIO_PREVIEW.equals(action) ? "已保存至本地文件夹\n(" + DirUtil.getMusicDirForDisplay(getContext()) + ")" : "";
        if (ACTION_IMAGE_PREVIEW.equals(action) || ACTION_VIDEO_PREVIEW.equals(action)){
            savePath = "已保存至相册";
        }

        MediaType type = null;
        switch (action) {
            case ACTION_AUDIO_PREVIEW:
                type = MediaType.AUDIO;
                break;
            case ACTION_VIDEO_PREVIEW:
                type = MediaType.VIDEO;
                break;
            case ACTION_IMAGE_PREVIEW:
            default:
                type = MediaType.IMAGE;
                break;
        }

        ToastUtil.shortBottomToast(requireActivity(), savePath);
    }

    /**
     * Runs on ioThread through handler. Every outcome, including the null-uri guard, is handed
     * back through UiThreadUtil.runOnUiThread, so the dialog and toasts are only touched on the
     * main thread.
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
                // save file
                MediaType type = null;
                // Any action other than image or video maps to AUDIO; since prepare admits only
                // three actions, that leaves only the audio preview.
                if (action.equals(ACTION_IMAGE_PREVIEW)){
                    type = MediaType.IMAGE;
                } else if (action.equals(ACTION_VIDEO_PREVIEW)){
                    type = MediaType.VIDEO;
                } else {
                    type = MediaType.AUDIO;
                }
                String suffix = "";
                String fileName = sourceUri.getLastPathSegment();
                // index > 0 skips names with no dot and names that start with one. For example,
                // "clip.mp4" gives "mp4" (SaveMediaUtil adds the dot), while ".mp4" or "clip" give
                // "". A Uri with no path
                // segments gives a null name, which the catch below turns into a failed save.
                int index = fileName.lastIndexOf(".");
                if (index > 0) {
                    suffix = fileName.substring(index + 1);
                }
                // Each save gets a fresh random UUID as its base name. The success callback runs
                // only if saveMedia returns without throwing.
                SaveMediaUtil.saveMedia(getContext(), sourceUri, type, UUID.randomUUID().toString(), suffix, null, false);
                UiThreadUtil.runOnUiThread(() -> onOutputComplete());
            } catch (Exception e) {
                // Any exception from the name lookup or from saveMedia ends here, is logged with
                // the source uri, and is reported as a failed save on the UI thread.
                e.printStackTrace();
                Log.e("PreviewFragment", sourceUri + "");
                Log.e("PreviewFragment", e.getMessage());
                UiThreadUtil.runOnUiThread(() -> onOutputFailed());
            }
        }
    };
}
