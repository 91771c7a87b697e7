/*
 * Unlike the other replies this one has no rc; isShow is true only when show is exactly 1, so 0 or
 * 2 both hide the layer.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

/**
 * 二维码信息：show 为 1 时初始化后显示二维码浮层，list 为下载与客服二维码
 */
public class QrInfoResultBean {
    private int show;
    private List<QrInfoBean> list;

    public boolean isShow() {
        return show == 1;
    }

    public List<QrInfoBean> getList() {
        return list;
    }
}
