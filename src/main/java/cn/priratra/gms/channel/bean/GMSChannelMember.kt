/*
 * A user in a channel; equality covers both the channel id and the user id.
 */
package cn.priratra.gms.channel.bean

data class GMSChannelMember(
    val channelId: String,
    val userId: String,
)
