/*
 * Lists the user's point records and keeps the point balance in the title. initData shows the
 * cached XYSDKAccountData.points, and each load replaces it with the balance from the server
 * response. updateData simply reloads.
 */
package com.lorretra.xysdk.ui.fragment;

import com.lorretra.xysdk.bean.PointsResultBean;
import com.lorretra.xysdk.config.XYSDKAccountData;
import com.lorretra.xysdk.config.XYSDKInterface;

import java.util.List;

/**
 * 我的积分：标题栏显示积分余额，列表为积分记录
 */
public class SdkUserPointsFragment extends SdkListFragment<PointsResultBean.Record> {

    @Override
    protected void initData() {
        tvTitle.setText("我的积分 " + XYSDKAccountData.points);
    }

    @Override
    protected String[] texts(PointsResultBean.Record record) {
        // Positive amounts get a leading plus sign, while negative ones already carry their minus
        // and zero stays bare: 5 gives "+5", -3 gives "-3" and 0 gives "0".
        return new String[]{record.getTitle(), record.getTime(), (record.getPoints() > 0 ? "+" : "") + record.getPoints()};
    }

    @Override
    protected void loadData() {
        loadingView.showLoading();
        XYSDKInterface.getPoints(new ListListener<PointsResultBean>() {
            @Override
            protected List<PointsResultBean.Record> list(PointsResultBean response) {
                tvTitle.setText("我的积分 " + response.getPoints());
                return response.getList();
            }
        });
    }

    @Override
    public void updateData() {
        loadData();
    }
}
