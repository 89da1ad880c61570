package cn.priratra.gms;

public class SendMessageOptions {
    /**
     * When true, a message to an offline peer is kept and delivered at its next login.
     */
    public boolean enableOfflineMessaging;
}
