/*
 * One channel attribute as a key and value, compared by value.
 */
package cn.priratra.gms.channel.bean

data class GMSChannelAttribute(
    val key: String,
    val value: String,
)
