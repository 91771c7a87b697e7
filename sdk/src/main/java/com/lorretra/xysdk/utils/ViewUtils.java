package com.lorretra.xysdk.utils;

import android.view.View;

public class ViewUtils {

    /**
     * 视图比屏幕宽或高时等比缩小到能完整显示
     */
    public static void adjustViewScaleToFitScreen(final View view) {
        if (view == null) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                int screenWidth = view.getResources().getDisplayMetrics().widthPixels;
                int screenHeight = view.getResources().getDisplayMetrics().heightPixels;
                if (view.getWidth() == 0 || view.getHeight() == 0) {
                    return;
                }
                float scale = Math.min(1f, Math.min((float) screenWidth / view.getWidth(), (float) screenHeight / view.getHeight()));
                view.setScaleX(scale);
                view.setScaleY(scale);
            }
        });
    }
}
