/*
 * Hosts an image-erasing editor. onCreate reads a file path from the intent, connects the toolbar,
 * step, mode and preview controls to onClick, and starts a coroutine that loads the image. The
 * editor holds an ordered list of erase steps and a current index. Undo and redo move that index,
 * and refreshStepButtons then recomputes which buttons are enabled and whether Save or Preview is
 * shown. Preview and save each show a loading dialog and then run a task on the IO dispatcher,
 * while results come back through the view model's eraseResult LiveData. Errors and messages
 * arrive through the ImageEraseView callbacks, which dismiss the loading dialog first.
 */
package com.zenratix.dashen.ui.activity;

import dssy.UiHelper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import androidx.lifecycle.LifecycleOwnerKt;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenratix.dashen.network.ApiError;
import com.zenratix.dashen.widget.ImageEraseEditor;

import dssy.ActivityImageEraseBinding;
import dssy.AppComponent;
import dssy.AppInjector;
import dssy.ClearStepsConfirmListener;
import kotlin.collections.CollectionsKt;
import dssy.ConfirmDialog;
import dssy.DensityUtil;
import dssy.DialogTipBinding;
import dssy.DiscardConfirmListener;
import dssy.EraseBackPressedCallback;
import dssy.EraseListener;
import dssy.EraseResultHandler;
import dssy.EraseStep;
import dssy.ExitConfirmListener;
import dssy.ForbiddenPromptListener;
import dssy.ImageEraseCompanion;
import dssy.ImageEraseRepository;
import dssy.ImageEraseView;
import dssy.ImageEraseViewModel;
import kotlin.jvm.internal.Intrinsics;
import dssy.LoadImageTask;
import dssy.LoadingCancelCallback;
import dssy.ObserverAdapter;
import dssy.PaintSizeSeekBarListener;
import dssy.PreviewEraseTask;
import dssy.TipDialog;
import dssy.SaveImageTask;
import dssy.SavePromptListener;
import dssy.TouchHandler;
import dssy.UserViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

// 图片擦除页：管理编辑器交互、提交擦除任务与保存流程。
public final class ImageEraseActivity extends AppCompatActivity implements EraseListener, View.OnClickListener, ImageEraseView {
    public static final ImageEraseCompanion Companion = new ImageEraseCompanion(null);
    /**
     * Set in onCreate right after inflation. Every method reads it through a null check that
     * throws, so no UI method may run before onCreate has inflated the layout.
     */
    public ActivityImageEraseBinding binding;
    /**
     * Built from the PATH_EXTRA string in onCreate. When that extra is null or empty, the activity
     * finishes before this is set.
     */
    public File imageFile;
    /**
     * Created in onCreate from the injected repository, before super.onCreate. Its eraseResult
     * LiveData is observed for the life of this activity.
     */
    public ImageEraseViewModel imageEraseViewModel;
    // 1：画笔擦除；2：圈选擦除
    public int eraseMode = 1;
    /**
     * Cleared on every refreshStepButtons call, so any undo or redo marks the work as unsaved
     * again. When it is true, confirmExit finishes without asking.
     */
    public boolean saved;
    /**
     * Comes from the injector. saveImage checks its login state before any save task starts.
     */
    public UserViewModel userViewModel;

