/*
 * Shows one share material at a time: its text plus either an image loaded with Glide or a video
 * played through a MediaPlayService on a surface view. onCreate observes the view model's
 * materialsState and then launches LoadMaterialsTask in the view model's scope, so loaded
 * materials come back through onShareMaterials. That method stores the list and calls
 * showCurrentMaterial. For a single material that method uses index 0; for a larger list it picks
 * a random index different from the current one. Playback pauses in onPause and restarts in
 * onResume when the service's resumeOnStart flag is set.
 */
package com.zenratix.dashen.ui.activity;

import dssy.AppInjector;
import dssy.MediaPlayServiceFactory;
import dssy.UiHelper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import androidx.lifecycle.ViewModelKt;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zenratix.dashen.R;

import dssy.ActivityShareMaterialBinding;
import dssy.AppComponent;
import dssy.ConfigRepository;
import dssy.DensityUtil;
import dssy.LoadMaterialsTask;
import dssy.MaterialPlaybackListener;
import dssy.MaterialSurfaceCallback;
import dssy.MaterialsStateCallback;
import dssy.MediaCache;
import dssy.MediaPlayService;
import dssy.ShareForVipRepository;
import dssy.ShareForVipView;
import dssy.ShareForVipViewModel;
import com.zenratix.dashen.entity.ShareMaterial;
import dssy.ShareMaterialClickListener;
import dssy.ShareMaterialCompanion;
import dssy.DialogCallback;
import dssy.ObserverAdapter;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * 会员分享素材
 */
public final class ShareMaterialActivity extends AppCompatActivity implements ShareForVipView {

    public static final ShareMaterialCompanion Companion = new ShareMaterialCompanion(null);
    public ShareForVipViewModel sfvViewModel;
    public MediaPlayService mediaPlayService;
    public MediaCache mediaCache;
    /**
     * Starts empty and is replaced wholesale by each onShareMaterials call.
     */
    public List shareMaterials = CollectionsKt.emptyList();
    /**
     * Stays -1 until a material is first shown, so the first random pick may land on any index.
     */
    public int currentIndex = -1;
    public ActivityShareMaterialBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppComponent component = AppInjector.component;
        ConfigRepository configRepository = (ConfigRepository) component.configRepositoryProvider.get();
        this.sfvViewModel = new ShareForVipViewModel((ShareForVipRepository) component.shareForVipRepositoryProvider.get());
        this.mediaPlayService = MediaPlayServiceFactory.create(this);
        this.mediaCache = (MediaCache) component.mediaCacheProvider.get();

        super.onCreate(savedInstanceState);
        DensityUtil.setFullScreen(getWindow());
        binding = ActivityShareMaterialBinding.inflate(getLayoutInflater());
        setContentView(binding.root);
        DensityUtil.applyStatusBarPadding(binding.toolbar.root);
        DensityUtil.setBackClick(binding.toolbar.ivBack);

        binding.toolbar.tvTitle.setText(getString(R.string.share_material));
        binding.tvTip.setText(getString(R.string.instruction5));

        sfvViewModel.materialsState.observe(this, new ObserverAdapter(new MaterialsStateCallback(this)));
        // The task runs in the view model's coroutine scope, so its lifetime follows the view
        // model, not this activity.
        BuildersKt.launch(ViewModelKt.getViewModelScope(sfvViewModel), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadMaterialsTask(sfvViewModel, null));

