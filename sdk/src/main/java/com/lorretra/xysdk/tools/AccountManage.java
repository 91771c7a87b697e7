/*
 * Stores login choices in the private xysdk_account SharedPreferences of XYSDKConfig.activity,
 * which has to be set before any call. The saved password is kept Base64-encoded, and the
 * pwd_encoded flag records whether the stored text is already encoded; encryptPassWord converts
 * plain text once. Third-party data is stored for types 1 and 2 under keys that end with the type
 * number. resetThirdPartyInfo removes whichever type auto login does not use.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.lorretra.xysdk.config.XYSDKConfig;

/**
 * 保存在本机的账号：最近登录的账号和密码（密码编码保存）、自动登录方式，
 * 以及第三方登录（1、2）留下的 token、openId 和登录类型
 */
public class AccountManage {
    public static final String LOGIN_TYPE_ACCOUNT = "account";

    private static SharedPreferences sp() {
        return XYSDKConfig.activity.getSharedPreferences("xysdk_account", Context.MODE_PRIVATE);
    }

    /**
     * 账号登录成功：记住账号密码，下次自动用它登录
     */
    public static void saveAccount(String name, String password) {
        // Writes first_name, last_name, the encoded password and the auto-login type 0 in one
        // apply, so the values change together in memory.
        sp().edit().putString("first_name", name).putString("first_pwd", encode(password))
                .putBoolean("pwd_encoded", true).putString("last_name", name)
                .putBoolean("auto_login", true).putInt("auto_type", 0).apply();
    }

    /**
     * 改密码后，保存的账号的密码跟着改
     */
    public static void updatePassword(String name, String password) {
        // Only the remembered account's password changes; any other name leaves storage as it is.
        if (name.equals(getFirstName())) {
            sp().edit().putString("first_pwd", encode(password)).putBoolean("pwd_encoded", true).apply();
        }
    }

    public static String getFirstName() {
        return sp().getString("first_name", "");
    }

    public static String getFirstPassword() {
        // Expects Base64 in storage, so encryptPassWord has to run first for data saved as plain
        // text.
        return new String(Base64.decode(sp().getString("first_pwd", ""), Base64.NO_WRAP));
    }

    /**
     * 旧版本明文保存的密码改为编码保存
     */
    public static void encryptPassWord() {
        SharedPreferences sp = sp();
        // The flag makes the conversion run only once; without it an already encoded password
        // would be encoded again.
        if (!sp.getBoolean("pwd_encoded", false)) {
            sp.edit().putString("first_pwd", encode(sp.getString("first_pwd", ""))).putBoolean("pwd_encoded", true).apply();
        }
    }

    private static String encode(String password) {
        // Uses the platform's default charset, and NO_WRAP keeps the value on one line with no
        // trailing newline.
        return Base64.encodeToString(password.getBytes(), Base64.NO_WRAP);
    }

    public static String getLastLoginUserName() {
        return sp().getString("last_name", "");
    }

    public static void setLastLoginUserName(String name) {
        sp().edit().putString("last_name", name).apply();
    }

    public static boolean isAutoLogin() {
        return sp().getBoolean("auto_login", false);
    }

    public static void setAutoLogin(boolean autoLogin) {
        sp().edit().putBoolean("auto_login", autoLogin).apply();
    }

    /**
     * 0 为账号密码，1、2 为第三方登录
     */
    public static int getAutoLoginType() {
        return sp().getInt("auto_type", 0);
    }

    /**
     * 自动登录方式改回账号密码
     */
    public static void setAccountAutoLogin() {
        sp().edit().putInt("auto_type", 0).apply();
    }

    public static String getThirdPartyToken(int type) {
        return sp().getString("token" + type, "");
    }

    public static String getThirdPartyOpenId(int type) {
        return sp().getString("openid" + type, "");
    }

    public static String getThirdPartyLoginType(int type) {
        return sp().getString("logintype" + type, "");
    }

    /**
     * 只留下自动登录要用的第三方信息
     */
    public static void resetThirdPartyInfo() {
        // The auto-login type is kept only when auto login is on; otherwise keep is 0, which
        // matches neither 1 nor 2, so both types are cleared. With auto login on and type 2, only
        // type 1 is cleared.
        int keep = isAutoLogin() ? getAutoLoginType() : 0;
        for (int type = 1; type <= 2; type++) {
            if (type != keep) {
                clearThirdPartyInfo(type);
            }
        }
    }

    public static void clearAllThirdPartyInfo() {
        clearThirdPartyInfo(1);
        clearThirdPartyInfo(2);
    }

    private static void clearThirdPartyInfo(int type) {
        // Removes all three keys for one type in a single edit.
        sp().edit().remove("token" + type).remove("openid" + type).remove("logintype" + type).apply();
    }
}
