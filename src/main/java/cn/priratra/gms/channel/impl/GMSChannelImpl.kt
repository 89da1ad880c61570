/*
 * Implements one channel on top of a shared socket client: join, leave, send and member queries go
 * out as socket events with ack callbacks, and pushed socket events come back as listener calls
 * for this channel only. Event handlers are registered at construction, each tagged with the
 * channel id, and stay registered until releaseImpl removes them by that tag. The class also
 * watches login state. A disconnect sets disConnect so new operations fail fast and marks a joined
 * channel as disconnected. A reconnect success rejoins that channel through joinImpl. Outbound
 * calls hold channelRwl and inbound dispatch holds callBackRwl.
 */
package cn.priratra.gms.channel.impl

import cn.priratra.gms.ErrorInfo
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.callback.LoginStateCallback
import cn.priratra.gms.channel.GMSChannel
import cn.priratra.gms.channel.GMSChannelListener
import cn.priratra.gms.channel.MemberLeftReason
import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.channel.bean.GMSChannelMember
import cn.priratra.gms.client.impl.GMSClientImplLoginState
import cn.priratra.gms.connect.EventInterface
import cn.priratra.gms.connect.TSAck
import cn.priratra.gms.connect.TsSocketClient
import cn.priratra.gms.connect.TsSocketEvent
import cn.priratra.gms.connect.UserModel
import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.error.ErrorConstant
import cn.priratra.gms.error.ErrorInfoMap
import cn.priratra.gms.utils.ByteBufferUtils
import cn.priratra.gms.utils.EmptyUtils
import cn.priratra.gms.utils.JsonObjectUtils
import cn.priratra.gms.utils.LogUtils
import cn.priratra.gms.utils.TsAckResultUtils
import java.nio.ByteBuffer
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONObject

/**
 * Hands channelId, listener, loginClient and userModelInfo to GMSChannel and keeps tsSocketClient
 * here for every send and event registration; as a LoginStateCallback it is registered with that
 * same client in initSocketEvent.
 */
internal class GMSChannelImpl( channelId: String, listener: GMSChannelListener, loginClient: GMSClientImplLoginState, tsSocketClient: TsSocketClient,userModelInfo: UserModel) : GMSChannel(channelId, listener, loginClient,userModelInfo), LoginStateCallback {

    // 频道操作可重入锁
    private val channelRwl = ReentrantLock()
    // 回调可重入锁
    private var callBackRwl = ReentrantLock()

    /**
     * Null until the first startPing; each startPing cancels the previous timer and replaces it.
     */
    private var pingTimer: Timer?  = null

    private var tsSocketClient = tsSocketClient

    /**
     * 32768, used both as a character limit for text and as a byte limit for binary payloads.
     */
    private val SEND_TEXT_LIMIT = 1024 * 32

    /**
     * A lambda, so the comparison reads channelState at the moment it is invoked and follows later
     * state changes.
     */
    var allowRejoined = {channelState <= STATE_DISCONNECTED}

    /**
     * getId delegates to this lambda; every event handler compares incoming channel ids against
     * its result.
     */
    val getChannelId = { this.channelId}

    /**
     * Handlers are active from construction, before any join has succeeded.
     */
    init {
        // socket 事件注册
        initSocketEvent()
    }

    /**
     * Validates the id and the connection, marks the channel as joining and sends CALL_JOIN; the
     * join outcome is handled by JoinAck, which gets both this channel and the caller's callback.
     * onStateChange also calls this to rejoin after reconnecting.
     */
    override fun joinImpl(resultCallback: ResultCallback<Void>) {
        // An empty id fails with -5 before the lock is taken.
        if (EmptyUtils.isEmpty(channelId)) {
            resultCallback.onFailure(ErrorInfo(-5, "CHANNEL_ID_NOT_EMPTY"))
            return
        }

        // 检查断网情况
        if (disConnect) {
            // While disConnect is true the join fails with -6 and nothing is sent.
            resultCallback.onFailure(ErrorInfo(-6, "JOIN_CHANNEL_TIMEOUT"))
            return
        }

        channelRwl.lock()

        val obj = JsonObjectUtils.putParams(mutableMapOf("channelId" to channelId))

        // Set before sending, so the state reads joining while the request is outstanding.
        channelState = STATE_JOINING


        tsSocketClient.sendSocketMsg(TsSocketEvent.CALL_JOIN, obj, JoinAck(this, resultCallback))


         channelRwl.unlock()
    }

