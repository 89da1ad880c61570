/*
 * Process-wide store of connection statistics: string entries in a concurrent map, plus two
 * timestamps that can only be written through their setters.
 */
package cn.priratra.gms.statistics

import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the connection statistics in memory.
 */
object CollectLogInfoWrapper {
    val commonLog = ConcurrentHashMap<String, String>()
    /**
     * Marked volatile so that a value written on one thread is visible to readers on other
     * threads.
     */
    @Volatile
    var getServersTime: Long = 0
        private set
    @Volatile
    var connectServerStartTime: Long = 0
        private set

    fun setCommonLog(key: String, value: String?) {
        // ConcurrentHashMap rejects null values, so a null value is stored as an empty string
        // instead.
        commonLog[key] = value ?: ""
    }

    fun setGetServers(ms: Long) {
        getServersTime = ms
    }

    fun setConnectServerStartStamp(ts: Long) {
        connectServerStartTime = ts
    }
}
