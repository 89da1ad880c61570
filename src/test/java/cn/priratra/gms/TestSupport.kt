/*
 * Test helpers shared by the suite. StandIn runs a node server script as a child process on a
 * port, and newClient points each client's api server at its url. Events turns every client and
 * channel callback into a line of text in a queue that tests read in order. Result turns an SDK
 * callback into a blocking value with a 15-second limit, and call, failure and loginAs wrap it.
 * StandInTest starts one server per test class, so it is already running when TwoUsersTest logs in
 * alice and bob in each test instance's constructor.
 */
package cn.priratra.gms

import cn.priratra.gms.bean.LoginParams
import cn.priratra.gms.channel.GMSChannelListener
import cn.priratra.gms.channel.MemberLeftReason
import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.channel.bean.GMSChannelMember
import cn.priratra.gms.client.GMSClient
import cn.priratra.gms.client.GMSClientListener
import cn.priratra.gms.client.impl.GMSClientImpl
import cn.priratra.gms.connect.bean.EnvConfig
import cn.priratra.gms.connect.bean.GMSMessage
import cn.priratra.gms.connect.bean.Options
import cn.priratra.gms.user.GMSAttributeWithState
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.nio.charset.StandardCharsets
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment

/** The stand-in server (stubs/server.js) in a child process. */
class StandIn(val port: Int = ServerSocket(0).use { it.localPort }) {
    private var process: Process? = null
    // The default port comes from binding port 0 and closing the socket when the instance is
    // built; passing an earlier port restarts on the same address.
    val url = "http://127.0.0.1:$port"

    fun start(): StandIn {
        val builder = ProcessBuilder("node", System.getProperty("stub.server", "stubs/server.js"), "--port", "$port")
        process = builder.redirectErrorStream(true).start()
        val reader = BufferedReader(InputStreamReader(process!!.inputStream, StandardCharsets.UTF_8))
        // readLine blocks until the child prints a line, and null means its output closed; fail
        // throws, so the let only gives the elvis a String type.
        val line = reader.readLine() ?: fail("stand-in did not start").let { "" }
        // Kotlin assert checks only when JVM assertions are enabled.
        assert(line.contains("listening")) { line }
        // Later output is echoed on a daemon thread, which keeps the pipe drained and does not
        // hold the JVM open.
        Thread { reader.lines().forEach { println("stand-in: $it") } }.apply { isDaemon = true }.start()
        return this
    }

    /** SIGTERM: the stand-in tells every socket serverExit, then ends. */
    fun stop() {
        process?.destroy()
        // Waits up to five seconds for the process to end, so a restart on the same port follows
        // its exit.
        process?.waitFor(5, TimeUnit.SECONDS)
    }
}

/** A callback whose result a test waits for. */
class Result<T> : ResultCallback<T> {
    /**
     * Count of one: whichever of onSuccess or onFailure comes first releases await, and the fields
     * are written before countDown, so the waiting thread sees them.
     */
    private val latch = CountDownLatch(1)
    private var value: T? = null
    private var error: ErrorInfo? = null

    override fun onSuccess(responseInfo: T?) {
        value = responseInfo
        latch.countDown()
    }

    override fun onFailure(errorInfo: ErrorInfo) {
        error = errorInfo
        latch.countDown()
    }

    private fun await() {
        if (!latch.await(15, TimeUnit.SECONDS)) fail("no result")
    }

    fun get(): T? {
        await()
        // A failure becomes a test failure that carries the ErrorInfo text.
        error?.let { fail("failed: $it") }
        return value
    }

    fun error(): ErrorInfo {
        await()
        // The reverse of get: success fails the test, and since fail throws, the let only
        // satisfies the return type.
        return error ?: fail("succeeded with $value").let { ErrorInfo(0, "") }
    }
}

/** Records client and channel events as text, in order. */
class Events : GMSClientListener, GMSChannelListener {
    /**
     * Thread-safe and unbounded, so SDK callback threads can add while the test thread polls.
     */
    val queue = LinkedBlockingQueue<String>()

