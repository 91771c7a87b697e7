/*
 * Reply to a request for a verification code; any success value other than 1 means no code was
 * sent.
 */
package com.lorretra.xysdk.bean;

public class SmsInfoBean extends BaseResultBean {
    /** 1 表示验证码已发出 */
    private int success;

    public int getSuccess() {
        return success;
    }
}
