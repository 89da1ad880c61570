/*
 * Why a member left a channel; each constant carries a string form.
 */
package cn.priratra.gms.channel

enum class MemberLeftReason(val reason: String) {
    Disconnect("disconnect"),
    Quit("quit"),
    Unknown("unknown"),
}
