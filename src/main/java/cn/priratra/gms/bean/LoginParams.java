/*
 * A mutable holder of the user id, token, timestamp and app id used for login. TsSocketClient
 * keeps the latest instance for its reconnects, and forceUpdateQuery replaces it.
 */
package cn.priratra.gms.bean;

public class LoginParams {
    private String uid;
    private String token;
    private long timeStamp;
    private String appid;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }
}
