package com.dalvira.bluetooth.lx;

/**
 * The error that LXLink hands to OnOperateListener.onError: the BluFi error code and a message.
 */
public class OpreatErrBean {
    private final int errCode;
    private final String errMsg;

    public OpreatErrBean(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
