package cn.priratra.gms.connect.bean

/**
 * 记录内部信息，用于调试
 */
internal data class ClientDebugInfo(
    val sdkVersion : String,
    val tavernSocket : TavernSocket?,
    val loginArguments : LoginArguments?,
)
