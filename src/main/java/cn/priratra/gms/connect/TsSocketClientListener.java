/*
 * Interface through which a connection state is reported together with the reason it changed.
 */
package cn.priratra.gms.connect;

public interface TsSocketClientListener {
    void onConnectionStateChanged(int state, int reason);
}
