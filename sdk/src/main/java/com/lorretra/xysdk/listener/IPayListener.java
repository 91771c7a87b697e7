/*
 * Payment callback with no payload: only success or failure is reported.
 */
package com.lorretra.xysdk.listener;

public interface IPayListener {
    void onSuccess();

    void onFailure();
}
