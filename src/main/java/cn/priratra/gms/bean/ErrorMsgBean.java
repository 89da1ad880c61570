/*
 * Serializable record of one error report (app and OS versions, device, id, time and message),
 * held as strings set only by the constructor.
 */
package cn.priratra.gms.bean;

import java.io.Serializable;

public class ErrorMsgBean implements Serializable {

    private String mid;
    private String appVerName;
    private String appVerCode;
    private String osVer;
    private String vendor;
    private String model;
    private String errTime;
    private String errMsg;

    /**
     * The mid argument comes sixth, after model, not first as in the field order.
     */
    public ErrorMsgBean(String appVerName, String appVerCode, String osVer, String vendor, String model, String mid, String errTime, String errMsg) {
        this.appVerName = appVerName;
        this.appVerCode = appVerCode;
        this.osVer = osVer;
        this.vendor = vendor;
        this.model = model;
        this.mid = mid;
        this.errMsg = errMsg;
        this.errTime = errTime;
    }

}
