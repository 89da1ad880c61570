package cn.priratra.gms.utils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectUtils {
    /**
     * Puts each value as it is, so a byte[] stays a byte[] and goes out as binary.
     */
    public static JSONObject putParams(Map<String, ?> params) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            try {
                json.put(entry.getKey(), entry.getValue());
            } catch (JSONException e) {
                LogUtils.e("putParams", entry.getKey(), e);
            }
        }
        return json;
    }
}
