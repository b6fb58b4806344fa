/*
 * Stand-in for WeChat's open SDK factory (not served here): the API it creates logs the app id it
 * is asked to register and answers true, so the app's registration receiver runs without WeChat.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

public final class WXAPIFactory {
	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			public boolean registerApp(String id) {
				Log.i("WXAPI", "registerApp " + id);
				return true;
			}
		};
	}
}
