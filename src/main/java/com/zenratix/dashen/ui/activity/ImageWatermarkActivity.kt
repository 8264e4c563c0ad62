/*
 * Hosts an editor that lays path strokes, image watermarks and text watermarks over a selected
 * picture, and exports the result through ExportWatermarkRoutine. onCreate reads the selected
 * media, inflates the binding and wires every button, swatch and seek bar either to this activity
 * or to small listener classes that receive it. It then starts LoadImageRoutine. onClick sends all
 * taps through three separate chains (path, image, text) that push colours, sizes and selections
 * into watermarkEditor. showPanel and hidePanel share the cached preview sizes held in the fields
 * below, so showPanel must run before hidePanel; hidePanel undoes showPanel's shrink or shift with
 * a mirrored 250 ms animation.
 */
package com.zenratix.dashen.ui.activity

import dssy.LOCAL_MEDIA_EXTRA
import com.luck.picture.lib.entity.LocalMedia
import android.content.Intent
import dssy.toast
import dssy.showTipDialog
import dssy.hideKeyboard
import dssy.getSelectedMedia
import dssy.setFullScreen
import dssy.dpToPx
import dssy.setBackClick

import android.content.Context
import android.graphics.Bitmap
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
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import com.luck.picture.lib.config.SelectMimeType
import dssy.ActivityCallback
import dssy.ActivityImageWatermarkBinding
import dssy.ApplyColorRoutine
import dssy.BgAlphaSeekListener
import dssy.toMediaUri
import dssy.ColorPanelLayoutListener
import dssy.ExportWatermarkRoutine
import dssy.HidePanelScaleListener
import dssy.HidePanelSlideListener
import dssy.DialogCallback
import dssy.HostCallbacks
import dssy.pickMedia
import dssy.ImagePickedCallback
import dssy.ImageSeekListener
import dssy.AppUtils
import dssy.LoadImageRoutine
import dssy.PaintAlphaSeekListener
import dssy.PaintColorCallback
import dssy.PaintPanelLayoutListener
import dssy.PathAlphaSeekListener
import dssy.PathPanelLayoutListener
import dssy.PathSizeSeekListener
import dssy.PickImageContract
import dssy.ShadowAlphaSeekListener
import dssy.ShadowColorCallback
import dssy.ShadowOffsetSeekListener
import dssy.ShadowRadiusSeekListener
import dssy.ShowPanelScaleListener
import dssy.ShowPanelSlideListener
import dssy.StrokeColorCallback
import dssy.StrokePanelLayoutListener
import dssy.TextColorCallback
import dssy.ColorPickerDialog
import dssy.TextPanelLayoutListener
import dssy.BgColorCallback
import dssy.TextSizeSeekListener
import dssy.TextSpacingSeekListener
import dssy.TextViewLayoutListener
import dssy.applyStatusBarPadding
import dssy.WatermarkEditorListener
import dssy.animateSlideInBottom
import dssy.animateSlideInLeft
import dssy.animateSlideInRight
import dssy.animateSlideOutBottom
import dssy.animateSlideOutLeft
import dssy.animateSlideOutRight
import kotlinx.coroutines.launch
import java.util.ArrayList

/**
 * Acts as its own click listener and as the text watcher for the input field. It also serves as
 * the HostCallbacks object for the routines and listeners that take it as a constructor argument.
 */
