/*
 * Handles the socket acknowledgement of a join. A non-null first argument is an error: the channel
 * returns to idle and checkResponseError reports it. An empty or null-first argument list counts
 * as success, so the channel becomes joined, starts pinging and reports null.
 */
package cn.priratra.gms.channel.impl

import cn.priratra.gms.ResultCallback
import cn.priratra.gms.channel.GMSChannel
import cn.priratra.gms.connect.TSAck
import cn.priratra.gms.utils.TsAckResultUtils

internal class JoinAck(private val channel: GMSChannelImpl, private val resultCallback: ResultCallback<Void>) : TSAck {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty() && args[0] != null) {
            channel.channelState = GMSChannel.STATE_IDEL
            TsAckResultUtils.checkResponseError(args, "join", resultCallback)
            return
        }
        channel.channelState = GMSChannel.STATE_JOINED
        channel.startPing()
        resultCallback.onSuccess(null)
    }
}
