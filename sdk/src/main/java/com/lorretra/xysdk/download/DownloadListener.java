/*
 * Callbacks for one download, identified by package name and carrying the task's source.
 * DownloadTask posts each one through a main-looper Handler.
 */
package com.lorretra.xysdk.download;

/**
 * 下载任务的回调，在主线程上调用；progress 为百分比
 */
public interface DownloadListener {
    void onSuccess(String packageName, String path, String downloadFrom);

    void onProgress(String progress, String packageName, long currentSize, long totalSize, String downloadFrom);

    void onFailed(String packageName, String downloadFrom);
}
