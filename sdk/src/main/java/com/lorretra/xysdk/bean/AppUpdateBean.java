/*
 * Version-check reply holding the server's version code as text and a download address for a newer
 * build.
 */
package com.lorretra.xysdk.bean;

/**
 * 版本检查结果，没有新版本时 downloadUrl 为空
 */
public class AppUpdateBean extends BaseResultBean {
    private String versioncode;
    private String downloadUrl;

    public String getVersioncode() {
        return versioncode;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
