/*
 * Welfare activities reply: a list of entries, each with a type, title, text content and an
 * activityUrl. type is one of the three values named below, and the list is null until set.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

public class WelfareActivityBean extends BaseResultBean {
    private List<Info> list;

    public List<Info> getList() {
        return list;
    }

    /**
     * type：activity、activityEx 或 detail
     */
    public static class Info {
        private String type;
        private String title;
        private String content;
        private String activityUrl;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getActivityUrl() {
            return activityUrl;
        }
    }
}
