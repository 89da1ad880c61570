package cn.priratra.gms.invite

/**
 * The client's call invitation manager.
 */
interface InvitationManager