    /**
     * Keeps at most one ping loop per channel by cancelling any earlier timer before creating a
     * new one. The first ping fires immediately, then one every 2000 ms, each carrying channelId
     * and the current timestamp.
     */
    fun startPing() {

        if (pingTimer != null) {
            pingTimer!!.cancel()
            pingTimer!!.purge()
        }

        pingTimer = Timer()

        // Created once and shared by every run, so each run overwrites the previous timestamp on
        // the same object.
        val json = JSONObject()
        json.put("channelId", channelId)

        // Delay 0 and period 1000 * 2 = 2000 ms.
        pingTimer?.schedule(object : TimerTask() {
            override fun run() {
                // ping 上报
                json.put("timestamp", System.currentTimeMillis())
                tsSocketClient.sendSocketMsg(TsSocketEvent.CHANNEL_PING, json, object : TSAck {

                    // Ping replies are ignored.
                    override fun call(it: Array<out Any>) {
                    }
                })
            }
        }, 0, 1000 * 2)

    }

    /**
     * Cancels the timer but keeps the reference; cancelling a java.util.Timer again has no effect,
     * so a later startPing or stopPing is harmless.
     */
    fun stopPing() {
        if (pingTimer != null) {
            pingTimer!!.cancel()
            pingTimer!!.purge()
        }
    }

    /**
     * Reports success to the caller before LEAVE is even sent, so the server's reply through
     * LeaveAck cannot change the result. Socket event handlers stay registered; only releaseImpl
     * removes them.
     */
    override fun leaveImpl(resultCallback: ResultCallback<Void>) {

        stopPing()

        // Rejoin in onStateChange only happens from STATE_DISCONNECTED, and here the state becomes
        // STATE_IDEL instead.
        channelState = STATE_IDEL

        resultCallback.onSuccess(null)


        channelRwl.lock()

        val obj = JsonObjectUtils.putParams(mutableMapOf("channelId" to channelId))

        tsSocketClient.sendSocketMsg(TsSocketEvent.LEAVE, obj, LeaveAck)

        channelRwl.unlock()

    }





