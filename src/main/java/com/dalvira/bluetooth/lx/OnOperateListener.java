/*
 * Receives the BluFi results that LXLink forwards: service discovery, custom data, configuration
 * status and errors.
 */
package com.dalvira.bluetooth.lx;

public interface OnOperateListener {
    void onServicesDiscovered();

    void onReceiveCustomData(String data);

    //deviceToken发送成功
    void onPostCustomDataResult(String deviceToken,int status);

    //设备连接wifi结果
    void onPostConfigureParams(int status);

    //失败
    void onError(OpreatErrBean opreatErrBean);


}
