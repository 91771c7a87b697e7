/*
 * Holds one download task and carries it between components as a Parcelable. writeToParcel writes
 * the fields in the same order the Parcel constructor reads them, with notifyId last because the
 * main constructor does not take it.
 */
package com.lorretra.xysdk.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个下载任务：包名、应用名、图标、下载地址、已下载和总大小（字节）、通知 id、来源
 */
public class DownloadInfo implements Parcelable {
    private String packageName;
    private String appName;
    private String iconUrl;
    private String url;
    /**
     * Boxed Long fields, filled from long arguments and unboxed again by writeLong.
     */
    private Long currentSize;
    private Long totalSize;
    private int notifyId;
    private String from;

    public DownloadInfo(String packageName, String appName, String iconUrl, String url, long currentSize, long totalSize, String from) {
        this.packageName = packageName;
        this.appName = appName;
        this.iconUrl = iconUrl;
        this.url = url;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.from = from;
    }

    /**
     * Reads must follow writeToParcel's order exactly: four strings, two longs, from, then
     * notifyId. Changing one side without the other scrambles every later field.
     */
    protected DownloadInfo(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readLong(), in.readLong(), in.readString());
        notifyId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(iconUrl);
        dest.writeString(url);
        dest.writeLong(currentSize);
        dest.writeLong(totalSize);
        dest.writeString(from);
        dest.writeInt(notifyId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this so Android can rebuild the object from a parcel, such as an intent
     * extra.
     */
    public static final Creator<DownloadInfo> CREATOR = new Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
            return new DownloadInfo(in);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public Long getCurrentSize() {
        return currentSize;
    }

    public Long getTotalSize() {
        return totalSize;
    }

    public int getNotifyId() {
        return notifyId;
    }

    /**
     * Filled from the database row id by DBExcutor's query.
     */
    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public String getFrom() {
        return from;
    }
}
