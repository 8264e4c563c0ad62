/*
 * Plays the video URL passed in the fragment props with ExoPlayer, choosing the media source by
 * the URL's form: an RTMP stream, an HLS playlist, HTTP progressive download or a local file path.
 * onCreateView reads the props, shows a dialog and skips the player when the URL is empty, and
 * otherwise builds the player and its controls. Fullscreen comes from buttons in the controller
 * layout or from turning to landscape, and it hides the status bar and the toolbar. A speed menu
 * is filled from a fixed list of rates, and the player is released when it is rebuilt and in
 * onDestroy.
 */
package com.zenratix.dashen.editingtools;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.ext.rtmp.RtmpDataSourceFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.zenratix.dashen.R;
import com.zenratix.dashen.utils.TwoButtonDialog;
import com.zenratix.dashen.utils.FileUtil;
import com.zenratix.dashen.utils.ToastUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayerFragment extends BaseToolsFragment {
    public static final String EXTRA_VIDEO_URL = "url";
    private Toolbar toolbar;
    private PlayerView playerView;
    private String videoUrl;
    ImageButton fullscreenEnterBtn;
    ImageButton fullscreenExitBtn;
    /**
     * Tracks only the fullscreen buttons; rotation changes the layout without touching this flag.
     */
    boolean isFullscreen;
    private SimpleExoPlayer exoPlayer;
    ImageButton playerSpeedBtn;
    LinearLayout playerSpeedSelect;

    /**
     * Needs videoUrl and playerView to be set, which onCreateView does before calling this.
     */
    private void setupPlayer() {
        String userAgent = Util.getUserAgent(getContext(), getString(R.string.google));
        BaseMediaSource videoSource;
        boolean nativeController = false;
        // The rtmp prefix is tested first, so an RTMP URL ending in .m3u8 still uses the RTMP
        // source.
        if (!TextUtils.isEmpty(videoUrl) && videoUrl.startsWith("rtmp://")) {
            DataSource.Factory dataSourceFactory = new RtmpDataSourceFactory();
            videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        } else if (!TextUtils.isEmpty(videoUrl) && "m3u8".equals(FileUtil.getUrlExtension(videoUrl))) {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), userAgent);
            videoSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(videoUrl));
        } else {
            // Any other URL starting with "http" (https too) streams progressively with the dummy
            // DRM manager; everything else is taken as a file path, for example "/sdcard/a.mp4"
            // becomes a file URI.
            DataSource.Factory dataSourceFactory = null;
            if (videoUrl.startsWith("http")) {
                // Set only in the HTTP and local-file branches, and used below to show the speed
                // button.
                nativeController = true;
                dataSourceFactory = new DefaultHttpDataSourceFactory(userAgent);
                DrmSessionManager drmSessionManager = DrmSessionManager.getDummyDrmSessionManager();
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).setDrmSessionManager(drmSessionManager).createMediaSource(Uri.parse(videoUrl));
            } else {
                nativeController = true;
                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(getContext()).build();

                dataSourceFactory = new DefaultDataSourceFactory(getContext(), userAgent, bandwidthMeter);
                Uri uri = Uri.fromFile(new File(videoUrl));
                videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
            }
        }

        // Releases any earlier player before a new one is built, so a second setup leaves just one
        // player holding resources.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
        exoPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        exoPlayer.prepare(videoSource);
        exoPlayer.setPlayWhenReady(true);

        // Playback errors only show a long toast; nothing is retried.
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                ToastUtil.longCenterToast(PlayerFragment.this.getContext(), "视频播放异常:" + error.getMessage());
            }
        });

        //ExoPlayer接管控制
        playerView.setDefaultArtwork(getResources().getDrawable(R.drawable.ic_audio));
        // The default artwork is shown when the media has no video track to display.
        playerView.setUseArtwork(true);
        playerView.setPlayer(exoPlayer);
        playerView.setKeepContentOnPlayerReset(true);
        playerView.setUseController(true);

        playerView.setControllerAutoShow(true);
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerHideDuringAds(true);
        // The controller shows automatically, hides on touch, and hides on its own after 3000 ms.
        playerView.setControllerShowTimeoutMs(3000);

        // Looked up inside playerView, so these ids must exist in the controller layout it uses.
        fullscreenEnterBtn = playerView.findViewById(R.id.exo_fullscreen_enter);
        fullscreenExitBtn = playerView.findViewById(R.id.exo_fullscreen_exit);

        fullscreenEnterBtn.setOnClickListener((v) -> {
            enterFullscreen();
            isFullscreen = true;
        });
        fullscreenExitBtn.setOnClickListener((v) -> {
            exitFullscreen();
            isFullscreen = false;
        });
        playerSpeedSelect = playerView.findViewById(R.id.player_speed_select);
        playerSpeedBtn = playerView.findViewById(R.id.exo_player_speed);
        playerSpeedBtn.setOnClickListener((v -> {
            if (playerSpeedSelect.getVisibility() == View.VISIBLE) {
                playerSpeedSelect.setVisibility(View.GONE);
            } else {
                playerSpeedSelect.setVisibility(View.VISIBLE);
            }
        }));
        // For RTMP and HLS sources the button keeps whatever visibility the layout gives it.
        if (nativeController) {
            playerSpeedBtn.setVisibility(View.VISIBLE);
        }
        // LinkedHashMap keeps insertion order, so the menu lists 0.75X, 1.0X, 1.25X, 1.5X, 2.0X;
        // labels come from Float.toString, so 2F shows as "2.0X".
        Map<Float, Integer> playerSpeeds = new LinkedHashMap<>();
        playerSpeeds.put(Float.valueOf(0.75F), R.drawable.ic_player_speed_075);
        playerSpeeds.put(Float.valueOf(1.0F), R.drawable.ic_speed_player);
        playerSpeeds.put(Float.valueOf(1.25F), R.drawable.ic_player_speed_125);
        playerSpeeds.put(Float.valueOf(1.5F), R.drawable.ic_player_speed_15);
        playerSpeeds.put(Float.valueOf(2F), R.drawable.ic_player_speed_20);
        // Clears earlier rows so that running setup again does not duplicate the options.
        playerSpeedSelect.removeAllViews();
        for (Map.Entry<Float, Integer> entry : playerSpeeds.entrySet()) {
            View tmp = getLayoutInflater().inflate(R.layout.layout_player_speed_select_text, playerSpeedSelect, false);
            TextView tv = tmp.findViewById(R.id.tv_speed_select);
            tv.setText(entry.getKey() + "X");
            // Picking a row sets that playback speed, swaps the button icon for the rate's
            // drawable, and closes the menu.
            tmp.setOnClickListener(v -> {
                exoPlayer.setPlaybackParameters(new PlaybackParameters(entry.getKey()));
                playerSpeedBtn.setImageResource(entry.getValue());
                playerSpeedSelect.setVisibility(View.GONE);
            });
            playerSpeedSelect.addView(tmp);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Changes the layout only when the user has not chosen fullscreen: landscape enters it,
        // and any other orientation leaves it, so turning back to portrait restores the toolbar.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !isFullscreen) {
            enterFullscreen();
        } else {
            if (!isFullscreen) {
                exitFullscreen();
            }
        }
    }

    private void enterFullscreen() {
        setStatusBarHidden(true);
        toolbar.setVisibility(View.GONE);
        fullscreenEnterBtn.setVisibility(View.GONE);
        fullscreenExitBtn.setVisibility(View.VISIBLE);
    }

    private void exitFullscreen() {
        setStatusBarHidden(false);
        toolbar.setVisibility(View.VISIBLE);
        fullscreenEnterBtn.setVisibility(View.VISIBLE);
        fullscreenExitBtn.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);
        // The status-bar padding is applied before the data check, so the toolbar is laid out
        // correctly even on the error path.
        appendStatusBarPadding(rootView.findViewById(R.id.toolbar));
        // With no URL, only the dialog is shown; the back button, toolbar field and player stay
        // unset, and its button pops the screen.
        if (!readData()) {
            new TwoButtonDialog(getActivity()).setTitle(getString(R.string.cannot_read_data)).setPositiveButton("知道了", (v) -> {
                goBack();
            }).show();
            return rootView;
        }
        setupGoBackBtn(rootView);
        toolbar = rootView.findViewById(R.id.toolbar);
        playerView = rootView.findViewById(R.id.player);
        setupPlayer();
        return rootView;
    }

    private boolean readData() {
        Bundle props = getProps();
        // A missing key falls back to "", which the empty check treats as no data.
        videoUrl = props.getString(EXTRA_VIDEO_URL, "");
        if (TextUtils.isEmpty(videoUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field keeps pointing at the released player after this call.
        if (exoPlayer != null) {
            exoPlayer.release();
        }
    }
}
