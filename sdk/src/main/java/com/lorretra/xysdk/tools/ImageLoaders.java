/*
 * Downloads an icon on a fresh background thread and, if the data decodes as an image, sets it
 * into the iv_icon view of the given RemoteViews. Nothing here re-posts the notification, so the
 * caller must push those RemoteViews again for the icon to appear. Each call starts its own
 * thread, with no caching or cancellation. Failures are only logged.
 */
package com.lorretra.xysdk.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 在后台线程加载图标到通知的 RemoteViews（iv_icon），下次刷新通知时显示
 */
public class ImageLoaders {
    private final Context context;

    public ImageLoaders(Context context) {
        this.context = context;
    }

    public void setBack(final String iconUrl, final RemoteViews remoteViews, Context ctx) {
        // A null or empty URL returns at once, without starting a thread.
        if (TextUtils.isEmpty(iconUrl)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(iconUrl).openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);
                    InputStream in = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    connection.disconnect();
                    if (bitmap != null) {
                        // The view id is looked up by name through the constructor's context.
                        // decodeStream returns null for data that is not an image, and in that
                        // case the views are left untouched.
                        remoteViews.setImageViewBitmap(MResource.getIdByName(context, "id", "iv_icon"), bitmap);
                    }
                } catch (Exception e) {
                    Log.e("ImageLoaders", "load icon failed: " + iconUrl, e);
                }
            }
        }).start();
    }
}
