/*
 * Value holder for the API server, the tavern server and the socket id, each nullable.
 */
package cn.priratra.gms.connect.bean

internal data class TavernSocket(
    val apiServer: String?,
    val tavernServer: String?,
    val socketId: String?,
)
