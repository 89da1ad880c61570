/*
 * Key-value user attribute; data-class equality lets tests compare attribute lists directly.
 */
package cn.priratra.gms.user

data class GMSAttribute(
    val key: String,
    val value: String,
)
