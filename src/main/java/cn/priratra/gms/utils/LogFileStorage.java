/*
 * Writes a text log into a file named from LogCollectorUtility.getMid plus ".log", kept either in
 * the app's internal files directory or in a "ts" folder on external storage, and finds or deletes
 * that file. One instance per process holds the application context. Each method rebuilds the path
 * from getMid, so they all address the same file only while getMid returns the same value.
 */
package cn.priratra.gms.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class LogFileStorage {
    private static final String TAG = LogFileStorage.class.getName();
    public static final String LOG_SUFFIX = ".log";
    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static LogFileStorage sInstance;
    private Context mContext;
    private static final String CHARSET = "UTF-8";

    private LogFileStorage(Context context) {
        // Keeps the application context rather than the one passed in, so the singleton does not
        // hold on to an Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized LogFileStorage getInstance(Context c) {
        if (sInstance == null) {
            sInstance = new LogFileStorage(c);
        }
        return sInstance;
    }

    /**
     * Returns the internal log file only if it already exists, otherwise null; also null when no
     * context is held.
     */
    public File getUploadLogFile() {
        if (mContext == null) {
            return null;
        }
        File logDir = mContext.getFilesDir();
        File file = new File(logDir, LogCollectorUtility.getMid(mContext) + LOG_SUFFIX);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Returns what File.delete reports: false when the file is absent or could not be removed.
     */
    public boolean deleteUploadLogFile() {
        File logDir = mContext.getFilesDir();
        File file = new File(logDir, LogCollectorUtility.getMid(mContext) + LOG_SUFFIX);
        if (file != null) {
            return file.delete();
        }
        return false;
    }

    // Returns false only when closing the stream fails; a failed write is logged only
    public boolean saveLogFile2Internal(String buffer) {
        // A null or empty buffer writes nothing and returns false.
        if (TextUtils.isEmpty(buffer)) {
            return false;
        }
        FileOutputStream fout = null;
        try {
            File dir = mContext.getFilesDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            dir = new File(dir, LogCollectorUtility.getMid(mContext) + LOG_SUFFIX);
            // append is false, so each save replaces the whole previous internal log instead of
            // adding to it.
            fout = new FileOutputStream(dir, false);
            fout.write(buffer.getBytes(CHARSET));
        } catch (Exception e) {
            Log.e(TAG, "saveLogFile2Internal failed!");
            e.printStackTrace();
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                Log.e(TAG, "saveLogFile2Internal failed!");
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }


    // Returns false only when the sdcard is missing, the text is empty or closing the stream fails
    public boolean saveLogFile2SDcard(String buffer, boolean append) {
        // The same "sdcard not exist" message is logged when only the buffer is empty.
        if (!LogCollectorUtility.isSDcardExsit() || TextUtils.isEmpty(buffer)) {
            Log.e(TAG, "sdcard not exist");
            return false;
        }
        FileOutputStream fout = null;
        try {
            File dir = getExternalLogDir();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            dir = new File(dir, LogCollectorUtility.getMid(mContext) + LOG_SUFFIX);
            Log.e(TAG, dir.getPath());
            // With append true the text goes after the existing contents; with false the file is
            // overwritten.
            fout = new FileOutputStream(dir, append);
            fout.write(buffer.getBytes(CHARSET));

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "saveLogFile2SDcard failed!");
        } finally {
            try {
                if (fout != null) {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "saveLogFile2SDcard failed!");
                return false;
            }
        }
        return true;
    }


    private File getExternalLogDir() {
        // Folder "ts" directly under the external storage root, giving <root>/ts/<mid>.log; it is
        // not created here, saveLogFile2SDcard creates it when missing.
        File dir = new File(Environment.getExternalStorageDirectory().getPath()
                + File.separator + "ts");
        Log.d(TAG, dir.getPath());
        return dir;
    }

    public void deleteSdcardLog(){
        File logFile = new File(getExternalLogDir(), LogCollectorUtility.getMid(mContext) + LOG_SUFFIX);
        try {
            // The boolean from delete is discarded, so callers cannot tell whether a log file was
            // there.
            logFile.delete();
        }catch (Exception e){
            Log.d(TAG, "deleteSdcardLog fail!");
            e.printStackTrace();
        }

    }

}
