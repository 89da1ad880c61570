/*
 * Holds an optional EnvConfig, which is null by default.
 */
package cn.priratra.gms.connect.bean

internal data class Options(
    val envConfig: EnvConfig? = null,
)
