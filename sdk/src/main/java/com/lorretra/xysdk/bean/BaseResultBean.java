package com.lorretra.xysdk.bean;

/**
 * 服务器应答的公共部分：rc 为 0 表示成功
 */
public class BaseResultBean {
    private int rc;
    private String msg;

    public int getRc() {
        return rc;
    }

    public String getMsg() {
        return msg;
    }
}
