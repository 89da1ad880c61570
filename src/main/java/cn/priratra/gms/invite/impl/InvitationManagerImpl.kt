/*
 * Keeps the client, socket client and user model handed to attach, and clears invitation timers on
 * request. clear goes through the process-wide Timers instance. Calling it on one client's manager
 * therefore cancels the single timer that all clients share.
 */
package cn.priratra.gms.invite.impl

import cn.priratra.gms.client.GMSClient
import cn.priratra.gms.connect.TsSocketClient
import cn.priratra.gms.connect.UserModel
import cn.priratra.gms.invite.InvitationManager
import cn.priratra.gms.invite.timer.Timers

internal class InvitationManagerImpl : InvitationManager {
    private var client: GMSClient? = null
    private var tsSocketClient: TsSocketClient? = null
    private var userModel: UserModel? = null

    fun attach(client: GMSClient, tsSocketClient: TsSocketClient, userModel: UserModel) {
        this.client = client
        this.tsSocketClient = tsSocketClient
        this.userModel = userModel
    }

    /**
     * Drops the pending invitations' timers.
     */
    fun clear() {
        Timers.getInstance().clearRunnable()
    }
}
