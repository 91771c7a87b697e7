/*
 * Points reply holding the current balance and a list of records. Each record's points is a signed
 * change, e.g. +100 for points earned and -50 for points spent, while the top-level points is the
 * balance.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

/**
 * 积分余额与积分记录
 */
public class PointsResultBean extends BaseResultBean {
    private int points;
    private List<Record> list;

    public int getPoints() {
        return points;
    }

    public List<Record> getList() {
        return list;
    }

    /**
     * 一条积分记录：points 为增减的积分
     */
    public static class Record {
        private String title;
        private int points;
        private String time;

        public String getTitle() {
            return title;
        }

        public int getPoints() {
            return points;
        }

        public String getTime() {
            return time;
        }
    }
}
