/*
 * Options for channel attribute writes; notify defaults to false.
 */
package cn.priratra.gms.channel.bean

data class ChannelAttributeOptions(
    val notify: Boolean = false,
)
