/*
 * Bridges a single payment call from JavaScript to the Alipay SDK under the module name "Alipay".
 * pay starts a new thread that runs PayTask.payV2 with the given order string against the current
 * activity. It then copies every string entry of the returned map into a WritableMap and resolves
 * the JavaScript promise with it.
 */
package com.zenratix.dashen.alipay;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class AlipayModule extends ReactContextBaseJavaModule {

    public AlipayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void pay(final String orderInfo, final Promise promise) {


        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(getCurrentActivity());
                Map<String, String> result = alipay.payV2(orderInfo, true);
                WritableMap resultWritableMap = Arguments.createMap();
                for (Map.Entry<String,String> entry : result.entrySet()) {
                    resultWritableMap.putString(entry.getKey(), entry.getValue());
                }
                promise.resolve(resultWritableMap);
            }
        };

        // payV2 blocks until the payment flow ends, so it runs on its own thread instead of the
        // bridge thread.
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    public String getName() {
        return "Alipay";
    }
}
