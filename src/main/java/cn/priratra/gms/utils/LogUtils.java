/*
 * Logs under the tag GMS. Each argument is followed by a space, so ("putParams", "k") logs
 * "putParams k " and a null argument prints as null.
 */
package cn.priratra.gms.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "GMS";

    public static void i(Object... msg) {
        Log.i(TAG, join(msg));
    }

    public static void e(Object... msg) {
        Log.e(TAG, join(msg));
    }

    private static String join(Object... msg) {
        StringBuilder builder = new StringBuilder();
        for (Object o : msg) {
            builder.append(o).append(' ');
        }
        return builder.toString();
    }
}
