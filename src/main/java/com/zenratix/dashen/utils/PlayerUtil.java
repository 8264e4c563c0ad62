/*
 * Builds the ExoPlayer user-agent string from the app name held in string resource google.
 */
package com.zenratix.dashen.utils;

import android.content.Context;

import com.google.android.exoplayer2.util.Util;
import com.zenratix.dashen.R;

public class PlayerUtil {

    public static String getUserAgent(Context context) {
        return Util.getUserAgent(context, context.getString(R.string.google));
    }
}
