package com.lorretra.xysdk;

public interface InitCallbackListener {
    /**
     * @param code 200 初始化成功，201 失败
     */
    void onSDKInitFinished(int code, String message);
}
