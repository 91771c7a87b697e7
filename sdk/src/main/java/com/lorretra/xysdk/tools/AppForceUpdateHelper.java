/*
 * Runs a forced app update: it gets a download URL (from the SDK's update check or from the
 * caller), shows a prompt that cannot be cancelled, downloads the APK on a background thread while
 * a progress dialog shows progress, and then passes the file to the installer helper. All state is
 * held in static fields that the UI thread and the download thread share. These are the activity,
 * the URL, the package name, the two dialogs and the download flag. A failed download reopens the
 * prompt in retry mode, so the flow loops until a download completes. Call release when the
 * activity goes away.
 */
package com.lorretra.xysdk.tools;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lorretra.xysdk.bean.AppUpdateBean;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.ui.view.CommonEnsureDialog;
import com.lorretra.xysdk.ui.view.ForceUpdateProgressDialog;
import com.lorretra.xysdk.view.common.XYToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * APP强制更新辅助类
 */
public final class AppForceUpdateHelper {

    private static final String TAG = "AppForceUpdateHelper";
    /**
     * Bytes read per loop pass, which is 8 KiB.
     */
    private static final int BUFFER_SIZE = 8192;
    private static String currentDownloadUrl = "";
    private static String targetPackageName = "";
    /**
     * Used for dialogs, the download directory and posting to the UI thread. Once release sets it
     * to null, runOnUiThread drops any posted work.
     */
    private static Activity currentActivity = null;
    private static CommonEnsureDialog forceUpdateDialog = null;
    private static ForceUpdateProgressDialog progressDialog = null;
    /**
     * With a single worker thread, queued downloads run one at a time. The isDownloading check
     * normally stops a second one from being queued.
     */
    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on both the UI thread and the download thread and read on the
     * UI thread.
     */
    private static volatile boolean isDownloading = false;
    /**
     * Starts at -10 so the first computed value, 0, already differs by 10 and is logged. The next
     * log then comes at 10 or above.
     */
    private static int lastLoggedProgress = -10;

    private AppForceUpdateHelper() {
    }

    /**
     * 检查更新并弹出强制更新弹框
     */
    public static void checkAndShowForceUpdate(Activity activity) {
        if (activity == null) {
            Log.w(TAG, "checkAndShowForceUpdate: activity is null");
            return;
        }
        // Stored before the network call so that the success callback can post to this activity's
        // UI thread.
        currentActivity = activity;
        targetPackageName = activity.getPackageName();
        String gameVersionCode = getGameVersionCode(activity);
        Log.d(TAG, "checkAndShowForceUpdate: pkg=" + targetPackageName + ", gameVersionCode=" + gameVersionCode);
        XYSDKInterface.checkAppUpdate(gameVersionCode, new BaseRequestListener<AppUpdateBean>() {
            @Override
            public void onSuccess(AppUpdateBean data) {
                // A null bean or an empty URL means there is nothing to update, so no dialog is
                // shown.
                if (data == null || TextUtils.isEmpty(data.getDownloadUrl())) {
                    Log.d(TAG, "checkAndShowForceUpdate: already latest, no update");
                    return;
                }
                String downloadUrl = data.getDownloadUrl();
                Log.d(TAG, "checkAndShowForceUpdate: found update, versioncode=" + data.getVersioncode() + ", url=" + downloadUrl);
                // Dialogs must be built on the UI thread. The URL is assigned there too, on the
                // same thread that later reads it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        currentDownloadUrl = downloadUrl;
                        showForceUpdateDialog(false);
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, String reason) {
                Log.e(TAG, "checkAndShowForceUpdate: check failed, code=" + errorCode + ", reason=" + reason);
            }
        });
    }

    /**
     * 使用指定下载地址弹出强制更新弹框
     */
    public static void checkAndShowForceUpdate(Activity activity, String downloadUrl) {
        if (activity == null) {
            Log.w(TAG, "checkAndShowForceUpdate: activity is null");
            return;
        }
        // Unlike the other overload, this one skips the server check and builds the dialog
        // directly, so it must be called on the UI thread.
        if (TextUtils.isEmpty(downloadUrl)) {
            Log.w(TAG, "checkAndShowForceUpdate: downloadUrl is empty");
            return;
        }
        currentActivity = activity;
        targetPackageName = activity.getPackageName();
        currentDownloadUrl = downloadUrl;
        Log.d(TAG, "checkAndShowForceUpdate: pkg=" + targetPackageName + ", url=" + currentDownloadUrl);
        showForceUpdateDialog(false);
    }

