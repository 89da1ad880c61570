package cn.priratra.gms.connect.bean

/**
 * Server Config
 */
internal data class EnvConfig(
    var apiServer : String? = null,
    var logServer : String? = null,
)
