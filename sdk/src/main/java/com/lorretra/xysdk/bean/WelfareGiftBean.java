/*
 * Gift pack reply: data lists packs by giftId with a title and content. code is empty for a pack
 * not yet claimed and filled once the pack has been claimed.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

public class WelfareGiftBean extends BaseResultBean {
    private List<Info> data;

    public List<Info> getData() {
        return data;
    }

    /**
     * code 为空表示礼包还未领取
     */
    public static class Info {
        private String giftId;
        private String title;
        private String content;
        private String code;

        public String getGiftId() {
            return giftId;
        }

        public String getTitle() {
            return title;
        }

        public String getContent() {
            return content;
        }

        public String getCode() {
            return code;
        }
    }
}