    /**
     * Non-empty text takes precedence and is sent as "text"; otherwise the buffer is sent as
     * "binary". The payload is {channelId, content, option}, where option wraps isOfflineMessage
     * as {"option": value}. Unlike joinImpl, the lock is released before the send, and the result
     * arrives through SendMessageAck.
     */
    override  fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>) {

        // 频道id合法性
        if (EmptyUtils.isEmpty(channelId)) {
            // An empty id returns here without invoking the callback.
            return
        }

        // 检查断网情况
        if (disConnect) {
            resultCallback.onFailure(ErrorInfo( -1,"CHANNEL_MESSAGE_ERR_TIMEOUT"))
            return
        }

        channelRwl.lock()

        // flip makes limit equal to the number of bytes written, so the checks below measure the
        // payload. Before the bytes are copied the position goes back to the limit, so the same
        // message can be sent again.
        gmsMessage.buffer?.flip()

        // Example: text "hi" gives {"text":"hi"}; empty text with 10 bytes written to the buffer
        // gives a limit of 10 after flip and a 10-byte "binary" array.
        val contentMap = if (EmptyUtils.isEmpty(gmsMessage.text)) {
            // A null buffer or one with nothing written fails as an invalid message; every early
            // return in this block unlocks first.
            if (gmsMessage.buffer == null || gmsMessage.buffer!!.limit() <= 0) {
                resultCallback.onFailure(
                    ErrorInfo(
                        ErrorConstant.CHANNEL_MESSAGE_ERR_INVALID_MESSAGE_CODE,
                        ErrorConstant.CHANNEL_MESSAGE_ERR_INVALID_MESSAGE
                    )
                )
                channelRwl.unlock()
                return
            }

            // The limit is inclusive: a limit of 32768 passes and 32769 fails.
            if (gmsMessage.buffer!!.limit() > SEND_TEXT_LIMIT) {
                resultCallback.onFailure(
                    ErrorInfo(
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT,
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE
                    )
                )

                channelRwl.unlock()
                return
            }

            gmsMessage.buffer!!.position(gmsMessage.buffer!!.limit())
            // copyOf(limit) takes the first limit bytes of the backing array, so the copy contains
            // exactly the written payload.
            JsonObjectUtils.putParams(mutableMapOf("binary" to gmsMessage.buffer!!.array().copyOf(gmsMessage.buffer!!.limit())))
        } else {

            // String length counts UTF-16 chars, not encoded bytes.
            if (gmsMessage.text!!.length > SEND_TEXT_LIMIT){
                resultCallback.onFailure(
                    ErrorInfo(
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT,
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE
                    )
                )

                channelRwl.unlock()
                return
            }

            JsonObjectUtils.putParams(mutableMapOf("text" to (gmsMessage.text ?: "")))
        }

        // 是否为离线消息
        val optionMap = JsonObjectUtils.putParams(mutableMapOf("option" to gmsMessage.isOfflineMessage))

        val json = JsonObjectUtils.putParams(
            mutableMapOf(
                "channelId" to channelId,
                "content" to contentMap,
                "option" to optionMap
            )
        )

        // The send and its ack run outside channelRwl.
        channelRwl.unlock()


        tsSocketClient.sendSocketMsg(TsSocketEvent.SEND_CHANNEL_MESSAGE, json, SendMessageAck( resultCallback))

    }

    /**
     * Returns the constructor's channelId through the getChannelId lambda.
     */
    override    fun getId(): String {
        return getChannelId()
    }

   /**
    * Only unregisters the socket listeners; it does not stop the ping timer or change
    * channelState.
    */
   override fun releaseImpl() {
        channelRwl.lock() //加锁

        // 清除socket事件
        clearSocketEvent()

        channelRwl.unlock() //释放锁
    }


    /**
     * Sends GET_CHANNEL_MEMBERS. The ack runs under callBackRwl, lets checkResponseError handle
     * error replies, and otherwise turns the "members" array in element 1 of the reply into a list
     * of user ids.
     */
    override fun getChannelMembersImpl(resultCallback: ResultCallback<List<String>>) {
        // 频道id合法性
        if (EmptyUtils.isEmpty(channelId)) {
            return
        }

        // 检查断网情况
        if (disConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "GET_MEMBERS_ERR_TIMEOUT"))
            return
        }

        channelRwl.lock()

        val json = JsonObjectUtils.putParams(
            mutableMapOf("channelId" to channelId)
        )

        // channelRwl is held only while this call is made; the ack may run later, under
        // callBackRwl alone.
        tsSocketClient.sendSocketMsg(TsSocketEvent.GET_CHANNEL_MEMBERS, json, object : TSAck {
            override fun call(it: Array<out Any>) {

                callBackRwl.lock()
                if (TsAckResultUtils.checkResponseError(it,ErrorInfoMap.TYPE_GetChannelMembersError,resultCallback)) {
                    callBackRwl.unlock()
                    return
                }

                val obj = it[1] as JSONObject

                val members: MutableList<String> = ArrayList()
                // A reply with no "members" key, such as {}, yields an empty list rather than a
                // failure.
                if (!obj.has("members")) {
                    resultCallback.onSuccess(members)
                    callBackRwl.unlock()
                    return
                }

                val arr = obj.optJSONArray("members")

                for (index in 0 until arr.length()) {
                    val userId = arr.optString(index)
                    // index always equals the current list size, so this appends in order:
                    // ["a","b"] becomes [a, b].
                    members.add(index, userId)
                }
                resultCallback.onSuccess(members)

                callBackRwl.unlock()
            }
        })


        channelRwl.unlock()

    }

    /** 以下是socket事件相关处理 */

    /**
     * 初始化socket事件，根据相应的消息提示执行正确的回调
     */
    private fun initSocketEvent() {

        // 连接情况更新
        tsSocketClient.registerLoginStateListener(this)


        // 频道用户入会
        tsSocketClient.registerEventListener(TsSocketEvent.MEMBER_JOINED, object : EventInterface(channelId) {
            // Every handler below reads element 0 as a JSON object. EventInterface is built with
            // channelId as its tag, which is what removeEventListenerByTag matches later.
            override operator fun invoke(obj: Array<out Any>) {

                callBackRwl.lock()

                val responseJson = obj.get(0) as JSONObject

                val channelId = responseJson.optString("channelId")

                // 广播分频道到达
                if (EmptyUtils.isEmpty(channelId)) {
                    callBackRwl.unlock()
                    return
                }

                if (channelId == getId()) {
                    val userId = responseJson.optString("userId")
                    // 进行分发
                    listener.onMemberJoined( GMSChannelMember(channelId, userId))
                    LogUtils.i("channel_member_joined" , channelId, userId)
                }

                callBackRwl.unlock()

            }
        })

        // 频道用户离开
        tsSocketClient.registerEventListener(TsSocketEvent.MEMBER_LEFT, object : EventInterface(channelId) {
            // Maps the reason string to a MemberLeftReason. A missing reason, which optString
            // returns as "", or any unmatched value becomes Unknown.
            override operator fun invoke(obj: Array<out Any>) {

                callBackRwl.lock()

                val responseJson = obj.get(0) as JSONObject

                val channelId = responseJson.optString("channelId")

                // 广播分频道到达
                if (channelId == getId()) {

                    val userId = responseJson.optString("userId")
                    val reason = responseJson.optString("reason")

                    LogUtils.i("channel_member_left" , channelId, userId)

                    // 进行分发
                    if (reason == MemberLeftReason.Disconnect.reason) {
                        listener.onMemberLeft(
                             GMSChannelMember(channelId, userId),
                            MemberLeftReason.Disconnect
                        )
                    } else if (reason == MemberLeftReason.Quit.reason) {
                        // 主动退出
                        listener.onMemberLeft(
                             GMSChannelMember(channelId, userId),
                            MemberLeftReason.Quit
                        )
                    } else {
                        listener.onMemberLeft(
                             GMSChannelMember(channelId, userId),
                            MemberLeftReason.Unknown
                        )
                    }

                }
                callBackRwl.unlock()

            }
        })

        // 频道消息更新
        tsSocketClient.registerEventListener(TsSocketEvent.CHANNEL_MESSAGE_RECEIVED, object : EventInterface(channelId) {
            // The channel and user ids come from the "from" object. If "from" is missing,
            // channelId is null, the nullable equals returns false, and the event is ignored.
            override operator fun invoke(obj: Array<out Any>) {

                callBackRwl.lock()

                val responseJson = obj.get(0) as JSONObject

                LogUtils.i("channel_message_received" , responseJson)

                val channelObj = responseJson.optJSONObject("from")

                // 分频道到达
                val channelId = channelObj?.optString("channelId")

                // 广播分频道到达
                if (channelId.equals(getId())) {

                    val contentObj = responseJson.optJSONObject("content")

                    // optLong gives 0 when the timestamp is absent.
                    val serverTime = responseJson.optLong("serverReceivedTs")

                    val userId = channelObj?.optString("userId")

                    // Empty string when "text" is absent, and null when "content" is missing.
                    val msgTxt = contentObj?.optString("text")
                    var msgBinary:ByteBuffer? = null
                    val binary = contentObj?.opt("binary")

                    // Binary content is delivered only when the value is a ByteArray. Example: a
                    // 5-byte array is copied in, and flip leaves position 0 and limit 5, ready to
                    // read.
                    if(binary is ByteArray){
                        msgBinary =  ByteBufferUtils.getFixSizeByteBuffer(binary.size)
                        msgBinary.put(binary)
                        msgBinary.flip()
                    }

                    // 进行分发
                    listener.onMessageReceived(
                         GMSMessage(msgTxt, serverTime, buffer = msgBinary),
                         GMSChannelMember(channelId!!, userId!!)
                    )

                }

                callBackRwl.unlock()

            }
        })

        // 频道属性更新事件
        tsSocketClient.registerEventListener(TsSocketEvent.CHANNEL_ATTRIBUTES_UPDATED, object : EventInterface(channelId) {
            // Copies the "attributes" object into a LinkedHashMap in key-iteration order, then
            // into a list of GMSChannelAttribute. An empty object yields an empty list, but if
            // "attributes" is missing the listener is not called.
            override operator fun invoke(obj: Array<out Any>) {

                callBackRwl.lock()

                val responseJson = obj.get(0) as JSONObject

                // 广播分频道到达
                val channelId = responseJson.getString("channelId")

                if (getId() == channelId) {
                    val attributes = responseJson.optJSONObject("attributes")

                   val attributesKeys = attributes?.keys()

                    if (attributesKeys != null) {
                        val attributesMap: MutableMap<String, String> = LinkedHashMap()
                        while (attributesKeys.hasNext()) {
                            val key = attributesKeys.next()
                            val value = attributes.getString(key)
                            attributesMap[key] = value
                        }
                        val attributeList: MutableList<GMSChannelAttribute> = ArrayList()
                        for (entry in attributesMap) {
                            attributeList.add(GMSChannelAttribute(entry.key, entry.value))
                        }
                        LogUtils.i("channel_attributes_updated" , attributeList)
                        listener.onAttributesUpdated( attributeList)
                    }
                }

                callBackRwl.unlock()

            }
        })

        // 频道成员数量更新
        tsSocketClient.registerEventListener(TsSocketEvent.ChannelMemberCount, object : EventInterface(channelId) {
            // The "counts" object is keyed by channel id, and only this channel's entry is used.
            // Example: {"counts":{"c1":3}} on channel c1 dispatches 3.
            override operator fun invoke(obj: Array<out Any>) {

                callBackRwl.lock()

                val responseJson = obj.get(0) as JSONObject

                val channelCountObj = responseJson.optJSONObject("counts")

                if (channelCountObj == null) {
                    callBackRwl.unlock()
                    return
                }

                // -1 marks a missing entry, so nothing is dispatched for channels absent from
                // counts.
                val count = channelCountObj.optInt(getId(), -1)

                if (count != -1) {
                    LogUtils.i("channel_member_count" , getId(), count)


                    listener.onMemberCountUpdated( count)
                }


                callBackRwl.unlock()

            }
        })

    }

    /**
     * 清除socket事件
     */
    private fun clearSocketEvent() {
        // Undoes both kinds of registration from initSocketEvent; the event listeners are found by
        // the channelId tag.
        tsSocketClient.unRegisterLoginStateListener(this)
        tsSocketClient.removeEventListenerByTag(channelId)
    }


    /**
     * Written by onStateChange and read by join, send and member queries on the callers' threads.
     */
    @Volatile
    var disConnect = false

    /**
     * Translates socket login states into channelState and the disConnect flag.
     */
    override fun onStateChange(state: Int, info: String) {

        LogUtils.e("GMSChannelImpl onStateChange state: $state info: $info")

        when (state) {

            LoginStateCallback.STATE_IDEL -> {
                // 空闲
                channelState = STATE_IDEL
                disConnect = false
            }
            LoginStateCallback.STATE_DISCONNECT -> {

                // 断开连接
                disConnect = true

                // Only a channel at STATE_JOINED or beyond becomes disconnected, so an idle or
                // joining channel is not rejoined on reconnect.
                if (channelState >= STATE_JOINED) {
                    channelState = STATE_DISCONNECTED
                }
            }
            // Clears the flag without rejoining.
            LoginStateCallback.STATE_LOGINED -> {
                // 登录成功
                disConnect = false
            }
            LoginStateCallback.STATE_RECONNECT_SUCCESS -> {


                // Must be cleared before joinImpl, which fails with -6 while disConnect is true.
                disConnect = false

                //重新加入频道
                if (channelState == STATE_DISCONNECTED) {
                    LogUtils.e("GMSChannelImpl rejoin happened")
                    // The rejoin outcome is only logged; this code does not notify the listener.
                    joinImpl(object : ResultCallback<Void> {
                        override fun onSuccess(responseInfo: Void?) {

                            LogUtils.e("channel_rejoin_success", getId())

                        }

                        override fun onFailure(errorInfo: ErrorInfo) {


                            LogUtils.e("channel_rejoin_fail", getId(), errorInfo)

                        }
                    })
                }

            }
        }

    }
}
