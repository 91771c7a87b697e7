/*
 * Maps each VIP level group to the names of its background, text-color and gradient resources,
 * stored as names rather than ids.
 */
package com.lorretra.xysdk.constant;

/**
 * 界面常量
 */
public class ViewConstant {

    /**
     * 会员页每个等级组的背景图、文字颜色与渐变色（资源名），顺序与服务器的 levelgroup 一致
     */
    public enum VIP_INFO {
        /**
         * The position in this list is the group index, so the four constants cover four groups.
         */
        VIP_0("xy_bg_vip_0", "xy_vip_text_0", "xy_vip_gradient_0"),
        VIP_1("xy_bg_vip_1", "xy_vip_text_1", "xy_vip_gradient_1"),
        VIP_2("xy_bg_vip_2", "xy_vip_text_2", "xy_vip_gradient_2"),
        VIP_3("xy_bg_vip_3", "xy_vip_text_3", "xy_vip_gradient_3");

        private final String bgID;
        private final String textColorID;
        private final String gradientColorID;

        VIP_INFO(String bgID, String textColorID, String gradientColorID) {
            this.bgID = bgID;
            this.textColorID = textColorID;
            this.gradientColorID = gradientColorID;
        }

        public String getBgID() {
            return bgID;
        }

        public String getTextColorID() {
            return textColorID;
        }

        public String getGradientColorID() {
            return gradientColorID;
        }
    }
}
