/*
 * Reply beans extend it to share the read-only rc status field.
 */
package com.lorretra.xysdk.bean;

/**
 * 服务器应答的公共部分：rc 为 0 表示成功
 */
public class BaseResultBean {
    private int rc;

    public int getRc() {
        return rc;
    }
}
