/*
 * Reply with the account's messages; each Info carries a title, body text and a time kept as an
 * unparsed string. The list is null until set.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

/**
 * 账号的消息列表
 */
public class MessageResultBean extends BaseResultBean {
    private List<Info> list;

    public List<Info> getList() {
        return list;
    }

    public static class Info {
        private String title;
        private String content;
        private String time;

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getTime() {
            return time;
        }
    }
}
