package dssy

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.zenratix.dashen.R
import com.zenratix.dashen.widget.BaseColorView
import com.zenratix.dashen.widget.ColorPickerView

/** What a BaseColorView reports its hue to (a ColorPickerHolder). */
interface OnBaseColorChangedListener

/** Holds the ColorPickerView that a BaseColorView's hue is shown in. */
interface ColorPickerHolder : OnBaseColorChangedListener {
    val colorPickerView: ColorPickerView
}

/**
 * A colour picker: a hue bar over a saturation/brightness field; confirm hands the colour to
 * [onColorSelected].
 */
class ColorPickerDialog(context: Context) : Dialog(context), ColorPickerHolder {
    override val colorPickerView = ColorPickerView(context, null)
    var onColorSelected: ColorSelectedListener? = null

    init {
        val hue = BaseColorView(context, null).apply { setOnBaseColorChangedListener(this@ColorPickerDialog) }
        val confirm = TextView(context).apply {
            gravity = Gravity.CENTER
            setText(R.string.wm_confirm)
            setOnClickListener {
                onColorSelected?.onColorSelected(colorPickerView.getCurColor())
                dismiss()
            }
        }
        val pad = 16f.dpToPx()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(colorPickerView, LinearLayout.LayoutParams(-1, 160f.dpToPx()))
            addView(hue, LinearLayout.LayoutParams(-1, 24f.dpToPx()).apply { topMargin = pad })
            addView(confirm, LinearLayout.LayoutParams(-1, 44f.dpToPx()).apply { topMargin = pad })
        })
    }
}
