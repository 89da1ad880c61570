/*
 * Project-named form of the Socket.IO acknowledgement callback, adding no members.
 */
package cn.priratra.gms.connect;

import io.socket.client.Ack;

public interface TSAck extends Ack {
}
