/*
 * Recharge rebate reply read by XYSDKAccountData.setRebate, which keeps festival, pricelist and
 * stages and turns null lists into empty ones; firstpaid is not stored there.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

/**
 * 充值返利信息：价格档、活动返利档位、是否首充
 */
public class RebateResultBean extends BaseResultBean {
    private boolean firstpaid;
    private boolean festival;
    private List<RechargePriceInfo> pricelist;
    private List<Stage> stages;

    public boolean isUserFirstPaid() {
        return firstpaid;
    }

    public boolean isFestival() {
        return festival;
    }

    public List<RechargePriceInfo> getPricelist() {
        return pricelist;
    }

    public List<Stage> getStages() {
        return stages;
    }

    /**
     * One price tier: showmoney is the amount shown, and type is a tag from the server.
     */
    public static class RechargePriceInfo {
        private String type;
        private int showmoney;

        public String getType() {
            return type;
        }

        public int getShowmoney() {
            return showmoney;
        }
    }

    /**
     * 充值金额在 [minmoney, maxmoney) 内返 rebateratio%，金额单位为分
     */
    public static class Stage {
        private int minmoney;
        private int maxmoney;
        private float rebateratio;

        public int getMinmoney() {
            return minmoney;
        }

        public int getMaxmoney() {
            return maxmoney;
        }

        public float getRebateratio() {
            return rebateratio;
        }
    }
}
