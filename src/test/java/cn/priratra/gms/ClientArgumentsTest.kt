/*
 * Checks the argument and state validation of a fresh client that never logs in.
 */
package cn.priratra.gms

import cn.priratra.gms.client.GMSClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The client's own checks, through GMSClient.createInstance, with no server. */
@RunWith(RobolectricTestRunner::class)
class ClientArgumentsTest {
    private val events = Events()
    private val client = GMSClient.createInstance(GMSSdkContext(RuntimeEnvironment.getApplication()), "app", events)

    @Test
    fun rejectsBadArgumentsBeforeAnyLogin() {
        // A space inside the user id is enough for the login to be refused as an invalid argument.
        assertEquals("LOGIN_ERR_INVALID_ARGUMENT", failure<Void> { client.login(loginParams("a b"), it) }.message)
        // An empty channel id yields null rather than a channel.
        assertNull(client.createChannel("", events))
        val message = client.createMessage("hi")
        // createMessage succeeds here; it is the empty peer id that makes the send fail.
        assertEquals("PEER_MESSAGE_ERR_INVALID_USERID", failure<Void> { client.sendMessageToPeer("", message, SendMessageOptions(), it) }.message)
        assertEquals("LOGOUT_ERR_USER_NOT_LOGGED_IN", failure<Void> { client.logout(it) }.message)
    }
}