    /**
     * Decides how leaving works. It scans the steps before curStepIndex, newest first, for one
     * with a result. If one exists and the work is unsaved, an exit confirmation opens; if it was
     * saved, the activity just finishes. With no such step, it finishes at index 0 and otherwise
     * asks whether to discard the pending steps. curStepIndex must lie within 0..steps.size(), as
     * subList requires. Example: steps [A with result, B without] at index 2 finds A, so the
     * unsaved-exit dialog appears.
     */
    public final void confirmExit() {
        ActivityImageEraseBinding editorBinding = this.binding;
        if (editorBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageEraseEditor imageEraseEditor = editorBinding.imageEraseEditor;
        ArrayList<EraseStep> steps = imageEraseEditor.steps;
        int i = imageEraseEditor.curStepIndex;
        // Only applied steps count; steps after the index, which redo could restore, are ignored.
        List<EraseStep> doneSteps = steps.subList(0, i);
        // Starting the iterator at size() makes previous() return the newest applied step first.
        ListIterator<EraseStep> listIterator = doneSteps.listIterator(doneSteps.size());
        EraseStep lastResultStep;
        // 从当前步骤往前查找最近一个带擦除结果的步骤
        while (true) {
            if (listIterator.hasPrevious()) {
                lastResultStep = listIterator.previous();
                if (lastResultStep.result != null) {
                    break;
                }
            } else {
                lastResultStep = null;
                break;
            }
        }
        if (lastResultStep != null) {
            if (!this.saved) {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setTitleText(getString(2131755075));
                confirmDialog.setMessageText(getString(2131755073));
                confirmDialog.setNegativeText(getString(2131755068));
                confirmDialog.setPositiveText(getString(2131755086));
                confirmDialog.listener = new ExitConfirmListener(this);
                confirmDialog.show();
                return;
            }
            finish();
            return;
        }
        ActivityImageEraseBinding stepBinding = this.binding;
        if (stepBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Reached only when no applied step has a result. Applied steps without results still
        // exist if the index is above 0, so the user is asked whether to discard them.
        if (stepBinding.imageEraseEditor.getCurStepIndex() <= 0) {
            finish();
            return;
        }
        ConfirmDialog discardDialog = new ConfirmDialog(this);
        discardDialog.setTitleText(getString(2131755075));
        discardDialog.setMessageText(getString(2131755159));
        discardDialog.setNegativeText(getString(2131755064));
        discardDialog.setPositiveText(getString(2131755065));
        discardDialog.listener = new DiscardConfirmListener(this);
        discardDialog.show();
    }

    /**
     * Saves only for a logged-in user. Otherwise a tip dialog opens, its SavePromptListener
     * handles the answer, and no save starts. When logged in, a loading dialog with a null cancel
     * callback is shown first. SaveImageTask then runs on the IO dispatcher inside the lifecycle
     * scope, which cancels it if the activity is destroyed.
     */
    public final void saveImage() {
        UserViewModel userViewModel = this.userViewModel;
        if (userViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mUserViewModel");
            throw null;
        }
        if (!userViewModel.isLoggedIn()) {
            TipDialog promptDialog = new TipDialog(this);
            String message = getString(2131755155);
            ((DialogTipBinding) promptDialog.binding).tvContent.setText(message);
            promptDialog.listener = new SavePromptListener(this);
            promptDialog.show();
            return;
        }
        showLoading(getString(2131755079), null);
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new SaveImageTask(this, null));
    }

    /**
     * Brings the controls in line with eraseMode. The size label and seek bar are shown only in
     * brush mode (1), and the circle hint only in circle mode (2). The hint uses a different
     * UiHelper call than the size controls. Each mode button switches between two icons depending
     * on whether its own mode is active.
     */
    public final void updateEraseModeUi() {
        ActivityImageEraseBinding paintSizeBinding = this.binding;
        if (paintSizeBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvPaintSize = paintSizeBinding.tvPaintSize;
        Intrinsics.checkNotNullExpressionValue(tvPaintSize, "mBinding.tvPaintSize");
        UiHelper.setVisibleOrInvisible(tvPaintSize, this.eraseMode == 1);
        ActivityImageEraseBinding seekBarBinding = this.binding;
        if (seekBarBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        SeekBar seekBar = seekBarBinding.sbPaintSize;
        Intrinsics.checkNotNullExpressionValue(seekBar, "mBinding.sbPaintSize");
        UiHelper.setVisibleOrInvisible(seekBar, this.eraseMode == 1);
        ActivityImageEraseBinding hintBinding = this.binding;
        if (hintBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvCircleEraseHint = hintBinding.tvCircleEraseHint;
        Intrinsics.checkNotNullExpressionValue(tvCircleEraseHint, "mBinding.tvCircleEraseHint");
        UiHelper.setVisible(tvCircleEraseHint, this.eraseMode == 2);
        ActivityImageEraseBinding paintIconBinding = this.binding;
        if (paintIconBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        paintIconBinding.ivPaintErase.setImageResource(this.eraseMode == 1 ? 2131558449 : 2131558450);
        ActivityImageEraseBinding circleIconBinding = this.binding;
        if (circleIconBinding != null) {
            circleIconBinding.ivCircleErase.setImageResource(this.eraseMode == 2 ? 2131558412 : 2131558413);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }

    /**
     * Lets ImageEraseView users treat this activity as their Context.
     */
    @Override
    public final Context getContext() {
        return this;
    }

    /**
     * Closes the loading dialog first in every case. An ApiError with status 403 shows its own
     * message in a tip dialog handled by ForbiddenPromptListener. Any other throwable, including
     * ApiErrors with other codes, becomes an error toast.
     */
    @Override
    public final void onError(Throwable throwable) {
        UiHelper.dismissDialog(this);
        if ((throwable instanceof ApiError) && ((ApiError) throwable).statusCode == 403) {
            TipDialog promptDialog = new TipDialog(this);
            ((DialogTipBinding) promptDialog.binding).tvContent.setText(((ApiError) throwable).message);
            promptDialog.listener = new ForbiddenPromptListener(this);
            promptDialog.show();
            return;
        }
        UiHelper.showErrorToast(this, throwable);
    }

    /**
     * Closes any loading dialog before the toast, so a message also ends a loading phase.
     */
    @Override
    public final void onMessage(String str) {
        UiHelper.dismissDialog(this);
        UiHelper.toast(this, str);
    }

    @Override
    public final void onRetry() {
        throw null;
    }

    /**
     * Delegates to UiHelper. The callers in this class pass null as the cancel callback.
     */
    @Override
    public final void showLoading(String str, LoadingCancelCallback callback) {
        UiHelper.showLoadingDialog(this, str, callback);
    }

    /**
     * Compares the clicked view with each bound control in turn and acts on the first match. Undo
     * and redo move the editor's curStepIndex by one within 0..steps.size(), redraw, and call back
     * into refreshStepButtons. Clear asks for confirmation only when some step is applied. The
     * mode buttons switch the editor's mode and magnifier size, and preview starts an IO task. A
     * view that matches nothing is ignored.
     */
    @Override
    public void onClick(View view) {
        ActivityImageEraseBinding backBinding = this.binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, backBinding.toolbar.ivBack)) {
            confirmExit();
            return;
        }
        ActivityImageEraseBinding saveBinding = this.binding;
        if (saveBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, saveBinding.tvIeSave)) {
            saveImage();
            return;
        }
        ActivityImageEraseBinding undoBinding = this.binding;
        if (undoBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, undoBinding.ivUndo)) {
            ActivityImageEraseBinding undoEditorBinding = this.binding;
            if (undoEditorBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            ImageEraseEditor imageEraseEditor = undoEditorBinding.imageEraseEditor;
            int i = imageEraseEditor.curStepIndex;
            // Undo stops at index 0, where the click does nothing; refreshStepButtons also
            // disables the button there.
            if (i > 0) {
                imageEraseEditor.curStepIndex = i - 1;
                // Invalidating the gesture view and showing the current step keep the canvas in
                // step with the new index.
                imageEraseEditor.gestureView.invalidate();
                imageEraseEditor.showCurrentStep();
                // The cast assumes the editor's listener is this activity, as set in onCreate.
                // This refreshes Save, Preview and the step icons.
                EraseListener eraseListener = imageEraseEditor.listener;
                if (eraseListener != null) {
                    ((ImageEraseActivity) eraseListener).refreshStepButtons(imageEraseEditor.curStepIndex, imageEraseEditor.steps);
                    return;
                }
                return;
            }
            return;
        }
        ActivityImageEraseBinding redoBinding = this.binding;
        if (redoBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, redoBinding.ivRedo)) {
            ActivityImageEraseBinding redoEditorBinding = this.binding;
            if (redoEditorBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            ImageEraseEditor imageEraseEditor2 = redoEditorBinding.imageEraseEditor;
            int i2 = imageEraseEditor2.curStepIndex;
            ArrayList<EraseStep> steps = imageEraseEditor2.steps;
            // Redo works while undone steps remain after the index. Example: with 3 steps at index
            // 1 it moves to 2, and at index 3 it does nothing.
            if (i2 < steps.size()) {
                imageEraseEditor2.curStepIndex++;
                imageEraseEditor2.gestureView.invalidate();
                imageEraseEditor2.showCurrentStep();
                EraseListener eraseListener2 = imageEraseEditor2.listener;
                if (eraseListener2 != null) {
                    ((ImageEraseActivity) eraseListener2).refreshStepButtons(imageEraseEditor2.curStepIndex, steps);
                    return;
                }
                return;
            }
            return;
        }
        ActivityImageEraseBinding clearBinding = this.binding;
        if (clearBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, clearBinding.ivClear)) {
            ActivityImageEraseBinding clearEditorBinding = this.binding;
            if (clearEditorBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            // At index 0 there is nothing to clear, so no dialog appears.
            // ClearStepsConfirmListener handles the user's choice.
            if (clearEditorBinding.imageEraseEditor.getCurStepIndex() > 0) {
                ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setTitleText(getString(2131755067));
                confirmDialog.setMessageText(getString(2131755162));
                confirmDialog.setNegativeText(getString(2131755064));
                confirmDialog.setPositiveText(getString(2131755065));
                confirmDialog.listener = new ClearStepsConfirmListener(this);
                confirmDialog.show();
                return;
            }
            return;
        }
        ActivityImageEraseBinding paintBinding = this.binding;
        if (paintBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, paintBinding.ivPaintErase)) {
            this.eraseMode = 1;
            ActivityImageEraseBinding paintEditorBinding = this.binding;
            if (paintEditorBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            paintEditorBinding.imageEraseEditor.setEraseMode(1);
            updateEraseModeUi();
            // Example: seek bar progress 50 gives 50 * 90 / 100 + 10 = 55 as the magnifier size.
            ActivityImageEraseBinding paintSizeBinding = this.binding;
            if (paintSizeBinding != null) {
                // 进度 0~100 映射为放大镜尺寸 10~100
                paintSizeBinding.imageEraseEditor.setMagnifierSize(paintSizeBinding.sbPaintSize.getProgress() * 90.0f / 100 + 10.0f);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
        }
        ActivityImageEraseBinding circleBinding = this.binding;
        if (circleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, circleBinding.ivCircleErase)) {
            this.eraseMode = 2;
            ActivityImageEraseBinding circleEditorBinding = this.binding;
            if (circleEditorBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            circleEditorBinding.imageEraseEditor.setEraseMode(2);
            updateEraseModeUi();
            ActivityImageEraseBinding circleSizeBinding = this.binding;
            if (circleSizeBinding != null) {
                // Circle mode uses a fixed magnifier size of 4, whatever the seek bar shows.
                circleSizeBinding.imageEraseEditor.setMagnifierSize(4.0f);
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
        }
        ActivityImageEraseBinding previewBinding = this.binding;
        if (previewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        if (Intrinsics.areEqual(view, previewBinding.ivPreview)) {
            // The loading dialog stays open until something dismisses it, such as onError or
            // onMessage.
            showLoading(getString(2131755079), null);
            ActivityImageEraseBinding previewImageBinding = this.binding;
            if (previewImageBinding == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
            // Both bitmaps are read here on the main thread, before the task moves to the IO
            // dispatcher.
            Bitmap curImageBitmap = previewImageBinding.imageEraseEditor.getCurImageBitmap();
            ActivityImageEraseBinding previewGestureBinding = this.binding;
            if (previewGestureBinding != null) {
                BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), Dispatchers.getIO(), CoroutineStart.DEFAULT, new PreviewEraseTask(curImageBitmap, previewGestureBinding.imageEraseEditor.getGestureBitmap(), this, null));
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("mBinding");
                throw null;
            }
        }
    }

    /**
     * Builds both view models from the injector before super.onCreate. If PATH_EXTRA is null or
     * empty, it finishes at once without inflating a layout. Otherwise it inflates the layout,
     * connects every control, sets the seek bar to 50, starts loading the image, observes
     * eraseResult and installs a back-press callback. Calling updateEraseModeUi and
     * refreshStepButtons(0, empty list) before the image loads starts the screen in brush mode,
     * with undo, redo and clear disabled and Save and Preview hidden.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        AppComponent component = AppInjector.component;
        this.imageEraseViewModel = new ImageEraseViewModel((ImageEraseRepository) component.imageEraseRepositoryProvider.get());
        this.userViewModel = (UserViewModel) component.userViewModelProvider.get();
        super.onCreate(bundle);
        String stringExtra = getIntent().getStringExtra("PATH_EXTRA");
        if (TextUtils.isEmpty(stringExtra)) {
            finish();
            return;
        }
        Intrinsics.checkNotNull(stringExtra);
        this.imageFile = new File(stringExtra);
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        // Full screen is applied again each time window focus returns, in onWindowFocusChanged.
        DensityUtil.setFullScreen(window);
        ActivityImageEraseBinding inflated = ActivityImageEraseBinding.inflate(getLayoutInflater());
        this.binding = inflated;
        setContentView(inflated.root);
        ActivityImageEraseBinding toolbarBinding = this.binding;
        if (toolbarBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ConstraintLayout constraintLayout = toolbarBinding.toolbar.root;
        Intrinsics.checkNotNullExpressionValue(constraintLayout, "mBinding.toolbar.root");
        DensityUtil.applyStatusBarPadding(constraintLayout);
        ActivityImageEraseBinding backBinding = this.binding;
        if (backBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        backBinding.toolbar.ivBack.setOnClickListener(this);
        ActivityImageEraseBinding titleBinding = this.binding;
        if (titleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        titleBinding.toolbar.tvTitle.setText(getString(2131755163));
        ActivityImageEraseBinding editorBinding = this.binding;
        if (editorBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // This listener is what the undo and redo branches of onClick cast and call back into.
        editorBinding.imageEraseEditor.setListener(this);
        updateEraseModeUi();
        refreshStepButtons(0, new ArrayList<>());
        ActivityImageEraseBinding saveBinding = this.binding;
        if (saveBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        saveBinding.tvIeSave.setOnClickListener(this);
        ActivityImageEraseBinding undoBinding = this.binding;
        if (undoBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        undoBinding.ivUndo.setOnClickListener(this);
        ActivityImageEraseBinding redoBinding = this.binding;
        if (redoBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        redoBinding.ivRedo.setOnClickListener(this);
        ActivityImageEraseBinding clearBinding = this.binding;
        if (clearBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        clearBinding.ivClear.setOnClickListener(this);
        ActivityImageEraseBinding paintBinding = this.binding;
        if (paintBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        paintBinding.ivPaintErase.setOnClickListener(this);
        ActivityImageEraseBinding circleBinding = this.binding;
        if (circleBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        circleBinding.ivCircleErase.setOnClickListener(this);
        ActivityImageEraseBinding compareBinding = this.binding;
        if (compareBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Compare gets a touch listener instead of going through onClick.
        compareBinding.ivCompare.setOnTouchListener(new TouchHandler(this, 2));
        ActivityImageEraseBinding previewBinding = this.binding;
        if (previewBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        previewBinding.ivPreview.setOnClickListener(this);
        ActivityImageEraseBinding seekBarBinding = this.binding;
        if (seekBarBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        seekBarBinding.sbPaintSize.setOnSeekBarChangeListener(new PaintSizeSeekBarListener(this));
        ActivityImageEraseBinding progressBinding = this.binding;
        if (progressBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Set after the listener is attached, so any change from the previous progress reaches
        // PaintSizeSeekBarListener. Under the brush mapping in onClick, 50 gives size 55.
        progressBinding.sbPaintSize.setProgress(50);
        // With an empty context, LoadImageTask runs on the lifecycle scope's main dispatcher, not
        // on IO.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadImageTask(this, null));
        ImageEraseViewModel viewModel = this.imageEraseViewModel;
        if (viewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mImageEraseViewModel");
            throw null;
        }
        EraseResultHandler resultHandler = new EraseResultHandler(this);
        // With this activity as the owner, results arrive only while it is at least started, and
        // the observer is removed on destroy.
        viewModel.eraseResult.observe(this, new ObserverAdapter(resultHandler));
        // Back presses go to EraseBackPressedCallback while this activity is alive, instead of the
        // default finish.
        getOnBackPressedDispatcher().addCallback(this, new EraseBackPressedCallback(this));
    }

    /**
     * Full screen is applied again when focus returns, for example after a dialog closes.
     */
    @Override
    public final void onWindowFocusChanged(boolean z) {
        if (z) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
        }
    }

    /**
     * Called from onCreate and after undo or redo with the editor's index and step list. It clears
     * saved, then shows Save only if an applied step has a result. Preview, its divider and its
     * label appear only when at least one step is applied and the step just before the index has
     * no result. Undo and clear are enabled for index > 0, and redo for index < size. The index
     * must lie within 0..size, or subList throws. Example: 3 steps at index 2, where step 0 has a
     * result and step 1 does not, shows Save and Preview and enables all three buttons.
     */
    public final void refreshStepButtons(int i, ArrayList<EraseStep> stepList) {
        EraseStep candidate;
        Intrinsics.checkNotNullParameter(stepList, "stepList");
        this.saved = false;
        List<EraseStep> doneSteps = stepList.subList(0, i);
        ListIterator<EraseStep> listIterator = doneSteps.listIterator(doneSteps.size());
        while (true) {
            if (listIterator.hasPrevious()) {
                candidate = listIterator.previous();
                if (candidate.result != null) {
                    break;
                }
            } else {
                candidate = null;
                break;
            }
        }
        EraseStep lastResultStep = candidate;
        int previousIndex = i - 1;
        // At index 0 the range check yields null, and showPreview is then false because i > 0
        // fails.
        EraseStep previousStep = (previousIndex >= 0 && previousIndex <= CollectionsKt.getLastIndex(stepList)) ? stepList.get(previousIndex) : null;
        // 最近一步尚无擦除结果时显示预览入口
        boolean showPreview = i > 0 && (previousStep == null || previousStep.result == null);
        ActivityImageEraseBinding saveBinding = this.binding;
        if (saveBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvSave = saveBinding.tvIeSave;
        Intrinsics.checkNotNullExpressionValue(tvSave, "mBinding.tvIeSave");
        UiHelper.setVisible(tvSave, lastResultStep != null);
        ActivityImageEraseBinding dividerBinding = this.binding;
        if (dividerBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        View dividerView = dividerBinding.vBottomDivide;
        Intrinsics.checkNotNullExpressionValue(dividerView, "mBinding.vBottomDivide");
        // The divider follows Preview's visibility, not Save's.
        UiHelper.setVisible(dividerView, showPreview);
        ActivityImageEraseBinding previewIconBinding = this.binding;
        if (previewIconBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        ImageView ivPreview = previewIconBinding.ivPreview;
        Intrinsics.checkNotNullExpressionValue(ivPreview, "mBinding.ivPreview");
        UiHelper.setVisible(ivPreview, showPreview);
        ActivityImageEraseBinding previewTextBinding = this.binding;
        if (previewTextBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvPreview = previewTextBinding.tvPreview;
        Intrinsics.checkNotNullExpressionValue(tvPreview, "mBinding.tvPreview");
        UiHelper.setVisible(tvPreview, showPreview);
        ActivityImageEraseBinding undoIconBinding = this.binding;
        if (undoIconBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // The undo and clear icons use the same index > 0 test as their enabled state below, so
        // icon and clickability match.
        undoIconBinding.ivUndo.setImageResource(i > 0 ? 2131558405 : 2131558404);
        ActivityImageEraseBinding redoIconBinding = this.binding;
        if (redoIconBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        redoIconBinding.ivRedo.setImageResource(i < stepList.size() ? 2131558403 : 2131558402);
        ActivityImageEraseBinding clearIconBinding = this.binding;
        if (clearIconBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        clearIconBinding.ivClear.setImageResource(i > 0 ? 2131558409 : 2131558408);
        ActivityImageEraseBinding undoStateBinding = this.binding;
        if (undoStateBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        undoStateBinding.ivUndo.setEnabled(i > 0);
        ActivityImageEraseBinding redoStateBinding = this.binding;
        if (redoStateBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        redoStateBinding.ivRedo.setEnabled(i < stepList.size());
        ActivityImageEraseBinding clearStateBinding = this.binding;
        if (clearStateBinding != null) {
            clearStateBinding.ivClear.setEnabled(i > 0);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }
}
