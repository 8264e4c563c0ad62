// Stand-in for Umeng's MobclickAgent: the SDK on Maven Central (com.umeng.umsdk:common) is built for
// Android's runtime only; its classes lack the stack map frames this JVM's verifier needs and fail
// to load (VerifyError). The members the app calls: nothing is sent, each call is written to the log.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;
import java.util.Map;

public class MobclickAgent {
  private static final String TAG = "MobclickAgent";

  public static void onPageStart(String viewName) {
    Log.i(TAG, "onPageStart " + viewName);
  }

  public static void onPageEnd(String viewName) {
    Log.i(TAG, "onPageEnd " + viewName);
  }

  public static void onProfileSignIn(String puid) {
    Log.i(TAG, "onProfileSignIn " + puid);
  }

  public static void onProfileSignIn(String provider, String puid) {
    Log.i(TAG, "onProfileSignIn " + provider + " " + puid);
  }

  public static void onProfileSignOff() {
    Log.i(TAG, "onProfileSignOff");
  }

  public static void onEventObject(Context context, String eventId, Map<String, Object> map) {
    Log.i(TAG, "onEventObject " + eventId + " " + map);
  }
}
