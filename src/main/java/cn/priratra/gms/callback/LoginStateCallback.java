/*
 * These are the state codes TsSocketClient passes, together with a reason string, to every
 * registered callback.
 */
package cn.priratra.gms.callback;

public interface LoginStateCallback {
    int STATE_IDEL = 0;
    int STATE_LOGINED = 1;
    int STATE_RECONNECT_SUCCESS = 2;
    int STATE_DISCONNECT = 3;
    int STATE_LOGIN_Failed = 4;

    void onStateChange(int state, String info);
}
