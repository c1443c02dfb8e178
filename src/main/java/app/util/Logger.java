/*
 * Writes info and error lines to the Android log under one fixed tag; the error title is joined
 * directly to the message with nothing between them.
 */
package app.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "Security";

    public static void logInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void logError(String title, String msg) {
        Log.e(TAG, title + msg);
    }
}
