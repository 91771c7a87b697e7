/*
 * Single no-argument callback that signals the tips have finished.
 */
package com.lorretra.xysdk.listener;

public interface TipsCallbackListener {
    void onTipsFinished();
}
