/*
 * Callback interface with one no-argument method, called when the account is exited.
 */
package com.lorretra.xysdk.listener;

public interface IExitListener {
    void onExitAccount();
}
