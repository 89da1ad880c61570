package cn.priratra.gms.utils;

import cn.priratra.gms.ErrorInfo;
import cn.priratra.gms.ResultCallback;

import org.json.JSONObject;

/**
 * An ack is (error, payload): error is null on success, else {code, message}.
 */
public class TsAckResultUtils {
    public static final int RESULT_SUCCESS = -261;

    private static ErrorInfo getError(Object[] args) {
        Object error = args.length > 0 ? args[0] : null;
        if (error == null || JSONObject.NULL.equals(error)) {
            return null;
        }
        if (error instanceof JSONObject) {
            JSONObject json = (JSONObject) error;
            return new ErrorInfo(json.optInt("code", -1), json.optString("message"));
        }
        return new ErrorInfo(-1, String.valueOf(error));
    }

    /**
     * Logs the ack's error and hands it to onFailure; null when there is none.
     */
    private static ErrorInfo reportError(Object[] args, String type, ResultCallback<?> callback) {
        ErrorInfo errorInfo = getError(args);
        if (errorInfo != null) {
            LogUtils.e("ack error", type, errorInfo);
            callback.onFailure(errorInfo);
        }
        return errorInfo;
    }

    public static boolean checkResponseError(Object[] args, String type, ResultCallback<?> callback) {
        return reportError(args, type, callback) != null;
    }

    public static int execVoidResult(Object[] args, ResultCallback<Void> callback) {
        return execVoidResult(args, callback, "");
    }

    /**
     * Returns RESULT_SUCCESS after onSuccess, else the error's code after onFailure.
     */
    public static int execVoidResult(Object[] args, ResultCallback<Void> callback, String type) {
        ErrorInfo errorInfo = reportError(args, type, callback);
        if (errorInfo != null) {
            return errorInfo.getCode();
        }
        callback.onSuccess(null);
        return RESULT_SUCCESS;
    }
}
