/*
 * Acknowledges a channel message with VoidResultAck's success-or-error handling.
 */
package cn.priratra.gms.channel.impl

import cn.priratra.gms.ResultCallback
import cn.priratra.gms.client.impl.VoidResultAck

internal class SendMessageAck(resultCallback: ResultCallback<Void>) : VoidResultAck(resultCallback)
