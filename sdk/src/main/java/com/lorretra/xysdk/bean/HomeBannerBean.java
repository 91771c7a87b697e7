/*
 * Home page banner reply: a list of BannerInfo, each with a type, a title and a link. The type
 * string tells what kind of entry the banner is, one of the three values named below.
 */
package com.lorretra.xysdk.bean;

import java.util.List;

public class HomeBannerBean extends BaseResultBean {
    private List<BannerInfo> list;

    public List<BannerInfo> getList() {
        return list;
    }

    /**
     * type：activity、webview 或 product
     */
    public static class BannerInfo {
        private String type;
        private String title;
        private String linkurl;

        public String getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getLinkurl() {
            return linkurl;
        }
    }
}
