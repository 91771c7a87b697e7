/*
 * Read-only name/value contract for request parameters, implemented by BasicNameValuePair.
 */
package com.lorretra.xysdk.tools;

public interface NameValuePair {
    String getName();

    String getValue();
}
