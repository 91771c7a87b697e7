/*
 * Callbacks for a page fragment to report being shown, hidden, or closing all fragments.
 */
package com.lorretra.xysdk.listener;

import com.lorretra.xysdk.ui.fragment.PageFragment;

public interface IFragmentChangeListener {
    void onFragmentShow(PageFragment fragment);
    void onFragmentHide(PageFragment fragment);
    //关闭所有的fragment
    void onFragmentCloseAll(PageFragment fragment);

}
