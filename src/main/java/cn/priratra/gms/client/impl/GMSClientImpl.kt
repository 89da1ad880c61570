/*
 * This public client wraps a GMSClientImplLoginState, created during construction, and forwards
 * each API call to it with the same arguments and callback. Result delivery, threading and error
 * codes are therefore those of the inner client. The init block links the inner client back to
 * this wrapper through gmsClientProxy and gives it the shared CollectLogInfoWrapper object. state
 * is a volatile flag that only updateState changes; nothing in this class reads it.
 */
package cn.priratra.gms.client.impl

import cn.priratra.gms.GMSSdkContext
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.SendMessageOptions
import cn.priratra.gms.bean.LoginParams
import cn.priratra.gms.channel.GMSChannel
import cn.priratra.gms.channel.GMSChannelListener
import cn.priratra.gms.channel.bean.ChannelAttributeOptions
import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.client.GMSClient
import cn.priratra.gms.client.GMSClientListener
import cn.priratra.gms.connect.bean.ClientDebugInfo
import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.connect.bean.Options
import cn.priratra.gms.invite.InvitationManager
import cn.priratra.gms.statistics.CollectLogInfoWrapper
import cn.priratra.gms.user.GMSAttribute
import java.nio.ByteBuffer

/**
 * The public client: hands every call to its GMSClientImplLoginState.
 */
internal class GMSClientImpl(context: GMSSdkContext, appId: String, options: Options?, val listener: GMSClientListener) : GMSClient() {
    /**
     * Declared before the init block, and Kotlin runs property initializers and init blocks in
     * source order, so the inner client exists by the time init uses it.
     */
    private val client = GMSClientImplLoginState(context, appId, options, listener)

    /**
     * True while a login is connected or being restored.
     */
    @Volatile
    var state = false
        /**
         * The private setter leaves updateState as the only way other classes can change the flag.
         */
        private set

    init {
        // TsSocketListenerImpl reaches the app's listener through client.gmsClientProxy.listener,
        // so connection-state events depend on this back-reference being set here.
        client.gmsClientProxy = this
        // Assigns the CollectLogInfoWrapper object itself, so every client shares the same
        // instance.
        client.logInfoWrapper = CollectLogInfoWrapper
    }

    fun updateState(state: Boolean) {
        this.state = state
    }

    /**
     * The outcome arrives later through result; the call itself returns whatever the inner login
     * returns.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) = client.login(loginParams, result)

    override fun logout(result: ResultCallback<Void>) = client.logout(result)

    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) = client.renewToken(params, resultCallback)

    /**
     * Releases the inner client only; GMSChannel.release separately removes a channel from that
     * client's list.
     */
    override fun release() = client.release()

    /**
     * A null from the inner client passes through unchanged to the caller.
     */
    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel? = client.createChannel(channelId, listener)

    override fun createMessage(text: String): GMSMessage = client.createMessage(text)

    override fun createMessage(buffer: ByteBuffer): GMSMessage = client.createMessage(buffer)

    override fun createMessage(): GMSMessage = client.createMessage()

    /**
     * The options object goes through as given, so enableOfflineMessaging is read by the inner
     * client.
     */
    override fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions, resultCallback: ResultCallback<Void>) =
        client.sendMessageToPeer(peerId, message, options, resultCallback)

    override fun setChannelAttributes(channelId: String, list: List<GMSChannelAttribute>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        client.setChannelAttributes(channelId, list, options, resultCallback)

    override fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        client.addOrUpdateChannelAttributes(channelId, gmsChannelAttribute, options, resultCallback)

    override fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        client.deleteChannelAttributesByKeys(channelId, attributeKeys, options, resultCallback)

    override fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        client.clearChannelAttributes(channelId, options, resultCallback)

    override fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<List<GMSChannelAttribute>>) =
        client.getChannelAttributes(channelId, resultCallback)

    override fun getChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, resultCallback: ResultCallback<List<GMSChannelAttribute>>) =
        client.getChannelAttributesByKeys(channelId, attributeKeys, resultCallback)

    override fun getChannelMemberCount(channelIds: List<String>, resultCallback: ResultCallback<Map<String, Int>>) =
        client.getChannelMemberCount(channelIds, resultCallback)

    override fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) = client.setLocalUserAttributes(attrs, resultCallback)

    override fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) =
        client.addOrUpdateLocalUserAttributes(attrs, resultCallback)

    override fun deleteLocalUserAttributesByKeys(attributeKeys: List<String>, resultCallback: ResultCallback<Void>) =
        client.deleteLocalUserAttributesByKeys(attributeKeys, resultCallback)

    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) = client.clearLocalUserAttributes(resultCallback)

    override fun getUserAttributes(userId: String, resultCallback: ResultCallback<List<GMSAttribute>>) = client.getUserAttributes(userId, resultCallback)

    override fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>, resultCallback: ResultCallback<List<GMSAttribute>>) =
        client.getUserAttributesByKeys(userId, attributeKeys, resultCallback)

    override fun getPeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>) =
        client.getPeersUserAttributes(userIds, resultCallback)

    override fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>, resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>) =
        client.getPeersUserAttributesByKeys(userIds, keys, resultCallback)

    override fun subscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        client.subscribePeersUserAttributes(userIds, resultCallback)

    override fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        client.unSubscribePeersUserAttributes(userIds, resultCallback)

    override fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Map<String, Boolean>>) =
        client.queryPeersOnlineStatus(userIds, resultCallback)

    override fun subscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        client.subscribePeersOnlineStatus(userIds, resultCallback)

    override fun unsubscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        client.unsubscribePeersOnlineStatus(userIds, resultCallback)

    override fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<Set<String>>) =
        client.queryPeersBySubscriptionOption(state, resultCallback)

    /**
     * May return null, exactly as the inner client does.
     */
    override fun getGMSCallManager(): InvitationManager? = client.getGMSCallManager()

    /**
     * Internal, so debug details are not part of the public API.
     */
    override fun getDebugInfo(): ClientDebugInfo = client.getDebugInfo()
}
