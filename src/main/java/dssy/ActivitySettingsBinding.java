/*
 * Holds the settings screen's views in final fields, found once by id: one FrameLayout per
 * settings row plus the text views that show the account's uid, phone number and VIP expiry. Only
 * inflate builds it, so each binding owns a freshly inflated layout.
 */
package dssy;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratix.dashen.R;

/** The views of R.layout.activity_settings. */
public final class ActivitySettingsBinding {
    public final LinearLayout root;
    public final LayoutToolbarBinding toolbar;
    /**
     * Each row is its own FrameLayout, so the activity can attach a click or hide a row by its
     * field without searching the tree.
     */
    public final FrameLayout flSettingsAccount;
    public final FrameLayout flSettingsUid;
    public final FrameLayout flSettingsPhoneNum;
    public final FrameLayout flSettingsVipExpireTime;
    public final FrameLayout flSettingsLoginTip;
    public final FrameLayout flSettingsPrivacy;
    public final FrameLayout flSettingsLogOff;
    public final FrameLayout flSettingsLogOut;
    /**
     * The uid, phone and expiry values are separate TextViews, so the activity can set a value
     * without touching the row that holds it.
     */
    public final TextView tvUid;
    public final TextView tvPhoneNum;
    public final TextView tvVipExpireTime;

    /**
     * Takes the root already cast; there is no bind method, so this binding never wraps a view
     * that already exists.
     */
    private ActivitySettingsBinding(LinearLayout root) {
        this.root = root;
        // The toolbar is an include with its own binding.
        this.toolbar = LayoutToolbarBinding.bind(root.findViewById(R.id.toolbar));
        this.flSettingsAccount = root.findViewById(R.id.fl_settings_account);
        this.flSettingsUid = root.findViewById(R.id.fl_settings_uid);
        this.flSettingsPhoneNum = root.findViewById(R.id.fl_settings_phone_num);
        this.flSettingsVipExpireTime = root.findViewById(R.id.fl_settings_vip_expire_time);
        this.flSettingsLoginTip = root.findViewById(R.id.fl_settings_login_tip);
        this.flSettingsPrivacy = root.findViewById(R.id.fl_settings_privacy);
        this.flSettingsLogOff = root.findViewById(R.id.fl_settings_log_off);
        this.flSettingsLogOut = root.findViewById(R.id.fl_settings_log_out);
        this.tvUid = root.findViewById(R.id.tv_uid);
        this.tvPhoneNum = root.findViewById(R.id.tv_phone_num);
        this.tvVipExpireTime = root.findViewById(R.id.tv_vip_expire_time);
    }

    public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
        // The cast expects a LinearLayout root; any other type throws ClassCastException.
        return new ActivitySettingsBinding((LinearLayout) inflater.inflate(R.layout.activity_settings, null, false));
    }
}
