package cn.priratra.gms;

/**
 * 用户在线状态
 */
public class PeerOnlineState {

    /**
     * Plain int codes compared by value; 0 is ONLINE.
     */
    public static final int ONLINE = 0;         //在线
    public static final int UNREACHABLE = 1;    //未知 （预留）
    public static final int OFFLINE = 2;        //离线

}
