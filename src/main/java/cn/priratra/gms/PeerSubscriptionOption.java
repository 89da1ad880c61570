/*
 * Integer codes for the kinds of peer-relationship data a subscription can request.
 */
package cn.priratra.gms;

/**
 * 用户关系数据订阅选项
 */
public class PeerSubscriptionOption {

    public static final int ONLINE = 0;         //订阅在线通知

    public static final int USER_ATTRIBUTES = 1;    //订阅自定义状态数据变化

}
