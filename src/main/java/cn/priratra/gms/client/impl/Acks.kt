/*
 * Acknowledgement classes for requests that return no data. Each one passes the raw
 * acknowledgement arguments and its callback to TsAckResultUtils.execVoidResult, so that single
 * helper decides between success and the server's error. The subclasses add no behavior; they only
 * give each request type its own class.
 */
package cn.priratra.gms.client.impl

import cn.priratra.gms.ResultCallback
import cn.priratra.gms.connect.TSAck
import cn.priratra.gms.utils.TsAckResultUtils

/**
 * An ack whose request returns nothing: success or the server's error goes to the callback.
 */
internal open class VoidResultAck(private val resultCallback: ResultCallback<Void>) : TSAck {
    /**
     * The vararg arrives exactly as the socket library delivered it and is passed on unchanged.
     */
    override fun call(vararg args: Any?) {
        TsAckResultUtils.execVoidResult(args, resultCallback)
    }
}

internal class SendMessageToPeerAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class SetChannelAttributesAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class AddOrUpdateChannelAttributesAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class DeleteChannelAttributesByKeysAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class ClearChannelAttributesAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class SetLocalUserAttributesAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class AddOrUpdateLocalUserAttributesAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class ClearLocalUserAttributesAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)

internal class SubscribePeersOnlineStatusAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)
