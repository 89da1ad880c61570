/*
 * Open pass-through callback that forwards success and failure unchanged; subclasses can override
 * either method to add work before delegating.
 */
package cn.priratra.gms.statistics.proxy

import cn.priratra.gms.ErrorInfo
import cn.priratra.gms.ResultCallback

open class ResultCallBackImpl<T>(private val callback: ResultCallback<T>) : ResultCallback<T> {
    override fun onSuccess(responseInfo: T?) {
        callback.onSuccess(responseInfo)
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        callback.onFailure(errorInfo)
    }
}
