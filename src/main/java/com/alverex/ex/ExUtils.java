/*
 * Writes a throwable's full stack trace to the Android log at error level, under the tag BaseLib.
 */
package com.alverex.ex;

import android.util.Log;

public class ExUtils {
    private static final String TAG = "BaseLib";

    public static void printThrowableInfo(Throwable throwable) {
        Log.e(TAG, Log.getStackTraceString(throwable));
    }
}
