/*
 * Runs a video watermark editor: the chosen video plays on a SurfaceView through a
 * MediaPlayService while an overlay editor, weVwmEditor, takes graffiti strokes, images and styled
 * text. onCreate wires every button, swatch and seek bar either to this activity's single onClick
 * or to small listener objects that receive the activity, and then asks the player to prepare the
 * URI. Graffiti and text settings live in bottom panels. showPanel shrinks or shifts the preview
 * above a panel and hidePanel restores it. Both rely on size fields that showPanel captures on its
 * first call. Export pauses playback, renders the overlay to a bitmap sized by videoWidth and
 * videoHeight, and hands it, with a PNG path and an MP4 path, to an ExportTask on the IO executor.
 */
package com.zenratix.dashen.ui.activity

import dssy.LOCAL_MEDIA_EXTRA
import com.luck.picture.lib.entity.LocalMedia
import dssy.toast
import dssy.getSelectedMedia
import dssy.setFullScreen
import dssy.applyStatusBarPadding
import dssy.setBackClick

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.luck.picture.lib.config.SelectMimeType
import dssy.ActivityCallbacks
import dssy.ActivityVideoWatermarkBinding
import dssy.AppExecutors
import dssy.AppUtils
import dssy.BgAlphaChangeListener
import dssy.BgColorLayoutListener
import dssy.BgColorPickedListener
import dssy.ColorPickerDialog
import dssy.ExportDialogListener
import dssy.ExportTask
import dssy.ImageAlphaChangeListener
import dssy.ImagePickCallback
import dssy.LetterSpacingChangeListener
import dssy.LineSpacingChangeListener
import dssy.LoadingCancelCallback
import dssy.LoadingView
import dssy.MediaPlayService
import dssy.MediaPlayServiceFactory
import dssy.PaintAlphaChangeListener
import dssy.PaintSizeChangeListener
import dssy.PathColorLayoutListener
import dssy.PathColorPickedListener
import dssy.PlaybackListener
import dssy.LoadingDialog
import dssy.ShadowAlphaChangeListener
import dssy.ShadowColorLayoutListener
import dssy.ShadowColorPickedListener
import dssy.StrokeColorLayoutListener
import dssy.StrokeColorPickedListener
import dssy.StrokeWidthChangeListener
import dssy.TextAlphaChangeListener
import dssy.TextColorLayoutListener
import dssy.TextColorPickedListener
import dssy.TextPanelHideScaleListener
import dssy.TextPanelHideTranslateListener
import dssy.TextPanelShowScaleListener
import dssy.TextPanelShowTranslateListener
import dssy.TextSizeChangeListener
import dssy.TimeUtils
import dssy.SurfaceCallback
import dssy.WatermarkEditorListener
import dssy.WatermarkTextLayoutListener
import dssy.animateSlideInBottom
import dssy.animateSlideInLeft
import dssy.animateSlideInRight
import dssy.animateSlideOutBottom
import dssy.animateSlideOutLeft
import dssy.animateSlideOutRight
import dssy.dpToPx
import dssy.pickMedia
import dssy.showLoadingDialog
import dssy.dismissDialog
import dssy.showSoftInput
import dssy.toMediaUri
import kotlinx.coroutines.launch
import java.io.File

/**
 * Implements View.OnClickListener so one onClick handles every registered view. Implements
 * TextWatcher so typed text goes straight to the watermark's text view. Implements LoadingView so
 * the listener objects given this activity can show and hide loading dialogs and toasts.
 */
class VideoWatermarkActivity : AppCompatActivity(), View.OnClickListener, TextWatcher, LoadingView {

    companion object {
        /**
         * Puts the selected LocalMedia under LOCAL_MEDIA_EXTRA. onCreate finishes at once if
         * getSelectedMedia() finds no media.
         */
        fun start(context: Context, media: LocalMedia) {
            context.startActivity(Intent(context, VideoWatermarkActivity::class.java).putExtra(LOCAL_MEDIA_EXTRA, media))
        }

        /**
         * Paint size in px is progress * PAINT_SIZE_RANGE_PX / max + BASE_PAINT_SIZE_PX, so it
         * runs from 10 at progress 0 to 100 at full progress.
         */
        private const val BASE_PAINT_SIZE_PX = 10.0f
        private const val PAINT_SIZE_RANGE_PX = BASE_PAINT_SIZE_PX * 9.0f
    }

    /**
     * One lazily built picker serves four pickers: graffiti, text, stroke and background colour.
     * Each button reassigns onColorSelected right before show(), so a picked colour goes to
     * whichever button opened the sheet last.
     */
    val sheet: ColorPickerDialog by lazy { ColorPickerDialog(this) }
    /**
     * Holds the six text option tabs in on-screen order. onClick compares their indices to choose
     * the slide direction. The tabs' first{} lookup expects exactly one tab to be selected, and
     * throws if none is.
     */
    val textOptionViews = ArrayList<TextView>(6)

    /**
     * Unscaled preview size. Only showPanel sets it, and only on the call where both fields are
     * still 0. hidePanel restores the preview to this size.
     */
    var containerWidth = 0
    var containerHeight = 0
    /**
     * Set on each showPanel: the tallest preview that fits above the open panel. The scaled size
     * that follows is what the preview was given, and hidePanel animates back from it.
     */
    var maxPreviewHeight = 0
    var scaledPreviewWidth = 0
    var scaledPreviewHeight = 0
    /**
     * Created as the very first statement of onCreate. onClick, onPause and onResume all call it
     * directly.
     */
    lateinit var mMediaPlayService: MediaPlayService

