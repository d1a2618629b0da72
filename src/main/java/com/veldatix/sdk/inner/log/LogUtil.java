/*
 * Debug and error logging under one fixed tag, written only while GameSdkCenter.isShowLog() is
 * true; null messages are logged as "null".
 */
package com.veldatix.sdk.inner.log;

import android.util.Log;

import com.veldatix.sdk.inner.platform.GameSdkCenter;

public class LogUtil {
    private static final String TAG = "VeldaTixSdk";

    public static void d(String msg) {
        if (GameSdkCenter.isShowLog()) Log.d(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        if (GameSdkCenter.isShowLog()) Log.e(TAG, String.valueOf(msg));
    }
}
