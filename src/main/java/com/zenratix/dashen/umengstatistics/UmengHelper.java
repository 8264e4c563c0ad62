/*
 * Initialises the Umeng common SDK as a phone device, using the given app key and channel and an
 * empty push secret. It then enables event collection through setProcessEvent.
 */
package com.zenratix.dashen.umengstatistics;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;

/**
 * Umeng util
 */
public class UmengHelper {

    public static void init(Context context, String appKey, String channel) {
        /* 参数一：当前上下文context；
           参数二：应用申请的Appkey（需替换）；
           参数三：渠道名称；
           参数四：设备类型，必须参数，传参数为UMConfigure.DEVICE_TYPE_PHONE则表示手机端；
           参数五：Push推送业务的secret 填充Umeng Message Secret对应信息*/
        UMConfigure.init(context, appKey, channel, UMConfigure.DEVICE_TYPE_PHONE, "");
        UMConfigure.setProcessEvent(true);
    }

}
