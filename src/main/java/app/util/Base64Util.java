/*
 * Wraps the platform Base64 encoder in its single-line mode, so callers get one unbroken string.
 */
package app.util;

import android.util.Base64;

public class Base64Util {
    /** Standard Base64 on one line (no line breaks). */
    public static String encodeToString(byte[] input) {
        return Base64.encodeToString(input, Base64.NO_WRAP);
    }
}
