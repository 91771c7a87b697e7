/*
 * Runs app downloads on a shared pool of three threads, keyed by package name, with one progress
 * notification per package. Static maps hold each package's running task, notification id,
 * notification and its RemoteViews, and a package counts as downloading while it has an entry in
 * downloadTaskMap. On create, unfinished records read from the database are resumed. A start
 * intent either resumes the stored record for its package or inserts a new one and takes its
 * notification id from the database. The shared listener updates the notification and broadcasts
 * progress, success and failure; success clears the package from every map and the database before
 * installing.
 */
package com.lorretra.xysdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.lorretra.xysdk.tools.FunctionHelper;
import com.lorretra.xysdk.tools.ImageLoaders;
import com.lorretra.xysdk.tools.MResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service {
    /**
     * Static, so every instance of the service shares at most three concurrent download threads;
     * further tasks wait in the pool's queue.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(3);

    /**
     * isDownloading checks only for a key here, so an entry blocks a second task for the same
     * package until onSuccess or onFailed removes it.
     */
    public static Map<String, DownloadTask> downloadTaskMap = new HashMap<String, DownloadTask>();//包名 和 任务的map
    Context context;
    RemoteViews mRemoteViews;
    NotificationManager notificationManager;
    Notification notification;
    ImageLoaders loader;

    /**
     * showNotificationProgress, updateNotification and the listener pass this id to notify and
     * cancel, so it must be stored before any of them run for a package.
     */
    public static Map<String, Integer> notificationId = new HashMap<>();//包名 和 通知id
    public static Map<String, Notification> notificationMap = new HashMap<>();//包名 和 对应的notification
    /**
     * updateNotification writes progress into these stored views rather than building a new
     * notification.
     */
    public static Map<String, RemoteViews> notificationViewMap = new HashMap<>();//包名 和 对应的view
    public static final String FROM_GIFT = "gift";
    public static final String FROM_FORCE_UPDATE = "force_update";
    public static final String FROM_RECOMMEND = "recommend";
    public static final String FROM_BIGVIEW = "bigview";
    DownloadInfo downloadInfo;
    /**
     * Static and replaced both in onCreate and on each new start request in checkIfTaskExist.
     */
    static DBExcutor excutor;

    public DownloadService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        loader = new ImageLoaders(context);
        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        excutor = new DBExcutor(context);
        ArrayList<DownloadInfo> downloadInfoList = excutor.queryData();
        if (downloadInfoList != null && downloadInfoList.size() > 0) {//重启恢复未完成的数据
            for (DownloadInfo info : downloadInfoList) {
                // A record whose current size equals its total is finished and is skipped; the
                // maps are static, so the isDownloading check stops a second task for a package
                // already in the map.
                if (!info.getCurrentSize().equals(info.getTotalSize()) && !isDownloading(info.getPackageName())) {
                    //恢复下载
                    notificationId.put(info.getPackageName(), info.getNotifyId());
                    showNotificationProgress(getApplicationContext(), info.getAppName(), info);
                    DownloadTask task = new DownloadTask(info, downloadListener, excutor);
                    threadPool.submit(task);
                    downloadTaskMap.put(info.getPackageName(), task);
                }
            }
        }

    }

    /**
     * One Intent is reused by all three callbacks, so the action and extras are overwritten on
     * each call before it is broadcast.
     */
    DownloadListener downloadListener = new DownloadListener() {
        Intent intent = new Intent();

        @Override
        public void onSuccess(String packageName, String path, String downloadFrom) {//任务完成记得移除数据库

            intent.setAction("download_success");
            intent.putExtra("filePath", path);
            intent.putExtra("packageName", packageName);
            intent.putExtra("downloadFrom", downloadFrom);
            sendBroadcast(intent);
            // The id is read before the maps are cleared; with the id removed first, get would
            // return null and unboxing it for cancel would throw.
            notificationManager.cancel(notificationId.get(packageName));
            notificationMap.remove(packageName);
            notificationViewMap.remove(packageName);
            notificationId.remove(packageName);
            downloadTaskMap.remove(packageName);
            excutor.deleteData(packageName);//删除数据库数据
            // Runs after the database row is deleted, so the record is gone before installation
            // starts.
            FunctionHelper.install(DownloadService.this.context, path);
        }

        @Override
        public void onProgress(String progress, String packageName, long currentSize, long totalSize, String downloadFrom) {
            updateNotification(totalSize, currentSize, packageName);
            intent.setAction("download_progress");
            intent.putExtra("progress", progress);
            intent.putExtra("packageName", packageName);
            intent.putExtra("downloadFrom", downloadFrom);
            sendBroadcast(intent);
        }

        @Override
        public void onFailed(String packageName, String downloadFrom) {
            // The database record is kept, so a later start request for this package resumes from
            // it in checkIfTaskExist.
            notificationManager.cancel(notificationId.get(packageName));
            downloadTaskMap.remove(packageName);//失败的任务可以再次下载
            intent.setAction("download_fail");
            intent.putExtra("packageName", packageName);
            intent.putExtra("downloadFrom", downloadFrom);
            sendBroadcast(intent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            // Stored in a field that checkIfTaskExist reads; it is set for every non-null intent,
            // even one with another action.
            downloadInfo = intent.getParcelableExtra("downloadInfo");
            if ("com.lorretra.xysdk.startdownload".equals(intent.getAction())) {
                startDownload();
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, in which case the
        // intent can be null, hence the null check above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying the service starts it again.
        Intent intent = new Intent(DownloadService.this, DownloadService.class);
        startService(intent);
    }

    public void startDownload() {
        checkIfTaskExist();
    }

    private void checkIfTaskExist() {

        // A request for a package already in downloadTaskMap does nothing.
        if (!isDownloading(downloadInfo.getPackageName())) {
            excutor = new DBExcutor(context);
            DownloadInfo info = excutor.queryData(downloadInfo.getPackageName());
            if (info != null) {//数据库存在
                //按数据库中的记录恢复暂停或失败的任务
                notificationId.put(info.getPackageName(), info.getNotifyId());
                showNotificationProgress(getApplicationContext(), info.getAppName(), info);
                DownloadTask task = new DownloadTask(info, downloadListener, excutor);
                downloadTaskMap.put(info.getPackageName(), task);
                threadPool.execute(task);
            } else {
                //如果不在，创建新的任务
                excutor.insert(downloadInfo);
                DownloadTask task = new DownloadTask(downloadInfo, downloadListener, excutor);

                threadPool.submit(task);
                int serialId = excutor.queryNotifyId(downloadInfo.getPackageName());
                downloadInfo.setNotifyId(serialId);//从数据库获取NOTIFY ID
                downloadTaskMap.put(downloadInfo.getPackageName(), task);
                notificationId.put(downloadInfo.getPackageName(), serialId);
                showNotificationProgress(getApplicationContext(), downloadInfo.getAppName(), downloadInfo);
            }
        }
    }

    private boolean isDownloading(String packageName) {
        for (Map.Entry<String, DownloadTask> entry : downloadTaskMap.entrySet()) {
            if (entry.getKey().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 显示通知
     */
    public void showNotificationProgress(Context context, String appName, DownloadInfo downloadInfo) {
        // Each call builds a new notification and replaces the package's entries in
        // notificationMap and notificationViewMap.
        Notification.Builder builder = new Notification.Builder(context);
        builder.setOngoing(true);
        builder.setSmallIcon(MResource.getIdByName(getApplicationContext(), "drawable", "xysdk_icon"));
        //使用自定义RemoteViews
        mRemoteViews = new RemoteViews(context.getPackageName(), MResource.getIdByName(getApplicationContext(), "layout", "xysdk_download_notification_view"));
        //设置progressBar的数据：最大值、进度、是否确定进度
        mRemoteViews.setProgressBar(MResource.getIdByName(getApplicationContext(), "id", "pb"), 100, 0, false);
        mRemoteViews.setTextViewText(MResource.getIdByName(getApplicationContext(), "id", "tv_message"), "下载中...");
        mRemoteViews.setTextViewText(MResource.getIdByName(getApplicationContext(), "id", "tv_name"), appName);
        // ImageLoaders receives the icon URL and this view to set the app icon into it.
        loader.setBack(downloadInfo.getIconUrl(), mRemoteViews, context);
        builder.setContent(mRemoteViews);
        builder.setTicker("开始下载...");
        notification = builder.build();
        notificationMap.put(downloadInfo.getPackageName(), notification);
        notificationViewMap.put(downloadInfo.getPackageName(), mRemoteViews);
        // The flag is added after build, so tapping the notification removes it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;//消除通知栏消息
        Integer serialId = notificationId.get(downloadInfo.getPackageName());
        notificationManager.notify(serialId, notification);
    }


    private void updateNotification(long totalSize, long currentSize, String packageName) {
        // Float division gives the percentage, e.g. currentSize 512 and totalSize 2048 give 0.25 ×
        // 100 = 25.
        int progress = Math.round(currentSize / (float) totalSize * 100);
        //设置progressBar的数据：最大值、进度、是否确定进度
        notificationViewMap.get(packageName).setProgressBar(MResource.getIdByName(getApplicationContext(), "id", "pb"), 100, progress, false);
        // Re-posting with the same id replaces the existing notification instead of adding
        // another.
        notificationManager.notify(notificationId.get(packageName), notificationMap.get(packageName));
    }

}
