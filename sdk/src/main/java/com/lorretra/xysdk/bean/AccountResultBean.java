/*
 * Account reply read by XYSDKAccountData.setAccount, which copies coins, level, experience and
 * points into static fields and marks the account as loaded.
 */
package com.lorretra.xysdk.bean;

/**
 * 账号信息，金额单位为分
 */
public class AccountResultBean extends BaseResultBean {
    private int xyb;
    private String level;
    private int experience;
    private int nextlevelexperience;
    private int points;

    public int getXyb() {
        return xyb;
    }

    public String getLevel() {
        return level;
    }

    public int getExperience() {
        return experience;
    }

    public int getNextlevelexperience() {
        return nextlevelexperience;
    }

    public int getPoints() {
        return points;
    }
}
