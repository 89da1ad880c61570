/*
 * Tests login, logout, token handling, remote login and debug info against the server supplied by
 * StandInTest. It watches connection state events recorded by Events. Each awaited state is a
 * string made of "state", then a CONNECTION_STATE value, then a reason value.
 */
package cn.priratra.gms

import cn.priratra.gms.connect.Connect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest : StandInTest() {
    private val events = Events()
    private val client = newClient(server, appId, events)

    @Test
    fun loginConnectsOnce() {
        client.loginAs("alice")
        assertState(events, Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        assertState(events, Connect.CONNECTION_STATE_CONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
        // A second login on the same client is refused while the first login holds.
        assertEquals("LOGIN_ERR_ALREADY_LOGIN", failure<Void> { client.login(loginParams("alice"), it) }.message)
        client.release()
    }

    @Test
    fun emptyTokenIsRefused() {
        // An empty token fails with the text tokenInvalid, which equals
        // LoginStateConstant.STATE_SERVER_TOKENINVALED_REASON, and the state drops to DISCONNECTED
        // with LOGIN_FAILURE.
        assertEquals("tokenInvalid", failure<Void> { client.login(loginParams("alice", token = ""), it) }.message)
        events.await("state ${Connect.CONNECTION_STATE_DISCONNECTED} ${Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE}")
        // a failed login leaves the client free to log in again
        client.loginAs("alice")
        client.release()
    }

    @Test
    fun unreachableApiServerFailsTheLogin() {
        val offline = newClient(StandIn(), appId, events)
        // -1 is the code that ConfigReader reports when the config request fails or its reply
        // cannot be parsed.
        assertEquals(-1, failure<Void> { offline.login(loginParams("alice"), it) }.code)
        events.await("state ${Connect.CONNECTION_STATE_DISCONNECTED} ${Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE}")
        offline.release()
    }

    @Test
    fun logoutShowsOfflineToOthers() {
        val bob = newClient(server, appId, Events()).loginAs("bob")
        client.loginAs("alice")
        assertEquals(mapOf("alice" to true), call<Map<String, Boolean>> { bob.queryPeersOnlineStatus(setOf("alice"), it) })
        call<Void> { client.logout(it) }
        events.await("state ${Connect.CONNECTION_STATE_DISCONNECTED} ${Connect.CONNECTION_CHANGE_REASON_LOGOUT}")
        // Presence may lag behind the logout, so the offline check is wrapped in eventually.
        eventually { assertEquals(mapOf("alice" to false), call<Map<String, Boolean>> { bob.queryPeersOnlineStatus(setOf("alice"), it) }) }
        bob.release()
    }

    @Test
    fun expiredTokenIsRenewed() {
        // timeStamp is set 24 hours minus 2000 ms in the past; the login still succeeds, and a
        // tokenExpired event is awaited afterwards.
        val dayAgo = System.currentTimeMillis() - 24 * 3600 * 1000L
        call<Void> { client.login(loginParams("alice", timeStamp = dayAgo + 2000), it) }
        events.await("tokenExpired", 10)
        // renewToken with a current timestamp brings back CONNECTED, and alice then reads herself
        // as online.
        call<Void> { client.renewToken(loginParams("alice"), it) }
        events.await("state ${Connect.CONNECTION_STATE_CONNECTED}")
        assertEquals(mapOf("alice" to true), call<Map<String, Boolean>> { client.queryPeersOnlineStatus(setOf("alice"), it) })
        client.release()
    }

    @Test
    fun secondLoginOfSameUserKicksTheFirst() {
        client.loginAs("alice")
        val other = newClient(server, appId, Events()).loginAs("alice")
        // A second login as alice on another client drops the first one with REMOTE_LOGIN.
        events.await("state ${Connect.CONNECTION_STATE_DISCONNECTED} ${Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN}")
        other.release()
    }

    @Test
    fun debugInfoNamesTheServersUntilRelease() {
        client.loginAs("alice")
        val socket = client.getDebugInfo().tavernSocket!!
        // Both server fields equal the test server's url, and the socket id is filled in once
        // logged in.
        assertEquals(server.url, socket.apiServer)
        assertEquals(server.url, socket.tavernServer)
        assertTrue(socket.socketId!!.isNotEmpty())
        assertEquals("alice", client.getDebugInfo().loginArguments!!.userId)
        client.release()
        // After release, socketId is an empty string while tavernSocket itself is still non-null,
        // and alice shows as offline to a newly logged-in bob.
        assertEquals("", client.getDebugInfo().tavernSocket!!.socketId)
        val bob = newClient(server, appId, Events()).loginAs("bob")
        eventually { assertEquals(mapOf("alice" to false), call<Map<String, Boolean>> { bob.queryPeersOnlineStatus(setOf("alice"), it) }) }
        bob.release()
    }
}
