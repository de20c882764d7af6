/*
 * Stand-in for the maker's ybutils Handler, which can't be had: only the two post forms that
 * MediaX calls, handed on to an android.os.Handler on the main looper.
 */
package com.ellevik.ybutils.utils.handler;

import android.os.Looper;

public class Handler {
    private final android.os.Handler mHandler = new android.os.Handler(Looper.getMainLooper());

    public boolean post(Runnable r) { return mHandler.post(r); }

    public boolean post(Runnable r, long delayMillis) { return mHandler.postDelayed(r, delayMillis); }
}
