/*
 * Lists the account's bills in the shared list layout and reloads them only when
 * XYSDKAccountData's reload flag is set.
 */
package com.lorretra.xysdk.ui.fragment;

import com.lorretra.xysdk.bean.BillResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKInterface;
import com.lorretra.xysdk.utils.StringUtils;

import java.util.List;

/**
 * 账单：账号的订单，支付尝试后（XYSDKAccountData.isReloadBill）重新加载
 */
public class SdkBillFragment extends SdkListFragment<BillResultBean.Info> {

    @Override
    protected void initData() {
        tvTitle.setText("账单");
    }

    @Override
    protected String[] texts(BillResultBean.Info data) {
        // Amount is divided by 100 before formatting, so 1050 becomes 10.5. Status 1 reads paid;
        // anything else reads unpaid.
        return new String[]{data.getProductname(), StringUtils.getUnsignedAmount(data.getAmount() / 100.0) + "元  "
                + (data.getStatus() == 1 ? "已支付" : "未支付") + "  订单号 " + data.getOrderid(), data.getTime()};
    }

    @Override
    protected void loadData() {
        // The flag is cleared before the request, so a set that happens while the request runs
        // still triggers the next reload.
        XYSDKAccountData.setReloadBill(false);
        loadingView.showLoading();
        XYSDKInterface.getBills(new ListListener<BillResultBean>() {
            @Override
            protected List<BillResultBean.Info> list(BillResultBean response) {
                return response.getList();
            }
        });
    }

    @Override
    public void updateData() {
        // Called when the page is shown again; if the flag is not set, the current list stays as
        // it is.
        if (XYSDKAccountData.isReloadBill()) {
            loadData();
        }
    }
}
