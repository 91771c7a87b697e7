/*
 * View helpers that shrink a view to fit the screen and render text as a square black-and-white QR
 * bitmap using ZXing.
 */
package com.lorretra.xysdk.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class ViewUtils {

    /**
     * 视图比屏幕宽或高时等比缩小到能完整显示
     */
    public static void adjustViewScaleToFitScreen(final View view) {
        if (view == null) {
            return;
        }
        // Posted so the sizes are read after layout; before layout a view's width and height are
        // 0.
        view.post(new Runnable() {
            @Override
            public void run() {
                int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
                // A view that is still unmeasured when the posted code runs is left unscaled,
                // which also avoids a division by zero.
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    return;
                }
                // The factor is capped at 1, so views only shrink. For example, a 1200×800 view on
                // a 1080×1920 screen gets min(0.9, 2.4), which is 0.9.
                float scale = Math.min(1f, Math.min((float) screenWidth / view.getWidth(), (float) screenHeight / view.getHeight()));
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
    }

    /**
     * 内容为 content、边长 size 像素的二维码图片，生成失败时为 null
     */
    public static Bitmap createQrCode(String content, int size) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // BitMatrix.get takes (x, y) while the pixel array is row-major, hence the
                    // index y * size + x.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
