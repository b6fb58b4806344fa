/*
 * Robolectric tests of the Favorite screen's station, route and tip tabs for city 3.
 * keepAllAndOpen writes entries straight into the three preference files, using the key and value
 * formats the screens themselves use, then opens Favorite from the metro map's button. The list
 * helpers come from RouteSearchTest. The tests check what each row shows and what a tap starts,
 * that a long press followed by Ok removes both the row and its preference key, and, for tips,
 * that the like count on the station info API changes.
 */
package info.britenix.rguidemetro.activities;

import static info.britenix.rguidemetro.activities.RouteSearchTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoriteTest {
	/**
	 * A tip value is its text, author, like count, time and tip ID joined by "%%"; keys below are
	 * "##" + tip ID + "_" + station ID, so tip 9 belongs to station 3 and tip 10 to station 6.
	 */
	static final String TIP9 = "Exit 14 leads to the museum.%%anna%%4%%2024-05-20T16:40:00%%9";
	static final String TIP10 = "Best view of the river from exit 1.%%tom%%2%%2024-04-01T19:00:00%%10";

	private static SharedPreferences prefs(Activity a, String kind) {
		// Tests read this file back to check which keys remain after a delete.
		return a.getSharedPreferences("favorite_" + kind + "_3", 0);
	}

	/** Keeps two stations, two routes and two tips as the screens keep them, then opens Favorite from the map. */
	private static Favorite keepAllAndOpen(MetroMapActivity m) {
		// Station keys are station IDs and route keys are start and end station IDs joined by "_",
		// all with empty values.
		prefs(m, "Station").edit().putString("2", "").putString("6", "").commit();
		prefs(m, "Route").edit().putString("1_5", "").putString("3_7", "").commit();
		prefs(m, "Strategy").edit().putString("##9_3", TIP9).putString("##10_6", TIP10).commit();
		return open(m);
	}

	private static Favorite open(MetroMapActivity m) {
		m.findViewById(R.id.btnFavorite).performClick();
		// next() checks the started intent's class and builds a fresh Favorite from it.
		return next(m, Favorite.class);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Long-presses the view id of row i and answers Ok. */
	private static void delete(ListView lv, int i, int id) {
		row(lv, i).findViewById(id).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending work so the list is refreshed before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int liked() throws Exception {
		// Tips for station 6, highest like count first; the first must be tip 10, whose count the
		// up button changes.
		try (InputStream in = new URL("http://api.stationinfo.example/api/raider/?format=json&cityid=3&stationid=6&order_by=-liked").openStream()) {
			JSONObject tip = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("objects").getJSONObject(0);
			assertEquals(10, tip.getInt("id"));
			return tip.getInt("liked");
		}
	}

	// a shown route, saved, is listed on Favorite's route tab
	@Test
	public void savedRouteIsListed() throws Exception {
		MetroMapActivity m = TestApp.openCity(3);
		m.loadRoute("1", "5");
		m.findViewById(R.id.btnSaveRoute).performClick();
		assertEquals(m.getString(R.string.routesaved), ShadowToast.getTextOfLatestToast());
		Favorite f = open(m);
		f.findViewById(R.id.route).performClick();
		// The route kept as 1_5 is named by its two end stations.
		assertEquals("徐家汇 - 南京东路", texts(list(f), R.id.tv_route_name));
	}

	// stations listed, opened, deleted (two entries of each kind kept)
	@Test
	public void stationsTabOpensAndDeletes() throws Exception {
		Favorite f = keepAllAndOpen(TestApp.openCity(3));
		ListView lv = list(f);
		// texts() sorts the names, so the check doesn't depend on the order the preferences come
		// back in.
		assertEquals("陆家嘴|陕西南路", texts(lv, R.id.tv_name));
		int i = find(lv, R.id.tv_name, "陆家嘴");
		row(lv, i).findViewById(R.id.tv_name).performClick();
		Intent in = shadowOf(f).getNextStartedActivity();
		assertEquals(StationMapActivity.class.getName(), in.getComponent().getClassName());
		assertEquals("6", in.getStringExtra("stationid"));
		delete(lv, i, R.id.tv_name);
		assertEquals("陕西南路", texts(lv, R.id.tv_name));
		// Deleting station 6 leaves only key "2".
		assertEquals("[2]", prefs(f, "Station").getAll().keySet().toString());
	}

	// routes listed, deleted, one shown on the metro map
	@Test
	public void routesTabDeletesAndShowsOnMap() throws Exception {
		MetroMapActivity m = TestApp.openCity(3);
		Favorite f = keepAllAndOpen(m);
		f.findViewById(R.id.route).performClick();
		ListView lv = list(f);
		assertEquals("人民广场 - 豫园|徐家汇 - 南京东路", texts(lv, R.id.tv_route_name));
		delete(lv, find(lv, R.id.tv_route_name, "人民广场 - 豫园"), R.id.tv_route_name);
		assertEquals("徐家汇 - 南京东路", texts(lv, R.id.tv_route_name));
		// Deleting the route from station 3 to 7 leaves only 1_5.
		assertEquals("[1_5]", prefs(f, "Route").getAll().keySet().toString());
		row(lv, 0).findViewById(R.id.tv_route_name).performClick();
		assertTrue(f.isFinishing());
		assertEquals(View.VISIBLE, m.findViewById(R.id.layoutRoute).getVisibility());
		// Tapping a route closes Favorite and shows the route panel on the map, with the same
		// steps a search gives.
		assertEquals("3 stops, 1 changes|徐家汇: Take 1号线 towards 陕西南路|人民广场: Change to 2号线|南京东路: Arrive", shown(m));
	}

	// tips with their stations; up (no station screen opened
	// since the start), share, unkeep, open the station
	@Test
	public void tipsTabUpsSharesUnkeepsAndOpensStation() throws Exception {
		Favorite f = keepAllAndOpen(TestApp.openCity(3));
		f.findViewById(R.id.strategy).performClick();
		ListView lv = list(f);
		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			View r = row(lv, i);
			rows.add(text(r, R.id.tv_station_name) + ": " + text(r, R.id.tvCommentContent) + " / "
					+ text(r, R.id.tvCommenterAndTime) + " / " + text(r, R.id.tv_good_nums));
		}
		// Sorted because the row order follows the preference map.
		Collections.sort(rows);
		// Only the date part of the stored time is shown; the time after "T" is dropped.
		assertEquals("[人民广场: Exit 14 leads to the museum. / anna 2024-05-20 / 4, "
				+ "陆家嘴: Best view of the river from exit 1. / tom 2024-04-01 / 2]", rows.toString());

		int i = find(lv, R.id.tv_station_name, "陆家嘴");
		int before = liked();
		row(lv, i).findViewById(R.id.btnUp).performClick();
		TestApp.waitFor(() -> f.getString(R.string.upcommentdone).equals(ShadowToast.getTextOfLatestToast()));
		// The server's like count for tip 10 must rise by exactly one.
		assertEquals(before + 1, liked());

		row(lv, i).findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(f).getNextStartedActivity();
		assertEquals(ShareToAllActivity.class.getName(), share.getComponent().getClassName());
		// Shared text is the station name, a colon, the tip text, two spaces and the msginfo
		// string.
		assertEquals("陆家嘴: Best view of the river from exit 1.  " + f.getString(R.string.msginfo), share.getStringExtra("content"));

		// Tapping the star unkeeps the tip, which removes both its row and key ##10_6.
		row(lv, i).findViewById(R.id.imgFav).performClick();
		assertEquals("人民广场", texts(lv, R.id.tv_station_name));
		assertEquals("[##9_3]", prefs(f, "Strategy").getAll().keySet().toString());
		row(lv, 0).findViewById(R.id.tv_station_name).performClick();
		// The remaining tip opens its station 3, and Favorite finishes.
		assertEquals("3", shadowOf(f).getNextStartedActivity().getStringExtra("stationid"));
		assertTrue(f.isFinishing());
	}

	// nothing kept: empty stations and routes tabs, the tips tab's notice, which a long press offers no delete for
	@Test
	public void nothingKeptShowsEmptyTabsAndNotice() throws Exception {
		Favorite f = open(TestApp.openCity(3));
		ListView lv = list(f);
		assertEquals(0, lv.getCount());
		f.findViewById(R.id.route).performClick();
		assertEquals(0, lv.getCount());
		f.findViewById(R.id.strategy).performClick();
		// With no tips kept, the tab shows one notice row instead of an empty list.
		assertEquals(1, lv.getCount());
		assertEquals(f.getString(R.string.favnotify), text(row(lv, 0), R.id.tvAddCommentInvitation));
		row(lv, 0).performLongClick();
		// A long press on the notice row offers no delete dialog, and the row stays.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, lv.getCount());
	}
}
