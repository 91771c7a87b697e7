/*
 * Holds the order and player details for one payment request as a mutable bean, and lets it travel
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor stream the
 * same thirteen fields in the same order, and CREATOR hands each parcel to that constructor, so
 * the three must change together. The trade number and custom info getters turn null into an empty
 * string, and the other getters return fields as stored.
 */
package com.lorretra.xysdk;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentInfo implements Parcelable {

    /**
     * Kept only on this instance: neither writeToParcel nor the Parcel constructor touches it, so
     * an object rebuilt from a parcel has secret null, and toString leaves it out.
     */
    private String secret;
    private String tradeno;
    private String rolelevel;
    private String roleId;      // 角色ID
    private String viplevel;    // VIP等级
    private int balance;        // 游戏币数量
    private int amount;
    private String roleName;    // 游戏内角色
    private String serverName;  // 区服名
    private String serverId;    // 区服ID
    private String customInfo;
    private String productName; // 商品名称
    private String productBody; // 商品描述
    private String customAppId; // 第三方应用id
    public String getSecret() {
        return secret;
    }

    public PaymentInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Parcel values carry no names,
     * so swapping two reads, for example balance and amount, would put each int into the other
     * field, and a string/int mismatch shifts every later read.
     */
    public PaymentInfo(Parcel in) {
        this.tradeno = in.readString();
        this.rolelevel = in.readString();
        this.roleId = in.readString();
        this.viplevel = in.readString();
        this.balance = in.readInt();
        this.amount = in.readInt();
        this.roleName = in.readString();
        this.serverName = in.readString();
        this.serverId = in.readString();
        this.customInfo = in.readString();
        this.productName = in.readString();
        this.productBody = in.readString();
        this.customAppId = in.readString();
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Never returns null: a null trade number comes back as an empty string and any other value as
     * stored, so callers can concatenate or compare without a null check.
     */
    public String getTradeno() {
        if (tradeno == null || tradeno.equals("")) {
            return "";
        } else {
            return tradeno;
        }
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getRoleLevel() {
        return rolelevel;
    }

    public void setRoleLevel(String rolelevel) {
        this.rolelevel = rolelevel;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getVipLevel() {
        return viplevel;
    }

    public void setVipLevel(String viplevel) {
        this.viplevel = viplevel;
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * Follows the same null-to-empty rule as getTradeno, so unset custom info reads as an empty
     * string.
     */
    public String getCustomInfo() {
        if (customInfo == null || customInfo.equals("")) {
            return "";
        } else {
            return customInfo;
        }
    }
    public String getCustomAppId(){
        return customAppId;
    }
    public void setCustomAppId(String appId){
        this.customAppId = appId;
    }
    public void setCustomInfo(String customInfo) {
        this.customInfo = customInfo;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductBody() {
        return productBody;
    }

    public void setProductBody(String productBody) {
        this.productBody = productBody;
    }

    /**
     * Zero tells the framework the parcel holds no file descriptors, since the fields are only
     * strings and ints.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes eleven strings and two ints, with balance and amount fifth and sixth, between
        // viplevel and roleName. A null string is written as null and reads back as null, so unset
        // fields stay unset across the parcel.
        dest.writeString(this.tradeno);
        dest.writeString(this.rolelevel);
        dest.writeString(this.roleId);
        dest.writeString(this.viplevel);
        dest.writeInt(this.balance);
        dest.writeInt(this.amount);
        dest.writeString(this.roleName);
        dest.writeString(this.serverName);
        dest.writeString(this.serverId);
        dest.writeString(this.customInfo);
        dest.writeString(this.productName);
        dest.writeString(this.productBody);
        dest.writeString(this.customAppId);
    }

    /**
     * The framework looks up this static field by name to rebuild instances from parcels; newArray
     * only allocates an array of nulls of the given size.
     */
    public static final Creator<PaymentInfo> CREATOR = new Creator<PaymentInfo>() {
        @Override
        public PaymentInfo createFromParcel(Parcel in) {
            return new PaymentInfo(in);
        }

        @Override
        public PaymentInfo[] newArray(int size) {
            return new PaymentInfo[size];
        }
    };

    /**
     * Lists every field except secret and prints raw values, so unset strings show as null here,
     * even tradeno and customInfo, whose getters return empty strings.
     */
    @Override
    public String toString() {
        return "PaymentInfo{" +
                "tradeno='" + tradeno + '\'' +
                ", rolelevel='" + rolelevel + '\'' +
                ", roleId='" + roleId + '\'' +
                ", viplevel='" + viplevel + '\'' +
                ", balance=" + balance +
                ", amount=" + amount +
                ", roleName='" + roleName + '\'' +
                ", serverName='" + serverName + '\'' +
                ", serverId='" + serverId + '\'' +
                ", customInfo='" + customInfo + '\'' +
                ", productName='" + productName + '\'' +
                ", productBody='" + productBody + '\'' +
                ", customAppId='" + customAppId + '\'' +
                '}';
    }
}
