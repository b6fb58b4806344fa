/*
 * Robolectric tests of the loading screen on a first run and on later starts. Each test begins
 * from TestApp.reset, so a downloaded city or a signed-in user left by an earlier test can't
 * change what the screen does. start() builds the activity and waits for the city list's adapter,
 * tap() clicks a city at its index in DownloadManager's list, and assertOpensMetroMap checks that
 * the screen finished and launched MetroMapActivity. After these steps the tests look at the files
 * on disk, the city table in the database, StationManager and the saved user preferences.
 */
package info.britenix.rguidemetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.models.City;
import info.britenix.rguidemetro.models.UserInfo;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.DBAdapter;
import info.britenix.rguidemetro.util.DownloadManager;
import info.britenix.rguidemetro.util.StationManager;
import info.britenix.rguidemetro.util.UserInfoManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BriteNixLoadingTest {
	/**
	 * Application context used for the data path, the database and the preferences, all shared
	 * with the activity under test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
	}

	/** Starts the loading screen and waits for the server's city list. */
	private static BriteNixLoading start() throws Exception {
		BriteNixLoading a = Robolectric.buildActivity(BriteNixLoading.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.lvCities);
		// Waits only for the adapter to exist, not for rows, so a test that needs the rows checks
		// their count itself.
		TestApp.waitFor(() -> lv.getAdapter() != null);
		return a;
	}

	private static void tap(BriteNixLoading a, City city) {
		// The position comes from DownloadManager.indexOf, so the tap hits this City object's row
		// whatever order the server sent the cities in.
		shadowOf((ListView) a.findViewById(R.id.lvCities)).performItemClick(DownloadManager.getSingleton().indexOf(city));
	}

	private static String status(BriteNixLoading a) {
		return ((TextView) a.findViewById(R.id.tvStatus)).getText().toString();
	}

	private static void assertOpensMetroMap(BriteNixLoading a) {
		assertTrue(a.isFinishing());
		// getNextStartedActivity takes the intent off Robolectric's queue, so a second call on the
		// same activity would find nothing.
		assertEquals(MetroMapActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// first run lists the server's cities; a tap downloads, unpacks and opens the city
	@Test
	public void firstRunDownloadsTappedCity() throws Exception {
		BriteNixLoading a = start();
		ListView lv = (ListView) a.findViewById(R.id.lvCities);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("上海,台北", lv.getAdapter().getItem(0) + "," + lv.getAdapter().getItem(1));
		assertEquals(a.getString(R.string.choosecity), status(a));
		tap(a, DownloadManager.getSingleton().getCityByID(3));
		TestApp.waitFor(a::isFinishing);
		assertOpensMetroMap(a);
		String data = CommonUtil.getDataPath(app);
		// A finished download leaves three things under a folder named by the city ID: the city
		// database, a route map picture under 3_b, and the station info zip.
		for (String f : new String[] { "/3/3.db", "/3/3_b/route_map_0.png", "/3/3_stainfo.zip" })
			assertTrue(f, new File(data + f).exists());
		DBAdapter db = DBAdapter.getSingleton(app);
		db.open("city");
		Cursor c = db.queryCity();
		String versions = "";
		while (c.moveToNext())
			versions += c.getInt(c.getColumnIndex("CityID")) + "=" + c.getFloat(c.getColumnIndex("AndroidVersion")) + " ";
		c.close();
		db.close();
		// City 3, which was just downloaded, now has version 1.0, while city 101 is still at 0.0.
		assertEquals("3=1.0 101=0.0 ", versions);
	}

	// a device set to traditional Chinese (zh_TW) lists the cities by their traditional names
	@Test
	@Config(qualifiers = "zh-rTW")
	public void traditionalChineseDeviceListsTraditionalNames() throws Exception {
		ListView lv = (ListView) start().findViewById(R.id.lvCities);
		// This is the same list as in the first test, but under the zh-rTW qualifier the second
		// name is in its traditional form.
		assertEquals("上海,臺北", lv.getAdapter().getItem(0) + "," + lv.getAdapter().getItem(1));
	}

	// the next start goes straight to the metro map with the city's stations loaded
	@Test
	public void nextStartOpensDownloadedCity() throws Exception {
		TestApp.installCity(3);
		// Resetting between the install and the restart acts like a new process: memory is cleared
		// but files and database remain, so the loading screen must find city 3 from them.
		TestApp.reset();
		BriteNixLoading a = Robolectric.buildActivity(BriteNixLoading.class).setup().get();
		assertOpensMetroMap(a);
		assertEquals(3, StationManager.getSingleton().getCityID());
		// All 9 stations of city 3 are already in mStation when the map opens.
		assertEquals(9, StationManager.getSingleton().mStation.size());
	}

	// a zip the server lacks shows the network error; the city can be tapped again
	@Test
	public void missingZipShowsErrorAndCityCanBeTappedAgain() throws Exception {
		BriteNixLoading a = start();
		City city = DownloadManager.getSingleton().getCityByID(3);
		String url = city.getUrl();
		// Points the city at a path the server doesn't serve, so the zip download fails.
		city.setUrl("http://api.transitapp.example/data/missing/");
		tap(a, city);
		// Waits for both the error text and downloading phase -1; the retry below depends on the
		// failed download ending in that phase.
		TestApp.waitFor(() -> status(a).equals(a.getString(R.string.networkerr)) && city.getDownloadingPhase() == -1);
		assertFalse(a.isFinishing());
		// Restores the real URL, so the second tap shows that a failed download does not block the
		// city.
		city.setUrl(url);
		tap(a, city);
		TestApp.waitFor(a::isFinishing);
		assertOpensMetroMap(a);
	}

	// the saved user survives a restart; clearUserInfo empties memory and preferences
	@Test
	public void savedUserSurvivesRestart() throws Exception {
		UserInfo u = UserInfoManager.getSingleton().getUserInfo();
		u.setUserID("lilei");
		u.setUserName("Li Lei");
		u.setUserIconUrlStr("http://api.transit-app.example/media/icon/50/lilei.png");
		u.setRUid(2);
		u.setLogin(true);
		// Writes the user to preferences before reset clears the in-memory singleton, so the
		// restart can only see it through storage.
		UserInfoManager.getSingleton().saveUserInfo(app);
		TestApp.reset();
		start();
		// The icon URL read back has 180 where 50 was saved; the other four fields come back
		// exactly as set.
		assertEquals("lilei|Li Lei|http://api.transit-app.example/media/icon/180/lilei.png|2|true",
				user(UserInfoManager.getSingleton().getUserInfo()));
		UserInfoManager.getSingleton().clearUserInfo(app);
		// After clearing, the string fields are null, RUid is 0 and login is false.
		assertEquals("null|null|null|0|false", user(UserInfoManager.getSingleton().getUserInfo()));
		assertTrue(app.getSharedPreferences("britenix_user_info", Context.MODE_PRIVATE).getAll().isEmpty());
	}

	private static String user(UserInfo u) {
		// Joins five fields with "|" so one assertEquals compares the whole user record.
		return u.getUserID() + "|" + u.getUserName() + "|" + u.getUserIconUrlStr() + "|" + u.getRUid() + "|" + u.isLogin();
	}
}