        // Playback events and surface lifecycle events are both routed to listener objects that
        // hold this activity.
        getMediaPlayService().setPlaybackListener(new MaterialPlaybackListener(this));
        binding.svSm.getHolder().addCallback(new MaterialSurfaceCallback(this));
        binding.btnCopy.setOnClickListener(new ShareMaterialClickListener(this, 0));
        binding.btnChange.setOnClickListener(new ShareMaterialClickListener(this, 1));
        binding.btnSave.setOnClickListener(new ShareMaterialClickListener(this, 2));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getMediaPlayService().isPlaying()) {
            getMediaPlayService().pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (getMediaPlayService().resumeOnStart) {
            getMediaPlayService().start();
        }
    }

    @Override
    public void onShareMaterials(List shareMaterials) {
        this.shareMaterials = shareMaterials;
        // An empty list is stored but nothing is rendered. showCurrentMaterial must not run on an
        // empty list, because get(-1) or any other index would throw.
        if (shareMaterials.isEmpty()) {
            return;
        }
        showCurrentMaterial();
    }

    @Override
    public void onShareHistories(List shareHistories) {
    }

    @Override
    public void showError(Throwable why) {
        UiHelper.showErrorToast(this, why);
    }

    @Override
    public void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public void showMessage(CharSequence msg) {
        UiHelper.toast(this, (String) msg);
    }

    @Override
    public void showDialog(String msg, DialogCallback block) {
        UiHelper.showTipDialog(this, msg, block);
    }

    @Override
    public void dismissLoading() {
        UiHelper.dismissDialog(this);
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void showCurrentMaterial() {
        // Stops any playing video before switching. It checks the service's released flag first so
        // that a released MediaPlayer is never touched.
        if (getMediaPlayService().isPlaying()) {
            MediaPlayService service = getMediaPlayService();
            if (!service.released) {
                MediaPlayer mediaPlayer = service.mediaPlayer;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            }
        }
        // Example: with one item the index becomes 0. With three items and current index 2, the
        // random pick is 0 or 1. An empty list leaves the index unchanged, which is why the caller
        // returns early.
        if (shareMaterials.size() == 1) {
            currentIndex = 0;
        } else if (shareMaterials.size() > 1) {
            currentIndex = pickRandomIndex();
        }
        ShareMaterial shareMaterial = (ShareMaterial) shareMaterials.get(currentIndex);
        binding.tvContent.setText(shareMaterial.getText());
        // Only the view that matches the media type is shown: svSm for "video" and ivSm for
        // "image". Any other type hides both. INVISIBLE keeps each view's layout space.
        binding.svSm.setVisibility(Intrinsics.areEqual(shareMaterial.getMediaType(), "video") ? View.VISIBLE : View.INVISIBLE);
        binding.ivSm.setVisibility(Intrinsics.areEqual(shareMaterial.getMediaType(), "image") ? View.VISIBLE : View.INVISIBLE);
        if (Intrinsics.areEqual(shareMaterial.getMediaType(), "image")) {
            Glide.with(this).load(shareMaterial.getMediaUrl()).into(binding.ivSm);
        }
        else if (Intrinsics.areEqual(shareMaterial.getMediaType(), "video")) {
            // Resets the video surface to zero width and height before the new video is prepared.
            // A null media URL leaves it at that size and prepares nothing.
            ViewGroup.LayoutParams lp = binding.svSm.getLayoutParams();
            lp.width = 0;
            lp.height = 0;
            binding.svSm.setLayoutParams(lp);
            String mediaUrl = shareMaterial.getMediaUrl();
            if (mediaUrl != null) {
                getMediaPlayService().prepare(this, mediaUrl, null);
            }
        }
    }

    /**
     * Throws UninitializedPropertyAccessException, naming the field, when the service was never
     * set, so callers never get null back.
     */
    public MediaPlayService getMediaPlayService() {
        MediaPlayService mediaPlayService = this.mediaPlayService;
        if (mediaPlayService != null) {
            return mediaPlayService;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mediaPlayService");
        throw null;
    }

    // 随机选取一个与当前不同的下标
    public int pickRandomIndex() {
        // Draws again whenever the draw hits the current index. The caller must guarantee at least
        // two items: with one item and current index 0, every draw repeats and the recursion never
        // ends. With two items each draw succeeds half the time, so two draws are needed on
        // average.
        int index = ThreadLocalRandom.current().nextInt(shareMaterials.size());
        return index == currentIndex ? pickRandomIndex() : index;
    }
}
