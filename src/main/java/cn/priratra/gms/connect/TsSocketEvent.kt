/*
 * Gathers the string names of socket events in one object, so senders and handlers share the same
 * text instead of repeating literals. The lower camel-case values come first, then a block that
 * starts with a capital letter, then a nested object of integer result codes. The strings are
 * plain val, not const val, so they are read through the object at runtime.
 */
package cn.priratra.gms.connect

internal object TsSocketEvent {
    val CALL_JOIN = "join"
    val LEAVE = "leave"

    val LOGIN_SUCCESS = "loginSuccess"

    val SET_CHANNEL_ATTRIBUTES = "setChannelAttributes"
    val ADD_OR_UPDATE_CHANNEL_ATTRIBUTES = "addOrUpdateChannelAttributes"
    val DELETE_CHANNEL_ATTRIBUTES_BY_KEYS = "deleteChannelAttributesByKeys"
    val CLEAR_CHANNEL_ATTRIBUTES = "clearChannelAttributes"
    val GET_CHANNEL_ATTRIBUTES = "getChannelAttributes"
    val GET_CHANNEL_ATTRIBUTES_BY_KEYS = "getChannelAttributesByKeys"
    val SEND_CHANNEL_MESSAGE = "sendChannelMessage"
    val SEND_MESSAGE_TO_PEER = "sendMessageToPeer"
    val GET_CHANNEL_MEMBER_COUNT = "getChannelMemberCount"
    val GET_CHANNEL_MEMBERS = "getChannelMembers"
    /**
     * The property name and the string differ: the value is channelHeartbeat, so search for that
     * text when tracing traffic.
     */
    val CHANNEL_PING = "channelHeartbeat"
    val SET_LOCAL_USER_ATTRIBUTES = "setLocalUserAttributes"
    val ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES = "addOrUpdateLocalUserAttributes"
    val DELETE_LOCAL_USER_ATTRIBUTES_BY_KEYS = "deleteLocalUserAttributesByKeys"
    val CLEAR_LOCAL_USER_ATTRIBUTES = "clearLocalUserAttributes"
    val GET_USER_ATTRIBUTES = "getUserAttributes"
    val GET_USER_ATTRIBUTES_BY_KEYS = "getUserAttributesByKeys"

    val QUERY_PEERS_ONLINE_STATUS = "queryPeersOnlineStatus"
    val SUBSCRIBE_PEERS_ONLINE_STATUS = "subscribePeersOnlineStatus"
    val UN_SUBSCRIBE_PEERS_ONLINE_STATUS = "unsubscribePeersOnlineStatus"

    val SUBSCRIBE_PEERS_USER_ATTRIBUTES = "subscribePeersUserAttributes"
    val UN_SUBSCRIBE_PEERS_USER_ATTRIBUTES = "unsubscribePeersUserAttributes"

    val GET_PEERS_USER_ATTRIBUTES = "getPeersUserAttributes"
    val GET_PEERS_USER_ATTRIBUTES_BY_KEYS = "getPeersUserAttributesByKeys"
    val QUERY_PEERS_BY_SUBSCRIPTION_OPTION = "queryPeersBySubscriptionOption"

    val INVITATION_OP = "invitationOp"

    val DISCONNECT_REASON = "disconnectReason"

    /**
     * From here on the values start with a capital letter, unlike those above; keep each spelling
     * exactly as written.
     */
    val MEMBER_JOINED = "MemberJoined"
    val MEMBER_LEFT = "MemberLeft"
    /**
     * Unlike its neighbours, this property has the same spelling as its value rather than upper
     * snake case.
     */
    val ChannelMemberCount = "ChannelMemberCount"
    val CHANNEL_ATTRIBUTES_UPDATED = "ChannelAttributesUpdated"
    val CHANNEL_MESSAGE_RECEIVED = "ChannelMessageReceived"
    val PEERS_ONLINE_STATUS_CHANGED = "PeersOnlineStatusChanged"
    val MESSAGE_TO_PEER_RECEIVED = "MessageToPeerReceived"
    val PEERS_ATTRIBUTES_CHANGED = "PeersUserAttributesChanged"
    val INVITATION_NOTIFY = "InvitationNotify"

    /**
     * These are const val integers, so they can serve as when branches. The values are not
     * consecutive (0, 1, 6), so compare against the names, not a range.
     */
    object GetPeersUserAttributesResultCode {
        const val SUCCESS = 0
        const val FAIL = 1
        const val NOT_FOUND = 6
    }
}
