/*
 * Exercises channel features between the alice and bob clients from TwoUsersTest. It covers
 * joining and leaving, messages, channel attributes with and without notification, member counts
 * and release. Each test reads alice's or bob's Events, either by awaiting a named entry or by
 * asserting that none arrives. call returns a request's result, and failure returns the error the
 * request reports.
 */
package cn.priratra.gms

import cn.priratra.gms.channel.GMSChannel
import cn.priratra.gms.channel.bean.ChannelAttributeOptions
import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.client.GMSClient
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest : TwoUsersTest() {
    /**
     * Creates the channel, asserts it is not null, and joins it before returning it, so later
     * steps can assume membership.
     */
    private fun GMSClient.joined(channelId: String, events: Events): GMSChannel =
        createChannel(channelId, events)!!.also { channel -> call<Void> { channel.join(it) } }

    @Test
    fun membersJoinAndLeave() {
        val stranger = newClient(server, appId, Events())
        // A client that never logged in still gets a channel object, but joining that channel
        // fails.
        assertEquals("JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN", failure<Void> { stranger.createChannel("room", Events())!!.join(it) }.message)
        alice.joined("room", aliceEvents)
        val bobRoom = bob.joined("room", bobEvents)
        assertEquals("joined room bob", aliceEvents.await("joined"))
        assertEquals("count 2", aliceEvents.await("count 2"))
        // Member order is not fixed, so the list is sorted before the comparison.
        assertEquals(listOf("alice", "bob"), call<List<String>> { bobRoom.getMembers(it) }!!.sorted())
        call<Void> { bobRoom.leave(it) }
        // Leaving gives the reason Quit; rejoining and then logging out gives Disconnect instead.
        assertEquals("left bob Quit", aliceEvents.await("left"))
        assertEquals("count 1", aliceEvents.await("count"))
        call<Void> { bobRoom.join(it) }
        call<Void> { bob.logout(it) }
        assertEquals("left bob Disconnect", aliceEvents.await("left"))
    }

    @Test
    fun messagesReachTheOtherMember() {
        alice.joined("room", aliceEvents)
        val bobRoom = bob.joined("room", bobEvents)
        call<Void> { bobRoom.sendMessage(bob.createMessage("hello"), it) }
        assertEquals("message bob hello offline=false ts=true", aliceEvents.await("message"))
        // With capacity 8 and 3 bytes written, the position is 3, and only 1,2,3 reach alice
        // rather than all 8 bytes.
        val buffer = ByteBuffer.allocate(8).put(byteArrayOf(1, 2, 3))
        call<Void> { bobRoom.sendMessage(bob.createMessage(buffer), it) }
        assertEquals("message bob bytes=1,2,3", aliceEvents.await("message"))
        // The sender gets no copy of its own message.
        bobEvents.none("message")

        assertEquals("CHANNEL_MESSAGE_ERR_INVALID_MESSAGE", failure<Void> { bobRoom.sendMessage(bob.createMessage(""), it) }.message)
        // 32 * 1024 + 1 = 32769 characters, one past 32768, so the message is refused as over the
        // limit.
        val tooLong = bob.createMessage("x".repeat(32 * 1024 + 1))
        assertEquals("CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE", failure<Void> { bobRoom.sendMessage(tooLong, it) }.message)
    }

    @Test
    fun attributesChangeAndNotify() {
        alice.joined("room", aliceEvents)
        val notify = ChannelAttributeOptions(notify = true)
        val quiet = ChannelAttributeOptions()
        // bob writes room's attributes without joining it in this test; only the calls that notify
        // produce an attributes event for alice.
        call<Void> { bob.setChannelAttributes("room", listOf(GMSChannelAttribute("a", "1"), GMSChannelAttribute("b", "2")), notify, it) }
        assertEquals("attributes [GMSChannelAttribute(key=a, value=1), GMSChannelAttribute(key=b, value=2)]", aliceEvents.await("attributes"))
        call<Void> { bob.addOrUpdateChannelAttributes("room", GMSChannelAttribute("c", "3"), quiet, it) }
        call<Void> { bob.deleteChannelAttributesByKeys("room", listOf("a"), quiet, it) }
        aliceEvents.none("attributes")
        val expected = listOf(GMSChannelAttribute("b", "2"), GMSChannelAttribute("c", "3"))
        assertEquals(expected, call<List<GMSChannelAttribute>> { alice.getChannelAttributes("room", it) })
        // The unknown key z is skipped, so only c comes back.
        assertEquals(expected.drop(1), call<List<GMSChannelAttribute>> { alice.getChannelAttributesByKeys("room", listOf("c", "z"), it) })
        call<Void> { bob.clearChannelAttributes("room", notify, it) }
        assertEquals("attributes []", aliceEvents.await("attributes"))
        assertEquals(emptyList<GMSChannelAttribute>(), call<List<GMSChannelAttribute>> { alice.getChannelAttributes("room", it) })

        val invalid = "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
        assertEquals(invalid, failure<Void> { bob.setChannelAttributes("room", emptyList(), quiet, it) }.message)
        // A channel id containing a space is invalid, just as an empty attribute list is.
        assertEquals(invalid, failure<Void> { bob.clearChannelAttributes("a b", quiet, it) }.message)
    }

    @Test
    fun memberCountPerChannel() {
        alice.joined("r1", aliceEvents)
        bob.joined("r1", bobEvents)
        bob.joined("r2", bobEvents)
        // A channel that nobody joined reports 0 rather than being left out of the map.
        assertEquals(mapOf("r1" to 2, "r2" to 1, "r3" to 0), call<Map<String, Int>> { alice.getChannelMemberCount(listOf("r1", "r2", "r3"), it) })
        // 0..32 yields 33 ids, which exceeds the limit that three ids stayed under.
        val tooMany = (0..32).map { "r$it" }
        assertEquals("GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT", failure<Map<String, Int>> { alice.getChannelMemberCount(tooMany, it) }.message)
    }

    @Test
    fun releasedChannelHearsNothing() {
        val room = alice.joined("room", aliceEvents)
        val bobRoom = bob.joined("room", bobEvents)
        // After release, alice hears nothing more, and a later createChannel returns a new object.
        room.release()
        call<Void> { bobRoom.sendMessage(bob.createMessage("anyone?"), it) }
        aliceEvents.none("message")
        assertNotSame(room, alice.createChannel("room", aliceEvents))
    }
}
