package dssy

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import com.tencent.mmkv.MMKV

private fun Dialog.setUp(root: View) {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    setContentView(root)
    window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
}

/** Title, message, cancel and confirm; [listener] runs on confirm. */
class ConfirmDialog(context: Context) : Dialog(context) {
    @JvmField
    val binding = DialogConfirmBinding.inflate(LayoutInflater.from(context))

    @JvmField
    var listener: DialogCallback? = null

    init {
        setUp(binding.root)
        binding.tvDcNegative.setOnClickListener { dismiss() }
        binding.tvDcPositive.setOnClickListener {
            dismiss()
            listener?.onConfirm()
        }
    }

    fun setTitleText(text: CharSequence?) {
        binding.tvDcTitle.text = text
    }

    fun setMessageText(text: CharSequence?) {
        binding.tvDcContent.text = text
    }

    fun setNegativeText(text: CharSequence?) {
        binding.tvDcNegative.text = text
    }

    fun setPositiveText(text: CharSequence?) {
        binding.tvDcPositive.text = text
    }
}

/** A message and one button; [listener] runs when it is pressed. */
class TipDialog(context: Context) : Dialog(context) {
    @JvmField
    val binding = DialogTipBinding.inflate(LayoutInflater.from(context))

    @JvmField
    var listener: DialogCallback? = null

    init {
        setUp(binding.root)
        setCancelable(false)
        binding.tvConfirm.setOnClickListener {
            dismiss()
            listener?.onConfirm()
        }
    }
}

/** A spinner and a message; the back key cancels it and tells [listener]. */
class LoadingDialog(context: Context) : Dialog(context) {
    @JvmField
    val binding = DialogLoadingBinding.inflate(LayoutInflater.from(context))

    @JvmField
    var listener: LoadingCancelCallback? = null

    init {
        setUp(binding.root)
        setCanceledOnTouchOutside(false)
        setOnCancelListener { listener?.onCancel() }
    }

    fun setMessageText(text: CharSequence?) {
        binding.tvMessage.text = text
        binding.tvMessage.setVisible(!text.isNullOrEmpty())
    }
}

/**
 * The user agreement and privacy policy, shown until they are agreed to: agreeing records it
 * ("AGREED_USER_PROTOCOL" in the "MARK" store) and runs [onAgreeListener]; disagreeing closes the
 * activity.
 */
class UserProtocolDialog(private val activity: Activity) : Dialog(activity) {
    @JvmField
    val binding = DialogUserProtocolBinding.inflate(LayoutInflater.from(activity))

    @JvmField
    var onAgreeListener: DialogCallback? = null

    init {
        setUp(binding.root)
        setCancelable(false)
        binding.tvUpDisagree.setOnClickListener {
            dismiss()
            activity.finish()
        }
        binding.tvUpAgree.setOnClickListener {
            MMKV.mmkvWithID("MARK").encode("AGREED_USER_PROTOCOL", true)
            dismiss()
            onAgreeListener?.onConfirm()
        }
    }

    fun display() {
        show()
    }
}
