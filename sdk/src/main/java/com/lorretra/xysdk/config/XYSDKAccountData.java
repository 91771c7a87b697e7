/*
 * Keeps the signed-in account's data in static fields shared across the SDK. init puts every field
 * back to zero, false, null or a fresh empty list. setAccount, setRebate and setLevelList then
 * fill the fields from server replies. Getters and setters hand over the list objects themselves,
 * so a caller that changes a returned list changes the stored one.
 */
package com.lorretra.xysdk.config;

import com.lorretra.xysdk.bean.AccountResultBean;
import com.lorretra.xysdk.bean.CouponBaseBean;
import com.lorretra.xysdk.bean.LevelListResultBean;
import com.lorretra.xysdk.bean.RebateResultBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前登录账号的数据，金额单位为分
 */
public class XYSDKAccountData {
    public static int xybAmount;
    public static String userLevel;
    public static int experience;
    public static int nextlevelexperience;
    public static int points;
    public static float previlegeRebateProportion;
    public static int previlegeRebateUsed;
    public static List<RebateResultBean.RechargePriceInfo> lstPriceInfo = new ArrayList<>();
    /**
     * These start as empty lists, and this class never sets them to null.
     */
    public static List<RebateResultBean.Stage> lstRebateStage = new ArrayList<>();

    private static boolean festivalRebate;
    /**
     * Set only by setAccount and cleared by init; needUpdateAccount returns its negation.
     */
    private static boolean accountLoaded;
    private static boolean reloadBill;
    /**
     * Starts and resets to null, unlike levelList, and setCouponsList stores whatever it gets,
     * null included.
     */
    private static List<CouponBaseBean> couponsList;
    private static List<LevelListResultBean.LevelInfo> levelList = new ArrayList<>();

    /**
     * 登录或初始化前清空
     */
    public static void init() {
        xybAmount = 0;
        userLevel = null;
        experience = 0;
        nextlevelexperience = 0;
        points = 0;
        previlegeRebateProportion = 0;
        previlegeRebateUsed = 0;
        lstPriceInfo = new ArrayList<>();
        lstRebateStage = new ArrayList<>();
        festivalRebate = false;
        accountLoaded = false;
        reloadBill = false;
        couponsList = null;
        levelList = new ArrayList<>();
    }

    public static void setAccount(AccountResultBean bean) {
        xybAmount = bean.getXyb();
        userLevel = bean.getLevel();
        experience = bean.getExperience();
        nextlevelexperience = bean.getNextlevelexperience();
        points = bean.getPoints();
        // Values are copied, so later changes to the bean do not show here; from now on
        // needUpdateAccount returns false.
        accountLoaded = true;
    }

    /**
     * 账号信息还没有取到
     */
    public static boolean needUpdateAccount() {
        return !accountLoaded;
    }

    public static void setRebate(RebateResultBean bean) {
        festivalRebate = bean.isFestival();
        // A reply without pricelist or stages leaves an empty list instead of null, e.g. a reply
        // with no stages gives an lstRebateStage of size 0.
        lstPriceInfo = bean.getPricelist() == null ? new ArrayList<RebateResultBean.RechargePriceInfo>() : bean.getPricelist();
        lstRebateStage = bean.getStages() == null ? new ArrayList<RebateResultBean.Stage>() : bean.getStages();
    }

    /**
     * 没有进行中的活动返利
     */
    public static boolean isFestivalRebateInvalid() {
        // True after init and whenever the last rebate reply had festival set to false.
        return !festivalRebate;
    }

    public static List<CouponBaseBean> getCouponsList() {
        return couponsList;
    }

    public static void setCouponsList(List<CouponBaseBean> list) {
        couponsList = list;
    }

    public static List<LevelListResultBean.LevelInfo> getLevelList() {
        return levelList;
    }

    public static void setLevelList(List<LevelListResultBean.LevelInfo> list) {
        // Follows the same null rule as setRebate.
        levelList = list == null ? new ArrayList<LevelListResultBean.LevelInfo>() : list;
    }

    /**
     * 支付后账单需要重新加载
     */
    public static void setReloadBill(boolean reload) {
        reloadBill = reload;
    }

    public static boolean isReloadBill() {
        return reloadBill;
    }
}
