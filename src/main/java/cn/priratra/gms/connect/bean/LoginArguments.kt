/*
 * Groups the user id, token and timestamp for login; each may be null.
 */
package cn.priratra.gms.connect.bean

internal data class LoginArguments(
    val userId: String?,
    val token: String?,
    val timestamp: Number?,
)
