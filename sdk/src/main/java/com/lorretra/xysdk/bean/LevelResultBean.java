/*
 * Member rebate reply; for example, proportion 2.0 with used 0 means a 2 percent rebate not yet
 * used this month.
 */
package com.lorretra.xysdk.bean;

/**
 * 会员等级返利：proportion 为返利百分比，used 非 0 表示本月已用
 */
public class LevelResultBean extends BaseResultBean {
    private float proportion;
    private int used;

    public float getProportion() {
        return proportion;
    }

    public int getUsed() {
        return used;
    }
}
