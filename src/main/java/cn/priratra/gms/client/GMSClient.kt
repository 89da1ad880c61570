/*
 * The public client API covers login and token renewal, channel creation, message creation and
 * sending, channel and user attributes, and peer online status, with results delivered through
 * ResultCallbacks. createInstance builds a GMSClientImpl, which forwards every call to an inner
 * login-state client. From the shown code, login must succeed before a channel can join, because
 * GMSChannel.join fails with -4 otherwise. The example calls logout before release.
 */
package cn.priratra.gms.client

import cn.priratra.gms.GMSSdkContext
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.SendMessageOptions
import cn.priratra.gms.bean.LoginParams
import cn.priratra.gms.channel.GMSChannel
import cn.priratra.gms.channel.GMSChannelListener
import cn.priratra.gms.channel.bean.ChannelAttributeOptions
import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.client.impl.GMSClientImpl
import cn.priratra.gms.connect.bean.ClientDebugInfo
import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.invite.InvitationManager
import cn.priratra.gms.user.GMSAttribute
import java.nio.ByteBuffer

abstract class GMSClient {
    companion object {
        @JvmStatic
        fun createInstance(context: GMSSdkContext, appId: String, listener: GMSClientListener): GMSClient {
            // Passes null Options, so no EnvConfig is supplied through this factory.
            return GMSClientImpl(context, appId, null, listener)
        }
    }

    /**
     * The result callback reports the login outcome; connection changes afterwards arrive through
     * GMSClientListener.onConnectionStateChanged.
     */
    abstract fun login(loginParams: LoginParams, result: ResultCallback<Void>)

    abstract fun logout(result: ResultCallback<Void>)

    abstract fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>)

    abstract fun release()

    /**
     * Nullable: callers must handle a missing channel, which the example does with !!.
     */
    abstract fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel?

    abstract fun createMessage(text: String): GMSMessage

    abstract fun createMessage(buffer: ByteBuffer): GMSMessage

    abstract fun createMessage(): GMSMessage

    /**
     * options.enableOfflineMessaging decides whether a message to an offline peer is kept for its
     * next login.
     */
    abstract fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions, resultCallback: ResultCallback<Void>)

    /**
     * Each channel attribute write takes ChannelAttributeOptions, whose notify flag defaults to
     * false.
     */
    abstract fun setChannelAttributes(channelId: String, list: List<GMSChannelAttribute>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    abstract fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    abstract fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    abstract fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>)

    abstract fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<List<GMSChannelAttribute>>)

    abstract fun getChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, resultCallback: ResultCallback<List<GMSChannelAttribute>>)

    abstract fun getChannelMemberCount(channelIds: List<String>, resultCallback: ResultCallback<Map<String, Int>>)

    abstract fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>)

    abstract fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>)

    abstract fun deleteLocalUserAttributesByKeys(attributeKeys: List<String>, resultCallback: ResultCallback<Void>)

    abstract fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>)

    abstract fun getUserAttributes(userId: String, resultCallback: ResultCallback<List<GMSAttribute>>)

    abstract fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>, resultCallback: ResultCallback<List<GMSAttribute>>)

    abstract fun getPeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>)

    abstract fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>, resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>)

    abstract fun subscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>)

    abstract fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>)

    /**
     * This query yields Boolean values, while pushed status changes reach
     * GMSClientListener.onPeersOnlineStatusChanged as Int values.
     */
    abstract fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Map<String, Boolean>>)

    abstract fun subscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>)

    abstract fun unsubscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>)

    abstract fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<Set<String>>)

    /**
     * Nullable, so a client may have no invitation manager.
     */
    abstract fun getGMSCallManager(): InvitationManager?

    internal abstract fun getDebugInfo(): ClientDebugInfo
}
