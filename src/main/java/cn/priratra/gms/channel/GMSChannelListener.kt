/*
 * These channel events go to the listener passed to createChannel; the example's Printer
 * implements them alongside GMSClientListener.
 */
package cn.priratra.gms.channel

import cn.priratra.gms.channel.bean.GMSChannelAttribute
import cn.priratra.gms.channel.bean.GMSChannelMember
import cn.priratra.gms.connect.bean.GMSMessage

interface GMSChannelListener {
    fun onMemberJoined(member: GMSChannelMember)

    fun onMemberLeft(member: GMSChannelMember, reason: MemberLeftReason)

    fun onMessageReceived(message: GMSMessage, member: GMSChannelMember)

    fun onAttributesUpdated(attributes: List<GMSChannelAttribute>)

    fun onMemberCountUpdated(memberCount: Int)
}
