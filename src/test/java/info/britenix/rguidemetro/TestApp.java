package info.britenix.rguidemetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import info.britenix.rguidemetro.activities.ActivityFactory;
import info.britenix.rguidemetro.activities.BriteNixLoading;
import info.britenix.rguidemetro.activities.MetroMapActivity;
import info.britenix.rguidemetro.activities.SearchStationActivity;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.DBAdapter;
import info.britenix.rguidemetro.util.DianpingDealManager;
import info.britenix.rguidemetro.util.DownloadManager;
import info.britenix.rguidemetro.util.StationManager;
import info.britenix.rguidemetro.util.UserInfoManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: gives each test a fresh app (the app's singletons outlive a Robolectric test) and
 * drives the first run the way a user does, with stubs/server.py answering.
 */
public final class TestApp {

	private TestApp() {
	}

	/** Drops the app's singletons and remembered contexts, as a new process would start. */
	public static void reset() throws Exception {
		try {
			// as on Android, URLConnection.getContent gives the stream for every type (the JVM's
			// would turn a PNG into an AWT image source)
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
		Class<?>[] holders = { DownloadManager.class, StationManager.class, DBAdapter.class,
				UserInfoManager.class, DianpingDealManager.class, ActivityFactory.class, CommonUtil.class };
		for (Class<?> c : holders) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		SearchStationActivity.groupKey.clear();
	}

	/** Runs the main looper while background threads work, until the condition holds (15 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** First run: the loading screen lists the server's cities, a tap downloads one; returns the intent it opens the city with. */
	public static Intent installCity(int cityID) throws Exception {
		reset();
		ActivityController<BriteNixLoading> loading = Robolectric.buildActivity(BriteNixLoading.class).setup();
		final ListView cities = (ListView) loading.get().findViewById(R.id.lvCities);
		waitFor(() -> cities.getAdapter() != null && cities.getAdapter().getCount() > 0);
		DownloadManager dm = DownloadManager.getSingleton();
		shadowOf(cities).performItemClick(dm.indexOf(dm.getCityByID(cityID)));
		waitFor(() -> loading.get().isFinishing());
		return shadowOf(loading.get()).getNextStartedActivity();
	}

	/** A fresh app with the city downloaded and its metro map open. */
	public static MetroMapActivity openCity(int cityID) throws Exception {
		return Robolectric.buildActivity(MetroMapActivity.class, installCity(cityID)).setup().get();
	}
}