    /** Waits for the next event that starts with [prefix], skipping others. */
    fun await(prefix: String, seconds: Long = 15): String {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            // Each poll waits only for what is left of the deadline, so the whole call is bounded:
            // with 15 seconds and an unrelated event after 4, the next poll waits about 11; a past
            // deadline makes poll return null and fail.
            val event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: fail("no '$prefix' event").let { "" }
            if (event.startsWith(prefix)) return event
        }
    }

    /** Fails if an event starting with [prefix] arrives within [millis]. */
    fun none(prefix: String, millis: Long = 700) {
        Thread.sleep(millis)
        // Looks only at what queued during the sleep, then clears the queue so those events cannot
        // satisfy a later await.
        queue.forEach { if (it.startsWith(prefix)) fail("unexpected $it") }
        queue.clear()
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) { queue.add("state $state $reason") }
    override fun onMessageReceived(message: GMSMessage, peerId: String) { queue.add("peer $peerId ${describe(message)}") }
    override fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>) { queue.add("online $peersStatus") }
    override fun onPeersUserAttributesChanged(peersAttributes: Map<String, List<GMSAttributeWithState>>) { queue.add("peerAttributes $peersAttributes") }
    override fun onTokenExpired() { queue.add("tokenExpired") }
    override fun onMemberJoined(member: GMSChannelMember) { queue.add("joined ${member.channelId} ${member.userId}") }
    override fun onMemberLeft(member: GMSChannelMember, reason: MemberLeftReason) { queue.add("left ${member.userId} $reason") }
    override fun onMessageReceived(message: GMSMessage, member: GMSChannelMember) { queue.add("message ${member.userId} ${describe(message)}") }
    override fun onAttributesUpdated(attributes: List<GMSChannelAttribute>) { queue.add("attributes $attributes") }
    override fun onMemberCountUpdated(memberCount: Int) { queue.add("count $memberCount") }

    private fun describe(message: GMSMessage): String {
        // Text messages show the text, the offline flag and whether a server timestamp is set;
        // binary ones list signed bytes, such as 1,-1, and reading advances the buffer's position.
        val buffer = message.buffer ?: return "${message.text} offline=${message.isOfflineMessage} ts=${message.serverReceivedTs > 0}"
        return "bytes=" + ByteArray(buffer.remaining()).also { buffer.get(it) }.joinToString(",")
    }
}

/**
 * The counter plus a nanoTime fragment gives ids such as app3x41234, distinct within one run.
 */
private val apps = AtomicInteger()

/** A fresh app id, so each test has its own state on the stand-in. */
fun newAppId() = "app${apps.incrementAndGet()}x${System.nanoTime() % 100000}"

/**
 * The client uses the Robolectric application and sends its client callbacks to events.
 */
fun newClient(server: StandIn, appId: String, events: Events): GMSClient =
    GMSClientImpl(GMSSdkContext(RuntimeEnvironment.getApplication()), appId, Options(EnvConfig(apiServer = server.url)), events)

fun loginParams(uid: String, token: String = "token", timeStamp: Long = System.currentTimeMillis()) =
    LoginParams().apply { this.uid = uid; this.token = token; this.timeStamp = timeStamp }

/**
 * Blocks until login succeeds and returns the same client so calls can chain.
 */
fun GMSClient.loginAs(uid: String): GMSClient = apply { Result<Void>().also { login(loginParams(uid), it) }.get() }

/**
 * block gets a fresh Result to pass as the SDK callback; call returns the value and failure the
 * ErrorInfo, each failing the test on the opposite outcome.
 */
fun <T> call(block: (ResultCallback<T>) -> Unit): T? = Result<T>().also(block).get()

fun <T> failure(block: (ResultCallback<T>) -> Unit): ErrorInfo = Result<T>().also(block).error()

/** Retries [check] for up to five seconds, for what the server learns after the client. */
fun eventually(check: () -> Unit) {
    // Twenty tries 250 ms apart; only AssertionError is retried, and other exceptions end the loop
    // at once.
    repeat(20) {
        try {
            // repeat is inline, so this return leaves eventually at the first passing check.
            return check()
        } catch (e: AssertionError) {
            Thread.sleep(250)
        }
    }
    // A last try outside the catch, so its AssertionError reaches the test.
    check()
}

/**
 * Takes the next state event whatever its values and compares it whole, so a different state fails
 * instead of being skipped.
 */
fun assertState(events: Events, state: Int, reason: Int) = assertEquals("state $state $reason", events.await("state"))

/** Tests against one stand-in per test class, each test in an app of its own. */
abstract class StandInTest {
    companion object {
        /**
         * lateinit, set in BeforeClass before any test instance is built.
         */
        lateinit var server: StandIn

        @BeforeClass @JvmStatic
        fun startStandIn() { server = StandIn().start() }

        @AfterClass @JvmStatic
        fun stopStandIn() = server.stop()
    }

    // JUnit builds a new instance for each test, so every test gets its own app id.
    protected val appId = newAppId()
}

/** alice and bob, logged in for each test and released after it. */
abstract class TwoUsersTest : StandInTest() {
    protected val aliceEvents = Events()
    protected val bobEvents = Events()
    /**
     * Logging in during construction means a login failure fails the test before its body runs.
     */
    protected val alice = newClient(server, appId, aliceEvents).loginAs("alice")
    protected val bob = newClient(server, appId, bobEvents).loginAs("bob")

    @After
    fun releaseUsers() {
        alice.release()
        bob.release()
    }
}
