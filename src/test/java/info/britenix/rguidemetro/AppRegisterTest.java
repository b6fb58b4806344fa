/*
 * Checks under Robolectric that a broadcast with this action, sent to the app's own package, makes
 * the app log exactly one "WXAPI" entry registering its app id.
 */
package info.britenix.rguidemetro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest {

	@Test
	public void wechatBroadcastRegistersTheAppId() {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
						.setPackage("info.britenix.rguidemetro"));
		// Runs the queued work so the broadcast reaches its receiver before the log is read.
		shadowOf(Looper.getMainLooper()).idle();

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("WXAPI");
		assertEquals(1, logs.size());
		assertEquals("registerApp YOUR_WECHAT_APP_ID", logs.get(0).msg);
	}
}
