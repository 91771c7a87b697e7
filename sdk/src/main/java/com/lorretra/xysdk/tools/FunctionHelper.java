/*
 * Static helpers for talking to the platform server and reading app and device details. Request
 * parameters travel as NameValuePair lists through sorted() into a TreeMap. getSign hashes that
 * map with the secret, and getAddr URL-encodes it as a form body. Both walk the same key-ordered
 * map, so the signed string and the sent body list parameters in the same order. Other helpers
 * read manifest meta-data and system properties, turn server replies into Handler message codes,
 * and hand a downloaded APK to the system.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.lorretra.xysdk.config.XYSDKConfig;

import org.json.JSONObject;

import java.io.File;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FunctionHelper {

    /**
     * 参数按名称排序，以 name=value&name=value 连接，再接上 appsecret，取 MD5
     */
    public static String getSign(TreeMap<String, String> params, String secret) {
        // Keys come out in TreeMap's natural String order, so the signature does not depend on
        // insertion order. A null value is signed as empty: {a=1, b=null} with secret s hashes the
        // string "a=1&b=s".
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (content.length() > 0) {
                content.append('&');
            }
            content.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
        }
        return md5(content.append(secret).toString());
    }

    public static String getContentSignature(List<NameValuePair> params, String secret) {
        return getSign(sorted(params), secret);
    }

    /**
     * Duplicate names collapse, so a later pair overwrites an earlier one with the same name and
     * only the last value is signed and sent. TreeMap rejects a null name with
     * NullPointerException.
     */
    static TreeMap<String, String> sorted(List<NameValuePair> params) {
        TreeMap<String, String> sorted = new TreeMap<>();
        for (NameValuePair pair : params) {
            sorted.put(pair.getName(), pair.getValue());
        }
        return sorted;
    }

    public static String md5(String text) {
        try {
            // The hex output is lowercase and always 32 characters, because each of the 16 digest
            // bytes is masked to 0..255 and padded to two digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 表单形式的请求参数
     */
    public static String getAddr(TreeMap<String, String> params) {
        StringBuilder addr = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (addr.length() > 0) {
                    addr.append('&');
                }
                // Names and values are URL-encoded as UTF-8, with spaces becoming '+'. Null values
                // are sent as empty, the same way getSign treats them.
                addr.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (Exception e) {
            // On an encoding failure, the parameters appended so far are still returned.
            e.printStackTrace();
        }
        return addr.toString();
    }

    /**
     * 游戏 manifest 中 application 的 meta-data
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Meta-data may hold non-string values, such as an integer declared in the manifest,
            // so String.valueOf is used. A missing bundle, a missing key or an unknown package all
            // yield an empty string.
            return metaData == null || metaData.get(key) == null ? "" : String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 渠道号；服务器地址同在游戏 manifest 中，一并读取（游戏列表等调用不经 initSDK）
     */
    public static String getChannel(Context context) {
        XYSDKConfig.initGlobalVariables(context);
        String channel = getMetaData(context, "XYSDK_CHANNEL");
        // An unset or empty XYSDK_CHANNEL value becomes "default".
        return TextUtils.isEmpty(channel) ? "default" : channel;
    }

    /**
     * 宿主平台的渠道号，来自系统属性
     */
    public static String getLorretraChannel() {
        // Falls back to "0" when the property is absent, empty or cannot be read (see
        // Property.getprop).
        return Property.getprop("ro.lorretra.channel", "0");
    }

    public static String getRoVersion() {
        return Property.getprop("ro.build.version.release", "0");
    }

    /**
     * 平台告知模拟器标记文件的位置，存在即为模拟器
     */
    public static String getDeviceType(String path) {
        // A null or empty path means no marker location was given, so the device counts as a
        // phone.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            return "emulator";
        }
        return "phone";
    }

    /**
     * 检查服务器应答：无应答发送 5（网络错误），rc 非 0 发送 2（appid/appsecret 错误）
     *
     * @param notify 是否通过 handler 报告失败
     */
    public static boolean parseHttpResponse(Handler handler, String response, boolean notify) {
        // Code 5 is used for a null or empty reply. Code 2 is used for any reply that is not JSON
        // or whose rc is non-zero; a missing rc defaults to -1 and so also fails.
        int what;
        if (TextUtils.isEmpty(response)) {
            what = 5;
        } else {
            try {
                if (new JSONObject(response).optInt("rc", -1) == 0) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            what = 2;
        }
        // When notify is false, failure is only returned, leaving the caller to report or retry on
        // its own.
        if (notify) {
            handler.sendEmptyMessage(what);
        }
        return false;
    }

    public static boolean isApkDebugable(Context context) {
        try {
            // Reads the debuggable flag from the host app's ApplicationInfo; any exception is
            // treated as a non-debuggable build.
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 请系统安装下载好的 apk
     */
    public static void install(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK is needed because the context passed in may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
