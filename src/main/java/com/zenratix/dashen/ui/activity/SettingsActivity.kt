/*
 * Shows the settings screen and fills its account rows once in onCreate from the user view model's
 * current value. showUserInfo shows or hides the uid, phone, VIP expiry, log-off and log-out rows
 * on one condition: whether a user is present. With no user, it moves the login tip down instead.
 * Clicks on four rows go to SettingsClickListener instances that hold this activity and an index
 * from 0 to 3. Full-screen mode is applied again whenever the window regains focus.
 */
package com.zenratix.dashen.ui.activity

import android.content.Context
import android.content.Intent
import dssy.dpToPx
import dssy.AppInjector

import android.os.Bundle
import android.text.TextUtils
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zenratix.dashen.R
import dssy.ActivitySettingsBinding
import dssy.SettingsClickListener
import com.zenratix.dashen.entity.User
import dssy.UserInfoListener
import dssy.UserViewModel
import dssy.applyStatusBarPadding
import dssy.dateFormat
import dssy.setBackClick
import dssy.setFullScreen
import dssy.setVisible
import java.util.Date

class SettingsActivity : AppCompatActivity(), UserInfoListener {
    lateinit var userViewModel: UserViewModel
    lateinit var mBinding: ActivitySettingsBinding

    override fun showUserInfo(userInfo: User?) {
        // All five rows share the same null check, so they always appear or disappear together.
        mBinding.flSettingsUid.setVisible(userInfo != null)
        mBinding.flSettingsPhoneNum.setVisible(userInfo != null)
        mBinding.flSettingsVipExpireTime.setVisible(userInfo != null)
        mBinding.flSettingsLogOff.setVisible(userInfo != null)
        mBinding.flSettingsLogOut.setVisible(userInfo != null)
        if (userInfo == null) {
            (mBinding.flSettingsLoginTip.layoutParams as FrameLayout.LayoutParams).topMargin = 10f.dpToPx()
            mBinding.flSettingsLoginTip.requestLayout()
        } else {
            mBinding.tvUid.text = userInfo.uid
            // Zero or a negative value shows the "none" string; any positive value is read as
            // epoch milliseconds through Date(long).
            mBinding.tvVipExpireTime.text = if (userInfo.vipExpireTime <= 0) {
                getString(R.string.settings_vip_none)
            } else {
                val format = dateFormat()
                // The pattern is set on every call, so the text is always year/month/day
                // hour:minute.
                format.applyPattern("yyyy/MM/dd HH:mm")
                format.format(Date(userInfo.vipExpireTime))
            }
            // TextUtils.isEmpty treats null like "", so a missing or blank masked number shows the
            // bind-phone prompt.
            mBinding.tvPhoneNum.text = if (TextUtils.isEmpty(userInfo.maskPhone)) {
                getString(R.string.settings_bind_phone)
            } else {
                userInfo.maskPhone
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model is taken from the injector before super.onCreate, so it is ready before
        // anything reads it.
        userViewModel = AppInjector.component.userViewModelProvider.get()
        super.onCreate(savedInstanceState)

        window.setFullScreen()
        mBinding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        mBinding.toolbar.root.applyStatusBarPadding()
        mBinding.toolbar.ivBack.setBackClick()
        mBinding.toolbar.tvTitle.text = getString(R.string.settings)

        mBinding.flSettingsAccount.setOnClickListener(SettingsClickListener(this, 0))
        mBinding.flSettingsPrivacy.setOnClickListener(SettingsClickListener(this, 1))
        mBinding.flSettingsLogOff.setOnClickListener(SettingsClickListener(this, 2))
        mBinding.flSettingsLogOut.setOnClickListener(SettingsClickListener(this, 3))

        // Only the value held at creation is rendered, and a null value hides the account rows.
        showUserInfo(userViewModel.userInfoLiveData.value)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (hasFocus) {
            window.setFullScreen()
        }
    }

    /**
     * Every event passed in is ignored.
     */
    override fun onEvent(`object`: Any?) {
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingsActivity::class.java))
        }
    }
}