    /**
     * isRetry only changes the message text. The buttons and the flow are the same in both cases.
     */
    private static void showForceUpdateDialog(boolean isRetry) {
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.w(TAG, "showForceUpdateDialog: activity invalid");
            return;
        }
        Log.d(TAG, "showForceUpdateDialog: retry=" + isRetry);
        // Drops any prompt that is already showing, so repeated checks do not stack dialogs.
        dismissForceUpdateDialog();
        forceUpdateDialog = new CommonEnsureDialog(currentActivity);
        forceUpdateDialog.setCancelable(false);
        forceUpdateDialog.setCanceledOnTouchOutside(false);
        forceUpdateDialog.show();
        forceUpdateDialog.getTvTitle().setText("版本更新");
        forceUpdateDialog.getContentView().setText(isRetry ? "更新包下载失败，请点击确认重试下载。" : "检测到新版本，必须完成更新后才能继续使用。");
        forceUpdateDialog.getEnsureBtn().setText("确认下载");
        // With the cancel button and the view found by the "iv_close" lookup hidden, and with back
        // and outside taps disabled, the confirm button is the only way out.
        forceUpdateDialog.getCancelBtn().setVisibility(View.GONE);
        View ivClose = forceUpdateDialog.findViewById(MResource.getWidgetId(currentActivity, "iv_close"));
        if (ivClose != null) {
            ivClose.setVisibility(View.GONE);
        }
        forceUpdateDialog.getEnsureBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress dialog must exist before startDownload, which resets it to 0 and
                // sets its text.
                dismissForceUpdateDialog();
                showProgressDialog();
                startDownload();
            }
        });
    }

    private static void showProgressDialog() {
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.w(TAG, "showProgressDialog: activity invalid");
            return;
        }
        Log.d(TAG, "showProgressDialog");
        dismissProgressDialog();
        progressDialog = new ForceUpdateProgressDialog(currentActivity);
        progressDialog.show();
    }

    private static void startDownload() {
        if (currentActivity == null || currentActivity.isFinishing()) {
            Log.w(TAG, "startDownload: activity invalid");
            return;
        }
        // Rejects a second click while a download is queued or running.
        if (isDownloading) {
            Log.w(TAG, "startDownload: downloading already in progress");
            return;
        }
        // The flag is set before submitting the task, so the check above holds even before the
        // worker starts.
        isDownloading = true;
        // Resets the log throttle for each attempt.
        lastLoggedProgress = -10;
        Log.d(TAG, "startDownload: begin download from " + currentDownloadUrl);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(0);
            progressDialog.setDesc("正在下载更新包，请稍候...");
        }
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                performDownload();
            }
        });
    }

    /**
     * Dismisses both dialogs and drops the activity. A download already on the executor keeps
     * going, but its posted UI updates are discarded. Clearing the flag lets a later start go
     * ahead.
     */
    public static void release() {
        Log.d(TAG, "release");
        dismissForceUpdateDialog();
        dismissProgressDialog();
        currentActivity = null;
        isDownloading = false;
    }

    /**
     * The field is always set to null, even when the dialog was not showing.
     */
    private static void dismissForceUpdateDialog() {
        if (forceUpdateDialog != null && forceUpdateDialog.isShowing()) {
            forceUpdateDialog.dismiss();
        }
        forceUpdateDialog = null;
    }

    private static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Runs on the executor thread. Every outcome ends by posting to the UI thread, which clears
     * isDownloading there.
     */
    private static void performDownload() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // The activity may have finished between queueing the task and running it.
            if (currentActivity == null || currentActivity.isFinishing()) {
                isDownloading = false;
                Log.w(TAG, "performDownload: activity invalid, abort");
                return;
            }
            // getExternalFilesDir returns null when external storage is unavailable. In that case
            // the public Downloads folder is used.
            File downloadDir = currentActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                downloadDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
            }
            if (!downloadDir.exists()) {
                if (!downloadDir.mkdirs()) {
                    throw new IllegalStateException("cannot create download directory");
                }
            }
            // The name is fixed per package, so each attempt reuses one file. For example,
            // com.example.game gives force_update_com_example_game.apk. Any old file is deleted
            // first.
            File apkFile = new File(downloadDir, "force_update_" + targetPackageName.replace(".", "_") + ".apk");
            if (apkFile.exists()) {
                boolean deleted = apkFile.delete();
                Log.d(TAG, "performDownload: delete old apk=" + deleted + ", path=" + apkFile.getAbsolutePath());
            }
            Log.d(TAG, "performDownload: targetPath=" + apkFile.getAbsolutePath());
            URL url = new URL(currentDownloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Allows 15 seconds to connect and 15 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");
            connection.connect();
            int responseCode = connection.getResponseCode();
            // Any status other than 200 is thrown and ends up on the retry path below.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("http code=" + responseCode);
            }
            // This is -1 when the server sends no length. In that case no progress is posted, and
            // the dialog stays at 0 until completion.
            int contentLength = connection.getContentLength();
            Log.d(TAG, "performDownload: httpCode=" + responseCode + ", contentLength=" + contentLength);
            inputStream = connection.getInputStream();
            outputStream = new FileOutputStream(apkFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            long totalDownloaded = 0;
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
                totalDownloaded += length;
                if (contentLength > 0) {
                    // The long arithmetic keeps totalDownloaded*100 from overflowing. For example,
                    // 4,096,000 of 8,192,000 bytes gives 50.
                    final int progress = (int) (totalDownloaded * 100 / contentLength);
                    // Logging happens only every 10 points and at 100, but a UI update is posted
                    // for every chunk read.
                    if (progress - lastLoggedProgress >= 10 || progress == 100) {
                        lastLoggedProgress = progress;
                        Log.d(TAG, "performDownload: progress=" + progress + "%, downloaded=" + totalDownloaded);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setProgress(progress);
                            }
                        }
                    });
                }
            }
            // Flushed so that the logged file length counts every byte written. The streams are
            // closed in finally.
            outputStream.flush();
            Log.d(TAG, "performDownload: download complete, fileSize=" + apkFile.length());
            final String apkPath = apkFile.getAbsolutePath();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isDownloading = false;
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.setProgress(100);
                        progressDialog.setDesc("下载完成，准备安装...");
                        // The dialog is dismissed before the installer is called, so the field
                        // keeps a reference to a dialog that is no longer showing.
                        progressDialog.dismiss();
                    }
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        Log.d(TAG, "performDownload: call install, path=" + apkPath);
                        // The absolute path of the downloaded APK is handed to the install helper.
                        FunctionHelper.install(currentActivity, apkPath);
                    }
                }
            });
        } catch (Exception e) {
            // Catches directory creation failures, non-200 responses, timeouts and I/O errors
            // alike.
            Log.e(TAG, "performDownload: failed", e);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isDownloading = false;
                    dismissProgressDialog();
                    if (currentActivity != null && !currentActivity.isFinishing()) {
                        XYToast.XYToast(currentActivity, "更新包下载失败，请重试");
                        // Reopens the prompt with the retry message. Confirming it starts a fresh
                        // download that overwrites the same file.
                        showForceUpdateDialog(true);
                    }
                }
            });
        } finally {
            // Runs on both success and failure. Streams that were never opened are still null and
            // are skipped.
            closeQuietly(inputStream);
            closeQuietly(outputStream);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * From API 28 getLongVersionCode is used, and older releases use the int versionCode. Any
     * failure returns "0", which is still sent to the update check.
     */
    private static String getGameVersionCode(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return String.valueOf(packageInfo.getLongVersionCode());
            }
            return String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            Log.e(TAG, "getGameVersionCode: failed", e);
            return "0";
        }
    }

    /**
     * Posts to the activity's UI thread. After release the activity is null, so dialog updates and
     * installs from a running download are dropped and only logged.
     */
    private static void runOnUiThread(Runnable runnable) {
        if (currentActivity != null && runnable != null) {
            currentActivity.runOnUiThread(runnable);
            return;
        }
        Log.w(TAG, "runOnUiThread: ignore, activity or runnable null");
    }

    /**
     * Close errors are ignored because the result of the download has already been decided by this
     * point.
     */
    private static void closeQuietly(InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (Exception ignored) {
        }
    }

    private static void closeQuietly(FileOutputStream outputStream) {
        if (outputStream == null) {
            return;
        }
        try {
            outputStream.close();
        } catch (Exception ignored) {
        }
    }
}
