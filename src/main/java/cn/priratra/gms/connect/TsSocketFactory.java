/*
 * Builds and owns one Socket.IO client socket and rewrites its connection settings in place
 * instead of rebuilding it. getSocketInstance must run first: it creates the options and a socket
 * with an empty address. updateUrl then points that socket at a server picked round-robin from the
 * configured list, and prepareConnect or reconnectAndUpdateQuery fill in a fresh login query.
 * Address and query are both written into the socket's Manager through reflection on its private
 * fields. Automatic reconnection is off, so the caller retries, stepping the delay and rotating
 * servers between attempts.
 */
package cn.priratra.gms.connect;

import cn.priratra.gms.bean.LoginParams;
import cn.priratra.gms.connect.config.ConstantConfigure;
import cn.priratra.gms.statistics.CollectLogInfoWrapper;
import cn.priratra.gms.utils.LogUtils;
import cn.priratra.gms.utils.OkhttpUtils;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.client.Url;
import io.socket.engineio.client.transports.WebSocket;

import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TsSocketFactory {

    private Socket mSocket = null;
    private static final int TIME_OUT = 3000;
    private static final boolean ALLOWED_RECONNECT = false;     //继承类自行管理重连
    private int RECONNECT_DELAY_TIME = 1000;
    private IO.Options sendopts;
    public static final int RECONNECT_ATTEMPTS = Integer.MAX_VALUE;
    //是否打开轮询切换ip功能，多个ip情况下使用
    private static boolean startAutoChange = false;
    /**
     * Static, so it is shared by all instances; it starts at -1 so that the first pre-increment
     * picks server 0.
     */
    private static int urlIndex = -1;
    private LoginParams loginParams;
    private static final String ARGUMENTSTR = "app=%s&roomId=%s&token=%s";
    private static final String APP = "tavern";

    {
        //socket单例连接
        IO.setDefaultOkHttpWebSocketFactory( OkhttpUtils.getInstance().getOKHttpClient());
        // Together with the call above, this makes the shared OkHttp client the process-wide
        // default for HTTP calls and WebSocket connections; it runs again on every construction.
        IO.setDefaultOkHttpCallFactory(OkhttpUtils.getInstance().getOKHttpClient());
    }

    Socket getSocketInstance() throws Exception {
        if (mSocket == null) {
            // Double-checked creation locked on the Socket class, the same lock release uses, so
            // creation and teardown cannot interleave.
            synchronized (Socket.class) {
                if (mSocket == null) {
                    sendopts = new IO.Options();
                    sendopts.forceNew = true;
                    //connection timeout
                    sendopts.timeout = TIME_OUT;
                    //reconnection
                    sendopts.reconnection = ALLOWED_RECONNECT;
                    sendopts.reconnectionDelay = RECONNECT_DELAY_TIME;
                    sendopts.reconnectionAttempts = RECONNECT_ATTEMPTS;
                    sendopts.transports = new String[]{WebSocket.NAME};
                    // the server address is set later through updateUrl()
                    mSocket = IO.socket("", sendopts);
                }
            }
        }
        return mSocket;
    }

    private String tavernServer = null;
    /**
     * Each call advances the shared index and cycles through the list: with three servers,
     * successive calls return entries 0, 1, 2, 0.
     */
    private String getIOURL() {
        if(ConstantConfigure.configBean != null ) {
            //增加服务轮询
            int count = ConstantConfigure.configBean.data.tavernServers.size();
            // Rotation is enabled only when more than one server is configured; changeUrlAuto
            // checks this flag.
            startAutoChange = count > 1;
            String url = ConstantConfigure.configBean.data.tavernServers.get((++urlIndex) % count);
            try {
                Url.parse(url);
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            tavernServer = url;
            return url;
        }
        return "";
    }

    public String getTavernServer() {
        return tavernServer;
    }

    void release() {
        synchronized (Socket.class) {
            if (mSocket != null) {
                mSocket.disconnect();
                mSocket = null;
            }
        }
    }

    private String createQuery() {
        JSONObject query = new JSONObject();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        String time = sdf.format(new Date());
        try {
            query.put("token", loginParams.getToken());
            query.put("userId", loginParams.getUid());
            query.put("timestamp", loginParams.getTimeStamp());
            query.put("connectTime", time);
            query.put("connectTimeStamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return query.toString();
    }

    /**
     * Requires getSocketInstance to have run, since it writes into sendopts and mSocket; it
     * updates the query without connecting. With appid A the query is app=tavern&roomId=A&token=
     * followed by the JSON from createQuery.
     */
    boolean prepareConnect(LoginParams loginInfo) {
        loginParams = loginInfo;
        String query = String.format(ARGUMENTSTR, APP, loginParams.getAppid(), createQuery());
        sendopts.query = query;
        //update query
        try {
            Field u;
            //update query
            u = Manager.class.getDeclaredField("opts");
            u.setAccessible(true);
            u.set(mSocket.io(), sendopts);
        } catch (Exception e) {
            LogUtils.e("socket", "error: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Does the same query refresh as prepareConnect, then connects; any failure, including a
     * reflection error, is logged and reported as false.
     */
    boolean reconnectAndUpdateQuery(LoginParams loginInfo) {
        loginParams = loginInfo;
        try {
            //update query
            String query = String.format(ARGUMENTSTR, APP, loginParams.getAppid(), createQuery());
            Field u = Manager.class.getDeclaredField("opts");
            u.setAccessible(true);
            sendopts.query = query;
            u.set(mSocket.io(), sendopts);
            mSocket.connect();
        } catch (Exception e) {
            LogUtils.e("socket", "error: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Maps the attempt count to a delay: 1 gives 1 s, 2 gives 2 s, 3 gives 4 s, and anything else,
     * including 0, gives 6 s. It does nothing until the socket exists.
     */
    void setReconnectDelayTimeByTimes(int times) {
        if (mSocket != null) {
            switch (times) {
                case 1:
                    RECONNECT_DELAY_TIME = 1 * 1000;    //首次重连1s
                    break;
                case 2:
                    RECONNECT_DELAY_TIME = 2 * 1000;    //二次重连2
                    break;
                case 3:
                    RECONNECT_DELAY_TIME = 4 * 1000;    //三次重连4
                    break;
                default:
                    RECONNECT_DELAY_TIME = 6 * 1000;    //三次以上重连6
                    break;
            }
            mSocket.io().reconnectionDelay(RECONNECT_DELAY_TIME);
        }
    }

    void changeUrlAuto() {
        if(!startAutoChange) return;
        updateUrl();
    }

    void updateUrl() {
        String url = getIOURL();
        CollectLogInfoWrapper.INSTANCE.setCommonLog("serverAddress",url);
        try {
            URL parsedUrl = Url.parse(new URI(url));
            URI source;
            try {
                source = parsedUrl.toURI();
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
            // The socket was created with an empty address, so the server is set by overwriting
            // the Manager's private uri field; on error this is only logged and the previous
            // address stays.
            Field u = Manager.class.getDeclaredField("uri");
            u.setAccessible(true);
            u.set(mSocket.io(), source);
        } catch (Exception e) {
            LogUtils.e("socket", "error: " + e.toString());
        }
    }
}
