/*
 * Formats a media duration given in microseconds, milliseconds or whole seconds as a clock string.
 * The first two methods truncate to whole seconds and then pass the result to
 * getVideoDurationInSec.
 */
package com.zenratix.dashen.utils;

import java.util.Locale;

public class VideoUtil {

    public static String getVideoDurationInUs(long durationUs) {
        long second = (durationUs / 1000) / 1000;
        return getVideoDurationInSec(second);
    }

    public static String getVideoDurationInMs(long durationMs) {
        long second = durationMs / 1000;
        return getVideoDurationInSec(second);
    }

    public static String getVideoDurationInSec(long second) {
        if (second < 0) {
            return "00:00";
        }
        // For 3725 s, h = 1, m = 2 and s = 5, giving "01:02:05". For 125 s, h is 0, so the hour
        // part is dropped, giving "02:05".
        long h = (second / 60) / 60 % 60;
        long m = (second / 60) % 60;
        long s = second % 60;

        String durationTxt;
        if (h > 0) {
            durationTxt = String.format(Locale.getDefault(), "%1$02d", h) + ":"
                    + String.format(Locale.getDefault(), "%1$02d", m) + ":"
                    + String.format(Locale.getDefault(), "%1$02d", s);
        } else {
            durationTxt = String.format(Locale.getDefault(), "%1$02d", m) + ":"
                    + String.format(Locale.getDefault(), "%1$02d", s);
        }

        return durationTxt;
    }
}
