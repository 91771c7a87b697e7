/*
 * Popup that shows one QR code with its title. The constructor inflates the layout and picks the
 * "download" or "service" entry according to isDownload. It fills from the static lstQrInfo when
 * that list is present; otherwise it requests the list and fills once the result reaches the main
 * thread. OperationUtils.checkAndShowQrCode can set the same list first.
 */
package com.lorretra.xysdk.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorretra.xysdk.bean.QrInfoBean;
import com.lorretra.xysdk.bean.QrInfoResultBean;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.listener.BaseRequestListener;
import com.lorretra.xysdk.tools.MResource;
import com.lorretra.xysdk.utils.ViewUtils;

import java.util.List;

/**
 * 下载 / 客服二维码浮层。outsideDismiss 为 true 时点击浮层外关闭（用户中心），否则只能点关闭（初始化时）
 */
public class DownloadQRCodePopupWindow extends PopupWindow {
    /** 服务器给的二维码信息，初始化时取得；没有时浮层自己去取 */
    public static List<QrInfoBean> lstQrInfo;
    private final String type;
    private final TextView tvTitle;
    private final ImageView ivQrCode;

    public DownloadQRCodePopupWindow(Activity activity, boolean outsideDismiss, boolean isDownload) {
        super(LayoutInflater.from(activity).inflate(MResource.getLayId(activity, "xy_popup_qr_code"), null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        type = isDownload ? "download" : "service";
        View view = getContentView();
        tvTitle = (TextView) view.findViewById(MResource.getWidgetId(activity, "tv_qr_title"));
        ivQrCode = (ImageView) view.findViewById(MResource.getWidgetId(activity, "iv_qr_code"));
        view.findViewById(MResource.getWidgetId(activity, "tv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Outside touches and focus go together. With outsideDismiss true, the popup takes focus
        // and closes on an outside tap or the back key; with false, touches pass through and only
        // the close button dismisses it.
        setOutsideTouchable(outsideDismiss);
        setFocusable(outsideDismiss);
        if (lstQrInfo != null) {
            fill();
            return;
        }
        // The fetched list is stored in lstQrInfo, so every later popup reuses it.
        XYSDKInterface.getQrInfo(new BaseRequestListener<QrInfoResultBean>() {
            @Override
            public void onSuccess(final QrInfoResultBean bean) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        lstQrInfo = bean.getList();
                        fill();
                    }
                });
            }
        });
    }

    private void fill() {
        for (QrInfoBean info : lstQrInfo) {
            // Types are compared exactly. If several entries match, the last one's title and image
            // remain; if none match, the popup keeps its layout defaults.
            if (type.equals(info.getType())) {
                tvTitle.setText(info.getTitle());
                // The 140dp side is converted to pixels for the current screen density. If
                // createQrCode returns null, the image is cleared.
                ivQrCode.setImageBitmap(ViewUtils.createQrCode(info.getContent(), (int) MResource.parseDimension(ivQrCode.getContext(), "140dp")));
            }
        }
    }
}
