/*
 * Callback base class with empty defaults, so subclasses override only the outcome they need.
 */
package com.lorretra.xysdk.listener;

/**
 * 网络请求回调，在请求线程上调用
 */
public abstract class BaseRequestListener<T> {

    public void onSuccess(T response) {
    }

    public void onFailure(int errorCode, String errorMessage) {
    }
}
