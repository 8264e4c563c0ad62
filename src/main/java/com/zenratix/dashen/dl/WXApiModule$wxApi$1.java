/*
 * A broadcast receiver that keeps the IWXAPI handle it was built with and calls registerApp on it
 * for every broadcast it gets, once context and intent pass the non-null checks.
 */
package com.zenratix.dashen.dl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import kotlin.jvm.internal.Intrinsics;

/**
 * 收到广播时向微信注册应用
 */
public final class WXApiModule$wxApi$1 extends BroadcastReceiver
{

	public final IWXAPI api;

	public WXApiModule$wxApi$1(final IWXAPI api)
	{
		this.api = api;
	}

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(intent, "intent");
		api.registerApp("YOUR_WECHAT_APP_ID");
	}
}