class ImageWatermarkActivity : AppCompatActivity(), View.OnClickListener, HostCallbacks,
    TextWatcher {

    /**
     * Assigned in onCreate only after a media item was found. If getSelectedMedia returns null,
     * the activity finishes before this is set, so nothing may read it on that path.
     */
    lateinit var mBinding: ActivityImageWatermarkBinding
    /**
     * Registered in onCreate with PickImageContract. Activity result registration has to happen
     * before the activity is started, so it is done during creation rather than on first use.
     */
    lateinit var resultLauncher: ActivityResultLauncher<Any>

    /**
     * One dialog is shared by all five custom-colour buttons. Each caller replaces onColorSelected
     * right before show(), so the chosen colour reaches whichever property opened the dialog.
     */
    val popup by lazy {
        ColorPickerDialog(this)
    }

    /**
     * Holds the six text-style tabs in on-screen order. onClick compares their indices to pick the
     * slide direction, so the order in which onCreate adds them matters.
     */
    val tabViews = ArrayList<TextView>(6)

    /**
     * Preview size captured on the first showPanel call and reused afterwards as the full-size
     * target. Both stay zero until then.
     */
    var originalWidth = 0
    var originalHeight = 0

    /**
     * Space left for the preview above an open panel. showPanel computes it, and hidePanel reads
     * it for the reverse translation.
     */
    var availableHeight = 0

    /**
     * Preview size chosen by the last showPanel call. hidePanel uses it as the starting scale when
     * it grows the preview back.
     */
    var scaledWidth = 0
    var scaledHeight = 0

    var imageUri: Uri? = null

    var bitmap: Bitmap? = null

    /**
     * Set to true whenever the text panel is shown or hidden. Nothing in this class resets it.
     */
    var textPanelDirty = false

    /**
     * Export returns at once. Every other tap falls through three separate chains (path, image,
     * text) with no early return, so each click is tested against all of them and acts only where
     * its view matches.
     */
    override fun onClick(v: View) {
        if (v == mBinding.tvIwmExport) {
            lifecycleScope.launch(block = ExportWatermarkRoutine(this, null))
            return
        }
        // Entering path mode locks touches on the editor and drops any selection before the path
        // panel slides in.
        val panelVisible = v == mBinding.tvIwmPath
        if (panelVisible) {
            mBinding.watermarkEditor.touchLocked = true
            mBinding.watermarkEditor.clearSelection(false)
            showPanel(mBinding.contentIwmPath.root)
        } else {
            // Confirm and apply both hand the tapped view to ApplyColorRoutine. Apply also shows a
            // tip dialog first.
            val colorCandidate = v == mBinding.contentIwmPath.ivWmpConfirm || v == mBinding.contentIwmPath.ivWmpApply
            if (colorCandidate) {
                if (v == mBinding.contentIwmPath.ivWmpApply) {
                    showMessage(getString(2131755079), null)
                }
                lifecycleScope.launch(block = ApplyColorRoutine(this, v, null))
            } else {
                if (v == mBinding.contentIwmPath.ivWmpCustomColor) {
                    popup.onColorSelected = PaintColorCallback(this)
                    popup.show()
                } else {
                    val defaultColors = v == mBinding.contentIwmPath.vWmpColor1
                            || v == mBinding.contentIwmPath.vWmpColor2
                            || v == mBinding.contentIwmPath.vWmpColor3
                            || v == mBinding.contentIwmPath.vWmpColor4
                            || v == mBinding.contentIwmPath.vWmpColor5
                            || v == mBinding.contentIwmPath.vWmpColor6
                            || v == mBinding.contentIwmPath.vWmpColor7
                            || v == mBinding.contentIwmPath.vWmpColor8
                    if (defaultColors) {
                        // The tag is cast to Int, so each swatch must carry an Int tag before it
                        // is clicked. onCreate passes all eight path swatches to
                        // AppUtils.bindColorTag.
                        updatePaintSelection(v.tag as Int, v)
                    }
                }
            }
        }
        // The main image button, Replace and Add all go through pickMedia. Only the flag passed to
        // ImagePickedCallback tells them apart.
        val picked = v == mBinding.tvIwmImage || v == mBinding.contentIwmImage.tvWmiReplace
        val snapshot = picked || v == mBinding.contentIwmImage.tvWmiAdd
        if (snapshot) {
            // True for Replace only: the main image button and Add add a new image watermark.
            val useBackground = v == mBinding.contentIwmImage.tvWmiReplace
            pickMedia(SelectMimeType.ofImage(), ImagePickedCallback(this, useBackground))
        } else {
            val callbackAdjust = v == mBinding.contentIwmImage.ivWmiDelete || v == mBinding.contentIwmImage.ivWmiConfirm
            if (callbackAdjust) {
                // Delete removes the editor's items, while confirm only clears the selection.
                // Confirm passes true here, whereas entering path mode passes false.
                if (v == mBinding.contentIwmImage.ivWmiDelete) {
                    mBinding.watermarkEditor.removeItems()
                } else {
                    mBinding.watermarkEditor.clearSelection(true)
                }
            }
        }
        if (v == mBinding.tvIwmText) {
            mBinding.watermarkEditor.addText()
        } else if (v == mBinding.ivIwmTextClear) {
            // Setting empty text fires onTextChanged, which in turn blanks the watermark's text
            // view.
            mBinding.edtIwmText.setText("")
        } else if (v == mBinding.tvIwmTextDone) {
            // Done closes the input row and opens the text styling panel.
            resetEditor()
        } else {
            val cleared = v == mBinding.contentIwmText.ivWmtDelete || v == mBinding.contentIwmText.ivWmtConfirm
            if (cleared) {
                if (v == mBinding.contentIwmText.ivWmtDelete) {
                    mBinding.watermarkEditor.removeItems()
                } else {
                    mBinding.watermarkEditor.clearSelection(true)
                }
            } else {
                val tab = v == mBinding.contentIwmText.tvWmtTextColor
                        || v == mBinding.contentIwmText.tvWmtTextSize
                        || v == mBinding.contentIwmText.tvWmtTextStroke
                        || v == mBinding.contentIwmText.tvWmtTextShadow
                        || v == mBinding.contentIwmText.tvWmtTextBgColor
                        || v == mBinding.contentIwmText.tvWmtTextSpacing
                if (tab) {
                    // first throws if no tab is selected. onCreate selects the colour tab, and
                    // each switch moves the flag from the old tab to the new one, so exactly one
                    // tab stays selected.
                    val oldView = tabViews.first { it.isSelected }
                    if (oldView != v) {
                        oldView.isSelected = false
                        v.isSelected = true
                        val oldIndex = tabViews.indexOf(oldView)
                        val newIndex = tabViews.indexOf(v)
                        // Each tab's tag is the content layout it reveals, set in onCreate.
                        val oldContent = oldView.tag as View
                        val newContent = v.tag as View
                        // Moving to a tab further right slides the old content out to the left and
                        // the new content in from the right; moving left does the reverse. For
                        // example, going from Color (index 0) to Stroke (index 2) slides left.
                        if (newIndex > oldIndex) {
                            oldContent.animateSlideOutLeft()
                            newContent.animateSlideInRight()
                        } else {
                            oldContent.animateSlideOutRight()
                            newContent.animateSlideInLeft()
                        }
                        // INVISIBLE rather than GONE keeps the old layout's space in the panel
                        // while the new one is shown.
                        oldContent.visibility = View.INVISIBLE
                        newContent.visibility = View.VISIBLE
                    }
                } else if (v == mBinding.contentIwmText.ivWmtCustomColor) {
                    popup.onColorSelected = TextColorCallback(this)
                    popup.show()
                } else {
                    val color = v == mBinding.contentIwmText.vWmtColor1
                            || v == mBinding.contentIwmText.vWmtColor2
                            || v == mBinding.contentIwmText.vWmtColor3
                            || v == mBinding.contentIwmText.vWmtColor4
                            || v == mBinding.contentIwmText.vWmtColor5
                            || v == mBinding.contentIwmText.vWmtColor6
                            || v == mBinding.contentIwmText.vWmtColor7
                            || v == mBinding.contentIwmText.vWmtColor8
                    if (color) {
                        alignIndicatorTo(v, mBinding.contentIwmText.vWmtSelectedColor)
                        // Keeps the swatch's RGB and replaces its alpha with the alpha seek bar's
                        // progress, which must stay within 0..255 to fit the top byte. For
                        // example, tag 0xFFFF0000 with progress 128 gives 0x80FF0000.
                        val baseColor = (v.tag as Int) and 0xFFFFFF
                        val alpha = mBinding.contentIwmText.sbWmtTextAlpha.progress
                        val color = (alpha shl 24) or baseColor
                        mBinding.watermarkEditor.textView.setTextColor(color)
                        // Pushes the restyled text view back into the selected text watermark.
                        // Every colour branch in this chain ends with this call.
                        refreshWatermark()
                    } else if (v == mBinding.contentIwmText.ivWmtStrokeCustomColor) {
                        popup.onColorSelected = StrokeColorCallback(this)
                        popup.show()
                    } else {
                        val fillColor = v == mBinding.contentIwmText.vWmtStrokeColor1
                                || v == mBinding.contentIwmText.vWmtStrokeColor2
                                || v == mBinding.contentIwmText.vWmtStrokeColor3
                                || v == mBinding.contentIwmText.vWmtStrokeColor4
                                || v == mBinding.contentIwmText.vWmtStrokeColor5
                                || v == mBinding.contentIwmText.vWmtStrokeColor6
                                || v == mBinding.contentIwmText.vWmtStrokeColor7
                                || v == mBinding.contentIwmText.vWmtStrokeColor8
                        if (fillColor) {
                            alignIndicatorTo(v, mBinding.contentIwmText.vWmtStrokeSelectedColor)
                            val textView = mBinding.watermarkEditor.textView
                            // The stroke colour uses the swatch tag as is, alpha included, with no
                            // seek bar involved. The text, shadow and background colours all take
                            // their alpha from a seek bar instead.
                            val color = v.tag as Int
                            textView.setStrokeColor(color)
                            refreshWatermark()
                        } else if (v == mBinding.contentIwmText.ivWmtShadowCustomColor) {
                            popup.onColorSelected = ShadowColorCallback(this)
                            popup.show()
                        } else {
                            val shadowColor = v == mBinding.contentIwmText.vWmtShadowColor1
                                    || v == mBinding.contentIwmText.vWmtShadowColor2
                                    || v == mBinding.contentIwmText.vWmtShadowColor3
                                    || v == mBinding.contentIwmText.vWmtShadowColor4
                                    || v == mBinding.contentIwmText.vWmtShadowColor5
                                    || v == mBinding.contentIwmText.vWmtShadowColor6
                                    || v == mBinding.contentIwmText.vWmtShadowColor7
                                    || v == mBinding.contentIwmText.vWmtShadowColor8
                            if (shadowColor) {
                                alignIndicatorTo(v, mBinding.contentIwmText.vWmtShadowSelectedColor)
                                val textView = mBinding.watermarkEditor.textView
                                // Reads back the current radius and offsets because setShadowLayer
                                // sets all four values together, and only the colour changes here.
                                val radius = mBinding.watermarkEditor.textView.shadowRadius
                                val deltaX = mBinding.watermarkEditor.textView.shadowDx
                                val deltaY = mBinding.watermarkEditor.textView.shadowDy
                                val baseColor = (v.tag as Int) and 0xFFFFFF
                                val progress = mBinding.contentIwmText.sbWmtShadowAlpha.progress
                                // Uses the same alpha merge as the text colour. For example,
                                // progress 64 on a 0xFF0000FF swatch gives 0x400000FF.
                                val shadowColor = (progress shl 24) or baseColor
                                textView.setShadowLayer(radius, deltaX, deltaY, shadowColor)
                                refreshWatermark()
                            } else if (v == mBinding.contentIwmText.ivWmtBgCustomColor) {
                                popup.onColorSelected = BgColorCallback(this)
                                popup.show()
                            } else {
                                val bgColor = v == mBinding.contentIwmText.vWmtBgColor1
                                        || v == mBinding.contentIwmText.vWmtBgColor2
                                        || v == mBinding.contentIwmText.vWmtBgColor3
                                        || v == mBinding.contentIwmText.vWmtBgColor4
                                        || v == mBinding.contentIwmText.vWmtBgColor5
                                        || v == mBinding.contentIwmText.vWmtBgColor6
                                        || v == mBinding.contentIwmText.vWmtBgColor7
                                        || v == mBinding.contentIwmText.vWmtBgColor8
                                if (bgColor) {
                                    alignIndicatorTo(v, mBinding.contentIwmText.vWmtBgColorSelectedColor)
                                    val baseColor = (v.tag as Int) and 0xFFFFFF
                                    val alpha = mBinding.contentIwmText.sbWmtBgAlpha.progress
                                    // Background alpha comes from its own seek bar, so the text,
                                    // shadow and background colours each keep an independent
                                    // transparency.
                                    val bgColor = (alpha shl 24) or baseColor
                                    mBinding.watermarkEditor.textView.setBackgroundColor(bgColor)
                                    refreshWatermark()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positions the path panel's ring indicator the same way alignIndicatorTo does, then also sets
     * the editor's paint colour to the given value.
     */
    fun updatePaintSelection(paintColor: Int, selectedView: View) {
        val params =
            mBinding.contentIwmPath.vWmpSelectedColor.layoutParams as androidx.constraintlayout.widget.ConstraintLayout.LayoutParams
        // Constraining all four edges to the swatch centres the ring on it.
        params.startToStart = selectedView.id
        params.topToTop = selectedView.id
        params.endToEnd = selectedView.id
        params.bottomToBottom = selectedView.id
        // The ring size depends on the swatch's measured size. Before the first layout pass, the
        // swatch width is zero and the ring would be only 3 dp wide.
        params.width = selectedView.width + 3.0f.dpToPx()
        params.height = selectedView.height + 3.0f.dpToPx()
        mBinding.contentIwmPath.vWmpSelectedColor.layoutParams = params
        mBinding.watermarkEditor.setPaintColor(paintColor)
    }

    /**
     * Centres a selection ring on a swatch and makes it 3 dp larger than the swatch in both
     * directions. For example, a 30 px swatch at density 3 gets a 39 px ring. The four text-style
     * colour rows use this.
     */
    fun alignIndicatorTo(targetView: View, indicatorView: View) {
        val params = indicatorView.layoutParams as ConstraintLayout.LayoutParams
        params.startToStart = targetView.id
        params.topToTop = targetView.id
        params.endToEnd = targetView.id
        params.bottomToBottom = targetView.id
        params.width = targetView.width + 3.0f.dpToPx()
        params.height = targetView.height + 3.0f.dpToPx()
        indicatorView.layoutParams = params
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a selected media item, the activity closes before any view is inflated.
        val selected = getSelectedMedia() ?: run {
            finish()
            return
        }
        imageUri = selected.toMediaUri()
        val binding = ActivityImageWatermarkBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mBinding = binding
        val window = window
        // Full screen is applied here and again whenever the window regains focus.
        window.setFullScreen()
        mBinding.toolbar.root.applyStatusBarPadding()
        mBinding.toolbar.ivBack.setBackClick()
        mBinding.toolbar.tvTitle.text = getString(2131755167)
        mBinding.tvIwmExport.applyStatusBarPadding()
        resultLauncher = registerForActivityResult(
            PickImageContract(),
            ActivityCallback(this)
        )
        mBinding.tvIwmExport.setOnClickListener(this)
        // Binds each path swatch to a colour resource id through AppUtils.bindColorTag. The four
        // text-style rows repeat the same eight ids in the same order.
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentIwmPath.vWmpColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentIwmPath.vWmpColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentIwmPath.vWmpColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentIwmPath.vWmpColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentIwmPath.vWmpColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentIwmPath.vWmpColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentIwmPath.vWmpColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentIwmPath.vWmpColor8)
        // Each colour row gets a global layout listener on its first swatch, attached before the
        // swatches have a size.
        mBinding.contentIwmPath.vWmpColor1.viewTreeObserver.addOnGlobalLayoutListener(PathPanelLayoutListener(this))
        mBinding.tvIwmPath.setOnClickListener(this)
        mBinding.contentIwmPath.ivWmpConfirm.setOnClickListener(this)
        mBinding.contentIwmPath.ivWmpApply.setOnClickListener(this)
        mBinding.contentIwmPath.sbWmpSize.setOnSeekBarChangeListener(PathSizeSeekListener(this))
        mBinding.contentIwmPath.sbWmpAlpha.setOnSeekBarChangeListener(PathAlphaSeekListener(this))
        mBinding.contentIwmPath.ivWmpCustomColor.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor1.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor2.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor3.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor4.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor5.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor6.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor7.setOnClickListener(this)
        mBinding.contentIwmPath.vWmpColor8.setOnClickListener(this)
        mBinding.contentIwmPath.sbWmpSize.progress = 20
        // Maps the seek bar progress onto a paint size between 10 and 100
        val pathSizeDp = mBinding.contentIwmPath.sbWmpSize.progress * 90.0f /
                mBinding.contentIwmPath.sbWmpSize.max + 10.0f
        // With progress 20 and, for example, a max of 100, the size is 20 * 90 / 100 + 10 = 28.
        // Setting it here makes the paint size match the seek bar before any drag.
        mBinding.watermarkEditor.setPaintSize(pathSizeDp)
        mBinding.tvIwmImage.setOnClickListener(this)
        mBinding.contentIwmImage.ivWmiDelete.setOnClickListener(this)
        mBinding.contentIwmImage.ivWmiConfirm.setOnClickListener(this)
        mBinding.contentIwmImage.sbWmiAlpha.setOnSeekBarChangeListener(ImageSeekListener(this))
        mBinding.contentIwmImage.tvWmiReplace.setOnClickListener(this)
        mBinding.contentIwmImage.tvWmiAdd.setOnClickListener(this)
        mBinding.tvIwmText.setOnClickListener(this)
        // Window insets on the decor view go to the same ActivityCallback type that receives the
        // pick result.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView, ActivityCallback(this))
        mBinding.ivIwmTextClear.setOnClickListener(this)
        mBinding.tvIwmTextDone.setOnClickListener(this)
        mBinding.edtIwmText.addTextChangedListener(this)
        mBinding.contentIwmText.ivWmtDelete.setOnClickListener(this)
        mBinding.contentIwmText.ivWmtConfirm.setOnClickListener(this)
        mBinding.contentIwmText.tvWmtTextColor.setOnClickListener(this)
        mBinding.contentIwmText.tvWmtTextSize.setOnClickListener(this)
        mBinding.contentIwmText.tvWmtTextStroke.setOnClickListener(this)
        mBinding.contentIwmText.tvWmtTextShadow.setOnClickListener(this)
        mBinding.contentIwmText.tvWmtTextBgColor.setOnClickListener(this)
        mBinding.contentIwmText.tvWmtTextSpacing.setOnClickListener(this)
        // Each tab is tagged with the layout it reveals; onClick reads these tags when switching
        // tabs.
        mBinding.contentIwmText.tvWmtTextColor.tag = mBinding.contentIwmText.layoutWmtTextColor
        mBinding.contentIwmText.tvWmtTextSize.tag = mBinding.contentIwmText.layoutWmtSize
        mBinding.contentIwmText.tvWmtTextStroke.tag = mBinding.contentIwmText.layoutWmtStroke
        mBinding.contentIwmText.tvWmtTextShadow.tag = mBinding.contentIwmText.layoutWmtShadow
        mBinding.contentIwmText.tvWmtTextBgColor.tag = mBinding.contentIwmText.layoutWmtBgColor
        mBinding.contentIwmText.tvWmtTextSpacing.tag = mBinding.contentIwmText.layoutWmtSpacing
        tabViews += mBinding.contentIwmText.tvWmtTextColor
        tabViews += mBinding.contentIwmText.tvWmtTextSize
        tabViews += mBinding.contentIwmText.tvWmtTextStroke
        tabViews += mBinding.contentIwmText.tvWmtTextShadow
        tabViews += mBinding.contentIwmText.tvWmtTextBgColor
        tabViews += mBinding.contentIwmText.tvWmtTextSpacing
        // Starts with the colour tab selected, which the tab switch in onClick relies on to find
        // the current tab.
        mBinding.contentIwmText.tvWmtTextColor.setSelected(true)
        mBinding.contentIwmText.sbWmtTextAlpha.setOnSeekBarChangeListener(PaintAlphaSeekListener(this))
        mBinding.contentIwmText.ivWmtCustomColor.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor1.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor2.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor3.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor4.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor5.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor6.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor7.setOnClickListener(this)
        mBinding.contentIwmText.vWmtColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentIwmText.vWmtColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentIwmText.vWmtColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentIwmText.vWmtColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentIwmText.vWmtColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentIwmText.vWmtColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentIwmText.vWmtColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentIwmText.vWmtColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentIwmText.vWmtColor8)
        mBinding.contentIwmText.vWmtColor1.viewTreeObserver.addOnGlobalLayoutListener(PaintPanelLayoutListener(this))
        mBinding.contentIwmText.sbWmtTextSize.setOnSeekBarChangeListener(TextSizeSeekListener(this))
        mBinding.contentIwmText.sbWmtTextSpacing.setOnSeekBarChangeListener(TextSpacingSeekListener(this))
        mBinding.contentIwmText.ivWmtStrokeCustomColor.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor1.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor2.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor3.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor4.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor5.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor6.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor7.setOnClickListener(this)
        mBinding.contentIwmText.vWmtStrokeColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentIwmText.vWmtStrokeColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentIwmText.vWmtStrokeColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentIwmText.vWmtStrokeColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentIwmText.vWmtStrokeColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentIwmText.vWmtStrokeColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentIwmText.vWmtStrokeColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentIwmText.vWmtStrokeColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentIwmText.vWmtStrokeColor8)
        mBinding.contentIwmText.vWmtStrokeColor1.viewTreeObserver.addOnGlobalLayoutListener(ColorPanelLayoutListener(this))
        mBinding.contentIwmText.sbWmtShadowAlpha.setOnSeekBarChangeListener(ShadowAlphaSeekListener(this))
        mBinding.contentIwmText.ivWmtShadowCustomColor.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor1.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor2.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor3.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor4.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor5.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor6.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor7.setOnClickListener(this)
        mBinding.contentIwmText.vWmtShadowColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentIwmText.vWmtShadowColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentIwmText.vWmtShadowColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentIwmText.vWmtShadowColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentIwmText.vWmtShadowColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentIwmText.vWmtShadowColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentIwmText.vWmtShadowColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentIwmText.vWmtShadowColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentIwmText.vWmtShadowColor8)
        mBinding.contentIwmText.vWmtShadowColor1.viewTreeObserver.addOnGlobalLayoutListener(StrokePanelLayoutListener(this))
        mBinding.contentIwmText.sbWmtBgAlpha.setOnSeekBarChangeListener(BgAlphaSeekListener(this))
        mBinding.contentIwmText.ivWmtBgCustomColor.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor1.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor2.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor3.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor4.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor5.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor6.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor7.setOnClickListener(this)
        mBinding.contentIwmText.vWmtBgColor8.setOnClickListener(this)
        AppUtils.bindColorTag(this, 2131034948, mBinding.contentIwmText.vWmtBgColor1)
        AppUtils.bindColorTag(this, 2131034197, mBinding.contentIwmText.vWmtBgColor2)
        AppUtils.bindColorTag(this, 2131034199, mBinding.contentIwmText.vWmtBgColor3)
        AppUtils.bindColorTag(this, 2131034171, mBinding.contentIwmText.vWmtBgColor4)
        AppUtils.bindColorTag(this, 2131034168, mBinding.contentIwmText.vWmtBgColor5)
        AppUtils.bindColorTag(this, 2131034172, mBinding.contentIwmText.vWmtBgColor6)
        AppUtils.bindColorTag(this, 2131034177, mBinding.contentIwmText.vWmtBgColor7)
        AppUtils.bindColorTag(this, 2131034189, mBinding.contentIwmText.vWmtBgColor8)
        mBinding.contentIwmText.vWmtBgColor1.viewTreeObserver.addOnGlobalLayoutListener(TextPanelLayoutListener(this))
        mBinding.contentIwmText.sbWmtShadowRadius.setOnSeekBarChangeListener(ShadowRadiusSeekListener(this))
        mBinding.contentIwmText.sbWmtShadowOffset.setOnSeekBarChangeListener(ShadowOffsetSeekListener(this))
        // Layout changes of the editor's text view go to TextViewLayoutListener, and editor events
        // go to WatermarkEditorListener.
        mBinding.watermarkEditor.textView.setOnLayoutListener(TextViewLayoutListener(this))
        mBinding.watermarkEditor.listener = WatermarkEditorListener(this)
        // Image loading starts last, after every view and listener above is in place.
        lifecycleScope.launch(block = LoadImageRoutine(this, null))
    }

    override fun getHostContext(): Context {
        return this
    }

    override fun onHostReady() {
        throw NullPointerException()
    }

    override fun showToast(message: String) {
        toast(message)
    }

    override fun showMessage(message: String, action: DialogCallback?) {
        showTipDialog(message, action)
    }

    /**
     * Reapplies full screen each time focus returns, for example after a dialog or the picker
     * closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            window.setFullScreen()
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // leave empty
    }

    /**
     * Mirrors every change in the input field into the watermark's text view, keystroke by
     * keystroke.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        mBinding.watermarkEditor.textView.text = s
    }

    override fun afterTextChanged(s: Editable) {
        // leave empty
    }

    /**
     * Slides a panel up from the bottom and makes room for it by shrinking or shifting the preview
     * and the editor together.
     */
    fun showPanel(tabPanel: CardView) {
        if (tabPanel == mBinding.contentIwmText.root) {
            textPanelDirty = true
        }
        tabPanel.animateSlideInBottom()
        tabPanel.visibility = View.VISIBLE
        val params = mBinding.ivIwmPreview.layoutParams as ConstraintLayout.LayoutParams
        params.bottomToTop = tabPanel.id
        // Captures the preview size only while both fields are zero, which is the first call.
        // hidePanel restores this size before the next show, so later calls keep the full-size
        // values.
        if (originalWidth == 0 && originalHeight == 0) { // loads only the first time
            originalWidth = mBinding.ivIwmPreview.width
            originalHeight = mBinding.ivIwmPreview.height
        }
        // Example: a 2000 px root, a 150 px toolbar, a 600 px panel and 29 dp taken as 87 px at
        // density 3 leave 1163 px.
        availableHeight =
            mBinding.root.height - mBinding.toolbar.root.height - tabPanel.height - 29.0f.dpToPx()
        if (mBinding.ivIwmPreview.height > availableHeight) {
            // Keeps the aspect ratio using integer math. For example, a 1000 × 1500 preview in
            // 1163 px becomes 775 × 1163.
            scaledWidth = mBinding.ivIwmPreview.width * availableHeight / mBinding.ivIwmPreview.height
            scaledHeight = availableHeight
        } else {
            scaledWidth = originalWidth
            scaledHeight = originalHeight
        }
        params.width = scaledWidth
        params.height = scaledHeight
        mBinding.ivIwmPreview.layoutParams = params
        val animation: Animation
        // In the shrunk case, the scale starts at original/scaled (about 1.29 in the example) and
        // ends at 1. The view therefore appears to shrink smoothly from its old size, pivoting at
        // its horizontal centre and top edge.
        if (originalHeight > scaledHeight) { // original image height is out of boundary
            animation = ScaleAnimation(
                originalWidth.toFloat() / scaledWidth,
                1f,
                originalHeight.toFloat() / scaledHeight,
                1f,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0f
            )
            animation.duration = 250L
            animation.fillAfter = true
            if (tabPanel == mBinding.contentIwmText.root) {
                animation.setAnimationListener(ShowPanelScaleListener(this))
            }
        } else {
            // When the preview fits, its size is kept and it is only moved. It starts shifted by
            // the offset, expressed as translate times its own height, and settles at 0.
            val bottomPanelTop = mBinding.root.height - mBinding.toolbar.root.height
            val laterHeight = bottomPanelTop - mBinding.tvIwmImage.height - 75.0f.dpToPx()
            val centerY = laterHeight / 2
            val offset = (availableHeight / 2 - centerY).toFloat()
            val translate = offset / originalHeight
            animation = TranslateAnimation(
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                0f,
                Animation.RELATIVE_TO_SELF,
                -translate,
                Animation.RELATIVE_TO_SELF,
                0f
            )
            animation.duration = 250L
            animation.fillAfter = true
            if (tabPanel == mBinding.contentIwmText.root) {
                animation.setAnimationListener(ShowPanelSlideListener(this))
            }
        }
        // The same Animation object runs on the preview and the editor, so the watermarks stay
        // aligned with the image during the move.
        mBinding.ivIwmPreview.startAnimation(animation)
        mBinding.watermarkEditor.startAnimation(animation)
    }

    /**
     * Leaves text input by hiding the input row and the keyboard. It then opens the styling panel
     * unless that panel is already showing.
     */
    fun resetEditor() {
        mBinding.layoutIwmTextInput.visibility = View.GONE
        mBinding.edtIwmText.hideKeyboard()
        if (mBinding.contentIwmText.root.visibility != View.VISIBLE) {
            showPanel(mBinding.contentIwmText.root)
        }
    }

    fun refreshWatermark() {
        mBinding.watermarkEditor.updateSelectedText()
    }

    companion object {
        /**
         * Starts the editor with the media passed as the LOCAL_MEDIA_EXTRA extra. onCreate
         * finishes at once if no selected media can be read.
         */
        fun start(context: Context, media: LocalMedia) {
            context.startActivity(Intent(context, ImageWatermarkActivity::class.java).putExtra(LOCAL_MEDIA_EXTRA, media))
        }


        /**
         * Reverses showPanel: it restores the cached full preview size and re-anchors the preview
         * to tvIwmPath, then runs the mirrored animation. It relies on the sizes and
         * availableHeight left by the last showPanel call.
         */
        fun hidePanel(activity: ImageWatermarkActivity, tabPanel: CardView) {
            if (tabPanel == activity.mBinding.contentIwmText.root) {
                activity.textPanelDirty = true
            }
            tabPanel.animateSlideOutBottom()
            tabPanel.visibility = View.INVISIBLE
            val params = activity.mBinding.ivIwmPreview.layoutParams as ConstraintLayout.LayoutParams
            params.bottomToTop = activity.mBinding.tvIwmPath.id
            params.width = activity.originalWidth
            params.height = activity.originalHeight
            activity.mBinding.ivIwmPreview.layoutParams = params
            val animation: Animation
            // Starts at scaled/original (about 0.78 for 775 × 1163 against 1000 × 1500) on the
            // restored full-size layout. The preview therefore appears to grow from its shrunk
            // size back to full.
            if (activity.originalHeight > activity.scaledHeight) {
                animation = ScaleAnimation(
                    activity.scaledWidth.toFloat() / activity.originalWidth,
                    1f,
                    activity.scaledHeight.toFloat() / activity.originalHeight,
                    1f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0f
                )
                animation.duration = 250L
                animation.fillAfter = true
                // Only the text panel gets an end listener, as in showPanel.
                if (tabPanel == activity.mBinding.contentIwmText.root) {
                    animation.setAnimationListener(HidePanelScaleListener(activity))
                }
            } else {
                val bottomPanelTop = activity.mBinding.root.height - activity.mBinding.toolbar.root.height
                val laterHeight = bottomPanelTop - activity.mBinding.tvIwmImage.height - 75.0f.dpToPx()
                val centerY = laterHeight / 2
                val offset = (activity.availableHeight / 2 - centerY).toFloat()
                val translate = offset / activity.originalHeight
                // Uses the same offset as showPanel with the sign flipped, so the view starts
                // where showPanel left it and slides back.
                animation = TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0f,
                    Animation.RELATIVE_TO_SELF,
                    0f,
                    Animation.RELATIVE_TO_SELF,
                    translate,
                    Animation.RELATIVE_TO_SELF,
                    0f
                )
                animation.duration = 250L
                animation.fillAfter = true
                if (tabPanel == activity.mBinding.contentIwmText.root) {
                    animation.setAnimationListener(HidePanelSlideListener(activity))
                }
            }
            activity.mBinding.ivIwmPreview.startAnimation(animation)
            activity.mBinding.watermarkEditor.startAnimation(animation)
        }
    }
}
