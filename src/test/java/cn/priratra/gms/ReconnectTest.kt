/*
 * Checks that a client's channel membership, user attributes and peer online-status subscription
 * come back after its server process is stopped and a new one starts on the same port. alice sets
 * all three, the server stops, and the test waits for the reconnecting state and checks that
 * requests fail at once. It then restarts the server and waits up to 30 seconds to be connected
 * again. carol, logging in afterwards, must see alice in the room with her attribute, and alice
 * must get a new online-status event for carol.
 */
package cn.priratra.gms

import cn.priratra.gms.connect.Connect
import cn.priratra.gms.user.GMSAttribute
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {
    @Test
    fun stateIsBackAfterServerRestart() {
        var server = StandIn().start()
        val appId = newAppId()
        val events = Events()
        val alice = newClient(server, appId, events).loginAs("alice")
        call<Void> { alice.createChannel("room", events)!!.join(it) }
        call<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("mood", "happy")), it) }
        call<Void> { alice.subscribePeersOnlineStatus(setOf("carol"), it) }
        events.await("online {carol=2}")

        server.stop()
        assertState(events, Connect.CONNECTION_STATE_RECONNECTING, Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
        // while the connection is down, requests fail at once
        assertEquals("ATTRIBUTE_OPERATION_ERR_TIMEOUT", failure<List<GMSAttribute>> { alice.getUserAttributes("alice", it) }.message)
        assertEquals("CHANNEL_MESSAGE_ERR_TIMEOUT", failure<Void> { alice.createChannel("room", events)!!.sendMessage(alice.createMessage("x"), it) }.message)
        // Passing the old port means the client, which still holds the first url, reaches the new
        // process.
        server = StandIn(server.port).start()
        events.await("state ${Connect.CONNECTION_STATE_CONNECTED}", 30)

        val carol = newClient(server, appId, Events()).loginAs("carol")
        events.await("online {carol=0}")
        // Wrapped in eventually because the server learns alice's state from the client after it
        // reconnects.
        eventually { assertEquals(listOf("alice"), call<List<String>> { carol.createChannel("room", Events())!!.getMembers(it) }) }
        eventually { assertEquals(listOf(GMSAttribute("mood", "happy")), call<List<GMSAttribute>> { carol.getUserAttributes("alice", it) }) }
        alice.release()
        carol.release()
        server.stop()
    }
}