    lateinit var mBinding: ActivityVideoWatermarkBinding

    /**
     * Only showPanel and hidePanel change this, and only when the panel passed is the text panel's
     * root.
     */
    var textPanelShown = false
    lateinit var pickLauncher: ActivityResultLauncher<Intent>
    var videoWidth = 0
    var videoHeight = 0
    /**
     * Set by onPause only when the player was actually playing. onResume consumes it, so a paused
     * video stays paused after the activity comes back.
     */
    var resumePlayback = false

    /**
     * Content URI of the selected media. onCreate hands it to the player's prepare call.
     */
    lateinit var mUri: Uri

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate and before the media check, so the lateinit player exists
        // even on the path that finishes early.
        mMediaPlayService = MediaPlayServiceFactory.create(this)
        super.onCreate(savedInstanceState)
        // When no media was passed, finish() runs and onCreate returns here. mBinding is then
        // never assigned, and none of the wiring below happens.
        val local = getSelectedMedia() ?: finish().let { return }
        mUri = local.toMediaUri()
        val binding = ActivityVideoWatermarkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mBinding = binding

        // 设置全面屏
        window.setFullScreen()
        // Fullscreen layout puts content under the status bar, so the toolbar and the export
        // button both get top padding equal to its height.
        mBinding.toolbar.root.applyStatusBarPadding()
        mBinding.toolbar.ivBack.setBackClick()
        mBinding.toolbar.tvTitle.text = getString(2131755565)
        mBinding.tvVwmExport.applyStatusBarPadding()
        // 注册选中回调
        pickLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            ActivityCallbacks(this)
        )
        mBinding.tvVwmExport.setOnClickListener(this)
        // 监听播放器
        val dl = mMediaPlayService
        // Player events go to a PlaybackListener that holds this activity. The surface callback
        // below hands the SurfaceView's holder events to the same player.
        dl.setPlaybackListener(PlaybackListener(this))
        val holder = mBinding.svVwmVideo.holder
        holder.addCallback(SurfaceCallback(mMediaPlayService, mBinding.svVwmVideo))

        // 涂鸦颜色
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentVwmPath.vWmpColor1)
        // Each graffiti swatch gets its colour stored by bindColorTag. onClick casts v.tag to Int,
        // so each swatch's tag must stay an Int. The same eight colour resources are reused for
        // the text, stroke, shadow and background swatches below.
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentVwmPath.vWmpColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentVwmPath.vWmpColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentVwmPath.vWmpColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentVwmPath.vWmpColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentVwmPath.vWmpColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentVwmPath.vWmpColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentVwmPath.vWmpColor8)
        // Swatch widths are 0 until layout. updateColorIndicator and alignIndicatorTo size the
        // indicator from anchor.width, so work that needs real sizes is hooked to a global layout
        // listener on the first swatch.
        val paintOffset = mBinding.contentVwmPath.vWmpColor1.viewTreeObserver
        paintOffset.addOnGlobalLayoutListener(PathColorLayoutListener(this))
        // 打开涂鸦
        mBinding.llVwmPath.setOnClickListener(this)
        // 关闭涂鸦
        mBinding.contentVwmPath.ivWmpClose.setOnClickListener(this)
        // 恢复默认
        mBinding.contentVwmPath.ivWmpReset.setOnClickListener(this)

        // Size and alpha seek bars are handled by separate listener objects. The palette button
        // and the eight swatches route to onClick.
        mBinding.contentVwmPath.sbWmpSize.setOnSeekBarChangeListener(PaintSizeChangeListener(this))
        mBinding.contentVwmPath.sbWmpAlpha.setOnSeekBarChangeListener(PaintAlphaChangeListener(this))
        mBinding.contentVwmPath.ivWmpPalette.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor1.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor2.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor3.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor4.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor5.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor6.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor7.setOnClickListener(this)
        mBinding.contentVwmPath.vWmpColor8.setOnClickListener(this)
        // Sets the starting brush size before any user input, using the BASE_PAINT_SIZE_PX and
        // PAINT_SIZE_RANGE_PX formula. For example, if max is 100, progress 20 gives 20 * 90 / 100
        // + 10 = 28 px.
        mBinding.contentVwmPath.sbWmpSize.progress = 20
        val scaledProgress = mBinding.contentVwmPath.sbWmpSize.progress * PAINT_SIZE_RANGE_PX
        val textSize = scaledProgress / mBinding.contentVwmPath.sbWmpSize.max + BASE_PAINT_SIZE_PX
        mBinding.weVwmEditor.setPaintSize(textSize)

        // 添加图片
        mBinding.llVwmAddImage.setOnClickListener(this)
        // Cancel removes the editor's items and confirm clears the selection with true; see the
        // image branch in onClick.
        mBinding.contentVwmImage.ivWmiCancel.setOnClickListener(this)
        mBinding.contentVwmImage.ivWmiConfirm.setOnClickListener(this)
        mBinding.contentVwmImage.sbWmiAlpha.setOnSeekBarChangeListener(ImageAlphaChangeListener(this))
        // 添加图片
        mBinding.contentVwmImage.tvWmiAdd.setOnClickListener(this)
        // Add and replace both open the image picker. They differ only in the flag passed to
        // ImagePickCallback.
        mBinding.contentVwmImage.tvWmiReplace.setOnClickListener(this)
        // 添加文字
        mBinding.llVwmText.setOnClickListener(this)
        // 监听窗口边衬区
        val root = window.decorView
        // A second ActivityCallbacks instance, separate from the one given to the result launcher,
        // receives the decor view's window insets.
        val callback = ActivityCallbacks(this)
        ViewCompat.setOnApplyWindowInsetsListener(root, callback)
        // Clear empties the input field. The keyboard button opens the text panel through
        // showTextPanel.
        mBinding.ivVwmClear.setOnClickListener(this)
        mBinding.ivVwmKeyboard.setOnClickListener(this)

        // 文字改变回调
        mBinding.edtVwmText.addTextChangedListener(this)

        // Each text panel button, including the six option tabs, routes to onClick.
        mBinding.contentVwmText.ivWmtCancel.setOnClickListener(this)
        mBinding.contentVwmText.ivWmtConfirm.setOnClickListener(this)
        mBinding.contentVwmText.tvWmtTextColor.setOnClickListener(this)
        mBinding.contentVwmText.tvWmtTextSize.setOnClickListener(this)
        mBinding.contentVwmText.tvWmtTextStroke.setOnClickListener(this)
        mBinding.contentVwmText.tvWmtTextShadow.setOnClickListener(this)
        mBinding.contentVwmText.tvWmtTextBgColor.setOnClickListener(this)
        mBinding.contentVwmText.tvWmtTextSpacing.setOnClickListener(this)
        // 设置选中关联的容器
        mBinding.contentVwmText.tvWmtTextColor.tag = mBinding.contentVwmText.clWmtTextColor
        // Each tab's tag holds the container it reveals, while each swatch's tag holds an Int
        // colour. The tab-switch branch in onClick casts the tag to View, so these tags must stay
        // views.
        mBinding.contentVwmText.tvWmtTextSize.tag = mBinding.contentVwmText.clWmtTextSize
        mBinding.contentVwmText.tvWmtTextStroke.tag = mBinding.contentVwmText.clWmtTextStroke
        mBinding.contentVwmText.tvWmtTextShadow.tag = mBinding.contentVwmText.clWmtTextShadow
        mBinding.contentVwmText.tvWmtTextBgColor.tag = mBinding.contentVwmText.clWmtTextBgColor
        mBinding.contentVwmText.tvWmtTextSpacing.tag = mBinding.contentVwmText.clWmtTextSpacing
        // 收集文字选项
        textOptionViews.add(mBinding.contentVwmText.tvWmtTextColor)
        // Insertion order fixes each tab's index, which decides whether containers slide left or
        // right. The first tab is then marked selected so textOptionViews.first{} always finds
        // one.
        textOptionViews.add(mBinding.contentVwmText.tvWmtTextSize)
        textOptionViews.add(mBinding.contentVwmText.tvWmtTextStroke)
        textOptionViews.add(mBinding.contentVwmText.tvWmtTextShadow)
        textOptionViews.add(mBinding.contentVwmText.tvWmtTextBgColor)
        textOptionViews.add(mBinding.contentVwmText.tvWmtTextSpacing)
        // 默认选中第一个
        mBinding.contentVwmText.tvWmtTextColor.isSelected = true

        // 调整文字透明度
        mBinding.contentVwmText.sbWmtColorAlpha.setOnSeekBarChangeListener(TextAlphaChangeListener(this))

        // 文字颜色选择
        mBinding.contentVwmText.ivWmtColorPicker.setOnClickListener(this)

        // Text colour swatches. onClick merges each swatch's colour with the alpha seek bar before
        // applying it.
        mBinding.contentVwmText.vWmtColor1.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor2.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor3.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor4.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor5.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor6.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor7.setOnClickListener(this)
        mBinding.contentVwmText.vWmtColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentVwmText.vWmtColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentVwmText.vWmtColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentVwmText.vWmtColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentVwmText.vWmtColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentVwmText.vWmtColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentVwmText.vWmtColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentVwmText.vWmtColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentVwmText.vWmtColor8)
        // Same after-layout hook as the graffiti swatches, here for the text colour row.
        val itemView = mBinding.contentVwmText.vWmtColor1.viewTreeObserver
        itemView.addOnGlobalLayoutListener(TextColorLayoutListener(this))

        // Size and stroke width changes are handled by their own listener objects, not by onClick.
        mBinding.contentVwmText.sbWmtSize.setOnSeekBarChangeListener(TextSizeChangeListener(this))
        mBinding.contentVwmText.sbWmtStrokeWidth.setOnSeekBarChangeListener(StrokeWidthChangeListener(this))

        // 文字描边
        mBinding.contentVwmText.ivWmtStrokePicker.setOnClickListener(this)
        // Stroke swatches apply their tag colour as is. They have no alpha seek bar.
        mBinding.contentVwmText.vWmtStrokeColor1.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor2.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor3.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor4.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor5.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor6.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor7.setOnClickListener(this)
        mBinding.contentVwmText.vWmtStrokeColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentVwmText.vWmtStrokeColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentVwmText.vWmtStrokeColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentVwmText.vWmtStrokeColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentVwmText.vWmtStrokeColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentVwmText.vWmtStrokeColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentVwmText.vWmtStrokeColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentVwmText.vWmtStrokeColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentVwmText.vWmtStrokeColor8)
        val strokeOffset = mBinding.contentVwmText.vWmtStrokeColor1.viewTreeObserver
        strokeOffset.addOnGlobalLayoutListener(StrokeColorLayoutListener(this))
        // Shadow alpha has its own seek bar. Shadow swatch clicks read its progress for the
        // colour's top byte.
        mBinding.contentVwmText.sbWmtShadowAlpha.setOnSeekBarChangeListener(ShadowAlphaChangeListener(this))

        // 文字阴影
        mBinding.contentVwmText.ivWmtShadowPicker.setOnClickListener(this)
        // Shadow colour swatches and their after-layout hook follow the same pattern as the text
        // colour row.
        mBinding.contentVwmText.vWmtShadowColor1.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor2.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor3.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor4.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor5.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor6.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor7.setOnClickListener(this)
        mBinding.contentVwmText.vWmtShadowColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentVwmText.vWmtShadowColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentVwmText.vWmtShadowColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentVwmText.vWmtShadowColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentVwmText.vWmtShadowColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentVwmText.vWmtShadowColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentVwmText.vWmtShadowColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentVwmText.vWmtShadowColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentVwmText.vWmtShadowColor8)
        val shadowOffset = mBinding.contentVwmText.vWmtShadowColor1.viewTreeObserver
        shadowOffset.addOnGlobalLayoutListener(ShadowColorLayoutListener(this))
        // Background alpha works the same way for background swatch clicks.
        mBinding.contentVwmText.sbWmtBgColorAlpha.setOnSeekBarChangeListener(BgAlphaChangeListener(this))

        // 文字背景
        mBinding.contentVwmText.ivWmtBgColorPicker.setOnClickListener(this)
        // Background colour swatches and their layout hook.
        mBinding.contentVwmText.vWmtBgColor1.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor2.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor3.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor4.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor5.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor6.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor7.setOnClickListener(this)
        mBinding.contentVwmText.vWmtBgColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentVwmText.vWmtBgColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentVwmText.vWmtBgColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentVwmText.vWmtBgColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentVwmText.vWmtBgColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentVwmText.vWmtBgColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentVwmText.vWmtBgColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentVwmText.vWmtBgColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentVwmText.vWmtBgColor8)
        val bgOffset = mBinding.contentVwmText.vWmtBgColor1.viewTreeObserver
        bgOffset.addOnGlobalLayoutListener(BgColorLayoutListener(this))
        // Letter and line spacing seek bars are each handled by their own listener.
        mBinding.contentVwmText.sbWmtSpacingLetter.setOnSeekBarChangeListener(LetterSpacingChangeListener(this))
        mBinding.contentVwmText.sbWmtSpacingLine.setOnSeekBarChangeListener(LineSpacingChangeListener(this))
        // WatermarkTextLayoutListener is told when the watermark text view lays out.
        // WatermarkEditorListener receives the editor's events.
        mBinding.weVwmEditor.textView.setOnLayoutListener(WatermarkTextLayoutListener(this))

        mBinding.weVwmEditor.listener = WatermarkEditorListener(this)
        // 设置播放源
        val target = mMediaPlayService
        // Prepared last, after the playback listener and surface callback are in place, so the
        // player is started only once everything it reports to exists.
        target.prepare(this, mUri)
    }

    /**
     * Dispatches on the clicked view through three separate if-chains: export and graffiti, image,
     * and text. Each view belongs to one chain only, so at most one branch acts per click. Export
     * returns early.
     */
    override fun onClick(v: View) {
        if (v == mBinding.tvVwmExport) {
            // Playback is paused before the loading dialog appears, and it is not restarted
            // anywhere in this method.
            mMediaPlayService.pause()
            val dialog = LoadingDialog(this)
            dialog.setMessageText(getString(2131755521))
            dialog.listener = ExportDialogListener()
            dialog.show()
            // The PNG for the rendered overlay and the MP4 output both go under cacheDir with a
            // "DS-" prefix and a time stamp from AppUtils.timeText.
            val imagePath = File(
                cacheDir,
                AppUtils.concat("DS-", AppUtils.timeText(TimeUtils.now()), ".png")
            ).absolutePath
            val videoPath = File(
                cacheDir,
                AppUtils.concat("DS-", AppUtils.timeText(TimeUtils.now()), ".mp4")
            ).absolutePath
            // 1.处理涂鸦效果
            val local = Pair(videoWidth, videoHeight)
            // The overlay bitmap is requested at the video's own width and height, passed as a
            // Pair, not at the size of the on-screen preview.
            val bitmap = mBinding.weVwmEditor.exportBitmap(local)
            // 2.图片保存到本地
            val executor = AppExecutors.io()
            // Saving and encoding run on the IO executor. The task gets the bitmap, both paths,
            // this activity and the open dialog.
            executor.execute(ExportTask(bitmap, imagePath, this, dialog, videoPath))
            return
        } else if (v == mBinding.llVwmPath) {
            // 切换成打开涂鸦面板
            // 屏蔽掉水印操作
            mBinding.weVwmEditor.touchLocked = true
            // Locks editor touch and drops the current selection, with false, before the graffiti
            // panel slides in, so strokes do not move existing watermarks.
            mBinding.weVwmEditor.clearSelection(false)
            showPanel(mBinding.contentVwmPath.root)
        } else if (v == mBinding.contentVwmPath.ivWmpClose || v == mBinding.contentVwmPath.ivWmpReset) {
            // 关闭涂鸦面板
            // 恢复默认按钮需要提示一下
            if (v == mBinding.contentVwmPath.ivWmpReset) {
                // Only reset shows a loading dialog. The coroutine hides it again under the same
                // condition, so close never dismisses a dialog it did not open.
                showLoading(getString(2131755079), null)
            }
            // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed. The
            // panel hides only after clearGraffitiAsync has returned.
            lifecycleScope.launch {
                // Closing keeps the drawing as a watermark; reset drops it.
                mBinding.weVwmEditor.clearGraffitiAsync(v == mBinding.contentVwmPath.ivWmpClose, Pair(videoWidth, videoHeight))
                hidePanel(mBinding.contentVwmPath.root)
                if (v == mBinding.contentVwmPath.ivWmpReset) hideLoading()
            }
        } else if (v == mBinding.contentVwmPath.ivWmpPalette) {
            // 调色盘
            sheet.onColorSelected = PathColorPickedListener(this)
            // The sheet's callback was just switched to the graffiti handler.
            sheet.show()
        } else if (v == mBinding.contentVwmPath.vWmpColor1 ||
            v == mBinding.contentVwmPath.vWmpColor2 ||
            v == mBinding.contentVwmPath.vWmpColor3 ||
            v == mBinding.contentVwmPath.vWmpColor4 ||
            v == mBinding.contentVwmPath.vWmpColor5 ||
            v == mBinding.contentVwmPath.vWmpColor6 ||
            v == mBinding.contentVwmPath.vWmpColor7 ||
            v == mBinding.contentVwmPath.vWmpColor8
        ) {
            // The swatch colour is used unchanged. updateColorIndicator moves the graffiti
            // indicator onto the swatch and sets the paint colour.
            val color = v.tag as Int
            updateColorIndicator(color, v)
        }

        if (v == mBinding.llVwmAddImage || v == mBinding.contentVwmImage.tvWmiAdd || v == mBinding.contentVwmImage.tvWmiReplace) {
            // 打开相册
            val forResult = v != mBinding.contentVwmImage.tvWmiReplace
            // Add and tvWmiAdd pass true to ImagePickCallback; only tvWmiReplace passes false.
            pickMedia(SelectMimeType.ofImage(), ImagePickCallback(this, forResult))
        } else if (v == mBinding.contentVwmImage.ivWmiCancel || v == mBinding.contentVwmImage.ivWmiConfirm) {
            // Cancel removes items from the editor. Confirm keeps them and calls
            // clearSelection(true).
            if (v == mBinding.contentVwmImage.ivWmiCancel) {
                mBinding.weVwmEditor.removeItems()
            } else {
                mBinding.weVwmEditor.clearSelection(true)
            }
        }

        if (v == mBinding.llVwmText) {
            // 添加文字
            mBinding.weVwmEditor.addText()
        } else if (v == mBinding.ivVwmClear) {
            // 清除文本
            mBinding.edtVwmText.setText("")
        } else if (v == mBinding.ivVwmKeyboard) {
            // 文本键盘
            showTextPanel()
        } else if (v == mBinding.contentVwmText.ivWmtCancel || v == mBinding.contentVwmText.ivWmtConfirm) {
            // Same cancel and confirm split as the image panel.
            if (v == mBinding.contentVwmText.ivWmtCancel) {
                mBinding.weVwmEditor.removeItems()
            } else {
                mBinding.weVwmEditor.clearSelection(true)
            }
        } else if (v == mBinding.contentVwmText.tvWmtTextColor ||
            v == mBinding.contentVwmText.tvWmtTextSize ||
            v == mBinding.contentVwmText.tvWmtTextStroke ||
            v == mBinding.contentVwmText.tvWmtTextShadow ||
            v == mBinding.contentVwmText.tvWmtTextBgColor ||
            v == mBinding.contentVwmText.tvWmtTextSpacing
        ) {
            // 添加文字类型切换
            val last = textOptionViews.first { it.isSelected }
            // Clicking the tab that is already selected does nothing. Otherwise selection moves
            // and the two containers trade places with a slide.
            if (last != v) {
                last.isSelected = false
                v.isSelected = true
                val lastIndex = textOptionViews.indexOf(last)
                val index = textOptionViews.indexOf(v)
                val lastContainer = last.tag as View
                val selectContainer = v.tag as View
                // A higher index slides left to right. For example, going from colour (index 0) to
                // shadow (index 3), the old container slides out left and the new one slides in
                // from the right. Going back reverses both directions.
                if (index > lastIndex) {
                    lastContainer.animateSlideOutLeft()
                    selectContainer.animateSlideInRight()
                } else {
                    lastContainer.animateSlideOutRight()
                    selectContainer.animateSlideInLeft()
                }
                // Visibility is set right after the slide animations start, so the old container
                // ends invisible and the new one visible.
                lastContainer.visibility = View.INVISIBLE
                selectContainer.visibility = View.VISIBLE
            }
        } else if (v == mBinding.contentVwmText.ivWmtColorPicker) {
            // 字体颜色
            sheet.onColorSelected = TextColorPickedListener(this)
            // Sheet callback switched to the text colour handler.
            sheet.show()
        } else if (v == mBinding.contentVwmText.vWmtColor1 ||
            v == mBinding.contentVwmText.vWmtColor2 ||
            v == mBinding.contentVwmText.vWmtColor3 ||
            v == mBinding.contentVwmText.vWmtColor4 ||
            v == mBinding.contentVwmText.vWmtColor5 ||
            v == mBinding.contentVwmText.vWmtColor6 ||
            v == mBinding.contentVwmText.vWmtColor7 ||
            v == mBinding.contentVwmText.vWmtColor8
        ) {
            // 字体颜色
            alignIndicatorTo(v, mBinding.contentVwmText.vWmtSelectedColor)
            val color = v.tag as Int
            // Keeps the swatch's RGB and replaces its alpha with the seek bar's progress. For
            // example, tag 0xFFFF0000 with progress 128 gives 0x80FF0000. The progress only fits
            // the top byte within 0..255.
            val union = color and 0xFFFFFF or (mBinding.contentVwmText.sbWmtColorAlpha.progress shl 24)
            mBinding.weVwmEditor.textView.setTextColor(union)
            // The text view was changed directly, so the editor is asked to redraw its selected
            // text with the new style.
            refreshWatermark()
        } else if (v == mBinding.contentVwmText.ivWmtStrokePicker) {
            // 弹出窗口，选择描边颜色
            sheet.onColorSelected = StrokeColorPickedListener(this)
            // Sheet callback switched to the stroke colour handler.
            sheet.show()
        } else if (v == mBinding.contentVwmText.vWmtStrokeColor1 ||
            v == mBinding.contentVwmText.vWmtStrokeColor2 ||
            v == mBinding.contentVwmText.vWmtStrokeColor3 ||
            v == mBinding.contentVwmText.vWmtStrokeColor4 ||
            v == mBinding.contentVwmText.vWmtStrokeColor5 ||
            v == mBinding.contentVwmText.vWmtStrokeColor6 ||
            v == mBinding.contentVwmText.vWmtStrokeColor7 ||
            v == mBinding.contentVwmText.vWmtStrokeColor8
        ) {
            // 文字描边颜色
            alignIndicatorTo(v, mBinding.contentVwmText.vWmtStrokeSelectedColor)
            // Stroke colour takes the swatch value with its own alpha and is not merged with a
            // seek bar.
            mBinding.weVwmEditor.textView.setStrokeColor(v.tag as Int)
            refreshWatermark()
        } else if (v == mBinding.contentVwmText.ivWmtShadowPicker) {
            // 弹出窗口，选择阴影颜色
            sheet.onColorSelected = ShadowColorPickedListener(this)
            // Sheet callback switched to the shadow colour handler.
            sheet.show()
        } else if (v == mBinding.contentVwmText.vWmtShadowColor1 ||
            v == mBinding.contentVwmText.vWmtShadowColor2 ||
            v == mBinding.contentVwmText.vWmtShadowColor3 ||
            v == mBinding.contentVwmText.vWmtShadowColor4 ||
            v == mBinding.contentVwmText.vWmtShadowColor5 ||
            v == mBinding.contentVwmText.vWmtShadowColor6 ||
            v == mBinding.contentVwmText.vWmtShadowColor7 ||
            v == mBinding.contentVwmText.vWmtShadowColor8
        ) {
            // 文字阴影颜色
            alignIndicatorTo(v, mBinding.contentVwmText.vWmtShadowSelectedColor)
            // 主要是屏蔽alpha
            val shadowColor = v.tag as Int and 0xFFFFFF or (mBinding.contentVwmText.sbWmtShadowAlpha.progress shl 24)
            // Keeps the current shadow radius and offsets and changes only the colour. Its alpha
            // comes from sbWmtShadowAlpha in the same way as the text colour.
            mBinding.weVwmEditor.textView.setShadowLayer(
                mBinding.weVwmEditor.textView.shadowRadius,
                mBinding.weVwmEditor.textView.shadowDx,
                mBinding.weVwmEditor.textView.shadowDy,
                shadowColor
            )
            refreshWatermark()
        } else if (v == mBinding.contentVwmText.ivWmtBgColorPicker) {
            // 弹出窗口，选择背景颜色
            sheet.onColorSelected = BgColorPickedListener(this)
            // Sheet callback switched to the background colour handler.
            sheet.show()
        } else if (v == mBinding.contentVwmText.vWmtBgColor1 ||
            v == mBinding.contentVwmText.vWmtBgColor2 ||
            v == mBinding.contentVwmText.vWmtBgColor3 ||
            v == mBinding.contentVwmText.vWmtBgColor4 ||
            v == mBinding.contentVwmText.vWmtBgColor5 ||
            v == mBinding.contentVwmText.vWmtBgColor6 ||
            v == mBinding.contentVwmText.vWmtBgColor7 ||
            v == mBinding.contentVwmText.vWmtBgColor8
        ) {
            // 文字背景色
            alignIndicatorTo(v, mBinding.contentVwmText.vWmtBgColorSelectedColor)
            // 设置背景色
            val color = (v.tag as Int) and 0xFFFFFF or (mBinding.contentVwmText.sbWmtBgColorAlpha.progress shl 24)
            // The background colour mixes the swatch's RGB with sbWmtBgColorAlpha's progress as
            // its alpha, then the watermark is refreshed.
            mBinding.weVwmEditor.textView.setBackgroundColor(color)
            refreshWatermark()
        }
    }

    /**
     * Hooks for LoadingView: context, loading dialog, dismiss and toast, each passed to an
     * extension helper.
     */
    override fun getViewContext(): Context {
        return this
    }

    override fun hideLoading() {
        dismissDialog()
    }

    override fun showToast(message: String) {
        toast(message)
    }

    override fun showLoading(message: String, listener: LoadingCancelCallback?) {
        showLoadingDialog(message, listener)
    }

    override fun afterTextChanged(s: Editable) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // Every edit of edtVwmText replaces the watermark text view's text with the field's full
        // contents.
        mBinding.weVwmEditor.textView.text = s
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    // 颜色选择指示器
    fun updateColorIndicator(color: Int, anchor: View) {
        // Pins the graffiti indicator to all four edges of the tapped swatch, which centres it,
        // and makes it 3 dp larger than the swatch each way. For example, a 30 px swatch at
        // density 2 gives 36 px. The paint colour is then set. This only works once the swatch has
        // been laid out.
        val params = mBinding.contentVwmPath.vWmpSelectedColor.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = anchor.id
        params.startToStart = anchor.id
        params.endToEnd = anchor.id
        params.bottomToBottom = anchor.id
        params.width = anchor.width + 3f.dpToPx()
        params.height = anchor.height + 3f.dpToPx()
        mBinding.contentVwmPath.vWmpSelectedColor.layoutParams = params

        mBinding.weVwmEditor.setPaintColor(color)
    }

    // 同步选中指示器位置
    fun alignIndicatorTo(anchor: View, indicator: View) {
        // Same centring and 3 dp growth as updateColorIndicator, but for any indicator. It does
        // not touch the paint, so colour changes are applied by the caller.
        val params = indicator.layoutParams as ConstraintLayout.LayoutParams
        params.topToTop = anchor.id
        params.startToStart = anchor.id
        params.endToEnd = anchor.id
        params.bottomToBottom = anchor.id
        params.width = anchor.width + 3f.dpToPx()
        params.height = anchor.height + 3f.dpToPx()
        indicator.layoutParams = params
    }

    // 显示面板，并把预览区域缩小到面板上方
    fun showPanel(sheet: CardView) {
        // Marks the text panel shown, slides the panel in, then anchors the preview's bottom to
        // the panel's top.
        if (sheet == mBinding.contentVwmText.root) {
            textPanelShown = true
        }
        sheet.animateSlideInBottom()
        sheet.visibility = View.VISIBLE
        val previewParams = mBinding.svVwmVideo.layoutParams as ConstraintLayout.LayoutParams
        previewParams.bottomToTop = sheet.id
        // 保存显示区域初始尺寸
        if (containerWidth == 0 && containerHeight == 0) {
            // Captured on the first call only. Later calls, and every hidePanel, treat this as the
            // full preview size.
            containerWidth = mBinding.svVwmVideo.width
            containerHeight = mBinding.svVwmVideo.height
        }
        // 最大可展示高度=父布局高度-顶部导航高度-操作面板高度-间距
        maxPreviewHeight = mBinding.root.height - mBinding.toolbar.root.height - sheet.height - 29f.dpToPx()
        // maxPreviewHeight is root height minus toolbar, panel and 29 dp. For example, with a 2000
        // root, a 150 toolbar, a 700 panel and 87 for 29 dp, it is 1063. A 1080x1500 preview is
        // then scaled, with integer division, to 765x1063. A preview that already fits falls back
        // to the captured size.
        if (mBinding.svVwmVideo.height > maxPreviewHeight) {
            // 按比例缩小宽度
            scaledPreviewWidth = mBinding.svVwmVideo.width * maxPreviewHeight / mBinding.svVwmVideo.height
            scaledPreviewHeight = maxPreviewHeight
        } else {
            // 还原尺寸
            scaledPreviewWidth = containerWidth
            scaledPreviewHeight = containerHeight
        }
        previewParams.width = scaledPreviewWidth
        previewParams.height = scaledPreviewHeight
        mBinding.svVwmVideo.layoutParams = previewParams
        // If the preview shrank, the new layout params already apply. The animation therefore
        // starts at containerHeight / scaledHeight (about 1.41 in the example above) and settles
        // at 1, so the view appears to shrink from its old size. The pivot is the horizontal
        // centre and the top edge.
        val shrinkAnim = if (containerHeight > scaledPreviewHeight) {
            // 缩放动画
            val scaleX = containerWidth / scaledPreviewWidth.toFloat()
            val scaleY = containerHeight / scaledPreviewHeight.toFloat()
            ScaleAnimation(
                scaleX,
                1f,
                scaleY,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0f
            ).apply {
                // 250 ms. fillAfter keeps the final frame after the animation ends.
                duration = 250
                fillAfter = true
                if (sheet == mBinding.contentVwmText.root) {
                    // Only the text panel gets an end listener. The graffiti panel animates
                    // without callbacks.
                    setAnimationListener(TextPanelShowScaleListener(this@VideoWatermarkActivity))
                }
            }
        } else {
            // The preview was not scaled, so it is slid instead. The local containerHeight shadows
            // the field: it is the space below the toolbar, while this.containerHeight is the
            // preview height captured earlier. startY is a fraction of the view's own height
            // because of RELATIVE_TO_SELF. Integer division applies before the final conversion to
            // float.
            val containerHeight = mBinding.root.height - mBinding.toolbar.root.height
            val panelHeight = mBinding.llVwmAddImage.height + 75f.dpToPx()
            val offsetY = (containerHeight - panelHeight) / 2
            val translateY = maxPreviewHeight / 2 - offsetY
            val startY = translateY / this.containerHeight.toFloat()
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                -startY,
                Animation.RELATIVE_TO_SELF,
                0.0f
            ).apply {
                duration = 250
                fillAfter = true
                if (sheet == mBinding.contentVwmText.root) {
                    setAnimationListener(TextPanelShowTranslateListener(this@VideoWatermarkActivity))
                }
            }
        }
        // One Animation object runs on both the video surface and the overlay editor, so they move
        // in step and the watermarks stay aligned with the video.
        mBinding.svVwmVideo.startAnimation(shrinkAnim)
        mBinding.weVwmEditor.startAnimation(shrinkAnim)
    }

    // 隐藏面板，并还原预览区域
    fun hidePanel(sheet: CardView) {
        // Clears the text flag, slides the panel out, then reattaches the preview above the
        // graffiti button row.
        if (sheet == mBinding.contentVwmText.root) {
            textPanelShown = false
        }
        sheet.animateSlideOutBottom()
        sheet.visibility = View.INVISIBLE
        val previewParams = mBinding.svVwmVideo.layoutParams as ConstraintLayout.LayoutParams
        previewParams.bottomToTop = mBinding.llVwmPath.id
        // Restores the size captured by showPanel. If showPanel never ran, both values are 0,
        // which ConstraintLayout reads as match-constraint.
        previewParams.width = containerWidth
        previewParams.height = containerHeight
        mBinding.svVwmVideo.layoutParams = previewParams
        // Reverse of showPanel. The layout is already full size, so the animation starts at the
        // scaled fraction (about 0.71 for 1063/1500) and grows to 1.
        val shrinkAnim = if (containerHeight > scaledPreviewHeight) {
            // 恢复尺寸和位置
            val scaleX = scaledPreviewWidth / containerWidth.toFloat()
            val scaleY = scaledPreviewHeight / containerHeight.toFloat()
            ScaleAnimation(
                scaleX,
                1f,
                scaleY,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0f
            ).apply {
                duration = 250
                fillAfter = true
                if (sheet == mBinding.contentVwmText.root) {
                    setAnimationListener(TextPanelHideScaleListener(this@VideoWatermarkActivity))
                }
            }
        } else {
            // 恢复全屏
            val containerHeight = mBinding.root.height - mBinding.toolbar.root.height
            val panelHeight = mBinding.llVwmAddImage.height + 75f.dpToPx()
            val offsetY = (containerHeight - panelHeight) / 2
            val translateY = maxPreviewHeight / 2 - offsetY
            // Same offset arithmetic as showPanel, but starting at +startY instead of -startY, so
            // the slide mirrors the one used on show.
            val startY = translateY / this.containerHeight.toFloat()
            TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f,
                Animation.RELATIVE_TO_SELF,
                startY,
                Animation.RELATIVE_TO_SELF,
                0.0f
            ).apply {
                duration = 250
                fillAfter = true
                if (sheet == mBinding.contentVwmText.root) {
                    setAnimationListener(TextPanelHideTranslateListener(this@VideoWatermarkActivity))
                }
            }
        }
        // Both views share the animation so the overlay tracks the video while it slides back.
        mBinding.svVwmVideo.startAnimation(shrinkAnim)
        mBinding.weVwmEditor.startAnimation(shrinkAnim)
    }

    fun refreshWatermark() {
        // Styling changes are made on the editor's textView and pushed to the selected watermark
        // only through this call.
        mBinding.weVwmEditor.updateSelectedText()
    }

    fun showTextPanel() {
        // Hides the input row and raises the keyboard. The text panel is shown only if not yet
        // visible, so repeated taps neither replay its animation nor recompute the preview size.
        mBinding.llVwmTextInput.visibility = View.GONE
        val target = mBinding.edtVwmText
        target.showSoftInput()
        if (mBinding.contentVwmText.root.visibility != View.VISIBLE) {
            showPanel(mBinding.contentVwmText.root)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        // Fullscreen flags are reapplied each time the window regains focus.
        if (hasFocus) {
            window.setFullScreen()
        }
    }

    override fun onPause() {
        super.onPause()
        // Remembers that playback was running, so onResume restarts it only in that case.
        if (mMediaPlayService.isPlaying()) {
            mMediaPlayService.pause()
            // 记录当前播放状态，下次回来
            resumePlayback = true
        }
    }

    override fun onResume() {
        super.onResume()
        // 上一轮是播放状态
        if (resumePlayback) {
            // Restarts playback only if onPause had paused it, then clears the flag so a later
            // resume does not restart a video the user paused.
            mMediaPlayService.start()
            resumePlayback = false
        }
        // Seeks one unit back from the current position, clamped at 0, with false as the second
        // argument. At position 0, -1 becomes 0.
        val frame = mMediaPlayService.getCurrentPosition() - 1
        mMediaPlayService.seekTo(if (frame < 0) 0 else frame, false)
    }
}
