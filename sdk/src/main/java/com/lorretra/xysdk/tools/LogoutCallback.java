/*
 * Callback interface with a single success() method and no failure counterpart.
 */
package com.lorretra.xysdk.tools;

public interface LogoutCallback {
    void success();
}
