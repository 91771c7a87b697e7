/*
 * Shows the user's gift packs as a list whose rows show title, content and either a claim label or
 * the pack's code. Tapping a row without a code asks the server for that pack and reloads the list
 * on success. Tapping a row that has a code copies the code to the clipboard and shows a tip.
 */
package com.lorretra.xysdk.ui.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.lorretra.xysdk.bean.WelfareGiftBean;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.utils.TipsUtils;

import java.util.List;

/**
 * 礼包：未领取的点击领取，已领取的点击复制礼包码
 */
public class SdkUserGiftsFragment extends SdkListFragment<WelfareGiftBean.Info> {

    @Override
    protected void initView(View view) {
        super.initView(view);
        // A null or empty code marks a pack as unclaimed. texts applies the same test to pick the
        // third column, so the label shown and the click action always agree.
        adapter.setOnItemClickListener((v, position, data) -> {
            if (TextUtils.isEmpty(data.getCode())) {
                XYSDKInterface.getGift(data.getGiftId(), tipListener("领取成功", this::loadData));
            } else {
                ((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("code", data.getCode()));
                TipsUtils.showCenterTipsById(mContext, "xy_tips_copy_success");
            }
        });
    }

    @Override
    protected void initData() {
        tvTitle.setText("礼包");
    }

    @Override
    protected String[] texts(WelfareGiftBean.Info data) {
        return new String[]{data.getTitle(), data.getContent(), TextUtils.isEmpty(data.getCode()) ? "领取" : data.getCode()};
    }

    @Override
    protected void loadData() {
        loadingView.showLoading();
        XYSDKInterface.getWelfareGift(new ListListener<WelfareGiftBean>() {
            @Override
            protected List<WelfareGiftBean.Info> list(WelfareGiftBean response) {
                return response.getData();
            }
        });
    }
}
