/*
 * Stand-in for the maker's ybutils LogUtil, which can't be had: e and d hand on to android.util.Log.
 */
package com.ellevik.ybutils.utils.log;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "ybmediax";

    public static void e(String msg) { Log.e(TAG, msg); }

    public static void d(String msg) { Log.d(TAG, msg); }
}
