/*
 * Robolectric tests of route search in city 3, plus static list helpers that FavoriteTest imports.
 * row() selects a position and lays the list out at a fixed 480x200, so that row's view is among
 * the children; texts() and find() walk every row this way. The tests drive the start and end
 * search screen with its suggestion list, the letter index screen, taps on the metro map picture,
 * and MetroMapActivity.findRoute and loadRoute directly, checking the route steps as text.
 */
package info.britenix.rguidemetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.models.Route;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {

	/** Lays the list out, always at one size (a new size would undo a jump). */
	static void lay(ListView lv) {
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 200);
	}

	/** Brings row i on screen and returns its view. */
	static View row(ListView lv, int i) {
		lv.setSelection(i);
		lay(lv);
		// Children hold only the visible rows, so the index is taken relative to the first visible
		// position.
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The text of view id in every row, sorted, joined by "|". */
	static String texts(ListView lv, int id) {
		ArrayList<String> all = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			all.add(text(row(lv, i), id));
		// Sorted so the result doesn't depend on the adapter's order.
		Collections.sort(all);
		return String.join("|", all);
	}

	static int find(ListView lv, int id, String s) {
		for (int i = 0; i < lv.getCount(); i++)
			if (text(row(lv, i), id).equals(s))
				return i;
		// Fails the test with the text that no row showed.
		throw new AssertionError(s);
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(c.getName(), in.getComponent().getClassName());
		return Robolectric.buildActivity(c, in).setup().get();
	}

	static String shown(MetroMapActivity m) {
		ListView lv = (ListView) m.findViewById(R.id.lvRoute);
		// The route summary is read through the decor view, then each step is added as its adapter
		// item's string.
		StringBuilder sb = new StringBuilder(text(m.getWindow().getDecorView(), R.id.tvRouteSummary));
		for (int i = 0; i < lv.getCount(); i++)
			sb.append("|").append(lv.getAdapter().getItem(i));
		return sb.toString();
	}

	static String steps(ArrayList<Route> r) {
		// Starts with the first step's total stops and interchanges, for example "2/1" for two
		// stops and one change.
		StringBuilder sb = new StringBuilder(r.get(0).getTotal() + "/" + r.get(0).getInterchange());
		for (Route s : r)
			sb.append("|").append(s.getStaName()).append(": ").append(s.getAction());
		return sb.toString();
	}

	private static void type(EditText e, String s) {
		e.requestFocus();
		e.setText(s);
	}

	private static void pick(ListView lv, int i) {
		// Passes the row's view and uses the index as both position and id.
		lv.performItemClick(row(lv, i), i, i);
	}

	// typed parts list stations, search shows the route changing at 3; an unknown name turns red
	@Test
	public void typedNamesSearchShowsRouteOnMap() throws Exception {
		MetroMapActivity m = TestApp.openCity(3);
		m.findViewById(R.id.btnRouteSearch).performClick();
		SearchStarAndEndActivity s = next(m, SearchStarAndEndActivity.class);
		EditText start = (EditText) s.findViewById(R.id.edtStart);
		EditText end = (EditText) s.findViewById(R.id.edtEnd);
		ListView lv = (ListView) s.findViewById(R.id.lvAutoComplete);
		// A part of a name lists every station whose name contains it: here two.
		type(start, "家");
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals("徐家汇|陆家嘴", texts(lv, R.id.tv_name));
		pick(lv, find(lv, R.id.tv_name, "徐家汇"));
		assertEquals("徐家汇", start.getText().toString());
		assertEquals(View.GONE, lv.getVisibility());

		// An unknown name gets no suggestions; searching then turns the field red, shows a toast,
		// keeps the screen open and leaves the map without a route.
		type(end, "火星");
		assertEquals(View.GONE, lv.getVisibility());
		s.findViewById(R.id.btnSearch).performClick();
		assertEquals(Color.RED, end.getCurrentTextColor());
		assertEquals(s.getString(R.string.notstationname), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		assertEquals(View.GONE, m.findViewById(R.id.layoutRoute).getVisibility());

		type(end, "南京");
		// Typing a known name part turns the field back to black.
		assertEquals(Color.BLACK, end.getCurrentTextColor());
		assertEquals("南京东路", texts(lv, R.id.tv_name));
		pick(lv, 0);
		s.findViewById(R.id.btnSearch).performClick();
		assertTrue(s.isFinishing());
		assertEquals(View.VISIBLE, m.findViewById(R.id.layoutRoute).getVisibility());
		// The route from station 1 to 5 changes line at 人民广场.
		assertEquals("3 stops, 1 changes|徐家汇: Take 1号线 towards 陕西南路|人民广场: Change to 2号线|南京东路: Arrive", shown(m));
	}

	// A-Z list by pinyin without station 8, a touched letter jumps there, a tapped station fills the start
	@Test
	public void letterListJumpsAndFillsStartField() throws Exception {
		MetroMapActivity m = TestApp.openCity(3);
		m.findViewById(R.id.btnRouteSearch).performClick();
		SearchStarAndEndActivity s = next(m, SearchStarAndEndActivity.class);
		s.findViewById(R.id.btnPickStart).performClick();
		ActivityController<SearchStationActivity> c = Robolectric.buildActivity(SearchStationActivity.class,
				shadowOf(s).getNextStartedActivity()).setup();
		SearchStationActivity a = c.get();
		ListView lv = (ListView) a.findViewById(R.id.list_view);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			View r = row(lv, i);
			// A row is written as its letter when the letter header is visible and as its name
			// otherwise.
			sb.append(text(r, r.findViewById(R.id.tv_alpha).getVisibility() == View.VISIBLE ? R.id.tv_alpha : R.id.tv_name)).append(" ");
		}
		// Letters are rows of their own, and only 8 stations are listed, since station 8 is left
		// out.
		assertEquals("H 虹桥机场 L 陆家嘴 N 南京东路 R 人民广场 S 上海火车站 陕西南路 X 徐家汇 Y 豫园 ", sb.toString());

		View letters = a.findViewById(R.id.MyLetterListView01);
		// The letter bar is split into 26 equal parts; 13.5/26 of its height is the middle of the
		// 14th, N.
		float y = (13.5f / 26) * letters.getHeight();
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		lay(lv);
		// The jump puts the "N" section row first on screen.
		assertEquals("N", lv.getItemAtPosition(lv.getFirstVisiblePosition()));

		// Positions count the letter rows: 0 is H, 1 虹桥机场, 2 L, 3 陆家嘴.
		row(lv, 3).performClick();
		assertEquals("陆家嘴", ((EditText) s.findViewById(R.id.edtStart)).getText().toString());
		assertTrue(a.isFinishing());
		// the letter overlay leaves the window with the screen
		View overlay = ReflectionHelpers.getField(a, "overlay");
		assertTrue(overlay.isAttachedToWindow());
		c.pause().stop().destroy();
		// Waited for rather than checked at once, in case the removal runs after destroy returns.
		TestApp.waitFor(() -> !overlay.isAttachedToWindow());
	}

	// the whole picture shows, and a tap on a station where it is drawn,
	// far corners included, opens that station's screen
	@Test
	public void mapTapOpensNearestStation() throws Exception {
		MetroMapActivity m = TestApp.openCity(3);
		ImageView iv = (ImageView) m.findViewById(R.id.ivMetroMap);
		// The picture's corners (0,0) and (800,600), mapped through the image matrix, must land
		// inside the view, so the whole picture is shown.
		float[] corners = { 0, 0, 800, 600 };
		iv.getImageMatrix().mapPoints(corners);
		assertTrue(corners[0] >= 0 && corners[1] >= 0 && corners[2] <= iv.getWidth() && corners[3] <= iv.getHeight());
		// Each entry holds a station ID, the station's x and y on the picture, and its expected
		// latitude.
		String[][] stations = { { "6", "650", "350", "31.238" }, { "9", "200", "60", "31.1979" } };
		for (String[] sta : stations) {
			// Taps 20 px right of and 15 px above the drawn point, mapped into view coordinates,
			// and still expects that station.
			float[] p = { Float.parseFloat(sta[1]) + 20, Float.parseFloat(sta[2]) - 15 };
			iv.getImageMatrix().mapPoints(p);
			// Only an up event is sent; the tap must still open the station's screen.
			iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
			Intent in = shadowOf(m).getNextStartedActivity();
			assertEquals(StationMapActivity.class.getName(), in.getComponent().getClassName());
			assertEquals(sta[0], in.getStringExtra("stationid"));
			assertEquals(Double.parseDouble(sta[3]), in.getDoubleExtra("latitude", 0), 1e-9);
		}
	}

	// rules: fewest stops whatever the lines' order, both ways round the circle, nothing to station 8
	@Test
	public void loadRouteFewestStopsBothWaysRoundCircleNoneToUnjoined() throws Exception {
		MetroMapActivity m = TestApp.openCity(3);
		// Runs the same checks twice, the second time with StationManager's list reversed, so the
		// routes can't depend on that order.
		for (int k = 0; k < 2; k++) {
			assertEquals("2/1|陕西南路: Take 1号线 towards 人民广场|人民广场: Change to 2号线|豫园: Arrive", steps(m.findRoute("2", "7")));
			assertEquals("1/0|人民广场: Take 2号线 towards 豫园|豫园: Arrive", steps(m.findRoute("3", "7")));
			assertEquals("1/0|人民广场: Take 2号线 towards 南京东路|南京东路: Arrive", steps(m.findRoute("3", "5")));
			Collections.reverse(StationManager.getSingleton());
		}
		// Station 8 joins no line: findRoute gives null, and loadRoute shows the noroute toast and
		// keeps the route panel hidden.
		assertNull(m.findRoute("8", "1"));
		m.loadRoute("1", "8");
		assertEquals(m.getString(R.string.noroute), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, m.findViewById(R.id.layoutRoute).getVisibility());
	}
}
