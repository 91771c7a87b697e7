/*
 * Downloads one task's file on whatever thread runs it. It resumes from the length of the existing
 * file with a Range request, and starts over when the server answers 200. Progress is written to
 * DBExcutor and posted to the listener whenever the whole percentage changes, and the task ends by
 * posting either onSuccess or onFailed to the main thread.
 */
package com.lorretra.xysdk.download;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载一个文件到 Download/包名.apk；磁盘上已有的部分用 Range 续传，进度记入任务表，回调在主线程上
 */
public class DownloadTask implements Runnable {
    /**
     * One main-looper Handler shared by all tasks, so listener calls run on the UI thread whatever
     * thread does the download.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DownloadInfo info;
    private final DownloadListener listener;
    private final DBExcutor excutor;

    public DownloadTask(DownloadInfo info, DownloadListener listener, DBExcutor excutor) {
        this.info = info;
        this.listener = listener;
        this.excutor = excutor;
    }

    @Override
    public void run() {
        final String pkg = info.getPackageName();
        final String from = info.getFrom();
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        final File file = new File(dir, pkg + ".apk");
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            dir.mkdirs();
            // The length of the existing file is the resume point; a missing file gives 0.
            long current = file.length();
            connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (current > 0) {
                // Asks only for the bytes after those already on disk: with 500 bytes present it
                // sends bytes=500-.
                connection.setRequestProperty("Range", "bytes=" + current + "-");
            }
            int code = connection.getResponseCode();
            // 200 means the full body is coming, so current is reset and the file is overwritten.
            // 206 continues from current. Any other code, including a refused range, fails.
            if (code == HttpURLConnection.HTTP_OK) {
                current = 0;//服务器不支持续传，从头下载
            } else if (code != HttpURLConnection.HTTP_PARTIAL) {
                throw new IOException("http code=" + code);
            }
            // A total already known for the task wins. Otherwise it is the resume point plus this
            // response's length: 500 on disk and a 1500-byte 206 body give 2000.
            final long total = info.getTotalSize() > 0 ? info.getTotalSize() : current + connection.getContentLength();
            in = connection.getInputStream();
            // Appends only when resuming; otherwise the file is truncated.
            out = new FileOutputStream(file, current > 0);
            byte[] buffer = new byte[8192];
            int length;
            long percent = -1;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                current += length;
                // Each change of the whole percentage triggers one database write and one
                // callback, not every buffer. With a total of 2000, reaching 500 and then 520
                // bytes gives 25 and then 26.
                if (current * 100 / total != percent) {
                    percent = current * 100 / total;
                    excutor.updateSize(pkg, current, total);
                    // Copied into finals because the posted Runnable runs later on the main thread
                    // while current keeps changing.
                    final long size = current;
                    final String progress = String.valueOf(percent);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onProgress(progress, pkg, size, total, from);
                        }
                    });
                }
            }
            // The stream is closed before the size check so all bytes are on disk first. The
            // second close in finally is harmless.
            out.close();
            // The final size is stored even when the download is short, and the partial file stays
            // for the next resume.
            excutor.updateSize(pkg, current, total);
            // A stream that ends early, such as 1900 of 2000 bytes, counts as a failure and not a
            // success.
            if (current != total) {
                throw new IOException("incomplete: " + current + "/" + total);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(pkg, file.getAbsolutePath(), from);
                }
            });
        } catch (Exception e) {
            // Every error ends here, including the HTTP code and short-file checks, and is
            // reported as onFailed without deleting the partial file.
            Log.e("DownloadTask", "download failed: " + pkg, e);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailed(pkg, from);
                }
            });
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Close errors are swallowed so the remaining cleanup in finally still runs.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
