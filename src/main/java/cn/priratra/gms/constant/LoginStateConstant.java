/*
 * Holds a mask constant and the reason strings that a disconnect can carry. ConnectionTest matches
 * two of these values literally. tokenInvalid is the failure message of a login made with an empty
 * token. tokenExpired names the event awaited after a token lapses.
 */
package cn.priratra.gms.constant;

public class LoginStateConstant {
    /**
     * Keeps the plain LoginStateCallback states of a state value.
     */
    public static final int STATE_CONSTANT = 0xFF;

    // disconnect reasons sent by the server in disconnectReason
    public static final String STATE_KICK_OFF_REASON = "kickOff";
    public static final String STATE_SERVER_DISCONNECT_REASON = "serverDisconnect";
    public static final String STATE_SERVER_EXIT_REASON = "serverExit";
    public static final String STATE_SESSION_EXPIRE_REASON = "sessionExpire";
    public static final String STATE_SERVER_TOKENEXPIRED_REASON = "tokenExpired";
    public static final String STATE_SERVER_TOKENINVALED_REASON = "tokenInvalid";
    public static final String STATE_SERVER_TOKENFAIL_REASON = "tokenFail";
    public static final String STATE_SERVER_TOKEN_InvalidAppid_REASON = "invalidAppid";
    public static final String STATE_SERVER_TOKEN_InvalArgs_REASON = "invalidArgs";
    public static final String STATE_SERVER_APP_FORBIDDEN_REASON = "appForbidden";
}
