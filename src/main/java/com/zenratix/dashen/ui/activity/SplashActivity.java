/*
 * Entry screen. A back-pressed callback is registered first. If the MMKV store "MARK" lacks a true
 * AGREED_USER_PROTOCOL flag, a user protocol dialog with an agree listener bound to this activity
 * is shown. Otherwise SplashStartTask is launched in the activity's lifecycle scope.
 */
package com.zenratix.dashen.ui.activity;

import dssy.AppInjector;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.BuildersKt;
import androidx.lifecycle.LifecycleOwnerKt;
import android.annotation.SuppressLint;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tencent.mmkv.MMKV;

import dssy.AppComponent;
import dssy.ProtocolAgreeListener;
import dssy.SplashBackPressedCallback;
import dssy.SplashRepository;
import dssy.SplashStartTask;
import dssy.SplashViewModel;
import dssy.UserProtocolDialog;

@SuppressLint("CustomSplashScreen")
public final class SplashActivity extends AppCompatActivity {

    public static final int initialFlag = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        AppComponent component = AppInjector.component;
        new SplashViewModel((SplashRepository) component.splashRepositoryProvider.get());

        super.onCreate(savedInstanceState);
        getOnBackPressedDispatcher().addCallback(this, new SplashBackPressedCallback(this));
        // decodeBool returns false for a missing key, so a first run always takes the dialog path.
        if (!MMKV.mmkvWithID("MARK").decodeBool("AGREED_USER_PROTOCOL")) {
            UserProtocolDialog dialog = new UserProtocolDialog(this);
            dialog.onAgreeListener = new ProtocolAgreeListener(this);
            dialog.show();
        } else {
            // The lifecycle scope cancels this task if the activity is destroyed before it
            // finishes.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SplashStartTask(this, null));
        }
    }
}
