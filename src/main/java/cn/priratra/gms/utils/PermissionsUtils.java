/*
 * Static helpers that check and request Android runtime permissions, treating devices below API 23
 * (Marshmallow) as already granting everything, since those grant permissions at install time.
 */
package cn.priratra.gms.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtils {
    /**
     * 检查权限是否已经授权
     * @param context
     * @param permission
     * @return
     *          true : 已授权
     *          false：未授权
     */
    public static boolean checkSelfPermission(Context context, String permission){
        // A missing context or an empty permission name counts as not granted.
        if(null==context || TextUtils.isEmpty(permission)){
            return false;
        }
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.M){
            return ContextCompat.checkSelfPermission(context,
                    permission) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * 检查多个权限是否已全部授权
     * @param context
     * @param permissions
     * @return
     *          false:被拒授权
     *          true：已全部授权
     */
    public static boolean checkSelfPermissions(Context context, String[] permissions){
        // A null array, a null context, an empty array or only empty names all count as granted,
        // unlike the single check, which reports a null context as denied.
        if(null==permissions){
            return true;
        }
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || null==context){
            return true;
        }
        // Stops at the first permission not granted; empty names are skipped.
        for(String permission:permissions){
            if(TextUtils.isEmpty(permission)){
                continue;
            }
            int result = ContextCompat.checkSelfPermission(context,
                    permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     * 请求权限
     * @param activity
     * @param permissions
     * @param requestCode
     */
    public static void reqeustPermission(Activity activity, String[] permissions, int requestCode){
        // A null activity is ignored; otherwise the answer arrives in the activity's
        // onRequestPermissionsResult with the same requestCode.
        if(null!=activity){
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }
}
