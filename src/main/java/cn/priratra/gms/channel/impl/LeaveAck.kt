package cn.priratra.gms.channel.impl

import cn.priratra.gms.connect.TSAck

/**
 * leave reports success before the server answers, so the answer is not read.
 */
internal object LeaveAck : TSAck {
    override fun call(vararg args: Any?) {
    }
}
