/*
 * Logs two users in through separate clients, puts both in one channel, sends a channel message
 * and a peer message, sets one user attribute and reads it from the other side, queries online
 * status, then logs both out and releases them. Each SDK call goes through call, which blocks the
 * test thread until its callback fires or 15 seconds pass. That keeps the steps in order although
 * the SDK answers asynchronously. Printer instances serve as both client and channel listeners, so
 * pushed events print in between the call results.
 */
package cn.priratra.gms.example

import cn.priratra.gms.ErrorInfo
import cn.priratra.gms.GMSSdkContext
import cn.priratra.gms.ResultCallback
import cn.priratra.gms.SendMessageOptions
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
import cn.priratra.gms.user.GMSAttribute
import cn.priratra.gms.user.GMSAttributeWithState
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Two users of the SDK talking through a running stand-in server (node stubs/server.js).
 * Robolectric is the Android host; the address comes from -Dgms.server.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Read once per test instance from the gms.server system property, with a built-in default
     * when it is unset; client passes it as the apiServer of each client's EnvConfig.
     */
    private val server = System.getProperty("gms.server", "http://127.0.0.1:3000")

    /** Prints every event one user receives. */
    class Printer(private val user: String) : GMSClientListener, GMSChannelListener {
        // The user prefix tells the two users' events apart, since both print to the same output.
        private fun show(event: String) = println("  [$user] event: $event")
        override fun onConnectionStateChanged(state: Int, reason: Int) = show("connection state $state, reason $reason")
        override fun onMessageReceived(message: GMSMessage, peerId: String) = show("peer message from $peerId: ${message.text}")
        override fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>) = show("online status $peersStatus")
        override fun onPeersUserAttributesChanged(peersAttributes: Map<String, List<GMSAttributeWithState>>) = show("attributes $peersAttributes")
        override fun onTokenExpired() = show("token expired")
        override fun onMemberJoined(member: GMSChannelMember) = show("${member.userId} joined ${member.channelId}")
        override fun onMemberLeft(member: GMSChannelMember, reason: MemberLeftReason) = show("${member.userId} left ($reason)")
        override fun onMessageReceived(message: GMSMessage, member: GMSChannelMember) = show("channel message from ${member.userId}: ${message.text}")
        override fun onAttributesUpdated(attributes: List<GMSChannelAttribute>) = show("channel attributes $attributes")
        override fun onMemberCountUpdated(memberCount: Int) = show("member count $memberCount")
    }

    /** Runs one call and prints its result. */
    private fun <T> call(what: String, block: (ResultCallback<T>) -> Unit) {
        // A single count, so whichever of onSuccess or onFailure runs first releases the wait
        // below.
        val done = CountDownLatch(1)
        block(object : ResultCallback<T> {
            // Void results arrive as null, so the elvis turns them into an empty suffix instead of
            // the word null.
            override fun onSuccess(responseInfo: T?) = println("$what -> ok ${responseInfo ?: ""}").also { done.countDown() }
            override fun onFailure(errorInfo: ErrorInfo) = println("$what -> failed $errorInfo").also { done.countDown() }
        })
        // A timeout only prints a line; the test does not fail and goes on to the next step.
        if (!done.await(15, TimeUnit.SECONDS)) println("$what -> no answer")
        // The short pause leaves time for events pushed after this call to print before the next
        // step starts.
        Thread.sleep(200)
    }

    /**
     * Constructs GMSClientImpl directly rather than through GMSClient.createInstance, since only
     * the constructor accepts Options carrying the server address; createInstance passes null.
     */
    private fun client(user: String): GMSClient {
        val context = GMSSdkContext(RuntimeEnvironment.getApplication())
        val client = GMSClientImpl(context, "example-app", Options(EnvConfig(apiServer = server)), Printer(user))
        val params = LoginParams().apply { uid = user; token = "example-token"; timeStamp = System.currentTimeMillis() }
        // Login waits like any other call, but its outcome is only printed, so the client is
        // returned even if login failed.
        call<Void>("$user: login") { client.login(params, it) }
        return client
    }

    @Test
    fun run() {
        println("stand-in server: $server")
        val alice = client("alice")
        val bob = client("bob")
        // Both clients open a channel with the same id, lobby. createChannel may return null, and
        // the !! then throws and fails the test.
        val aliceLobby = alice.createChannel("lobby", Printer("alice"))!!
        val bobLobby = bob.createChannel("lobby", Printer("bob"))!!
        // The joins come after login because GMSChannel.join reports error -4 when the user model
        // is not logged in.
        call<Void>("alice: join lobby") { aliceLobby.join(it) }
        call<Void>("bob: join lobby") { bobLobby.join(it) }
        call<Void>("bob: channel message") { bobLobby.sendMessage(bob.createMessage("hello lobby"), it) }
        // A default SendMessageOptions leaves enableOfflineMessaging false.
        call<Void>("alice: peer message to bob") { alice.sendMessageToPeer("bob", alice.createMessage("hi bob"), SendMessageOptions(), it) }
        call<Void>("alice: set mood=happy") { alice.setLocalUserAttributes(listOf(GMSAttribute("mood", "happy")), it) }
        call<List<GMSAttribute>>("bob: read alice's attributes") { bob.getUserAttributes("alice", it) }
        call<Map<String, Boolean>>("alice: who is online") { alice.queryPeersOnlineStatus(setOf("bob", "carol"), it) }
        call<Void>("bob: logout") { bob.logout(it) }
        call<Void>("alice: logout") { alice.logout(it) }
        // Release runs only after both logouts have answered or timed out.
        alice.release()
        bob.release()
    }
}
