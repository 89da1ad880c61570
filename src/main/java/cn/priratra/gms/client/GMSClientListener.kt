/*
 * These are the client-level events. TsSocketListenerImpl forwards socket connection-state changes
 * to onConnectionStateChanged, using the state and reason codes in Connect.
 */
package cn.priratra.gms.client

import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.user.GMSAttributeWithState

interface GMSClientListener {
    fun onConnectionStateChanged(state: Int, reason: Int)

    fun onMessageReceived(message: GMSMessage, peerId: String)

    fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>)

    fun onPeersUserAttributesChanged(peersAttributes: Map<String, List<GMSAttributeWithState>>)

    fun onTokenExpired()
}
