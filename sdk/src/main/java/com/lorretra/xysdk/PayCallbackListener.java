package com.lorretra.xysdk;

public interface PayCallbackListener {
    /**
     * @param status 202 支付成功，203 未完成，204 未支付或取消，205 出错
     */
    void onPayFinished(int status);
}
