@file:JvmName("UiHelper")
@file:JvmMultifileClass

package dssy

import android.app.Activity
import com.zenratix.dashen.ui.activity.VipActivity

/** A message that asks for VIP; confirming opens the VIP screen. */
fun Activity.showVipDialog(message: String?) {
    showConfirmDialog(message) { VipActivity.start(this) }
}
