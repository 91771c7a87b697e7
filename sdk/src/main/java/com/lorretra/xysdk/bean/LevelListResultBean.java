/*
 * Membership reply with two lists. levellist gives each level's experience threshold, rebate
 * percent and gift and coupon texts; it is the list XYSDKAccountData.setLevelList stores.
 * levelgroup groups ranges of levels with their privileges and their weekly and monthly tickets.
 * The two top-level lists start null, while each group's three lists start as empty lists.
 */
package com.lorretra.xysdk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 会员等级表（levellist）与按等级分组的会员权益（levelgroup）
 */
public class LevelListResultBean extends BaseResultBean {
    private List<LevelInfo> levellist;
    private List<LevelGroupInfo> levelgroup;

    public List<LevelInfo> getLevellist() {
        return levellist;
    }

    public List<LevelGroupInfo> getLevelgroup() {
        return levelgroup;
    }

    /**
     * 一个等级：升级所需经验、返利百分比、礼包与券的说明
     */
    public static class LevelInfo {
        private String level;
        private int experience;
        /**
         * A percent, so 1.5 means 1.5 percent back.
         */
        private float rebate;
        private String gift;
        private String ticket;

        public String getLevel() {
            return level;
        }

        public int getExperience() {
            return experience;
        }

        public float getRebate() {
            return rebate;
        }

        public String getGift() {
            return gift;
        }

        public String getTicket() {
            return ticket;
        }
    }

    /**
     * 一组等级 [minlevel, maxlevel] 的名称、权益标签与每周、每月发放的券
     */
    public static class LevelGroupInfo {
        private String name;
        /**
         * Both bounds count, so a group with minlevel 3 and maxlevel 5 covers levels 3, 4 and 5.
         */
        private int minlevel;
        private int maxlevel;
        private List<String> privileges = new ArrayList<>();
        private List<TicketInfo> week_tickets = new ArrayList<>();
        private List<TicketInfo> month_tickets = new ArrayList<>();

        public String getName() {
            return name;
        }

        public int getMinlevel() {
            return minlevel;
        }

        public int getMaxlevel() {
            return maxlevel;
        }

        public List<String> getPrivileges() {
            return privileges;
        }

        public List<TicketInfo> getWeek_tickets() {
            return week_tickets;
        }

        public List<TicketInfo> getMonth_tickets() {
            return month_tickets;
        }
    }

    /**
     * 会员券，type 0 为周券，1 为月券
     */
    public static class TicketInfo {
        private String title;
        private int amount;
        /**
         * setType is the only setter in this file, letting outside code mark a ticket as weekly
         * (0) or monthly (1), for instance by which of week_tickets or month_tickets it sits in.
         */
        private int type;

        public String getTitle() {
            return title;
        }

        public int getAmount() {
            return amount;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
