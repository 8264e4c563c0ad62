/*
 * Screen that takes a source text, submits it for extraction, and shows the results on four pages
 * for video, image, audio and text, selected by matching tabs. onCreate wires the toolbar, the
 * paste, clear and extract buttons, a source text watcher and a ViewPager2 whose four fragments
 * are reused from restored state when present. Results return through an observer on the view
 * model's result LiveData. Errors switch the screen to an error layout, with a confirm dialog for
 * an ApiError with status 403. After each resume, the first focus gain reads the clipboard and, if
 * it yields a share code not offered before, asks whether to extract it.
 */
package com.zenratix.dashen.ui.activity;

import dssy.AppInjector;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;

import com.zenratix.dashen.network.ApiError;

import dssy.AccessDeniedListener;
import dssy.ActivityResourceExtractBinding;
import dssy.AppComponent;
import dssy.ClipboardExtractListener;
import kotlin.collections.CollectionsKt;
import dssy.DialogCallback;
import dssy.ConfirmDialog;
import dssy.CoroutineUtils;
import dssy.DensityUtil;
import dssy.ExtractCallback;
import dssy.FragmentListAdapter;
import kotlin.jvm.internal.Intrinsics;
import dssy.ReAudioResultFragment;
import dssy.ReImageResultFragment;
import dssy.ReTextResultFragment;
import dssy.ReVideoResultFragment;
import dssy.ResourceExtractActivityCompanion;
import dssy.ResourceExtractClickListener;
import dssy.ResourceExtractRepository;
import dssy.ResourceExtractResultHandler;
import dssy.ObserverAdapter;
import dssy.ResourceExtractView;
import dssy.ResourceExtractViewModel;
import dssy.ResultPageChangeCallback;
import dssy.ResultTabClickListener;
import dssy.SourceTextWatcher;
import dssy.UiHelper;

import java.util.ArrayList;

public final class ResourceExtractActivity extends AppCompatActivity implements ResourceExtractView {
    /**
     * Static, so the last clipboard text offered is shared by every instance of this screen for
     * the life of the process. Reopening the screen therefore does not offer the same text again.
     */
    public static CharSequence lastClipText;
    public static final ResourceExtractActivityCompanion Companion = new ResourceExtractActivityCompanion(null);
    public ActivityResourceExtractBinding binding;
    public ResourceExtractViewModel resourceExtractViewModel;
    public ReVideoResultFragment videoResultFragment;
    public ReAudioResultFragment audioResultFragment;
    public ReImageResultFragment imageResultFragment;
    public ReTextResultFragment textResultFragment;
    public ExtractCallback pendingListener;
    /**
     * Set in onResume and cleared on the first focus gain after it, so the clipboard is checked
     * once per resume and not on every focus change.
     */
    public boolean resumed;
    /**
     * Both lists are filled in the same order in onCreate: video, image, audio, text. Index i in
     * tabViews, index i in fragments and pager position i all refer to the same result kind.
     */
    public final ArrayList<TextView> tabViews = new ArrayList<>(4);
    public final ArrayList<Fragment> fragments = new ArrayList<>(4);

    @Override
    public final void onResume() {
        super.onResume();
        this.resumed = true;
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        // The clipboard is read on focus rather than in onResume, because recent Android versions
        // return clipboard data only to the app whose window has focus.
        if (z && this.resumed) {
            this.resumed = false;
            DensityUtil.setFullScreen(getWindow());
            ClipData primaryClip = getSystemService(ClipboardManager.class).getPrimaryClip();
            String shareText = null;
            // Only the first clip item is used. A missing clip, missing item or non-text item
            // leaves clipString null, so no share code is parsed and the check below returns.
            ClipData.Item item = primaryClip == null ? null : primaryClip.getItemAt(0);
            CharSequence clipText = item == null ? null : item.getText();
            String clipString = clipText != null ? clipText.toString() : null;
            if (clipString != null) {
                // The share code is parsed from the whole clipboard string. A null or empty result
                // means the clipboard holds nothing to offer.
                shareText = CoroutineUtils.parseShareCode(clipString);
            }
            // Offer the extraction only once for the same clipboard text
            if (TextUtils.isEmpty(shareText) || TextUtils.equals(lastClipText, clipText)) {
                return;
            }
            // The text is recorded before the dialog shows, so cancelling the dialog also counts
            // as offered.
            lastClipText = clipText;
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitleText(getString(2131755434));
            dialog.setMessageText(shareText);
            dialog.setNegativeText(getString(2131755064));
            dialog.setPositiveText(getString(2131755433));
            // The dialog's buttons are handled by ClipboardExtractListener, which receives the
            // parsed share text rather than the raw clipboard text.
            dialog.listener = new ClipboardExtractListener(this, shareText);
            dialog.show();
        }
    }

    @Override
    public final Context viewContext() {
        return this;
    }

    @Override
    public final void hideLoading() {
        throw null;
    }

    @Override
    public final void showToast(String msg) {
        UiHelper.toast(this, msg);
    }

