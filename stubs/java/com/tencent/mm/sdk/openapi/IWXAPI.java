/*
 * Stand-in for WeChat's open SDK interface (not served here): only the member the app calls.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);
}
