/*
 * Holds the appid and appsecret a game passes to XYSDK.initSDK; the setters do no checks, so
 * either value stays null if it is never set.
 */
package com.lorretra.xysdk;

/**
 * 游戏在平台申请的参数
 */
public class GameParamInfo {
    private String appid;
    private String appsecret;

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getAppsecret() {
        return appsecret;
    }

    public void setAppsecret(String appsecret) {
        this.appsecret = appsecret;
    }
}
