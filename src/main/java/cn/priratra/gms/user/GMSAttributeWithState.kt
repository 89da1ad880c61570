/*
 * Attribute change entry; a deleted key arrives with isDeleted true and an empty value.
 */
package cn.priratra.gms.user

data class GMSAttributeWithState(
    val key: String,
    val value: String,
    val isDeleted: Boolean = false,
)
