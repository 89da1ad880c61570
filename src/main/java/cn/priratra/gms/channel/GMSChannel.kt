/*
 * Base class of a channel handle. Its public join, leave, sendMessage and getMembers hand off to
 * abstract Impl methods of a subclass. join first checks the shared UserModel and fails at once
 * with code -4 when it is not logged in. release stops the subclass and then removes this object
 * from the login client's channel list.
 */
package cn.priratra.gms.channel

import cn.priratra.gms.ErrorInfo
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.client.impl.GMSClientImplLoginState
import cn.priratra.gms.connect.UserModel
import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.statistics.CollectLogInfoWrapper

abstract class GMSChannel internal constructor(
    val channelId: String,
    val listener: GMSChannelListener,
    private val loginClient: GMSClientImplLoginState,
    private val userModelInfo: UserModel,
) {
    companion object {
        const val STATE_IDEL = 0
        const val STATE_DISCONNECTED = 1
        const val STATE_JOINING = 2
        const val STATE_JOINED = 3
    }

    /**
     * Volatile because JoinAck writes it from a socket acknowledgement: STATE_JOINED on success,
     * STATE_IDEL on an error.
     */
    @Volatile
    var channelState = STATE_IDEL
    private var logInfoWrapper: CollectLogInfoWrapper? = null

    fun setLogInfoWrapper(logInfoWrapper: CollectLogInfoWrapper) {
        this.logInfoWrapper = logInfoWrapper
    }

    fun join(resultCallback: ResultCallback<Void>) {
        // The check runs before joinImpl, so no request is sent while logged out and the callback
        // gets -4 synchronously.
        if (!userModelInfo.isLogin()) {
            resultCallback.onFailure(ErrorInfo(-4, "JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN"))
            return
        }
        joinImpl(resultCallback)
    }

    fun leave(resultCallback: ResultCallback<Void>) = leaveImpl(resultCallback)

    fun sendMessage(message: GMSMessage, resultCallback: ResultCallback<Void>) = sendMessageImpl(message, resultCallback)

    fun getMembers(resultCallback: ResultCallback<List<String>>) = getChannelMembersImpl(resultCallback)

    /**
     * Stops the channel's events and drops it from its client, so createChannel makes a new one.
     */
    fun release() {
        releaseImpl()
        // The === comparison removes this exact object only, even if another entry were equal by
        // equals.
        loginClient.gmsChannelsList.removeAll { it === this }
    }

    abstract fun getId(): String

    protected abstract fun joinImpl(resultCallback: ResultCallback<Void>)

    protected abstract fun leaveImpl(resultCallback: ResultCallback<Void>)

    protected abstract fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>)

    protected abstract fun getChannelMembersImpl(resultCallback: ResultCallback<List<String>>)

    protected abstract fun releaseImpl()
}
