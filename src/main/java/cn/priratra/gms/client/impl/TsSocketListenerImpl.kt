package cn.priratra.gms.client.impl

import cn.priratra.gms.connect.TsSocketClientListener

/**
 * Hands the socket layer's connection-state changes to the app's GMSClientListener.
 */
internal class TsSocketListenerImpl(private val client: GMSClientImplLoginState) : TsSocketClientListener {
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        client.gmsClientProxy.listener.onConnectionStateChanged(state, reason)
    }
}
