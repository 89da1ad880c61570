/*
 * Tests peer features between alice and bob from TwoUsersTest. It covers direct messages with and
 * without offline delivery, local user attributes as others read them, and subscriptions to
 * attribute changes. It also covers presence queries and subscriptions, and the lifetime of the
 * call manager. A third client, carol, logs in only when a test needs an absent peer to appear
 * later.
 */
package cn.priratra.gms

import cn.priratra.gms.user.GMSAttribute
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeerTest : TwoUsersTest() {
    @Test
    fun peerMessagesOnlineAndOffline() {
        val online = SendMessageOptions()
        call<Void> { alice.sendMessageToPeer("bob", alice.createMessage("hi"), online, it) }
        assertEquals("peer alice hi offline=false ts=true", bobEvents.await("peer"))
        // With capacity 8 and two bytes written, only 4,5 arrive.
        val buffer = ByteBuffer.allocate(8).put(byteArrayOf(4, 5))
        call<Void> { alice.sendMessageToPeer("bob", alice.createMessage(buffer), online, it) }
        assertEquals("peer alice bytes=4,5", bobEvents.await("peer"))

        // carol is not logged in yet, so a plain send to her fails.
        failure<Void> { alice.sendMessageToPeer("carol", alice.createMessage("lost"), online, it) }
        val offline = SendMessageOptions().apply { enableOfflineMessaging = true }
        // With enableOfflineMessaging the same send succeeds. The message is delivered when carol
        // logs in, marked offline=true, and it arrives only once.
        call<Void> { alice.sendMessageToPeer("carol", alice.createMessage("later"), offline, it) }
        val carolEvents = Events()
        val carol = newClient(server, appId, carolEvents).loginAs("carol")
        assertEquals("peer alice later offline=true ts=true", carolEvents.await("peer"))
        carolEvents.none("peer")
        carol.release()

        // 32 * 1024 + 1 = 32769 characters, one past 32768, so the peer message is refused.
        val tooLong = alice.createMessage("x".repeat(32 * 1024 + 1))
        assertEquals("PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE", failure<Void> { alice.sendMessageToPeer("bob", tooLong, online, it) }.message)
    }

    @Test
    fun localUserAttributesAsOthersReadThem() {
        // Set writes a and b, add-or-update adds c and delete removes a, so bob reads b and then
        // c.
        call<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("a", "1"), GMSAttribute("b", "2")), it) }
        call<Void> { alice.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("c", "3")), it) }
        call<Void> { alice.deleteLocalUserAttributesByKeys(listOf("a"), it) }
        assertEquals(listOf(GMSAttribute("b", "2"), GMSAttribute("c", "3")), call<List<GMSAttribute>> { bob.getUserAttributes("alice", it) })
        assertEquals(listOf(GMSAttribute("c", "3")), call<List<GMSAttribute>> { bob.getUserAttributesByKeys("alice", listOf("c"), it) })
        call<Void> { alice.clearLocalUserAttributes(it) }
        assertEquals(emptyList<GMSAttribute>(), call<List<GMSAttribute>> { bob.getUserAttributes("alice", it) })
        // A value of 8 * 1024 + 1 = 8193 characters fails with code -3.
        assertEquals(-3, failure<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("a", "x".repeat(8 * 1024 + 1))), it) }.code)
    }

    @Test
    fun peersAttributesAndTheirChanges() {
        call<Void> { bob.setLocalUserAttributes(listOf(GMSAttribute("k", "v")), it) }
        val bobs = mapOf("bob" to listOf(GMSAttribute("k", "v")))
        // carol has no attributes and is left out of the map rather than mapped to an empty list.
        assertEquals(bobs, call<Map<String, List<GMSAttribute>>> { alice.getPeersUserAttributes(setOf("bob", "carol"), it) })
        assertEquals(bobs, call<Map<String, List<GMSAttribute>>> { alice.getPeersUserAttributesByKeys(setOf("bob", "carol"), setOf("k"), it) })

        call<Void> { alice.subscribePeersUserAttributes(setOf("bob"), it) }
        call<Void> { bob.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("k", "w")), it) }
        // A subscribed update arrives with the new value and isDeleted false; a deletion arrives
        // with an empty value and isDeleted true.
        assertEquals("peerAttributes {bob=[GMSAttributeWithState(key=k, value=w, isDeleted=false)]}", aliceEvents.await("peerAttributes"))
        call<Void> { bob.deleteLocalUserAttributesByKeys(listOf("k"), it) }
        assertEquals("peerAttributes {bob=[GMSAttributeWithState(key=k, value=, isDeleted=true)]}", aliceEvents.await("peerAttributes"))
        // After unsubscribing, bob's new attributes raise no event for alice.
        call<Void> { alice.unSubscribePeersUserAttributes(setOf("bob"), it) }
        call<Void> { bob.setLocalUserAttributes(listOf(GMSAttribute("x", "1")), it) }
        aliceEvents.none("peerAttributes")
    }

    @Test
    fun presenceQueriesAndSubscriptions() {
        // A user who is not logged in reports false.
        assertEquals(mapOf("bob" to true, "nobody" to false), call<Map<String, Boolean>> { alice.queryPeersOnlineStatus(setOf("bob", "nobody"), it) })
        call<Void> { alice.subscribePeersOnlineStatus(setOf("bob"), it) }
        // Subscribing reports bob's current state, ONLINE, at once, before anything changes.
        assertEquals("online {bob=${PeerOnlineState.ONLINE}}", aliceEvents.await("online"))
        call<Void> { bob.logout(it) }
        assertEquals("online {bob=${PeerOnlineState.OFFLINE}}", aliceEvents.await("online"))
        // The logout raises exactly one OFFLINE event.
        aliceEvents.none("online")

        call<Void> { alice.subscribePeersUserAttributes(setOf("carol"), it) }
        // Each subscription option keeps its own peer set: bob only for online status and carol
        // only for attributes.
        assertEquals(setOf("bob"), call<Set<String>> { alice.queryPeersBySubscriptionOption(PeerSubscriptionOption.ONLINE, it) })
        assertEquals(setOf("carol"), call<Set<String>> { alice.queryPeersBySubscriptionOption(PeerSubscriptionOption.USER_ATTRIBUTES, it) })
        call<Void> { alice.unsubscribePeersOnlineStatus(setOf("bob"), it) }
        // bob logs back in after alice unsubscribed, and no online event follows.
        bob.loginAs("bob")
        aliceEvents.none("online")
    }

    @Test
    fun callManagerLastsUntilRelease() {
        val manager = alice.getGMSCallManager()
        // getGMSCallManager returns the same object until release, and a new one after it.
        assertSame(manager, alice.getGMSCallManager())
        alice.release()
        assertNotSame(manager, alice.getGMSCallManager())
    }
}
