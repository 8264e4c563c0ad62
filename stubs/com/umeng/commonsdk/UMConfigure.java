// Stand-in for Umeng's UMConfigure: the SDK on Maven Central (com.umeng.umsdk:common) is built for
// Android's runtime only; its classes lack the stack map frames this JVM's verifier needs and fail
// to load (VerifyError). The members the app calls: nothing is sent, each call is written to the log.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {
  private static final String TAG = "UMConfigure";
  public static final int DEVICE_TYPE_PHONE = 1;

  public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
    Log.i(TAG, "init " + appkey + " " + channel + " " + deviceType);
  }

  public static void setProcessEvent(boolean enable) {
    Log.i(TAG, "setProcessEvent " + enable);
  }
}
