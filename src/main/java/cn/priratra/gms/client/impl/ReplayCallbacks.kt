/*
 * Callbacks for state the client restores after reconnecting. They only log, success at info level
 * and failure at error level with the ErrorInfo, tagged with the replay name. The app receives
 * nothing from them. Each of the three subclasses just fixes its tag.
 */
package cn.priratra.gms.client.impl

import cn.priratra.gms.ErrorInfo
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.utils.LogUtils

/**
 * Logs the outcome of a state replayed after a reconnect.
 */
internal open class ReplayCallback(private val client: GMSClientImplLoginState, private val replay: String) : ResultCallback<Void> {
    override fun onSuccess(responseInfo: Void?) {
        LogUtils.i(replay, "success", client)
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        LogUtils.e(replay, "fail", client, errorInfo)
    }
}

internal class resubscribePeersOnlineStatusCallback(client: GMSClientImplLoginState) : ReplayCallback(client, "resubscribePeersOnlineStatus")

internal class resubscribePeersAttrStatusCallback(client: GMSClientImplLoginState) : ReplayCallback(client, "resubscribePeersAttrStatus")

internal class resetUserAttributesCallback(client: GMSClientImplLoginState) : ReplayCallback(client, "resetUserAttributes")
