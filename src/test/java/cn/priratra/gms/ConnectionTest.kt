package cn.priratra.gms

import cn.priratra.gms.connect.Connect
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    companion object {
        lateinit var server: StandIn

        @BeforeClass @JvmStatic
        fun start() { server = StandIn().start() }

        @AfterClass @JvmStatic
        fun stop() = server.stop()
    }

    private val appId = newAppId()

    @Test
    fun loginConnectsOnce() {
        val events = Events()
        val client = newClient(server, appId, events)
        client.loginAs("alice")
        assertState(events, Connect.CONNECTION_STATE_CONNECTING, Connect.CONNECTION_CHANGE_REASON_LOGINING)
        assertState(events, Connect.CONNECTION_STATE_CONNECTED, Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
        assertEquals("LOGIN_ERR_ALREADY_LOGIN", failure<Void> { client.login(loginParams("alice"), it) }.message)
        client.release()
    }
}
