/*
 * Sets up the main screen, where two bottom tabs, home and mine, share one click listener and a
 * pager shows one fragment per tab. User swiping is turned off, so pages change only through code,
 * and MainPageChangeCallback receives the page changes. Fragments the system restored under the
 * tags f0 and f1 are reused, so recreating the activity does not build duplicate pages.
 */
package com.zenratix.dashen.ui.activity;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import dssy.ActivityMainBinding;
import dssy.ClickHandler;
import dssy.DensityUtil;
import dssy.HomeFragment;
import kotlin.jvm.internal.Intrinsics;
import dssy.MainPageChangeCallback;
import dssy.MainPagerAdapter;
import dssy.MineFragment;

import java.util.ArrayList;

// 应用主框架页：维护首页与我的双标签切换和双页面 ViewPager。
public final class MainActivity extends AppCompatActivity {
    public static final int INITIAL_PAGE = 0;
    public ActivityMainBinding binding;
    /**
     * Page fragments in tab order, home at index 0 and mine at 1. Filled once in onCreate and
     * passed to the pager adapter.
     */
    public final ArrayList fragments = new ArrayList();
    /**
     * Tab views in the same order as fragments, so a tab's index equals its page index.
     */
    public final ArrayList tabViews = new ArrayList(2);
    /**
     * A single listener shared by both tab views, created along with the activity.
     */
    public final ClickHandler tabClickListener = new ClickHandler(this, 4);

    /**
     * Applies full screen, inflates the layout, registers the tabs with home preselected, collects
     * the two fragments and then configures the pager. The adapter is set last, after the
     * page-change callback is registered, so the callback is in place before any page is bound.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        DensityUtil.setFullScreen(window);
        ActivityMainBinding inflated = ActivityMainBinding.inflate(getLayoutInflater());
        this.binding = inflated;
        setContentView(inflated.root);
        ArrayList tabs = this.tabViews;
        ActivityMainBinding homeTabBinding = this.binding;
        if (homeTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvHome = homeTabBinding.tvBottomNavHome;
        Intrinsics.checkNotNullExpressionValue(tvHome, "mBinding.tvBottomNavHome");
        tabs.add(tvHome);
        ActivityMainBinding mineTabBinding = this.binding;
        if (mineTabBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        TextView tvMine = mineTabBinding.tvBottomNavMine;
        Intrinsics.checkNotNullExpressionValue(tvMine, "mBinding.tvBottomNavMine");
        tabs.add(tvMine);
        ActivityMainBinding selectBinding = this.binding;
        if (selectBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Home starts selected, matching the pager's first page.
        selectBinding.tvBottomNavHome.setSelected(true);
        ActivityMainBinding homeClickBinding = this.binding;
        if (homeClickBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        homeClickBinding.tvBottomNavHome.setOnClickListener(this.tabClickListener);
        ActivityMainBinding mineClickBinding = this.binding;
        if (mineClickBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        mineClickBinding.tvBottomNavMine.setOnClickListener(this.tabClickListener);
        // 优先复用系统重建时已恢复的 Fragment
        Fragment homeFragment = getSupportFragmentManager().findFragmentByTag("f0");
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        Fragment mineFragment = getSupportFragmentManager().findFragmentByTag("f1");
        if (mineFragment == null) {
            mineFragment = new MineFragment();
        }
        ArrayList pages = this.fragments;
        pages.add(homeFragment);
        pages.add(mineFragment);
        ActivityMainBinding limitBinding = this.binding;
        if (limitBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // With two pages, a limit of 2 keeps both fragments alive off screen instead of recreating
        // them on each tab switch.
        limitBinding.viewPager.setOffscreenPageLimit(pages.size());
        ActivityMainBinding inputBinding = this.binding;
        if (inputBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        // Without user input the pager ignores swipes, so the tabs are the only visible way to
        // change page.
        inputBinding.viewPager.setUserInputEnabled(false);
        ActivityMainBinding callbackBinding = this.binding;
        if (callbackBinding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
        callbackBinding.viewPager.registerOnPageChangeCallback(new MainPageChangeCallback(this));
        ActivityMainBinding adapterBinding = this.binding;
        if (adapterBinding != null) {
            adapterBinding.viewPager.setAdapter(new MainPagerAdapter(this, pages));
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mBinding");
            throw null;
        }
    }

    /**
     * Full screen is applied again each time the window regains focus.
     */
    @Override
    public final void onWindowFocusChanged(boolean z) {
        if (z) {
            Window window = getWindow();
            Intrinsics.checkNotNullExpressionValue(window, "window");
            DensityUtil.setFullScreen(window);
        }
    }
}
