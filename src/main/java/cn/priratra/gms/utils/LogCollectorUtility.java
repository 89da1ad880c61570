/*
 * Device helpers for log collection. getMid reads the ANDROID_ID secure setting. isSDcardExsit is
 * true only in the MEDIA_MOUNTED state, so a read-only mount returns false.
 */
package cn.priratra.gms.utils;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

public class LogCollectorUtility {
    /**
     * The device id that names the log file.
     */
    public static String getMid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isSDcardExsit() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
