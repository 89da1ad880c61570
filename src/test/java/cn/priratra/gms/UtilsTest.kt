/*
 * Robolectric tests for the utility classes: OkhttpUtils against a MockWebServer and hand-made
 * sockets, LogFileStorage on internal and emulated external storage, and PermissionsUtils against
 * granted shadow permissions. OkhttpUtils callbacks feed an Outcome queue that the test thread
 * polls. Each MockWebServer request is then taken in arrival order with takeRequest to check what
 * was sent. http is shut down after every test.
 */
package cn.priratra.gms

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.provider.Settings
import cn.priratra.gms.utils.LogCollectorUtility
import cn.priratra.gms.utils.LogFileStorage
import cn.priratra.gms.utils.OkhttpUtils
import cn.priratra.gms.utils.PermissionsUtils
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.FormBody
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val http = MockWebServer()
    /**
     * init runs again with the cache path each time a test instance is created.
     */
    private val okhttp = OkhttpUtils.getInstance().apply { init(context.cacheDir.path) }

    @After
    fun shutdown() = http.shutdown()

    /** Collects what an OkhttpUtils callback gets: the body text, or "fail <message>". */
    private class Outcome : OkhttpUtils.ResultCallback<Any> {
        val results = LinkedBlockingQueue<String>()
        // A Response is read as body text; any other result is kept by its toString.
        override fun onSuccess(t: Any) { results.add(if (t is Response) t.body()!!.string() else t.toString()) }
        override fun onFail(e: Exception) { results.add("fail ${e.message}") }
        // Gives "none" after 20 seconds instead of failing, so a missing callback shows up as a
        // mismatch in the assertion.
        fun next(): String = results.poll(20, TimeUnit.SECONDS) ?: "none"
    }

    @Test
    fun requestsCarryUserAgentAndBody() {
        // Four responses are served in order, so ok0 to ok3 show which call got which.
        repeat(4) { http.enqueue(MockResponse().setBody("ok$it")) }
        val outcome = Outcome()
        okhttp.get(http.url("/g").toString(), outcome)
        assertEquals("ok0", outcome.next())
        // takeRequest pairs each recorded request with the call just made.
        assertEquals(OkhttpUtils.getUserAgent(), http.takeRequest().getHeader("User-Agent"))

        okhttp.post(http.url("/p").toString(), FormBody.Builder().add("a", "1").build(), outcome)
        assertEquals("ok1", outcome.next())
        val post = http.takeRequest()
        assertEquals("POST a=1 ${OkhttpUtils.getUserAgent()}", "${post.method} ${post.body.readUtf8()} ${post.getHeader("User-Agent")}")

        okhttp.postJson(http.url("/j").toString(), "{\"a\":1}", outcome)
        assertEquals("ok2", outcome.next())
        val json = http.takeRequest()
        // postJson sends the raw string as the body under the JSON content type shown.
        assertEquals("application/json; charset=utf-8 {\"a\":1}", "${json.getHeader("Content-Type")} ${json.body.readUtf8()}")

        val file = File(context.cacheDir, "up.bin").apply { writeText("file body") }
        okhttp.postFile(http.url("/f").toString(), file, "log", outcome)
        assertEquals("ok3", outcome.next())
        val upload = http.takeRequest()
        // postFile sends the file's bytes as the body with the octet-stream type.
        assertEquals("application/octet-stream file body", "${upload.getHeader("Content-Type")} ${upload.body.readUtf8()}")
    }

    @Test
    fun blockingCallsReturnTheResponse() {
        http.enqueue(MockResponse().setBody("sync"))
        http.enqueue(MockResponse().setBody("posted"))
        // getSyn returns the Response itself; use closes it after the body is read.
        okhttp.getSyn(http.url("/s").toString())!!.use { assertEquals("sync", it.body()!!.string()) }
        val outcome = Outcome()
        okhttp.postSyn(http.url("/p").toString(), FormBody.Builder().add("b", "2").build(), outcome)
        // postSyn runs the callback before it returns, so poll without a wait finds the result
        // already queued.
        assertEquals("posted", outcome.results.poll())
    }

    @Test
    fun failuresReachOnFail() {
        http.enqueue(MockResponse().setResponseCode(404))
        val outcome = Outcome()
        okhttp.get(http.url("/missing").toString(), outcome)
        // A 404 reaches onFail with the bare status code as its message.
        assertEquals("fail 404", outcome.next())
        http.takeRequest()
        // the body breaks off mid-stream
        http.enqueue(MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        okhttp.get(http.url("/cut").toString(), outcome)
        assertTrue(outcome.next().startsWith("fail"))
        http.takeRequest()

        // a server that drops each connection at once: three tries, then onFail
        val tries = AtomicInteger()
        val dropping = ServerSocket(0)
        // Each accepted connection is closed at once and counted; closing the ServerSocket makes
        // accept throw, which ends the thread.
        Thread { while (true) { runCatching { dropping.accept().close(); tries.incrementAndGet() }.onFailure { return@Thread } } }.start()
        okhttp.get("http://127.0.0.1:${dropping.localPort}/", outcome)
        assertTrue(outcome.next().startsWith("fail"))
        // Three connections mean three tries before onFail.
        assertEquals(3, tries.get())
        dropping.close()

        http.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        val done = CountDownLatch(1)
        // getSyn with a callback blocks, so it runs on its own thread while the server never
        // answers.
        Thread { okhttp.getSyn(http.url("/slow").toString(), outcome); done.countDown() }.start()
        assertEquals("/slow", http.takeRequest().path)
        // Cancelling while the request hangs must free the blocked call within five seconds and
        // report a failure.
        okhttp.closeDownLoadTask()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertTrue(outcome.next().startsWith("fail"))
    }

    @Test
    fun logFileStorageKeepsTheDeviceLog() {
        // A fixed ANDROID_ID makes the log file name known in advance.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "device42")
        val storage = LogFileStorage.getInstance(context)
        // Empty content is refused and leaves no file.
        assertFalse(storage.saveLogFile2Internal(""))
        assertNull(storage.getUploadLogFile())
        assertTrue(storage.saveLogFile2Internal("first"))
        // The second save replaces the first, as the read below shows.
        assertTrue(storage.saveLogFile2Internal("latest"))
        val log = storage.getUploadLogFile()!!
        assertEquals("device42.log latest", "${log.name} ${log.readText()}")
        assertTrue(storage.deleteUploadLogFile())
        assertNull(storage.getUploadLogFile())

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The external log sits under ts/ and is named by getMid.
        val sdLog = File(Environment.getExternalStorageDirectory(), "ts/" + LogCollectorUtility.getMid(context) + ".log")
        // true appends and false overwrites: a then b gives ab, then c alone gives c.
        assertTrue(storage.saveLogFile2SDcard("a", true) && storage.saveLogFile2SDcard("b", true))
        assertEquals("ab", sdLog.readText())
        assertTrue(storage.saveLogFile2SDcard("c", false))
        assertEquals("c", sdLog.readText())
        storage.deleteSdcardLog()
        assertFalse(sdLog.exists())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        // Once storage is unmounted the write is refused.
        assertFalse(storage.saveLogFile2SDcard("d", true))
    }

    @Test
    fun permissionsFollowWhatWasGranted() {
        val camera = Manifest.permission.CAMERA
        val both = arrayOf(camera, Manifest.permission.RECORD_AUDIO)
        assertFalse(PermissionsUtils.checkSelfPermission(context, camera))
        shadowOf(context).grantPermissions(camera)
        assertTrue(PermissionsUtils.checkSelfPermission(context, camera))
        // A null context or an empty permission name reports not granted.
        assertFalse(PermissionsUtils.checkSelfPermission(null, camera) || PermissionsUtils.checkSelfPermission(context, ""))
        assertFalse(PermissionsUtils.checkSelfPermissions(context, both))
        // With a null context or a null list, checkSelfPermissions reports true, unlike the single
        // check.
        assertTrue(PermissionsUtils.checkSelfPermissions(null, both) && PermissionsUtils.checkSelfPermissions(context, null))
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(PermissionsUtils.checkSelfPermissions(context, both))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Request code 7 and both names must reach the activity's permission request unchanged.
        PermissionsUtils.reqeustPermission(activity, both, 7)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals("7 ${both.toList()}", "${request.requestCode} ${request.requestedPermissions.toList()}")
    }
}
