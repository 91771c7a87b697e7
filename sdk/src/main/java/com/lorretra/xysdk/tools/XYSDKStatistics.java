/*
 * Reports login, register, click and detail events to XYSDKConfig.statisticsUrl as JSON objects.
 * Each public method builds a string map and lets initXYSDKHeader add the user, device and app
 * fields. It then adds its own action, op and module keys, serializes the map with Gson and passes
 * the text to postHttp, which sends it on a new background thread. The header values live in
 * static fields shared by every call, and most are looked up once and reused.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.lorretra.xysdk.config.XYSDKConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计相关接口
 */
public class XYSDKStatistics {
    /**
     * Sent unchanged as sdkVersion in every report.
     */
    private static String sdkversion = "576";

    /**
     * mac starts equal to this value; while they still match, initXYSDKHeader asks Property for
     * the WLAN address.
     */
    private static String defaultMac = "01:23:45:67:89:ab";

    /**
     * "-1" in these fields means not yet resolved; initXYSDKHeader fills them on first use and
     * keeps the result for later calls.
     */
    private static String userName = "-1";

    private static String channel = "-1";

    private static String agent = "-1";

    private static String mac = defaultMac;

    private static String networkType = "-1";

    private static String sdkType = "-1";

    private static String appname = "-1";

    //发送jsondata
    private static void postHttp(final String data) {
        // One thread per report, so callers never wait on the network; a failure is only printed
        // and the event is not retried.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Http.postJson(XYSDKConfig.statisticsUrl, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * 登陆统计
     */
    public static void loginStatistics(Context context, String type, String showid) {
        Map<String,String > map =new HashMap<String, String>();
        initXYSDKHeader(context, map);
        map.put("action","postacsdkmanagementop");
        map.put("module",showid);
        map.put("op","login");
        map.put("type",type);
        postHttp(new Gson().toJson(map));

    }

    /**
     * 注册统计
     */
    public static void registerStatistics(Context context, String type, String showid) {
        Map<String,String > map =new HashMap<String, String>();
        initXYSDKHeader(context, map);
        map.put("action","postacsdkmanagementop");
        map.put("module",showid);
        map.put("op","register");
        map.put("type",type);
        postHttp(new Gson().toJson(map));
    }

    /**
     * 点击统计，空的类型或位置以 "-1" 上报
     */
    public static void clickStatistics(Context context, String showid, String type, String position) {
        Map<String,String > map =new HashMap<String, String>();
        initXYSDKHeader(context, map);
        map.put("action","postacsdkmanagementop");
        map.put("op","click");
        map.put("module",showid);
        // An empty type or position is sent as "-1"; here the type goes under resourceType rather
        // than type.
        map.put("resourceType","".equals(type) ? "-1" : type);
        map.put("position","".equals(position) ? "-1" : position);
        postHttp(new Gson().toJson(map));
    }

    /**
     * 详情统计
     */
    public static void detailStatistics(Context context, String value, String showid) {
        Map<String,String > map =new HashMap<String, String>();
        initXYSDKHeader(context, map);
        map.put("action","postacsdkmanagementop");
        map.put("op","detail");
        map.put("type", value);
        map.put("module", showid);
        postHttp(new Gson().toJson(map));
    }

    private static void initXYSDKHeader(Context context,Map<String,String > map){
        // Read afresh on every call, so a change of user shows up in the next report; an empty
        // name is sent as "-1".
        if("".equals(XYSDKConfig.currUsername)){
            userName = "-1";
        }else{
            userName =XYSDKConfig.currUsername;
        }
        map.put("userName",userName);

        if("-1".equals(channel)){
            channel = FunctionHelper.getChannel(context);
        }
        map.put("channel",channel);
        if("-1".equals(agent)){
            // With no deviceType the agent stays "-1", so the lookup is tried again on the next
            // report.
            if(XYSDKConfig.deviceType!=null){
                agent = XYSDKConfig.isEmulator() ?  "pc" : "mobile";
            }
        }
        map.put("agent",agent);
        if(defaultMac.equals(mac)){
            mac = Property.getWlanMac(context);
        }
        map.put("mac",mac);
        // Looked up only once, so later reports keep the first network type even if the connection
        // changes.
        if("-1".equals(networkType)){
            networkType = NetworkUtil.getNetworkType(context);
        }
        map.put("networkType",networkType);
        map.put("sdkVersion",sdkversion);
        if("-1".equals(sdkType)){
            // Mode 2001 reports mobile, 2002 market, and any other value sdk.
            if(XYSDKConfig.XYSDK_MODE == 2001) {
                sdkType = "mobile";
            }else if(XYSDKConfig.XYSDK_MODE == 2002){
                sdkType = "market";
            }else{
                sdkType = "sdk";
            }
        }
        map.put("sdkType",sdkType);

        // Taken from XYSDKConfig.gameName while appname is "-1" or only whitespace.
        if("-1".equals(appname)||"".equals(appname.trim())||appname.trim().length()==0){
            appname = XYSDKConfig.gameName;
        }
        map.put("appId",XYSDKConfig.gameParamInfo.getAppid());
        map.put("appName",appname);
    }

}
