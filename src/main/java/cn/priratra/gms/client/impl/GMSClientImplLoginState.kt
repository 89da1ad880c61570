/*
 * Implements the client side of a socket messaging service. It checks arguments, turns each
 * request into a JSON event sent through TsSocketClient, and maps the socket's acks onto the
 * caller's ResultCallback. The socket client reports login-state changes through onStateChange.
 * That method sets accidentDisConnect, notifies gmsClientListener and gmsClientProxy, and
 * completes a pending login or renew callback; after a reconnect it replays the cached local
 * attributes and peer subscriptions through the public request methods. Listeners registered in
 * init parse incoming peer messages, online-status changes and attribute changes and pass them to
 * gmsClientListener. Request paths hold clientRwl while building and sending; ack and event
 * handlers hold callBackRwl while parsing.
 */
package cn.priratra.gms.client.impl

import cn.priratra.gms.ErrorInfo
import cn.priratra.gms.GMSSdkContext
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.SendMessageOptions
import cn.priratra.gms.bean.LoginParams
import cn.priratra.gms.callback.LoginStateCallback
import cn.priratra.gms.channel.GMSChannel
import cn.priratra.gms.channel.GMSChannelListener
import cn.priratra.gms.channel.bean.ChannelAttributeOptions
import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.channel.impl.GMSChannelImpl
import cn.priratra.gms.client.GMSClient
import cn.priratra.gms.client.GMSClientListener
import cn.priratra.gms.connect.Connect
import cn.priratra.gms.connect.EventInterface
import cn.priratra.gms.connect.TSAck
import cn.priratra.gms.connect.TsSocketClient
import cn.priratra.gms.connect.TsSocketClientListener
import cn.priratra.gms.connect.TsSocketEvent
import cn.priratra.gms.connect.UserModel
import cn.priratra.gms.connect.bean.ClientDebugInfo
import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.connect.bean.LoginArguments
import cn.priratra.gms.connect.bean.Options
import cn.priratra.gms.connect.bean.TavernSocket
import cn.priratra.gms.connect.config.ConfigReader
import cn.priratra.gms.constant.LoginStateConstant
import cn.priratra.gms.error.ErrorConstant
import cn.priratra.gms.error.ErrorInfoMap
import cn.priratra.gms.invite.InvitationManager
import cn.priratra.gms.invite.impl.InvitationManagerImpl
import cn.priratra.gms.invite.timer.Timers
import cn.priratra.gms.statistics.CollectLogInfoWrapper
import cn.priratra.gms.statistics.proxy.ResultCallBackImpl
import cn.priratra.gms.user.GMSAttribute
import cn.priratra.gms.user.GMSAttributeWithState
import cn.priratra.gms.utils.ByteBufferUtils
import cn.priratra.gms.utils.EmptyUtils
import cn.priratra.gms.utils.LogUtils
import cn.priratra.gms.utils.RegexMatches
import cn.priratra.gms.utils.TsAckResultUtils

import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor arguments are copied into fields in init. The class is both the GMSClient
 * implementation and the LoginStateCallback the socket client reports to, so events come in from
 * TsSocketClient and go out to gmsClientListener and gmsClientProxy. gmsClientProxy and
 * logInfoWrapper are lateinit and are not set in init, so the code that creates this object must
 * assign them before any login, state change or createChannel uses them.
 */
