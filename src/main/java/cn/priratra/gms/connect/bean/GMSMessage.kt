/*
 * Holds a message's text or binary buffer, its server receive time and an offline flag.
 */
package cn.priratra.gms.connect.bean

import java.nio.ByteBuffer

data class GMSMessage(
    var text: String? = null,
    var serverReceivedTs: Long=0,
    var isOfflineMessage: Boolean = false,
    var buffer: ByteBuffer? = null
)
