/*
 * Codes passed to GMSClientListener.onConnectionStateChanged: the first group is the connection
 * state and the second the reason for the change. Both groups start at 1 and overlap, so 2 means
 * CONNECTING as a state but LOGIN_SUCCESS as a reason. TsSocketClient.reconnect sends RECONNECTING
 * with INTERRUPTED before each reconnect attempt.
 */
package cn.priratra.gms.connect;

public class Connect {
    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_RECONNECTING = 4;

    public static final int CONNECTION_CHANGE_REASON_LOGINING = 1;
    public static final int CONNECTION_CHANGE_REASON_LOGIN_SUCCESS = 2;
    public static final int CONNECTION_CHANGE_REASON_LOGIN_FAILURE = 3;
    public static final int CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT = 4;
    public static final int CONNECTION_CHANGE_REASON_INTERRUPTED = 5;
    public static final int CONNECTION_CHANGE_REASON_LOGOUT = 6;
    public static final int CONNECTION_CHANGE_REASON_REMOTE_LOGIN = 7;
    public static final int CONNECTION_CHANGE_REASON_TOKEN = 8;
}
