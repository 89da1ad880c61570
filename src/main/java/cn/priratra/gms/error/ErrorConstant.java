/*
 * Pairs numeric error codes with message strings for peer messages, channel messages and parameter
 * mismatches. Every message string here equals its own constant's name, and the tests compare
 * failure messages against these texts. The codes group by hundreds: 1xx for peer, 2xx for channel
 * and 3xx for parameters.
 */
package cn.priratra.gms.error;

public class ErrorConstant {
    public static final int PEER_MESSAGE_ERR_INVALID_MESSAGE_CODE = 101;
    public static final String PEER_MESSAGE_ERR_INVALID_MESSAGE = "PEER_MESSAGE_ERR_INVALID_MESSAGE";
    public static final int PEER_MESSAGE_ERR_OVERLIMIT = 102;
    public static final String PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE = "PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE";

    public static final int CHANNEL_MESSAGE_ERR_INVALID_MESSAGE_CODE = 201;
    public static final String CHANNEL_MESSAGE_ERR_INVALID_MESSAGE = "CHANNEL_MESSAGE_ERR_INVALID_MESSAGE";
    public static final int CHANNEL_MESSAGE_ERR_OVERLIMIT = 202;
    public static final String CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE = "CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE";

    /**
     * This one has no numeric partner; ChannelTest expects it when 33 channel ids are asked for in
     * one call.
     */
    public static final String GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT = "GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT";

    public static final int PARAMS_NOT_MATCH_CODE = 301;
    public static final String PARAMS_NOT_MATCH_REASON = "PARAMS_NOT_MATCH_REASON";
}
