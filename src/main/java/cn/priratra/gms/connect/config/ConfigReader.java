/*
 * Fetches the config for one appId over HTTP and parses the tavern server list out of it. The
 * constructor settles the API server and initialises the shared OkhttpUtils with the app's cache
 * directory, so it has to run before readConfigInfo. getServerUrl builds the request URL that
 * readConfigInfo sends. A successful parse publishes a fresh ConfigBean in
 * ConstantConfigure.configBean and only then calls onSuccess. A failed request or a failed parse
 * reports code -1 and leaves the earlier configBean in place.
 */
package cn.priratra.gms.connect.config;

import cn.priratra.gms.ErrorInfo;
import cn.priratra.gms.GMSSdkContext;
import cn.priratra.gms.ResultCallback;
import cn.priratra.gms.utils.EmptyUtils;
import cn.priratra.gms.utils.OkhttpUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the tavern server list from the API server into ConstantConfigure.configBean.
 */
public class ConfigReader {
    private String appId;
    private String apiServer;

    public ConfigReader(GMSSdkContext context, String appId, String apiServer) {
        this.appId = appId;
        // A null or empty apiServer, as judged by EmptyUtils.isEmpty, falls back to
        // ConstantConfigure.API_SERVER.
        this.apiServer = EmptyUtils.isEmpty(apiServer) ? ConstantConfigure.API_SERVER : apiServer;
        OkhttpUtils.getInstance().init(context.getContext().getCacheDir().getPath());
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getServerUrl() {
        // For an appId of "app", the result is apiServer followed by /config?appId=app.
        return apiServer + "/config?appId=" + appId;
    }

    public void readConfigInfo(final ResultCallback<Void> callback) {
        OkhttpUtils.getInstance().get(getServerUrl(), new OkhttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String body) {
                ConfigBean bean = new ConfigBean();
                bean.data = new ConfigBean.Data();
                bean.data.tavernServers = new ArrayList<>();
                try {
                    // If the data object or the tavernServers array is missing, this throws, so no
                    // partial list is ever published; an empty array still yields an empty list.
                    JSONArray servers = new JSONObject(body).getJSONObject("data").getJSONArray("tavernServers");
                    for (int i = 0; i < servers.length(); i++) {
                        bean.data.tavernServers.add(servers.getString(i));
                    }
                } catch (Exception e) {
                    callback.onFailure(new ErrorInfo(-1, "config: " + e.getMessage()));
                    return;
                }
                ConstantConfigure.configBean = bean;
                callback.onSuccess(null);
            }

            @Override
            public void onFail(Exception e) {
                callback.onFailure(new ErrorInfo(-1, "config: " + e.getMessage()));
            }
        });
    }
}