internal class GMSClientImplLoginState(context: GMSSdkContext, appId: String, options: Options?, gmsClientListener: GMSClientListener) : GMSClient(),
    LoginStateCallback {
    /**
     * The same TAG is used to register every socket event listener in initSocketEvent, and
     * clearSocketEvent removes listeners by this tag. Changing it changes which listeners are
     * removed together.
     */
    private val TAG = GMSClientImpl::class.java.simpleName
    /**
     * Both are assigned in init. appId is written into every LoginParams passed to login or
     * renewToken, so a caller cannot pick another app through those params.
     */
    private lateinit var context: GMSSdkContext
    private lateinit var appId: String
    /**
     * Every notification in this class checks for null first, so a null listener just drops events
     * instead of failing.
     */
    private var gmsClientListener: GMSClientListener? = null
    /**
     * This holds the caller's login result from realLogin until the first connected or
     * login-failed state. It is null when no login is waiting.
     */
    private var loginCallback: ResultCallback<Void>? = null
    private val RECONNECT_TIME_INTERVAL : Long = 2000L
    /**
     * onStateChange and the busy branch of login call updateState on this object. It gets true
     * when connected or unexpectedly disconnected, and false on idle, on login failure and when a
     * login is refused as already in progress.
     */
    lateinit var gmsClientProxy: GMSClientImpl

    /**
     * 32 * 1024 = 32768, the cap for one peer message.
     */
    private val SEND_TEXT_LIMIT = 32 * 1024
    /**
     * 8 * 1024 = 8192 chars, the cap for each attribute value.
     */
    private val ATTRIBUTE_LENGTH_LIMIT = 8 * 1024
    /**
     * This caps the number of user ids in one peer attribute request at 512.
     */
    private val PEERS_ATTRIBUTE_LENGTH_LIMIT = 512
    /**
     * MAX_CHANNELS only sets the list's initial capacity here; createChannel does not check it.
     */
    val MAX_CHANNELS = 20
    /**
     * createChannel adds to this list and returns existing entries from it. Nothing in this class
     * removes entries.
     */
    var gmsChannelsList: ArrayList<GMSChannelImpl> = ArrayList(MAX_CHANNELS)

    /**
     * clientRwl guards the outgoing request paths and the cached state they write. callBackRwl is
     * held inside ack handlers and incoming event handlers. Every early return in those blocks
     * unlocks by hand first, so any new exit path must do the same.
     */
    private val clientRwl = ReentrantLock()
    private val callBackRwl = ReentrantLock()
    private var options: Options? = null
    /**
     * login writes these arguments and getDebugInfo reads them. logout sets the field to null,
     * while beKickedOff leaves it in place.
     */
    private var loginArguments: LoginArguments? = null
    /**
     * This is true only between a STATE_DISCONNECT and the next idle, connected or login-failed
     * state. While it is set, every request method fails fast with a timeout error and never
     * reaches the socket.
     */
    var accidentDisConnect = false
    /**
     * These caches are replayed after a reconnect and cleared on logout and kick-off.
     */
    private var localUserAttributesMap: HashMap<String, GMSAttribute>? = null
    /**
     * Both sets stay null until the first subscribe call, and the resubscribe methods return at
     * once while they are null. logout and beKickedOff empty them but never set them back to null.
     */
    private var subscribeOnlinePeersSet: HashSet<String>? = null
    private var subscribeAttrPeersSet: HashSet<String>? = null
    /**
     * This is built in init from the optional apiServer. login runs readConfigInfo before each
     * connect, and getDebugInfo reads getApiServer from it.
     */
    private lateinit var configReader: ConfigReader
    /**
     * This one UserModel is shared with the socket client, every channel and the invitation
     * manager. login asks it isLogin and canLogin, logout asks isLoginStart and isLogin, and
     * getDebugInfo asks isLogout.
     */
    private val userModelInfo = UserModel()
    private lateinit var tsSocketClient: TsSocketClient
    /**
     * createChannel passes this to each new channel, and login writes timings into it. It must be
     * assigned before the first login or createChannel.
     */
    lateinit var logInfoWrapper: CollectLogInfoWrapper
    lateinit var listener: TsSocketClientListener
    /**
     * This stays null until getGMSCallManager. logout, beKickedOff and the reconnect path call
     * clear on it; doRelease drops it.
     */
    private var invitationManagerImpl: InvitationManagerImpl? = null
    /**
     * This holds the last status reported for each peer and is used to suppress repeated
     * notifications.
     */
    private var peersOnlineStatusChangeMap: MutableMap<String, Int>? = null

    /**
     * The listener must exist before initTSSocket receives it. initSocketEvent comes last because
     * it registers on tsSocketClient.
     */
    init {
        // TsSocketListenerImpl gets this instance, so the socket listener can call back into this
        // object.
        listener = TsSocketListenerImpl(this)
        this.context = context
        this.appId = appId
        this.options = options
        this.gmsClientListener = gmsClientListener
        // apiServer is null when options, or its envConfig, is null, and is passed on to
        // ConfigReader unchanged.
        var apiServer = options?.envConfig?.apiServer
        configReader = ConfigReader(context, appId, apiServer)
        // getServerUrl is called here for its effect on the reader; the returned value is not
        // used.
        configReader.getServerUrl()
        tsSocketClient = TsSocketClient()
        // The socket client gets the same userModelInfo this class reads, so both work on one
        // login state.
        tsSocketClient.initTSSocket(listener, userModelInfo)
        initSocketEvent()
    }

    /**
     * logout fails without disconnecting when no login is active, so the failure branch
     * disconnects explicitly before releasing.
     */
    override fun release() {
        // On success, logout has already disconnected and cleared the caches, so only the socket
        // and channel teardown in doRelease remains.
        logout(object : ResultCallback<Void>{
            override fun onSuccess(responseInfo: Void?) {
                doRelease()
            }
            override fun onFailure(errorInfo: ErrorInfo) {
                tsSocketClient.disconnect()
                doRelease()
            }
        })
    }
    /**
     * This iterates over a copy, so the loop is unaffected if a channel's release changes
     * gmsChannelsList.
     */
    private fun doRelease() {
        // The socket is destroyed before any channel is released.
        this.tsSocketClient.destroy()
        val channellist = ArrayList(this.gmsChannelsList)
        for (channel in channellist) {
            channel.release()
        }
        this.invitationManagerImpl = null
    }

    /**
     * loginArguments is assigned before the uid is validated, so getDebugInfo can report the
     * arguments of a rejected login. The checks run in order: uid format, then already logged in,
     * then whether a login may start.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) {
        loginArguments = LoginArguments(loginParams.uid, loginParams.token, loginParams.timeStamp)
        // The id must be 1 to 64 chars from the listed set. Inside the class, "+-:" is a range
        // from '+' to ':', so '-', '.', '/' and the digits also match. The same pattern is used
        // for every user and channel id in this class.
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", loginParams.uid)) {
            // A bad uid fails with code -1 before the login state is checked, so loginArguments
            // still holds the rejected values.
            result.onFailure(ErrorInfo(-1, "LOGIN_ERR_INVALID_ARGUMENT"))
            return
        }
        if (this.userModelInfo.isLogin()) {
            // Here the error code is the CONNECTION_STATE_CONNECTED constant, so a caller can tell
            // this case from an argument error by its code.
            result.onFailure(ErrorInfo(Connect.CONNECTION_STATE_CONNECTED, "LOGIN_ERR_ALREADY_LOGIN"))
            return
        }
        // appid is always overwritten with this client's appId before connecting.
        loginParams.appid = appId
        if (userModelInfo.canLogin()) {
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
            LogUtils.i("loginParams: uid=${loginParams.uid}")
            // The login is marked as started before the asynchronous config read. Until the read
            // finishes, logout's isLoginStart check sees an active login.
            userModelInfo.startLogin(loginParams.uid)
            // The same start time is used in both branches below, so setGetServers gets how long
            // the config read took, whether it worked or not.
            val startReadTimeStamp = System.currentTimeMillis()
            configReader.readConfigInfo(object : ResultCallback<Void> {
                override fun onSuccess(responseInfo: Void?) {
                    // realLogin only starts the connection. result is completed later by
                    // onStateChange through onLoginSuccess or onLoginFailed.
                    realLogin(loginParams, result)
                    // logInfoWrapper is lateinit, so it must be assigned before login. Otherwise
                    // this line throws UninitializedPropertyAccessException after realLogin has
                    // already started.
                    logInfoWrapper.setGetServers(System.currentTimeMillis() -startReadTimeStamp)
                }

                override fun onFailure(errorInfo: ErrorInfo) {
                    // On a config failure the reader's error goes straight to the caller.
                    // loginCallback is never set on this path, so a later state change cannot
                    // complete result a second time.
                    result.onFailure(errorInfo)
                    userModelInfo.loginFailed()
                    gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
                    logInfoWrapper.setGetServers(System.currentTimeMillis() -startReadTimeStamp)
                }
            })
        } else {
            // canLogin returned false, so a login is already underway. This call fails with the
            // CONNECTION_STATE_CONNECTING code and leaves that login alone.
            gmsClientProxy.updateState(false)
            result.onFailure(ErrorInfo(Connect.CONNECTION_STATE_CONNECTING, "LOGIN_ERR_LOGINING"))
        }
    }

    /**
     * The result is stored as loginCallback under clientRwl before connecting, so the state change
     * that follows can find it. onLoginSuccess or onLoginFailed completes it once and then drops
     * it.
     */
    private fun realLogin(loginParams: LoginParams, result: ResultCallback<Void>) {
        // The connect start time is recorded before the lock is taken, so time spent waiting for
        // clientRwl counts toward the connect time.
        logInfoWrapper.setConnectServerStartStamp(System.currentTimeMillis())
        clientRwl.lock()
        loginCallback = result
        // prepareConnect must run before startConnect so the socket client has these params when
        // the connection starts. The lock keeps both calls and the loginCallback write in one
        // block that other clientRwl holders cannot split.
        tsSocketClient.prepareConnect(loginParams)
        tsSocketClient.startConnect(loginParams.uid)
        clientRwl.unlock()
    }

    /**
     * The caches and timers are cleared even when no login is active. The not-logged-in failure is
     * reported only when no login has started and none has completed. On success, the listener
     * hears about the disconnect before the result callback runs.
     */
    override fun logout(result: ResultCallback<Void>) {
        // The whole method, including result's callbacks, runs under clientRwl. ReentrantLock lets
        // those callbacks call other request methods of this class on the same thread.
        clientRwl.lock()
        if (localUserAttributesMap != null)
            localUserAttributesMap!!.clear()
        peersOnlineStatusChangeMap?.clear()
        subscribeOnlinePeersSet?.clear()
        subscribeAttrPeersSet?.clear()
        invitationManagerImpl?.clear()
        // The shared Timers instance is cleared on logout only; the kick-off path leaves it
        // running.
        Timers.getInstance().clearRunnable()
        if (!userModelInfo.isLoginStart() && !userModelInfo.isLogin()) {
            // The error code reused here is the CONNECTION_CHANGE_REASON_LOGOUT constant.
            result.onFailure(ErrorInfo(Connect.CONNECTION_CHANGE_REASON_LOGOUT, "LOGOUT_ERR_USER_NOT_LOGGED_IN"))
        } else {
            loginArguments = null
            // The socket is disconnected before the listener is told, so the DISCONNECTED
            // notification comes after the connection is gone.
            tsSocketClient.disconnect()
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGOUT)
            result.onSuccess(null)
        }
        clientRwl.unlock()
    }

    /**
     * Like logout, this disconnects and clears the caches. It does not clear Timers, keeps
     * loginArguments, and notifies no callback; the caller reports the reason.
     */
    private fun beKickedOff() {
        clientRwl.lock()
        // The socket is disconnected before the caches are cleared, all under clientRwl, so no
        // request method can add to a cache while this runs.
        tsSocketClient.disconnect()
        if (localUserAttributesMap != null)
            localUserAttributesMap!!.clear()
        peersOnlineStatusChangeMap?.clear()
        subscribeOnlinePeersSet?.clear()
        subscribeAttrPeersSet?.clear()
        invitationManagerImpl?.clear()
        clientRwl.unlock()
    }

    /**
     * An existing channel with the same id is returned as is, and the listener argument is then
     * not used. An invalid id yields null instead of an error.
     */
    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel? {
        // The id check comes before the lock, and a rejected id is only logged; the caller gets
        // null and no error code.
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            LogUtils.i(TAG, "CREATE_CHANNEL_ERR_INVALID_ARGUMENT")
            return null
        }
        clientRwl.lock()
        // The scan runs under clientRwl, so it cannot overlap a logout, kick-off or request that
        // holds the same lock.
        for (channel in gmsChannelsList) {
            if (channelId == channel.getChannelId()) {
                clientRwl.unlock()
                return channel
            }
        }
        // The new channel shares this client's socket and userModelInfo, so its requests use the
        // same connection and login state.
        var channel = GMSChannelImpl(channelId, listener, this, tsSocketClient, userModelInfo)
        // Reading logInfoWrapper throws UninitializedPropertyAccessException if it was never
        // assigned, and the lock is then never released.
        channel.setLogInfoWrapper(logInfoWrapper)
        clientRwl.unlock()
        gmsChannelsList.add(channel)
        return channel
    }

    override fun createMessage(text: String): GMSMessage {
        return GMSMessage(text = text)
    }

    override fun createMessage(buffer: ByteBuffer): GMSMessage {
        return GMSMessage(buffer = buffer)
    }

    override fun createMessage(): GMSMessage {
        return GMSMessage()
    }

    /**
     * The buffer is expected with its position at the end of the written bytes, and flip turns
     * that position into the limit. For example, putting 10 bytes leaves position 10; after flip
     * the limit is 10 and the position is 0; once the bytes are taken the position goes back to
     * 10, so the same message can be sent again. The buffer is flipped even when text is present,
     * and the text then wins.
     */
    override fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions, resultCallback: ResultCallback<Void>) {
        LogUtils.i("sendMessageToPeer", message)
        // The disconnect check runs before the argument checks, so during an unexpected disconnect
        // even an invalid peer id gets the timeout error.
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "PEER_MESSAGE_ERR_TIMEOUT"))
            return
        }
        // Empty and malformed ids both fail with -2 and the same message, so a caller cannot tell
        // them apart.
        if (EmptyUtils.isEmpty(peerId)) {
            resultCallback.onFailure(ErrorInfo(-2, "PEER_MESSAGE_ERR_INVALID_USERID"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", peerId)) {
            resultCallback.onFailure(ErrorInfo(-2, "PEER_MESSAGE_ERR_INVALID_USERID"))
            return
        }
        clientRwl.lock()
        // The request sends targetUserId, an option object and a content object holding either
        // "text" or "binary", never both.
        val attrsMap: HashMap<String, Any?> = hashMapOf<String, Any?>("targetUserId" to peerId)
        message.buffer?.flip()
        val content = JSONObject()
        if (EmptyUtils.isEmpty(message.text)) {
            // A null buffer, or one whose limit is 0 after flip (nothing was written), is rejected
            // as an invalid message when there is no text either.
            if (message.buffer == null || message.buffer!!.limit() <= 0) {
                resultCallback.onFailure(ErrorInfo(ErrorConstant.PEER_MESSAGE_ERR_INVALID_MESSAGE_CODE, ErrorConstant.PEER_MESSAGE_ERR_INVALID_MESSAGE))
                clientRwl.unlock()
                return
            } else {
                // For binary content the limit is checked in bytes. For text, length is counted in
                // UTF-16 chars. Both are compared against 32768.
                if (message.buffer!!.limit() > SEND_TEXT_LIMIT) {
                    resultCallback.onFailure(ErrorInfo(ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT, ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE))
                    clientRwl.unlock()
                    return
                }
                // array() needs an array-backed, writable buffer and throws otherwise. copyOf
                // reads from index 0 of the backing array and ignores arrayOffset, so a sliced
                // buffer sends bytes from the start of its parent array.
                content.put("binary", message.buffer!!.array().copyOf(message.buffer!!.limit()))
                message.buffer!!.position(message.buffer!!.limit())
            }
        } else {
            // A null text counts as length 0 here, though it only reaches this branch when isEmpty
            // treats it as non-empty.
            if ((message.text?.length ?: 0) > SEND_TEXT_LIMIT) {
                resultCallback.onFailure(ErrorInfo(ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT, ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE))
                clientRwl.unlock()
                return
            }
            content.put("text", message.text ?: "")
        }
        // enableOfflineMessaging is sent as the "offline" flag. The receiving handler reads the
        // same flag into isOfflineMessage.
        val optionsMap = hashMapOf<String, Any?>("offline" to options.enableOfflineMessaging)
        attrsMap.put("option", optionsMap)
        attrsMap.put("content", content)
        val json = JSONObject(attrsMap)
        // SendMessageToPeerAck turns the server's ack into resultCallback's success or failure;
        // this method returns before the ack arrives.
        this.tsSocketClient.sendSocketMsg(TsSocketEvent.SEND_MESSAGE_TO_PEER, json, SendMessageToPeerAck(resultCallback))
        clientRwl.unlock()
    }

    /**
     * Values are cast to String. The first value longer than 8192 rejects the whole list, and a
     * later duplicate key overwrites an earlier one in the request.
     */
    override fun setChannelAttributes(channelId: String, list: List<GMSChannelAttribute>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        // An empty list fails with -2, the same code as a bad channel id, while an over-long value
        // fails with -3.
        if (list.size == 0) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        // All values are checked while the map is built, so if any value is too long nothing is
        // sent, even when earlier entries were fine.
        var attrsMap: HashMap<String, Any?> = HashMap<String, Any?>()
        for (attrs in list) {
            if (attrs.value.length > ATTRIBUTE_LENGTH_LIMIT) {
                resultCallback.onFailure(ErrorInfo(-3, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
                clientRwl.unlock()
                return
            }
            attrsMap.put(attrs.key, attrs.value)
        }
        val map = HashMap<String, Any?>()
        map["channelId"] = channelId
        map["attributes"] = attrsMap
        // options.notify is sent as the "notify" flag; this class does not read it again.
        val optionsMap = hashMapOf<String, Any?>("notify" to options.notify)
        map.put("option", optionsMap)
        val json = JSONObject(map)
        this.tsSocketClient.sendSocketMsg(TsSocketEvent.SET_CHANNEL_ATTRIBUTES, json, SetChannelAttributesAck(resultCallback))
        clientRwl.unlock()
    }

    override fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute, options: ChannelAttributeOptions,
                                              resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        // Unlike setChannelAttributes, the length check runs before the lock is taken, so this
        // early return needs no unlock.
        if (gmsChannelAttribute.value.length > ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(ErrorInfo(-3, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        var attrsMap: HashMap<String, Any?> = HashMap<String, Any?>()
        // Exactly one key goes into "attributes", in the same request shape setChannelAttributes
        // uses.
        attrsMap.put(gmsChannelAttribute.key, gmsChannelAttribute.value)
        val map = HashMap<String, Any?>()
        map["channelId"] = channelId
        map["attributes"] = attrsMap
        val optionsMap = hashMapOf<String, Any?>("notify" to options.notify)
        map.put("option", optionsMap)
        val json = JSONObject(map)
        this.tsSocketClient.sendSocketMsg(TsSocketEvent.ADD_OR_UPDATE_CHANNEL_ATTRIBUTES, json, AddOrUpdateChannelAttributesAck(resultCallback))
        clientRwl.unlock()
    }

    override fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        if (attributeKeys.size == 0) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        val map = HashMap<String, Any?>()
        map["channelId"] = channelId
        // Keys are sent as given. They are not checked for format, emptiness or duplicates; only
        // an empty list is refused.
        var jsonArray = JSONArray(attributeKeys)
        map.put("attributeKeys", jsonArray)
        val optionsMap = hashMapOf<String, Any?>("notify" to options.notify)
        map.put("option", optionsMap)
        val json = JSONObject(map)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.DELETE_CHANNEL_ATTRIBUTES_BY_KEYS, json, DeleteChannelAttributesByKeysAck(resultCallback))
        clientRwl.unlock()
    }

    override fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        // The request holds only the channel id and the notify option, with no keys.
        val map = HashMap<String, Any?>()
        map["channelId"] = channelId
        val optionsMap = hashMapOf<String, Any?>("notify" to options.notify)
        map.put("option", optionsMap)
        val json = JSONObject(map)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.CLEAR_CHANNEL_ATTRIBUTES, json, ClearChannelAttributesAck(resultCallback))
        clientRwl.unlock()
    }

    /**
     * it[0] is the error slot and it[1] the payload. A missing "attributes" object yields an empty
     * list. Entries keep the payload's key iteration order through the LinkedHashMap.
     */
    override fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<List<GMSChannelAttribute>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        val json = JSONObject()
        json.put("channelId", channelId)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_CHANNEL_ATTRIBUTES, json, TSAck {
            callBackRwl.lock()
            // With an error in slot 0, checkResponseError gets an empty type string, so the error
            // is mapped without a typed table.
            if (it[0] != null) {
                TsAckResultUtils.checkResponseError(it, "", resultCallback)
                callBackRwl.unlock()
                return@TSAck
            }
            // The cast throws ClassCastException if the payload is not a JSONObject, and
            // callBackRwl is then left locked.
            val ob = it[1] as JSONObject
            val attributes = ob.optJSONObject("attributes")
            val keys = attributes?.keys()
            if (keys != null) {
                // The keys are first read into a LinkedHashMap and then copied into a list. Both
                // steps keep the server's key order, so the list order follows the payload.
                var attrMap = LinkedHashMap<String, String>()
                while (keys.hasNext()) {
                    val next = keys.next()
                    val string = attributes.getString(next)
                    attrMap.put(next, string)
                }
                val list = ArrayList<GMSChannelAttribute>()
                for ((key, value) in attrMap.entries) {
                    list.add(GMSChannelAttribute(key, value))
                }
                resultCallback.onSuccess(list)
            } else {
                // An "attributes" value that is missing or not an object gives an empty list, not
                // an error.
                resultCallback.onSuccess(ArrayList<GMSChannelAttribute>())
            }
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * An empty key list is rejected with -3, while a bad channel id gets -2.
     */
    override fun getChannelAttributesByKeys(channelId: String, attributeKeys: List<String>, resultCallback: ResultCallback<List<GMSChannelAttribute>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        if (attributeKeys.size == 0) {
            // An empty key list fails with -3 here, while setChannelAttributes and
            // deleteChannelAttributesByKeys use -2 for the same case.
            resultCallback.onFailure(ErrorInfo(-3, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        val json = JSONObject()
        json.put("channelId", channelId)
        var jsonArray = JSONArray(attributeKeys)
        json.put("attributeKeys", jsonArray)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_CHANNEL_ATTRIBUTES_BY_KEYS, json, TSAck {
            callBackRwl.lock()
            if (it[0] != null) {
                TsAckResultUtils.checkResponseError(it, "", resultCallback)
                callBackRwl.unlock()
                return@TSAck
            }
            val list = ArrayList<GMSChannelAttribute>()
            val ob = it[1] as JSONObject
            // The explicit has check and the null-keys branch below both end in an empty list, so
            // a missing or non-object "attributes" succeeds with nothing.
            if (!ob.has("attributes")) {
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
                return@TSAck
            }
            val attributes = ob.optJSONObject("attributes")
            val keys = attributes?.keys()
            if (keys != null) {
                var attrMap = LinkedHashMap<String, String>()
                while (keys.hasNext()) {
                    val next = keys.next()
                    val string = attributes.getString(next)
                    attrMap.put(next, string)
                }
                for ((key, value) in attrMap.entries) {
                    list.add(GMSChannelAttribute(key, value))
                }
                resultCallback.onSuccess(list)
            } else {
                resultCallback.onSuccess(list)
            }
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * Ids are checked for format first, so a list over 32 that also holds a bad id reports invalid
     * argument rather than exceeding the limit. An over-limit list uses error code 2.
     */
    override fun getChannelMemberCount(channelIds: List<String>, resultCallback: ResultCallback<Map<String, Int>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "GET_CHANNEL_MEMBER_COUNT_ERR_TIMEOUT"))
            return
        }
        // The empty check runs first, then the format check on every id, then the count limit
        // under the lock.
        if (channelIds.isEmpty()) {
            resultCallback.onFailure(ErrorInfo(-3, "GET_CHANNEL_MEMBER_COUNT_ERR_INVALID_ARGUMENT"))
            return
        }
        for (channelId in channelIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
                resultCallback.onFailure(ErrorInfo(-3, "GET_CHANNEL_MEMBER_COUNT_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        // For example, 32 ids are sent and 33 fail with code 2 and the exceed-limit message.
        val CHANNEL_LIMITS = 32
        if (channelIds.size > CHANNEL_LIMITS) {
            resultCallback.onFailure(ErrorInfo(2, ErrorConstant.GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT))
            clientRwl.unlock()
            return
        }
        for (channelId in channelIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)) {
                resultCallback.onFailure(ErrorInfo(ErrorConstant.PARAMS_NOT_MATCH_CODE, ErrorConstant.PARAMS_NOT_MATCH_REASON))
                clientRwl.unlock()
                return
            }
        }
        val attrsMap : HashMap<String, Any?> = HashMap<String, Any?>()
        // The List is put in the map as is; JSONObject's map constructor turns the collection into
        // a JSON array of ids.
        attrsMap.put("channelIds", channelIds)
        val json = JSONObject(attrsMap)
        this.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_CHANNEL_MEMBER_COUNT, json, TSAck { it ->
            callBackRwl.lock()
            // checkResponseError returns true once it has reported an error to resultCallback, so
            // the handler stops without calling onSuccess.
            if (TsAckResultUtils.checkResponseError(it, ErrorInfoMap.TYPE_GetChannelMemberCountError, resultCallback)) {
                callBackRwl.unlock()
                return@TSAck
            }
            val map = LinkedHashMap<String, Int>()
            val ob = it[1] as JSONObject
            // A missing "counts" gives an empty map. A present one gives a LinkedHashMap in the
            // server's key order, with a count only for the channels the server listed.
            if (!ob.has("counts")) {
                resultCallback.onSuccess(map)
                callBackRwl.unlock()
                return@TSAck
            }
            val counts: JSONObject = ob.optJSONObject("counts")
            for (channelId in counts.keys()) {
                // optInt yields 0 for a channel whose count is not a number.
                map.put(channelId, counts.optInt(channelId))
            }
            resultCallback.onSuccess(map)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * The cache is updated before the server answers, so it holds these values even if the request
     * then fails, and they are replayed on the next reconnect. Entries are merged by key; keys
     * left out of attrs stay cached.
     */
    override fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        // The empty and length checks run before anything is cached, so a rejected call leaves
        // localUserAttributesMap as it was.
        if (attrs.size == 0) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        for (attr in attrs) {
            if (attr.value.length > ATTRIBUTE_LENGTH_LIMIT) {
                resultCallback.onFailure(ErrorInfo(-3, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        if (localUserAttributesMap == null)
            this.localUserAttributesMap = HashMap<String, GMSAttribute>()
        for (it in attrs) {
            localUserAttributesMap!!.put(it.key, it)
        }
        // Entries with the same key overwrite each other in request order, so both the request and
        // the cache keep the last value given for a key.
        val attrsMap: HashMap<String, Any?> = HashMap<String, Any?>()
        for (attr in attrs) {
            attrsMap.put(attr.key, attr.value)
        }
        val map = HashMap<String, Any?>()
        map["attributes"] = attrsMap
        val ob = JSONObject(map)
        // SetLocalUserAttributesAck maps the ack onto resultCallback; a failure there does not
        // undo the cache update above.
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.SET_LOCAL_USER_ATTRIBUTES, ob, SetLocalUserAttributesAck(resultCallback))
        clientRwl.unlock()
    }

    override fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (attrs.size == 0) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        for (attr in attrs) {
            if (attr.value.length > ATTRIBUTE_LENGTH_LIMIT) {
                resultCallback.onFailure(ErrorInfo(-3, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        if (localUserAttributesMap == null)
            this.localUserAttributesMap = HashMap<String, GMSAttribute>()
        // This caches entries the same way as setLocalUserAttributes. After a reconnect,
        // resetUserAttributes replays all cached entries through setLocalUserAttributes, not
        // through this event.
        for (it in attrs) {
            localUserAttributesMap!!.put(it.key, it)
        }
        val attrsMap = hashMapOf<String, Any?>()
        for (attr in attrs) {
            attrsMap.put(attr.key, attr.value)
        }
        val map = HashMap<String, Any?>()
        map["attributes"] = attrsMap
        val ob = JSONObject(map)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES, ob, AddOrUpdateLocalUserAttributesAck(resultCallback))
        clientRwl.unlock()
    }

    /**
     * The local cache is pruned only after the server reports success, and only after the result
     * callback has run. If no cache existed yet, an empty one is created.
     */
    override fun deleteLocalUserAttributesByKeys(attributeKeys: List<String>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (attributeKeys.size == 0) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        val map = HashMap<String, Any?>()
        var jsonArray = JSONArray(attributeKeys)
        map.put("attributeKeys", jsonArray)
        val ob = JSONObject(map)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.DELETE_LOCAL_USER_ATTRIBUTES_BY_KEYS, ob, TSAck { it ->
            callBackRwl.lock()
            // checkResponseError returns false when the ack holds no error, and only then is the
            // cache pruned.
            val result = TsAckResultUtils.checkResponseError(it, ErrorInfoMap.TYPE_deleteLocalUserAttributesByKeys, resultCallback)
            if (!result) {
                resultCallback.onSuccess(null)
                if (localUserAttributesMap == null)
                    localUserAttributesMap = HashMap<String, GMSAttribute>()
                var entrySet = localUserAttributesMap!!.entries
                if (entrySet == null) {
                    callBackRwl.unlock()
                    return@TSAck
                }
                // drop the locally cached attributes whose keys were deleted on the server
                val iterator = entrySet.iterator()
                // For example, with cached keys a, b and c and attributeKeys [b, x], only b is
                // removed; x matches nothing and is ignored.
                while (iterator.hasNext()) {
                    var deleteKey = iterator.next().key
                    for (key in attributeKeys) {
                        if (deleteKey == key) {
                            iterator.remove()
                            break
                        }
                    }
                }
            }
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        clientRwl.lock()
        val json = JSONObject()
        // Only the request is sent here; localUserAttributesMap is not touched by this method or
        // its ack.
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.CLEAR_LOCAL_USER_ATTRIBUTES, json, ClearLocalUserAttributesAck(resultCallback))
        clientRwl.unlock()
    }

    override fun getUserAttributes(userId: String, resultCallback: ResultCallback<List<GMSAttribute>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        // Every request method takes clientRwl only around building and sending; the ack lambda
        // runs later under callBackRwl, after this method has returned.
        clientRwl.lock()
        val json = JSONObject()
        json.put("userId", userId)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_USER_ATTRIBUTES, json, TSAck { it ->
            callBackRwl.lock()
            if (TsAckResultUtils.checkResponseError(it, ErrorInfoMap.TYPE_getUserAttributes, resultCallback)) {
                callBackRwl.unlock()
                return@TSAck
            }
            val list = ArrayList<GMSAttribute>()
            val ob = it[1] as JSONObject
            // A payload without "attributes" succeeds with an empty list.
            if (!ob.has("attributes")) {
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
                return@TSAck
            }
            val attributes = ob.optJSONObject("attributes")
            val keys = attributes!!.keys()
            if (keys == null) {
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
                return@TSAck
            }
            // The keys are read into a LinkedHashMap first, so the list keeps the server's key
            // order.
            var attrMap = LinkedHashMap<String, String>()
            while (keys.hasNext()) {
                val next = keys.next()
                val string = attributes.getString(next)
                attrMap.put(next, string)
            }
            for ((key, value) in attrMap.entries) {
                list.add(GMSAttribute(key, value))
            }
            resultCallback.onSuccess(list)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    override fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>, resultCallback: ResultCallback<List<GMSAttribute>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "ATTRIBUTE_OPERATION_ERR_TIMEOUT"))
            return
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
            resultCallback.onFailure(ErrorInfo(-2, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        if (attributeKeys.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"))
            return
        }
        clientRwl.lock()
        val map = HashMap<String, Any?>()
        var jsonArray = JSONArray(attributeKeys)
        map.put("attributeKeys", jsonArray)
        // The user id and the key array go into one map, which JSONObject then turns into the
        // request body.
        map.put("userId", userId)
        val json = JSONObject(map)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_USER_ATTRIBUTES_BY_KEYS, json, TSAck { it ->
            callBackRwl.lock()
            if (TsAckResultUtils.checkResponseError(it, ErrorInfoMap.TYPE_getUserAttributesByKeys, resultCallback)) {
                callBackRwl.unlock()
                return@TSAck
            }
            val ob = it[1] as JSONObject
            val list = ArrayList<GMSAttribute>()
            if (!ob.has("attributes")) {
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
                return@TSAck
            }
            val attributes = ob.optJSONObject("attributes")
            val keys = attributes?.keys()
            if (keys == null) {
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
                return@TSAck
            }
            var attrMap = LinkedHashMap<String, String>()
            while (keys.hasNext()) {
                val next = keys.next()
                val string = attributes.getString(next)
                attrMap.put(next, string)
            }
            for ((key, value) in attrMap.entries) {
                list.add(GMSAttribute(key, value))
            }
            resultCallback.onSuccess(list)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * state is sent unchanged as the "option" field.
     */
    override fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<Set<String>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "QUERY_PEERS_BY_SUBSCRIPTION_OPTION_ERR_TIMEOUT"))
            return
        }
        clientRwl.lock()
        val json = JSONObject()
        // The caller's int goes to the server as is; this method does not check its range.
        json.put("option", state)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.QUERY_PEERS_BY_SUBSCRIPTION_OPTION, json, TSAck { it ->
            callBackRwl.lock()
            if (it[0] != null) {
                TsAckResultUtils.checkResponseError(it, "", resultCallback)
                callBackRwl.unlock()
                return@TSAck
            }
            var userIds: HashSet<String> = HashSet<String>()
            val ob = it[1] as JSONObject
            if (!ob.has("userIds")) {
                resultCallback.onSuccess(userIds)
                callBackRwl.unlock()
                return@TSAck
            }
            val uIds = ob.optJSONArray("userIds")
            // optString turns each array element into a string. Ids then go into a HashSet, so
            // duplicates collapse and the server's order is lost.
            for (i in 0 until uIds.length()) {
                val uId = uIds.optString(i)
                userIds.add(uId)
            }
            resultCallback.onSuccess(userIds)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * Each status value is read with getBoolean. A missing "status" yields an empty map.
     */
    override fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Map<String, Boolean>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "QUERY_PEERS_ONLINE_STATUS_ERR_TIMEOUT"))
            return
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "QUERY_PEERS_ONLINE_STATUS_ERR_INVALID_ARGUMENT"))
            return
        }
        for (it in userIds) {
            // isBlank and the id pattern run on every id before the lock. One bad id fails the
            // whole call with -3 and sends nothing.
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "QUERY_PEERS_ONLINE_STATUS_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        var jsonArray = JSONArray(userIds)
        val json = JSONObject()
        json.put("userIds", jsonArray)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.QUERY_PEERS_ONLINE_STATUS, json, TSAck { it ->
            callBackRwl.lock()
            if (it[0] != null) {
                TsAckResultUtils.checkResponseError(it, "", resultCallback)
                callBackRwl.unlock()
                return@TSAck
            }
            val ob = it[1] as JSONObject
            // The LinkedHashMap keeps the server's key order. Only users the server lists in
            // "status" appear, so a requested id may be missing from the result.
            var maps = LinkedHashMap<String, Boolean>()
            if (ob.has("status")) {
                val status = ob.getJSONObject("status")
                val users = status.keys()
                while (users.hasNext()) {
                    val next = users.next()
                    val online = status.getBoolean(next)
                    maps.put(next, online)
                }
            }
            resultCallback.onSuccess(maps)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * The ids are added to the replay set before the server answers. The 512 limit applies per
     * call.
     */
    override fun subscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "QUERY_PEERS_BY_SUBSCRIPTION_OPTION_ERR_TIMEOUT"))
            return
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "SUBSCRIPTION_ERR_INVALID_ARGUMENT"))
            return
        }
        val SIZE_LIMIT = 512
        // The order of checks is empty, then size, then format. For example, 513 ids fail with -2
        // before any id is checked for format.
        if (userIds.size > SIZE_LIMIT) {
            resultCallback.onFailure(ErrorInfo(-2, "SUBSCRIPTION_ERR_OVER_LIMIT"))
            return
        }
        for (it in userIds) {
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "SUBSCRIPTION_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        if (subscribeOnlinePeersSet == null)
            subscribeOnlinePeersSet = HashSet<String>()
        subscribeOnlinePeersSet!!.addAll(userIds)
        var jsonArray = JSONArray(userIds)
        val json = JSONObject()
        json.put("userIds", jsonArray)
        // SubscribePeersOnlineStatusAck handles the result. A failed subscribe does not take the
        // ids back out of subscribeOnlinePeersSet.
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.SUBSCRIBE_PEERS_ONLINE_STATUS, json, SubscribePeersOnlineStatusAck(resultCallback))
        clientRwl.unlock()
    }

    /**
     * Ids are removed from the local subscription set only when execVoidResult returns
     * RESULT_SUCCESS. For any other result the set keeps them and they are replayed on reconnect.
     */
    override fun unsubscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "PEER_UNSUBSCRIPTION_STATUS_ERR_TIMEOUT"))
            return
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "UNSUBSCRIPTION_ERR_INVALID_ARGUMENT"))
            return
        }
        for (it in userIds) {
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "UNSUBSCRIPTION_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        var jsonArray = JSONArray(userIds)
        val json = JSONObject()
        json.put("userIds", jsonArray)
        // The ids in the lambda are the caller's set. After success, removeAll takes out exactly
        // those ids and leaves others subscribed.
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.UN_SUBSCRIBE_PEERS_ONLINE_STATUS, json, TSAck { it ->
            callBackRwl.lock()
            val result = TsAckResultUtils.execVoidResult(it, resultCallback)
            if (result == TsAckResultUtils.RESULT_SUCCESS && subscribeOnlinePeersSet !=null){
                subscribeOnlinePeersSet!!.removeAll(userIds)
            }
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * The manager is created on first use and after release. doRelease sets it to null, so the
     * next call attaches a new one.
     */
    override fun getGMSCallManager(): InvitationManager? {
        // A null manager is created here and attached to this client, the shared socket and the
        // shared userModelInfo.
        if (invitationManagerImpl == null) {
            clientRwl.lock()
            this.invitationManagerImpl = InvitationManagerImpl()
            this.invitationManagerImpl?.attach(this, tsSocketClient, userModelInfo)
            clientRwl.unlock()
        }
        return invitationManagerImpl
    }

    /**
     * After logout this returns empty placeholders instead of live server and socket values.
     */
    override fun getDebugInfo(): ClientDebugInfo {
        if (userModelInfo.isLogout()) {
            // After logout the debug info carries empty server and login fields instead of stale
            // values.
            return ClientDebugInfo("2.2.3", TavernSocket("", "", ""), LoginArguments("", "", 0L))
        }
        // loginArguments may be null here when logout has run but isLogout is false. It may also
        // hold the values of a login that was rejected.
        return ClientDebugInfo("2.2.3", TavernSocket(configReader.getApiServer(), tsSocketClient.getTavernServer(), tsSocketClient.getSocketConnectID()), loginArguments)
    }

    override fun subscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_TIMEOUT"))
            return
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"))
            return
        }
        // The limit applies to this call's set only. Ids from earlier calls are already in
        // subscribeAttrPeersSet and are not counted here.
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(ErrorInfo(-2, "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_OVER_LIMIT"))
            return
        }
        for (it in userIds) {
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        if (subscribeAttrPeersSet == null)
            subscribeAttrPeersSet = HashSet<String>()
        // Ids are cached before the server answers. A failed subscribe keeps them, so the next
        // reconnect replays them.
        subscribeAttrPeersSet!!.addAll(userIds)
        var jsonArray = JSONArray(userIds)
        val json = JSONObject()
        json.put("userIds", jsonArray)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.SUBSCRIBE_PEERS_USER_ATTRIBUTES, json, TSAck { it ->
            callBackRwl.lock()
            // The typed error key lets execVoidResult map a server error to subscription-specific
            // error info.
            TsAckResultUtils.execVoidResult(it, resultCallback, ErrorInfoMap.TYPE_SubscribePeersAttrs)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    override fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_TIMEOUT"))
            return
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"))
            return
        }
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(ErrorInfo(-2, "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_OVER_LIMIT"))
            return
        }
        for (it in userIds) {
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        var jsonArray = JSONArray(userIds)
        val json = JSONObject()
        json.put("userIds", jsonArray)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.UN_SUBSCRIBE_PEERS_USER_ATTRIBUTES, json, TSAck { it ->
            callBackRwl.lock()
            // A failed unsubscribe leaves the ids in subscribeAttrPeersSet, so they are subscribed
            // again after the next reconnect.
            val result = TsAckResultUtils.execVoidResult(it, resultCallback)
            if (result == TsAckResultUtils.RESULT_SUCCESS && subscribeAttrPeersSet !=null){
                subscribeAttrPeersSet!!.removeAll(userIds)
            }
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * Only users whose entry has result 0 and an "attributes" object appear in the map; others are
     * left out. getInt throws JSONException when "result" is missing.
     */
    override fun getPeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "GET_PEERS_ATTRIBUTES_ERR_TIMEOUT"))
            return
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(ErrorInfo(-3, "GET_PEERS_ATTRIBUTES_ERR_INVALID_ARGUMENT"))
            return
        }
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(ErrorInfo(-2, "GET_PEERS_ATTRIBUTES_ERR_OVER_LIMIT"))
            return
        }
        for (it in userIds) {
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "GET_PEERS_ATTRIBUTES_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        var jsonArray = JSONArray(userIds)
        val json = JSONObject()
        json.put("userIds", jsonArray)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_PEERS_USER_ATTRIBUTES, json, TSAck { it ->
            callBackRwl.lock()
            if (it[0] != null) {
                TsAckResultUtils.checkResponseError(it, "", resultCallback)
                callBackRwl.unlock()
                return@TSAck
            }
            val ob = it[1] as JSONObject
            // For example, with "u1" holding a SUCCESS result and attributes {"k":"v"}, and "u2"
            // holding another result, the map is {u1:[k=v]}. A user with SUCCESS and an empty
            // attributes object maps to an empty list.
            val attrs = ob.optJSONObject("attributes")
            val uIds = attrs?.keys()
            val map = LinkedHashMap<String, List<GMSAttribute>>()
            if (uIds != null) {
                while (uIds.hasNext()) {
                    val uId = uIds.next()
                    val jsonObject = attrs.optJSONObject(uId)
                    val list = ArrayList<GMSAttribute>()
                    if (jsonObject != null) {
                        // getInt throws when "result" is missing or not a number. Nothing catches
                        // it, so callBackRwl stays locked and resultCallback never completes.
                        val result = jsonObject.getInt("result")
                        if (result == TsSocketEvent.GetPeersUserAttributesResultCode.SUCCESS) {
                            var attrMap = jsonObject.optJSONObject("attributes")
                            if (attrMap != null) {
                                val attrKeys = attrMap.keys()
                                while (attrKeys.hasNext()) {
                                    val next = attrKeys.next()
                                    val string = attrMap.getString(next)
                                    list.add(GMSAttribute(next, string))
                                }
                                map.put(uId, list)
                            }
                        }
                    }
                }
            }
            resultCallback.onSuccess(map)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    /**
     * Keys are checked only for emptiness; user ids get the same 512 limit and format check as
     * getPeersUserAttributes.
     */
    override fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>, resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>) {
        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "GET_PEERS_ATTRIBUTES_BY_KEYS_ERR_TIMEOUT"))
            return
        }
        // Both sets must be non-empty. The keys are sent as given, without any format or count
        // check.
        if (userIds.isEmpty() || keys.isEmpty()) {
            resultCallback.onFailure(ErrorInfo(-3, "GET_PEERS_ATTRIBUTES_BY_KEYS_INVALID_ARGUMENT"))
            return
        }
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(ErrorInfo(-2, "GET_PEERS_ATTRIBUTES_BY_KEYS_ERR_OVER_LIMIT"))
            return
        }
        for (it in userIds) {
            if (it.isBlank() || !RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", it)) {
                resultCallback.onFailure(ErrorInfo(-3, "GET_PEERS_ATTRIBUTES_BY_KEYS_ERR_INVALID_ARGUMENT"))
                return
            }
        }
        clientRwl.lock()
        val params = JSONObject()
        var userIdArray = JSONArray(userIds)
        var keyArray = JSONArray(keys)
        params.put("userIds", userIdArray)
        params.put("attributeKeys", keyArray)
        this@GMSClientImplLoginState.tsSocketClient.sendSocketMsg(TsSocketEvent.GET_PEERS_USER_ATTRIBUTES_BY_KEYS, params, TSAck { it ->
            callBackRwl.lock()
            if (it[0] != null) {
                TsAckResultUtils.checkResponseError(it, "", resultCallback)
                callBackRwl.unlock()
                return@TSAck
            }
            // The ack is parsed the same way as in getPeersUserAttributes: only users with a
            // SUCCESS result and an "attributes" object appear, in the server's key order.
            val ob = it[1] as JSONObject
            val attrs = ob.optJSONObject("attributes")
            val uIds = attrs?.keys()
            val map = LinkedHashMap<String, List<GMSAttribute>>()
            if (uIds != null) {
                while (uIds.hasNext()) {
                    val uId = uIds.next()
                    val jsonObject = attrs.optJSONObject(uId)
                    val list = ArrayList<GMSAttribute>()
                    if (jsonObject != null) {
                        val result = jsonObject.getInt("result")
                        if (result == TsSocketEvent.GetPeersUserAttributesResultCode.SUCCESS) {
                            var attrMap = jsonObject.optJSONObject("attributes")
                            if (attrMap != null) {
                                val attrKeys = attrMap.keys()
                                while (attrKeys.hasNext()) {
                                    val next = attrKeys.next()
                                    val string = attrMap.getString(next)
                                    list.add(GMSAttribute(next, string))
                                }
                                map.put(uId, list)
                            }
                        }
                    }
                }
            }
            resultCallback.onSuccess(map)
            callBackRwl.unlock()
        })
        clientRwl.unlock()
    }

    private fun initSocketEvent() {
        // Registering this object is what routes the socket client's login-state changes into
        // onStateChange.
        this.tsSocketClient.registerLoginStateListener(this)
        // Incoming messages arrive batched under "msgs". A missing text becomes "". Binary is
        // delivered only when "binary" is already a ByteArray; it is copied into a new buffer and
        // flipped, so position is 0 and limit is the byte count.
        this.tsSocketClient.registerEventListener(TsSocketEvent.MESSAGE_TO_PEER_RECEIVED, object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any>) {
                callBackRwl.lock()
                // The cast to JSONObject throws before the null check below can run, and
                // callBackRwl then stays locked.
                val jsonObject = obj[0] as JSONObject
                LogUtils.i("MessageToPeerReceived", jsonObject)
                LogUtils.i("MessageToPeerReceived", this, Thread.currentThread().name)
                if (jsonObject == null) {
                    callBackRwl.unlock()
                    return
                }
                val array = jsonObject.optJSONArray("msgs")

                if (array == null) {
                    callBackRwl.unlock()
                    return
                }
                var length = array.length()
                if (length <= 0) {
                    callBackRwl.unlock()
                    return
                }
                for (i in 0 until length) {
                    // getJSONObject throws if an element of "msgs" is not an object. Such an error
                    // ends the whole batch, and the lock is not released.
                    val ob = array.getJSONObject(i)
                    if (ob == null) {
                        continue
                    }
                    ob.let {
                        // optString returns an empty string when "fromUserId" is missing, so the
                        // !! on it below always passes.
                        val fromUserId = ob.optString("fromUserId")
                        val contentObj = ob.optJSONObject("content")
                        // serverReceivedTs becomes 0 when the field is missing. isOffline is null
                        // without an "option" object and becomes false below.
                        val serverTime = ob.optLong("serverReceivedTs")
                        val option = ob.optJSONObject("option")
                        val isOffline = option?.optBoolean("offline")
                        val msgTxt = contentObj?.optString("text")

                        val msgBinary = contentObj?.opt("binary") as? ByteArray
                        var buffer: ByteBuffer? = null
                        if (msgBinary != null) {
                            // The buffer is sized to the exact byte count, so after put and flip
                            // its limit equals msgBinary.size.
                            buffer = ByteBufferUtils.getFixSizeByteBuffer(msgBinary.size)
                            buffer.put(msgBinary)
                            buffer.flip()
                        }
                        if (gmsClientListener != null) {
                            // Each message in the batch is delivered on its own, in array order,
                            // while callBackRwl is held.
                            gmsClientListener!!.onMessageReceived(GMSMessage(text = msgTxt ?: "", serverReceivedTs = serverTime,
                                isOfflineMessage = isOffline ?: false, buffer = buffer), fromUserId!!)
                        }
                    }
                }
                callBackRwl.unlock()
            }
        })
        // Only real changes are reported. For example, if peer A was last reported as 1, another 1
        // for A is dropped, while a 0 is passed to the listener and stored as A's new last value.
        this.tsSocketClient.registerEventListener(TsSocketEvent.PEERS_ONLINE_STATUS_CHANGED, object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any>) {
                callBackRwl.lock()
                val ob = obj[0] as JSONObject
                if (ob.has("status")) {
                    if (peersOnlineStatusChangeMap == null) {
                        peersOnlineStatusChangeMap = LinkedHashMap<String, Int>()
                    }
                    // This map holds only the changes from this event. The
                    // peersOnlineStatusChangeMap field keeps the last value for every peer across
                    // events.
                    val map = LinkedHashMap<String, Int>()
                    val status = ob.optJSONObject("status")
                    if (status != null) {
                        val users = status.keys()
                        while (users.hasNext()) {
                            val next = users.next()
                            val state = status.getInt(next)
                            // The check runs before the new value is stored, so it compares
                            // against the previous event's value for this peer.
                            if (!checkContainsPeersOnlineStatusChange(next, state)) {
                                map.put(next, state)
                                peersOnlineStatusChangeMap!!.put(next, state)
                            }
                        }
                        if (map.isNotEmpty()) {
                            // If every status in the event repeats the last one seen, the listener
                            // is not called.
                            gmsClientListener?.onPeersOnlineStatusChanged(map)
                            LogUtils.i("peers_online_status_changed", map)
                        }
                    }
                }
                callBackRwl.unlock()
            }
        })
        // Each user's object is expected to wrap its attributes in one nested object, and only the
        // first key of that wrapper is read. An example shape is
        // {"attributes":{"u1":{"k":{"a":"x"}}}}. A user whose wrapper holds no object under that
        // key is left out of the map.
        this.tsSocketClient.registerEventListener(TsSocketEvent.PEERS_ATTRIBUTES_CHANGED, object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any>) {
                callBackRwl.lock()
                val ob = obj[0] as JSONObject
                if (ob.has("attributes")) {
                    // A user whose wrapper has an attribute object appears in the map even if that
                    // object is empty, with an empty list.
                    val map = LinkedHashMap<String, List<GMSAttributeWithState>>()
                    val attributes = ob.optJSONObject("attributes")
                    if (attributes != null) {
                        val userIds = attributes.keys()
                        while (userIds.hasNext()) {
                            val userId = userIds.next()
                            val singleUserAttribute = attributes.optJSONObject(userId)
                            // keys().next() throws when the user's wrapper object is empty.
                            // optJSONObject returns null when the value is not an object, and the
                            // call then throws.
                            val keyName = singleUserAttribute.keys().next()
                            val attrObj = singleUserAttribute.optJSONObject(keyName)
                            val list = ArrayList<GMSAttributeWithState>()
                            if (attrObj != null) {
                                var attrs = attrObj.keys()
                                while (attrs.hasNext()) {
                                    val attrKey = attrs.next()
                                    val attrValue = attrObj.getString(attrKey)
                                    // the server marks removed attributes with this placeholder value
                                    if(attrValue == "!!&@#DELETED#@&!!"){
                                        // A deleted attribute reaches the listener with an empty
                                        // value and the deleted flag set, not with the placeholder
                                        // text.
                                        list.add(GMSAttributeWithState(attrKey, "", true))
                                    } else {
                                        list.add(GMSAttributeWithState(attrKey, attrValue))
                                    }
                                }
                                map.put(userId, list)
                            }
                        }
                        if (map.isNotEmpty()) {
                            gmsClientListener?.onPeersUserAttributesChanged(map)
                            LogUtils.i("peers_attributes_changed", map)
                        }
                    }
                }
                callBackRwl.unlock()
            }
        })
    }

    private fun clearSocketEvent() {
        // removeEventListenerByTag removes every listener tagged with TAG, including the three
        // added in initSocketEvent.
        this.tsSocketClient.unRegisterLoginStateListener(this)
        this.tsSocketClient.removeEventListenerByTag(TAG)
    }

    // true when the peer's last reported status is already the given value
    private fun checkContainsPeersOnlineStatusChange(key: String, value: Int): Boolean {
        // The PEERS_ONLINE_STATUS_CHANGED handler creates peersOnlineStatusChangeMap before
        // calling this, so the !! holds on that path.
        if (!this.peersOnlineStatusChangeMap!!.containsKey(key)) return false
        // For example, with stored {A:1}: (A,1) passes this test and the final line returns true,
        // so it is suppressed; (A,0) returns false on the next line; (B,1) already returned false
        // above.
        if (this.peersOnlineStatusChangeMap!!.get(key) != null) {
            val toInt = this.peersOnlineStatusChangeMap!!.get(key)
            if (toInt == null || toInt != value) return false
        }
        return this.peersOnlineStatusChangeMap!!.get(key) != null
    }

    override fun onStateChange(state: Int, info: String) {
        // Idle clears the flag and tells the proxy, but sends no connection-state notification to
        // the listener.
        if (state == LoginStateCallback.STATE_IDEL) {
            LogUtils.i("STATE_IDEL accidentDisConnect -> become false")
            this.accidentDisConnect = false
            gmsClientProxy.updateState(false)
        } else if (state != LoginStateCallback.STATE_IDEL && (LoginStateConstant.STATE_CONSTANT and state) <= LoginStateCallback.STATE_RECONNECT_SUCCESS) {
            gmsClientProxy.updateState(true)
            LogUtils.i("LOG_TYPE_SERVER_EVENT_LOGIN : ", "login success:" + state)
            // The listener hears CONNECTED before the login or renew callback completes and before
            // the replay calls below start.
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_CONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
            // This must be cleared before the replay calls below. resetUserAttributes and the two
            // resubscribe calls go through the public request methods, and those fail at once with
            // a timeout error while accidentDisConnect is still true.
            accidentDisConnect = false
            // Only the exact masked STATE_LOGINED completes the login callback. Every other
            // connected value follows the reconnect path and completes a pending renew.
            if ((LoginStateConstant.STATE_CONSTANT and state) == LoginStateCallback.STATE_LOGINED) {
                onLoginSuccess()
            } else {
                LogUtils.i("重连成功 accidentDisConnect -> become false")
                // The replay runs in this order: local attributes, online-status subscriptions,
                // attribute subscriptions, then invitations are cleared and a pending renew
                // completes.
                resetUserAttributes()
                resubscribePeersOnlineStatus()
                resubscribePeersAttrStatus()
                invitationManagerImpl?.clear()
                onRenewSuccess()
            }
        } else if ((LoginStateConstant.STATE_CONSTANT and state) == LoginStateCallback.STATE_DISCONNECT) {
            LogUtils.e("LOG_TYPE_SERVER_EVENT_LOGIN : ", info, "state:" + state)
            LogUtils.i("accidentDisConnect -> become true")
            // From here until the next connected, idle or login-failed state, all request methods
            // answer with their timeout error.
            this.accidentDisConnect = true
            gmsClientProxy.updateState(true)
            // The disconnect reason string decides whether the caches are dropped and what the
            // listener is told.
            dealDisconnectError(info)
        } else if ((LoginStateConstant.STATE_CONSTANT and state) == LoginStateCallback.STATE_LOGIN_Failed) {
            LogUtils.e("LOG_TYPE_SERVER_EVENT_LOGIN : ", info, " --state:" + state)
            LogUtils.i("STATE_LOGIN_Failed accidentDisConnect -> become false")
            accidentDisConnect = false
            // beKickedOff drops the caches, so a failed login does not replay anything from an
            // earlier session.
            beKickedOff()
            gmsClientProxy.updateState(false)
            // Only an info of exactly "timeout" is reported as LOGIN_TIMEOUT. For example,
            // "timeout" gives the listener that reason and the callback LOGIN_ERR_TIMEOUT, while
            // "badtoken" gives LOGIN_FAILURE and the message "badtoken", both with code -2.
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, if (info == "timeout") Connect.CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT else Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
            onLoginFailed(ErrorInfo(-2, if (info == "timeout") "LOGIN_ERR_TIMEOUT" else info))
        }
    }

    private fun onRenewSuccess() {
        // With no renew pending this does nothing. Setting the field to null means a later
        // reconnect cannot complete the same callback again.
        renewCallback?.onSuccess(null)
        renewCallback = null
    }

    private fun onLoginSuccess() {
        // The safe call plus the reset means each login result is completed at most once, even if
        // more connected states follow.
        loginCallback?.onSuccess(null)
        loginCallback = null
    }

    private fun onLoginFailed(errorInfo: ErrorInfo) {
        // A login-failed state with no pending login only resets the field.
        loginCallback?.onFailure(errorInfo)
        loginCallback = null
    }

    /**
     * The ids are copied into a new set so the cached set is never both the argument and the
     * target of addAll inside subscribePeersOnlineStatus. If more than 512 ids have built up over
     * several calls, that method rejects the replay with its over-limit error.
     */
    internal fun resubscribePeersOnlineStatus() {
        if (subscribeOnlinePeersSet == null) {
            return
        }
        if (subscribeOnlinePeersSet!!.size > 0) {
            var userIds = HashSet<String>()
            userIds.addAll(subscribeOnlinePeersSet!!)
            // The replay goes through the public subscribe method, so it re-adds the same ids to
            // the set and applies that method's limit and format checks.
            subscribePeersOnlineStatus(userIds, resubscribePeersOnlineStatusCallback(this))
        }
    }

    /**
     * This is the same copy-and-replay as for online status. subscribePeersUserAttributes applies
     * PEERS_ATTRIBUTE_LENGTH_LIMIT (512) to the whole cached set.
     */
    internal fun resubscribePeersAttrStatus() {
        if (subscribeAttrPeersSet == null) {
            return
        }
        if (subscribeAttrPeersSet!!.size > 0) {
            var userIds = HashSet<String>()
            userIds.addAll(subscribeAttrPeersSet!!)
            // resubscribePeersAttrStatusCallback gets this client. The replay result goes there,
            // not to any caller's callback.
            subscribePeersUserAttributes(userIds, resubscribePeersAttrStatusCallback(this))
        }
    }

    /**
     * The disconnect reason decides the outcome. Kick-off, server disconnect and app-forbidden
     * clear the caches and report disconnected. Server exit reports reconnecting without touching
     * the caches. Session expiry reports disconnected through the socket client. Anything unknown
     * reports interrupted.
     */
    private fun dealDisconnectError(info: String) {
        // The checks run in this order and the first match wins; each reason is compared for exact
        // equality with a LoginStateConstant value.
        if (isKickOff(info)) {
            beKickedOff()
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN)
        } else if (isServerDisconnect(info)
            
        ) {
            beKickedOff()
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        } else if (isServerExit(info)) {
            // Server exit does not clear any cache and reports through the socket client's own
            // notifyConnectionState, not the listener, so a later reconnect can still replay the
            // caches.
            tsSocketClient.notifyConnectionState(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        } else if (isSessionExpire(info) ) {
            tsSocketClient.notifyConnectionState(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        } else if (isTokenError(info)) {
            // While a renewToken is in flight, any token error fails the renew and nothing else
            // happens: no kick-off and no listener call. The wrapper in renewToken then clears
            // renewing.
            if (renewing) {
                renewCallback?.onFailure(ErrorInfo(-1, info))
                renewCallback = null
            } else if (LoginStateConstant.STATE_SERVER_TOKENEXPIRED_REASON == info) {
                // An expired token outside a renew only fires onTokenExpired. The caches are kept
                // and the listener gets no disconnect reason from here.
                gmsClientListener?.onTokenExpired()
            } else {
                beKickedOff()
                // The other token errors (invalid, failed, bad app id, bad arguments) drop the
                // caches and report the TOKEN reason.
                gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_TOKEN)
            }
        } else if (isAppForbidden(info)) {
            beKickedOff()
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
        } else {
            // Unknown reasons keep the caches, so if a reconnect follows, onStateChange replays
            // them.
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        }
    }

    /**
     * This replays the whole cache through setLocalUserAttributes. That call puts the same entries
     * back into localUserAttributesMap and then sends them, so the cache size does not change.
     */
    internal fun resetUserAttributes() {
        if (this.localUserAttributesMap != null) {
            if (this.localUserAttributesMap!!.size > 0) {
                // toList takes a snapshot. The replay then does not iterate the live values view
                // while setLocalUserAttributes writes to the same map.
                val attrs = this.localUserAttributesMap!!.values
                this.setLocalUserAttributes(attrs.toList(), resetUserAttributesCallback(this))
            }
        }
    }

    private fun isTokenError(info: String): Boolean {
        // Five reason strings count as token errors; dealDisconnectError tells the expired one
        // apart from the rest.
        return (LoginStateConstant.STATE_SERVER_TOKENEXPIRED_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKENINVALED_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKENFAIL_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKEN_InvalidAppid_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKEN_InvalArgs_REASON == info)
    }

    private fun isAppForbidden(info: String): Boolean {
        return LoginStateConstant.STATE_SERVER_APP_FORBIDDEN_REASON == info
    }

    private fun isServerDisconnect(info: String): Boolean {
        return LoginStateConstant.STATE_SERVER_DISCONNECT_REASON == info
    }

    private fun isServerExit(info: String): Boolean {
        return LoginStateConstant.STATE_SERVER_EXIT_REASON == info
    }

    private fun isSessionExpire(info: String): Boolean {
        return LoginStateConstant.STATE_SESSION_EXPIRE_REASON == info
    }

    private fun isKickOff(info: String): Boolean {
        return LoginStateConstant.STATE_KICK_OFF_REASON == info
    }

    /**
     * renewing is cleared when the wrapped callback completes either way. renewCallback is stored
     * only when forceUpdateQuery accepts the request, and is completed and cleared on the reconnect
     * path or by a token error.
     */
    private var renewing = false
    /**
     * This holds the caller's renew result, wrapped so that completing it clears renewing. It is
     * set only when forceUpdateQuery accepts the request.
     */
    private var renewCallback: ResultCallback<Void>? = null
    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) {
        // renewing is set before forceUpdateQuery runs, so a token error that arrives during the
        // request is routed to the renew path in dealDisconnectError.
        renewing = true
        val resultCallbackImpl = object : ResultCallBackImpl<Void>(resultCallback) {
            override fun onSuccess(responseInfo: Void?) {
                super.onSuccess(responseInfo)
                renewing = false
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                super.onFailure(errorInfo)
                renewing = false
            }
        }
        // appid is always overwritten with this client's appId, as in login.
        params.appid = appId
        // The renew finishes later, either through onRenewSuccess on the reconnect path or through
        // a token error in dealDisconnectError.
        if (tsSocketClient.forceUpdateQuery(params)) {
            renewCallback = resultCallbackImpl
        } else {
            // A refused request fails at once through the wrapper, which also sets renewing back
            // to false.
            resultCallbackImpl.onFailure(ErrorInfo(-1, "update token error"))
        }
    }
}
