/*
 * initTSSocket must run first: it creates the socket and registers one SocketEventListener per
 * event name, all routed back to onEventCall. prepareConnect then stores the login params, and
 * startConnect opens the connection. onEventCall handles login success, disconnect reasons,
 * disconnects and connect errors itself, and passes every other event to the registered
 * EventInterfaces. A loss during login marks the login failed. A loss after login sends
 * STATE_DISCONNECT and starts timer-driven attempts with a growing count until LOGIN_SUCCESS calls
 * stopReconnect. The server's disconnect reason is kept in disconnectReason until the next
 * notifyLoginState consumes it.
 */
package cn.priratra.gms.connect;

import cn.priratra.gms.bean.LoginParams;
import cn.priratra.gms.callback.LoginStateCallback;
import cn.priratra.gms.utils.LogUtils;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The socket layer: keeps the login state in UserModel, reports it to the LoginStateCallbacks,
 * reconnects after a disconnect that was not asked for, and hands server push events to the
 * EventInterfaces registered for them.
 */
public class TsSocketClient implements SocketEventListener.Listener {
    /**
     * This is the reason Socket.IO gives when the client closed the connection itself; such
     * disconnects do not lead to a reconnect.
     */
    private static final String CLIENT_DISCONNECT = "io client disconnect";
    private final TsSocketFactory socketFactory = new TsSocketFactory();
    private final TsSocketEventFactory eventFactory = new TsSocketEventFactory();
    /**
     * Copy-on-write, so callbacks can register or unregister while notifyLoginState is iterating.
     */
    private final List<LoginStateCallback> loginStateCallbacks = new CopyOnWriteArrayList<>();
    private TsSocketClientListener listener;
    private UserModel userModel;
    private Socket socket;
    private LoginParams loginParams;
    /**
     * Written by socket events and read by notifyLoginState, which can run on socket, timer or
     * caller threads.
     */
    private volatile String disconnectReason;
    private volatile boolean reconnecting;
    /**
     * Counts the attempts scheduled since the last stopReconnect. The first loss schedules attempt
     * 1, and each failed reconnectAndUpdateQuery schedules 2, 3 and so on.
     */
    private int reconnectTimes;
    private Timer reconnectTimer;

    public void initTSSocket(TsSocketClientListener listener, UserModel userModel) {
        this.listener = listener;
        this.userModel = userModel;
        try {
            // If creating the socket fails, the error is logged, no events are registered and
            // socket stays null.
            socket = socketFactory.getSocketInstance();
        } catch (Exception e) {
            LogUtils.e("socket", "error: " + e);
            return;
        }
        TsSocketEvent events = TsSocketEvent.INSTANCE;
        String[] names = {Socket.EVENT_CONNECT_ERROR, Socket.EVENT_CONNECT_TIMEOUT, Socket.EVENT_DISCONNECT,
                events.getLOGIN_SUCCESS(), events.getDISCONNECT_REASON(), events.getMEMBER_JOINED(),
                events.getMEMBER_LEFT(), events.getChannelMemberCount(), events.getCHANNEL_ATTRIBUTES_UPDATED(),
                events.getCHANNEL_MESSAGE_RECEIVED(), events.getPEERS_ONLINE_STATUS_CHANGED(),
                events.getMESSAGE_TO_PEER_RECEIVED(), events.getPEERS_ATTRIBUTES_CHANGED(),
                events.getINVITATION_NOTIFY()};
        for (String name : names) {
            // Each listener carries its own event name, so onEventCall can tell the events apart.
            socket.on(name, new SocketEventListener(name, this));
        }
    }

    public void prepareConnect(LoginParams params) {
        loginParams = params;
        socketFactory.prepareConnect(params);
    }

    public void startConnect(String uid) {
        // A previous failed login is cleared through logout before a new one starts.
        if (userModel.isloginFailed()) {
            userModel.logout();
        }
        userModel.startLogin(uid);
        // Cancels a pending reconnect timer and resets the count and reason from an earlier
        // session, so an old attempt cannot fire during this login.
        stopReconnect();
        disconnectReason = null;
        socketFactory.updateUrl();
        socket.connect();
    }

    @Override
    public void onEventCall(String event, Object... args) {
        TsSocketEvent events = TsSocketEvent.INSTANCE;
        if (events.getLOGIN_SUCCESS().equals(event)) {
            stopReconnect();
            // Read before loginSuccess changes the model. A fresh login yields STATE_LOGINED; any
            // other prior state, such as after a reconnect, yields STATE_RECONNECT_SUCCESS.
            boolean firstLogin = userModel.isLoginStart();
            userModel.loginSuccess();
            notifyLoginState(firstLogin ? LoginStateCallback.STATE_LOGINED : LoginStateCallback.STATE_RECONNECT_SUCCESS);
        } else if (events.getDISCONNECT_REASON().equals(event)) {
            // The value is kept as a string until the next notifyLoginState passes it on and
            // clears it.
            disconnectReason = args.length > 0 ? String.valueOf(args[0]) : null;
        } else if (Socket.EVENT_DISCONNECT.equals(event)) {
            // A disconnect without a reason argument counts as lost; only the client-initiated
            // reason is ignored.
            if (args.length == 0 || !CLIENT_DISCONNECT.equals(args[0])) {
                onConnectionLost();
            }
        } else if (Socket.EVENT_CONNECT_ERROR.equals(event) || Socket.EVENT_CONNECT_TIMEOUT.equals(event)) {
            onConnectionLost();
        } else {
            Vector<EventInterface> eventInterfaces = eventFactory.getEvent(event);
            if (eventInterfaces == null) {
                return;
            }
            // Dispatch runs over an array copy, so listeners can be added or removed during
            // invoke.
            for (EventInterface eventInterface : eventInterfaces.toArray(new EventInterface[0])) {
                eventInterface.invoke(args);
            }
        }
    }

