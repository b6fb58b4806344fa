/*
 * Stand-in for Flurry's analytics SDK, which is not served here: it only logs the calls the app
 * makes, so the app's screens run without the analytics service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void logEvent(String event) {
		Log.i(TAG, "logEvent " + event);
	}
}