    @Override
    public final void showConfirm(String msg, DialogCallback callback) {
        UiHelper.showConfirmDialog(this, msg, callback);
    }

    @Override
    public final void showError(Throwable t) {
        // An error hides the pager, all four tabs and the tab bar, and shows the error layout.
        ActivityResourceExtractBinding errorBinding = this.binding;
        if (errorBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The error layout is shown and the pager, the four tabs and their bar are hidden before
        // the error type is checked, so both branches below leave the same layout.
        errorBinding.layoutError.setVisibility(View.VISIBLE);
        ActivityResourceExtractBinding pagerBinding = this.binding;
        if (pagerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        pagerBinding.viewPager.setVisibility(View.GONE);
        ActivityResourceExtractBinding videoTabBinding = this.binding;
        if (videoTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        videoTabBinding.tvReResultTabVideo.setVisibility(View.GONE);
        ActivityResourceExtractBinding imageTabBinding = this.binding;
        if (imageTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        imageTabBinding.tvReResultTabImage.setVisibility(View.GONE);
        ActivityResourceExtractBinding audioTabBinding = this.binding;
        if (audioTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        audioTabBinding.tvReResultTabAudio.setVisibility(View.GONE);
        ActivityResourceExtractBinding textTabBinding = this.binding;
        if (textTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        textTabBinding.tvReResultTabText.setVisibility(View.GONE);
        ActivityResourceExtractBinding tabsBinding = this.binding;
        if (tabsBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        tabsBinding.layoutTabs.setVisibility(View.GONE);
        // A 403 ApiError opens a confirm dialog carrying the error's own message, with
        // AccessDeniedListener handling the buttons. The return skips the generic toast.
        if ((t instanceof ApiError) && ((ApiError) t).statusCode == 403) {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setTitleText(getString(2131755067));
            dialog.setMessageText(((ApiError) t).message);
            dialog.setNegativeText(getString(2131755064));
            dialog.setPositiveText(getString(2131755063));
            dialog.listener = new AccessDeniedListener(this);
            dialog.show();
            return;
        }
        // Every other throwable, including an ApiError with any status other than 403, ends in
        // UiHelper's error toast.
        UiHelper.showErrorToast(this, t);
    }

    @Override
    public final void onCreate(Bundle bundle) {
        AppComponent component = AppInjector.component;
        // The view model is created before super.onCreate from the injected repository, and a new
        // instance is made on each onCreate.
        this.resourceExtractViewModel = new ResourceExtractViewModel((ResourceExtractRepository) component.resourceExtractRepositoryProvider.get());
        super.onCreate(bundle);
        DensityUtil.setFullScreen(getWindow());
        ActivityResourceExtractBinding inflated = ActivityResourceExtractBinding.inflate(getLayoutInflater());
        this.binding = inflated;
        setContentView(inflated.root);
        ActivityResourceExtractBinding rootBinding = this.binding;
        if (rootBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ConstraintLayout constraintLayout = rootBinding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(constraintLayout);
        ActivityResourceExtractBinding backBinding = this.binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageView imageView = backBinding.toolbar.ivBack;
        Intrinsics.checkNotNullExpressionValue(imageView, "mBinding.toolbar.ivBack");
        DensityUtil.setBackClick(imageView);
        ActivityResourceExtractBinding titleBinding = this.binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(2131755450));
        ResourceExtractViewModel viewModel = this.resourceExtractViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mResourceExtractViewModel");
            throw null;
        }
        LiveData resultLiveData = viewModel.resultLiveData;
        ResourceExtractResultHandler resultHandler = new ResourceExtractResultHandler(this);
        // Extraction results reach ResourceExtractResultHandler, which holds this activity, while
        // the activity lifecycle is active.
        resultLiveData.observe(this, new ObserverAdapter(resultHandler));
        ActivityResourceExtractBinding pasteBinding = this.binding;
        if (pasteBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The paste button, the root view, the clear button and the extract button all use
        // ResourceExtractClickListener. They are told apart only by the integers 0, 1, 2 and 3
        // passed with this activity.
        pasteBinding.btnPaste.setOnClickListener(new ResourceExtractClickListener(this, 0));
        ActivityResourceExtractBinding rootClickBinding = this.binding;
        if (rootClickBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        rootClickBinding.root.setOnClickListener(new ResourceExtractClickListener(this, 1));
        ActivityResourceExtractBinding clearBinding = this.binding;
        if (clearBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        clearBinding.btnClear.setOnClickListener(new ResourceExtractClickListener(this, 2));
        // The tab order added here must match the fragment order added below, because the tab
        // index is passed on as a page position.
        ArrayList<TextView> arrayList = this.tabViews;
        ActivityResourceExtractBinding videoTabBinding = this.binding;
        if (videoTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView textView = videoTabBinding.tvReResultTabVideo;
        Intrinsics.checkNotNullExpressionValue(textView, "mBinding.tvReResultTabVideo");
        arrayList.add(textView);
        ActivityResourceExtractBinding imageTabBinding = this.binding;
        if (imageTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView textView2 = imageTabBinding.tvReResultTabImage;
        Intrinsics.checkNotNullExpressionValue(textView2, "mBinding.tvReResultTabImage");
        arrayList.add(textView2);
        ActivityResourceExtractBinding audioTabBinding = this.binding;
        if (audioTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView textView3 = audioTabBinding.tvReResultTabAudio;
        Intrinsics.checkNotNullExpressionValue(textView3, "mBinding.tvReResultTabAudio");
        arrayList.add(textView3);
        ActivityResourceExtractBinding textTabBinding = this.binding;
        if (textTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView textView4 = textTabBinding.tvReResultTabText;
        Intrinsics.checkNotNullExpressionValue(textView4, "mBinding.tvReResultTabText");
        arrayList.add(textView4);
        int i = 0;
        // Each tab gets a ResultTabClickListener with its index, 0 for video through 3 for text.
        // The check on i below the counter only guards against int overflow, which four items
        // never reach.
        for (Object obj : arrayList) {
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            ((TextView) obj).setOnClickListener(new ResultTabClickListener(this, i));
            i = i2;
        }
        // Reuse fragments the pager restored under its "f" + position tags
        Fragment videoFragment = getSupportFragmentManager().findFragmentByTag("f0");
        // On a fresh start the lookup returns null and a new fragment is made. After recreation
        // the restored instance is kept, so the page and this field point to the same object.
        if (videoFragment == null) {
            videoFragment = new ReVideoResultFragment();
        }
        // The cast holds because tag f0 belongs to position 0, and the list below puts the video
        // fragment at position 0; the same applies to f1, f2 and f3.
        this.videoResultFragment = (ReVideoResultFragment) videoFragment;
        Fragment imageFragment = getSupportFragmentManager().findFragmentByTag("f1");
        if (imageFragment == null) {
            imageFragment = new ReImageResultFragment();
        }
        this.imageResultFragment = (ReImageResultFragment) imageFragment;
        Fragment audioFragment = getSupportFragmentManager().findFragmentByTag("f2");
        if (audioFragment == null) {
            audioFragment = new ReAudioResultFragment();
        }
        this.audioResultFragment = (ReAudioResultFragment) audioFragment;
        Fragment textFragment = getSupportFragmentManager().findFragmentByTag("f3");
        if (textFragment == null) {
            textFragment = new ReTextResultFragment();
        }
        this.textResultFragment = (ReTextResultFragment) textFragment;
        // Each fragment field is checked for null once more before it is added. The final order is
        // video, image, audio, text, which gives positions 0 to 3.
        ArrayList<Fragment> arrayList2 = this.fragments;
        ReVideoResultFragment videoResult = this.videoResultFragment;
        if (videoResult == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mREVideoResultFragment");
            throw null;
        }
        arrayList2.add(videoResult);
        ReImageResultFragment imageResult = this.imageResultFragment;
        if (imageResult == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mREImageResultFragment");
            throw null;
        }
        arrayList2.add(imageResult);
        ReAudioResultFragment audioResult = this.audioResultFragment;
        if (audioResult == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mREAudioResultFragment");
            throw null;
        }
        arrayList2.add(audioResult);
        ReTextResultFragment textResult = this.textResultFragment;
        if (textResult == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRETextResultFragment");
            throw null;
        }
        arrayList2.add(textResult);
        ActivityResourceExtractBinding inputBinding = this.binding;
        if (inputBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Swiping is disabled, so the page changes only through code such as the tab listeners.
        inputBinding.viewPager.setUserInputEnabled(false);
        ActivityResourceExtractBinding limitBinding = this.binding;
        if (limitBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The limit equals the list size, 4, so every result page stays created and keeps its
        // state while another page is shown.
        limitBinding.viewPager.setOffscreenPageLimit(arrayList2.size());
        ActivityResourceExtractBinding adapterBinding = this.binding;
        if (adapterBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // FragmentListAdapter receives the same list instance that holds the four fragments, in
        // pager order.
        adapterBinding.viewPager.setAdapter(new FragmentListAdapter(this, arrayList2));
        ActivityResourceExtractBinding callbackBinding = this.binding;
        if (callbackBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Page changes are reported to ResultPageChangeCallback, which holds this activity.
        callbackBinding.viewPager.registerOnPageChangeCallback(new ResultPageChangeCallback(this));
        ActivityResourceExtractBinding extractBinding = this.binding;
        if (extractBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        extractBinding.btnExtract.setOnClickListener(new ResourceExtractClickListener(this, 3));
        ActivityResourceExtractBinding watcherBinding = this.binding;
        if (watcherBinding != null) {
            // The watcher is attached last, after the pager and all buttons are set up, so text
            // changes in the source field reach a fully built screen.
            watcherBinding.edtSource.addTextChangedListener(new SourceTextWatcher(this));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }
}