    private void onConnectionLost() {
        // During login the loss becomes a failed login, reported with "timeout" when the server
        // gave no reason. After login it starts reconnecting. In any other state nothing happens.
        if (userModel.isLoginStart()) {
            userModel.loginFailed();
            if (disconnectReason == null) {
                disconnectReason = "timeout";
            }
            notifyLoginState(LoginStateCallback.STATE_LOGIN_Failed);
        } else if (userModel.isLogin()) {
            startReconnecting();
            // a callback may have logged out or disconnected
            if (userModel.isLoginDisconnect()) {
                // Also reached on a repeated loss while already reconnecting; startReconnecting
                // then sends no second notice, but the next attempt is still scheduled.
                scheduleReconnect();
            }
        }
    }

    /**
     * Marks a logged-in session as disconnected, once per loss; true when it did.
     */
    private boolean startReconnecting() {
        // The flag is reset only by stopReconnect, so one loss produces a single STATE_DISCONNECT.
        if (reconnecting) {
            return false;
        }
        reconnecting = true;
        userModel.loginDisconnect();
        notifyLoginState(LoginStateCallback.STATE_DISCONNECT);
        return true;
    }

    /**
     * Synchronized with stopReconnect and cancelReconnectTimer, so the timer swap and the counter
     * are not raced by another thread.
     */
    private synchronized void scheduleReconnect() {
        cancelReconnectTimer();
        // The count is raised before it is passed on, so the first attempt passes 1 and the
        // factory can set the delay for that attempt.
        socketFactory.setReconnectDelayTimeByTimes(++reconnectTimes);
        // A daemon timer, so a pending attempt does not keep the JVM alive.
        reconnectTimer = new Timer(true);
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                reconnect();
            }
        }, socket.io().reconnectionDelay());
    }

    private synchronized void stopReconnect() {
        cancelReconnectTimer();
        reconnectTimes = 0;
        reconnecting = false;
    }

    private synchronized void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    private void reconnect() {
        // If login, logout or a new startConnect changed the state after scheduling, the attempt
        // is dropped.
        if (!userModel.isLoginDisconnect()) {
            return;
        }
        notifyConnectionState(Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED);
        socketFactory.changeUrlAuto();
        // When the call returns false, the next attempt is scheduled with a higher count. When it
        // returns true, the code waits for LOGIN_SUCCESS or another loss.
        if (!socketFactory.reconnectAndUpdateQuery(loginParams)) {
            scheduleReconnect();
        }
    }

    /**
     * Gives the remembered disconnect reason with the state, then forgets it.
     */
    private void notifyLoginState(int state) {
        // The reason is cleared before the callbacks run, so each reason reaches one notification
        // only; callbacks get "" when there is none.
        String reason = disconnectReason;
        disconnectReason = null;
        for (LoginStateCallback callback : loginStateCallbacks) {
            callback.onStateChange(state, reason == null ? "" : reason);
        }
    }

    /**
     * Logs in again at once with new params, when logged in or reconnecting.
     */
    public boolean forceUpdateQuery(LoginParams params) {
        // Returns false and keeps the old params when there is no model or it is not logged in.
        if (userModel == null || !userModel.isLogin()) {
            return false;
        }
        loginParams = params;
        // Cancels any pending timer but keeps the attempt count, which only stopReconnect resets.
        cancelReconnectTimer();
        // The socket is closed only when this call marked the loss. That disconnect carries the
        // client-initiated reason, so onEventCall ignores it. When already reconnecting, neither a
        // second disconnect nor STATE_DISCONNECT is sent.
        if (startReconnecting()) {
            socket.disconnect();
        }
        return socketFactory.reconnectAndUpdateQuery(params);
    }

    public void disconnect() {
        // Reconnects stop first, so a timer cannot start an attempt after the model is logged out;
        // STATE_IDEL then carries any remembered reason.
        stopReconnect();
        if (userModel != null) {
            userModel.logout();
        }
        if (socket != null) {
            socket.disconnect();
        }
        notifyLoginState(LoginStateCallback.STATE_IDEL);
    }

    public void destroy() {
        // Calls disconnect before the callbacks are cleared, so registered callbacks still receive
        // STATE_IDEL.
        disconnect();
        socketFactory.release();
        socket = null;
        eventFactory.clear();
        loginStateCallbacks.clear();
        listener = null;
    }

    public void sendSocketMsg(String event, JSONObject json, Ack ack) {
        if (socket != null) {
            // Does nothing while socket is null, before initTSSocket or after destroy, and the ack
            // is then not invoked.
            socket.emit(event, new Object[]{json}, ack);
        }
    }

    public void registerLoginStateListener(LoginStateCallback callback) {
        loginStateCallbacks.add(callback);
    }

    public void unRegisterLoginStateListener(LoginStateCallback callback) {
        loginStateCallbacks.remove(callback);
    }

    public void registerEventListener(String event, EventInterface eventInterface) {
        eventFactory.addEventInterface(event, eventInterface);
    }

    public void removeEventListenerByTag(String tag) {
        eventFactory.removeEventInterfaceByTag(tag);
    }

    public String getTavernServer() {
        return socketFactory.getTavernServer();
    }

    public String getSocketConnectID() {
        // Null before initTSSocket or after destroy.
        return socket == null ? null : socket.id();
    }

    public void notifyConnectionState(int state, int reason) {
        // After destroy the listener is null, so this does nothing.
        if (listener != null) {
            listener.onConnectionStateChanged(state, reason);
        }
    }
}
