/*
 * Wraps one shared OkHttp client: init builds it with a disk cache, a retry interceptor, the
 * platform trust manager and hostname check, fixed timeouts and a wide dispatcher, and every
 * request method then uses that client. Asynchronous calls (get, post, postFile, postJson) go
 * through doResult, which reads the whole body and reports it to a ResultCallback. The callback
 * forms of getSyn and postSyn block on the caller's thread in doSynTask, which also remembers the
 * latest call so closeDownLoadTask can cancel it. init must run before any request method or
 * closeAllRequest, because mOkHttpClient stays null until then.
 */
package cn.priratra.gms.utils;

import cn.priratra.gms.connect.config.ConstantConfigure;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkhttpUtils {
    private OkHttpClient mOkHttpClient;
    public static final String USER_AGENT = "User-Agent";
    /**
     * Milliseconds, used alike for connect, read and write timeouts: 6000 ms is 6 seconds each.
     */
    private static final int TIME_OUT_CONFIG = 6000;
    private String cacheDir;
    /**
     * Disk cache limit: 1024 * 1024 * 2 = 2,097,152 bytes, or 2 MiB.
     */
    private static final long cacheSize = 1024 * 1024 * 2;
    /**
     * Holds only the most recent call started by doSynTask; an earlier one is replaced and can
     * then only be cancelled through the dispatcher.
     */
    private Call startDownCall;
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String APP_PACKNAME = "AppPackage/";
    private static final String SDK_VERSION = "AndroidSdkVersion/";
    private static final String SDK_BUILDTIME = "AndroidBuildTime/";
    private static final String SDK_GIT_BRANCH = "AndroidGitBranch/";
    private static final String SDK_GIT_COMMITID = "AndroidGitCommitId/";
    private static final String SEPARATE = ";";
    private static final String ROOMID = "RoomId/";
    private static final String JOIN_ROOM = "JoinRoomType/";

    /**
     * onSuccess receives a String body from the asynchronous methods and postSyn, but the Response
     * itself from getSyn with a callback; onFail receives the exception that ended the request.
     */
    public interface ResultCallback<T> {
        void onSuccess(T t);//联网成功调用

        void onFail(Exception e);//联网失败调用
    }

    private static class OkhttpUtilsHolder {
        /**
         * Created when the holder class is first initialised, which happens on the first
         * getInstance call, so the null checks there find it already set.
         */
        private static OkhttpUtils instance = new OkhttpUtils();
    }

    public static OkhttpUtils getInstance() {
        if (OkhttpUtilsHolder.instance == null) {
            synchronized (OkhttpUtilsHolder.instance) {
                if (OkhttpUtilsHolder.instance == null) {
                    OkhttpUtilsHolder.instance = new OkhttpUtils();
                }
            }

        }
        return OkhttpUtilsHolder.instance;
    }

    private OkhttpUtils() {
    }

    /**
     * Must be called before any request; calling it again builds and installs a new client, while
     * calls already started keep running on the old one.
     */
    public void init(String cacheFile) {
        this.cacheDir = cacheFile;
        Cache cache;
        // If EmptyUtils.isEmpty treats the path as empty, the folder name is concatenated onto the
        // string instead of being resolved inside a parent directory.
        if (EmptyUtils.isEmpty(cacheFile)) {
            cache = new Cache(new File(cacheFile + "okhttpCached"), cacheSize);
        } else {
            cache = new Cache(new File(cacheFile, "okhttpCached"), cacheSize);
        }

        Dispatcher dispatcher = new Dispatcher();
        // 1000 allows far more concurrent calls, both overall and per host, than OkHttp's defaults
        // of 64 and 5.
        dispatcher.setMaxRequests(1000);
        dispatcher.setMaxRequestsPerHost(1000);

        SSLSocketClient sslSocketClient = new SSLSocketClient();
        TrustManager[] trustManager = sslSocketClient.getTrustManager();
        X509TrustManager x509TrustManager = null;
        // getTrustManager returns a one-element array or null; with null, no socket factory is set
        // and the client keeps OkHttp's default SSL setup.
        if (trustManager != null) {
            x509TrustManager = (X509TrustManager) trustManager[0];
        }
        // Every request passes through this interceptor; what the count of 3 and the interval of
        // 20 mean is set by OkhttpRetryInterceptor.
        OkhttpRetryInterceptor retryIntercept = new OkhttpRetryInterceptor.Builder()
                .executionCount(3)
                .retryInterval(20)
                .build();

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        clientBuilder.retryOnConnectionFailure(true)
                .cache(cache)
                .addInterceptor(retryIntercept)
                .connectTimeout(TIME_OUT_CONFIG, TimeUnit.MILLISECONDS)
                .readTimeout(TIME_OUT_CONFIG, TimeUnit.MILLISECONDS)
                .writeTimeout(TIME_OUT_CONFIG, TimeUnit.MILLISECONDS);

        if (x509TrustManager != null) {
            clientBuilder.sslSocketFactory(sslSocketClient.getSSLSocketFactory(), x509TrustManager);
        }
        // These setters change clientBuilder itself, so the client built next carries them; the
        // client returned by this build() is not kept.
        clientBuilder.hostnameVerifier(sslSocketClient.getHostnameVerifier())
                .dispatcher(dispatcher)
                .connectionPool(new ConnectionPool(5, 20, TimeUnit.SECONDS))
                .build();
        mOkHttpClient = clientBuilder.build();
    }


    public OkHttpClient getOKHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Asynchronous GET with the custom User-Agent; an empty url returns at once without calling
     * the callback.
     */
    public void get(String url, ResultCallback callback) {
        if (EmptyUtils.isEmpty(url))
            return;
        Request request = new Request.Builder().removeHeader(USER_AGENT).addHeader(USER_AGENT, getUserAgent())
                .url(url).build();
        doResult(callback, request);
    }

    /**
     * Blocking GET without the custom User-Agent. Returns null for an empty url or on an
     * IOException; any returned Response, including a non-2xx one, must be closed by the caller.
     */
    public Response getSyn(String url) {
        if (EmptyUtils.isEmpty(url))
            return null;
        Request request = new Request.Builder()
                .url(url).build();
        Response response = null;
        try {
            response = mOkHttpClient.newCall(request).execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * doSynTask closes the Response handed to onSuccess as soon as onSuccess returns, so its body
     * must be read inside the callback.
     */
    public void getSyn(String url, ResultCallback callback) {
        if (EmptyUtils.isEmpty(url))
            return;
        Request request = new Request.Builder()
                .url(url).build();
        doSynTask(request, callback, true);
    }

    /**
     * Cancels the remembered synchronous call and then every queued or running call on the
     * dispatcher, asynchronous ones included.
     */
    public void closeDownLoadTask() {
        if (startDownCall != null) {
            startDownCall.cancel();
            startDownCall = null;
        }
        if (mOkHttpClient != null && mOkHttpClient.dispatcher() != null) {
            mOkHttpClient.dispatcher().cancelAll();
        }
    }

    /**
     * Requires init to have run; unlike closeDownLoadTask it does not check for a missing client.
     */
    public void closeAllRequest() {
        mOkHttpClient.dispatcher().cancelAll();
    }


    public void post(String url, FormBody body, ResultCallback callback) {
        if (EmptyUtils.isEmpty(url))
            return;
        // With a null body the request becomes a plain GET and carries no custom User-Agent.
        boolean noBody = body == null;
        Request request = noBody ? new Request.Builder().url(url).build() : new Request.Builder()
                .removeHeader(USER_AGENT)
                .addHeader(USER_AGENT, getUserAgent())
                .url(url)
                .post(body)
                .build();
        doResult(callback, request);
    }

    /**
     * Runs on the calling thread; doget chooses whether onSuccess receives the Response (true) or
     * its body string (false). A non-2xx response reaches onFail as an IOException whose message
     * is the response's toString, and an IOException from the call or from reading the body also
     * goes to onFail.
     */
    private void doSynTask(Request request, ResultCallback callback, boolean doget) {
        Response response = null;
        try {
            Call call = mOkHttpClient.newCall(request);
            // Stored before execute, so closeDownLoadTask on another thread can cancel this call
            // while it blocks.
            startDownCall = call;
            response = call.execute();
            if (response != null && response.isSuccessful()) {
                if (callback != null) {
                    if (!doget) {
                        callback.onSuccess(response.body().string());
                    } else {
                        callback.onSuccess(response);
                    }
                }
            } else if (callback != null && response != null) {
                callback.onFail(new IOException(response.toString()));
            }
        } catch (IOException e) {
            if (callback != null) {
                callback.onFail(e);
            }
        } finally {
            // Closed after the callbacks return, whichever branch ran.
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Unlike post there is no empty-url check; a null body again sends a GET without the custom
     * User-Agent, and onSuccess gets the body string.
     */
    public void postSyn(String url, FormBody body, ResultCallback callback) {
        boolean noBody = body == null;
        Request postRequest = noBody ? new Request.Builder().url(url).build() : new Request.Builder()
                .removeHeader(USER_AGENT)
                .addHeader(USER_AGENT, getUserAgent())
                .url(url)
                .post(body)
                .build();
        doSynTask(postRequest, callback, false);
    }

    //请求文件上传用户
    public void postFile(String url, File file, String type, ResultCallback callback) {

        // Sends the file's raw bytes as application/octet-stream, with no custom User-Agent.
        RequestBody resultBody = RequestBody.create(MediaType.parse("application/octet-stream"), file);
        Request request = new Request.Builder().post(resultBody).url(url).build();
        doResult(callback, request);
    }

    public void postJson(String url, String json, ResultCallback callback) {
        // JSON declares UTF-8, so OkHttp encodes the string as UTF-8 bytes.
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder().removeHeader(USER_AGENT)
                .addHeader(USER_AGENT, getUserAgent())
                .url(url)
                .post(body)
                .build();
        doResult(callback, request);
    }

    /**
     * Joins fixed label and value pairs with ";" and then appends getsdkUA's output; APP_PACKNAME
     * is followed directly by the SDK_VERSION label and its value.
     */
    public static String getUserAgent() {
        StringBuilder userAgent = new StringBuilder();
        userAgent.append(APP_PACKNAME)
                .append(SDK_VERSION).append("2.2.0").append(SEPARATE)
                .append(SDK_BUILDTIME).append("20221208171617").append(SEPARATE)
                .append(SDK_GIT_COMMITID).append("134b770188d79dfbeabb87b985f0ffa2cf89d304").append(SEPARATE)
                .append(getsdkUA());
        return userAgent.toString();
    }

    private static String getsdkUA() {
        StringBuilder uaBuilder = new StringBuilder();

        return uaBuilder.toString();
    }


    /**
     * Enqueues the call; both methods below run on an OkHttp dispatcher thread, not the caller's,
     * so ResultCallback code that touches UI must switch threads itself.
     */
    private void doResult(final ResultCallback callback, Request request) {
        mOkHttpClient.newCall(request).enqueue(new Callback() {//异步请求
            @Override
            public void onFailure(Call call, IOException e) {
                failcallback(callback, e);
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read in full before the status check, and it is logged only for
                    // URLs containing ConstantConfigure.API_SERVER.
                    String bodyString = response.body().string();
                    if (call.request().url().toString().contains(ConstantConfigure.API_SERVER)) {
                        LogUtils.e("Okhttp", " response :" + bodyString);
                        LogUtils.e("Okhttp", "response cache :" + response.cacheResponse());
                        LogUtils.e("Okhttp", "response network :" + response.networkResponse());
                    }
                    String message = response.message();
                    // Any 2xx status passes the body string on. Other statuses fail with a
                    // RuntimeException whose message is the code, for example 404 gives "404".
                    if (response.isSuccessful()) {
                        successCallback(callback, message, bodyString);
                    } else {
                        failcallback(callback, new RuntimeException(response.code() + ""));
                    }
                } catch (Exception e) {
                    // Exceptions from reading the body or from the callbacks reach onFail.
                    e.printStackTrace();
                    failcallback(callback, e);
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * A failure is dropped silently when no callback was given.
     */
    private void failcallback(final ResultCallback callback, final Exception e) {
        if (callback != null) {
            callback.onFail(e);
        }
    }

    private void successCallback(final ResultCallback callback, String message, final String body) {
        if (callback != null) {
            callback.onSuccess(body);
        }
    }

    private void successCallback(final ResultCallback callback, final Response response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
    }

    /**
     * Supplies the SSL pieces init installs: the platform's default trust manager and a hostname
     * verifier that defers to HttpsURLConnection's default.
     */
    class SSLSocketClient {
        //获取这个SSLSocketFactory
        public SSLSocketFactory getSSLSocketFactory() {
            try {
                // Initialised with the same default trust managers, so certificates are checked
                // against the system store; any setup exception is rethrown unchecked.
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, getTrustManager(), new SecureRandom());
                return sslContext.getSocketFactory();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }

        //获取TrustManager
        private TrustManager[] getTrustManager() {
            TrustManagerFactory trustManagerFactory = null;
            try {
                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trusted certificates.
                trustManagerFactory.init((KeyStore) null);
                TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                // The IllegalStateException thrown here is caught by the general catch below, so
                // this method reports every failure as null rather than throwing.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                }
                return new TrustManager[]{trustManagers[0]};
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        //获取HostnameVerifier
        public HostnameVerifier getHostnameVerifier() {
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String s, SSLSession sslSession) {
                    // Looks up the default verifier on each check, so a later change to
                    // HttpsURLConnection's default takes effect.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            };
            return hostnameVerifier;
        }
    }
}
