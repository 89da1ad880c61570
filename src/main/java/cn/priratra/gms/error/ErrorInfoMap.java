/*
 * Labels for requests whose ack errors get logged. TsAckResultUtils.reportError writes the label
 * between "ack error" and the error itself, for example GetChannelMembersError.
 */
package cn.priratra.gms.error;

/**
 * Names of the requests whose errors are logged, passed to TsAckResultUtils.
 */
public class ErrorInfoMap {
    public static final String TYPE_GetChannelMembersError = "GetChannelMembersError";
    public static final String TYPE_GetChannelMemberCountError = "GetChannelMemberCountError";
    public static final String TYPE_deleteLocalUserAttributesByKeys = "deleteLocalUserAttributesByKeys";
    public static final String TYPE_getUserAttributes = "getUserAttributes";
    public static final String TYPE_getUserAttributesByKeys = "getUserAttributesByKeys";
    public static final String TYPE_SubscribePeersAttrs = "SubscribePeersAttrs";
}
