/*
 * One QR code entry: type tells a download code from a service code, title labels it, and content
 * is what the code holds.
 */
package com.lorretra.xysdk.bean;

/**
 * 二维码浮层的一项：type 为 download 或 service，content 为二维码内容
 */
public class QrInfoBean {
    private String type;
    private String title;
    private String content;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
