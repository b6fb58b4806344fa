/*
 * Drives the station screen under Robolectric: each test installs a city, taps one station on its
 * metro map to capture the launch intent, and starts StationMapActivity with that intent. The
 * tests then check the deals, schedule, tips and favourite features. Deals, tips and pictures
 * arrive from worker threads, so the tests poll with TestApp.waitFor rather than asserting at
 * once. The row helpers lay each list out at a fixed 480x800 size so that row views exist.
 * scrollToEnd calls the list's own scroll listener to trigger a next-page load. The StationManager
 * singleton and SharedPreferences are read directly to confirm what the screen stored.
 */
package info.britenix.rguidemetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.models.DianpingDeal;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.DianpingDealManager;
import info.britenix.rguidemetro.util.StationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StationMapActivityTest {

	/** Installs the city and taps the station on its metro map; returns the intent the map sends. */
	private static Intent station(int cityID, String stationID) throws Exception {
		// openCity yields the metro map activity already set up for the city, so its ImageView has
		// an image matrix to map through.
		MetroMapActivity map = TestApp.openCity(cityID);
		Station s = StationManager.getSingleton().getStationByID(stationID);
		ImageView iv = (ImageView) map.findViewById(R.id.ivMetroMap);
		// Station coordinates are in map-image space; mapPoints applies the view's current scale
		// and translation so the touch lands on the station's on-screen pixel.
		float[] p = { s.getMapX(), s.getMapY() };
		iv.getImageMatrix().mapPoints(p);
		// Only a release event is dispatched, with zero down and event times; the test relies on
		// that release alone making the map start the station screen.
		iv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
		// getNextStartedActivity removes the intent from the shadow's queue, so calling it again
		// would return the next started activity or null.
		return shadowOf(map).getNextStartedActivity();
	}

	private static StationMapActivity open(int cityID, String stationID) throws Exception {
		// setup() runs the whole create, start, resume and visible sequence, so the returned
		// activity has already begun its first loads.
		return Robolectric.buildActivity(StationMapActivity.class, station(cityID, stationID)).setup().get();
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** Brings row i on screen (lays the list out) and returns its view. */
	private static View row(ListView lv, int i) {
		lv.setSelection(i);
		// Without an explicit measure and layout the ListView has no child views, and getChildAt
		// would return null.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 800);
		// Child views are indexed from the first visible position, so subtracting it turns adapter
		// position i into the matching child index.
		return lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void waitDialog() throws Exception {
		// Assumes a loading dialog has already been shown; the wait ends once that latest dialog
		// is dismissed.
		TestApp.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Lets a worker finish: until the main thread hears from it, the list's data stays as shown. */
	private static void checkMidway(ListView lv) throws Exception {
		Thread.sleep(500);
		// ListView.getCount is the count the list recorded at its last data-change notice, while
		// the adapter's count is live; a worker changing the backing data directly would make the
		// two differ here.
		assertEquals(lv.getCount(), lv.getAdapter().getCount());
	}

	/** The list comes to rest at its last row, as after a user's fling. */
	private static void scrollToEnd(ListView lv) throws Exception {
		row(lv, lv.getCount() - 1);
		// The scroll listener is a private AbsListView field, read by reflection. Reporting
		// SCROLL_STATE_IDLE while the last row is shown is what asks the screen for the next page.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The midway check runs before waiting for the dialog, so the comparison happens while the
		// page fetch is still in flight.
		checkMidway(lv);
		waitDialog();
	}

	private static String[] tip(ListView lv, int i) {
		// Tips are stored as one string with fields split on "%%". These tests use index 0 as the
		// text, 1 as the author, 2 as the up count and 4 as the tip ID.
		return ((String) lv.getItemAtPosition(i)).split("%%");
	}

	private static int icon(ImageView iv) {
		// The shadow records the drawable's source resource, so icons can be compared by resource
		// ID instead of by bitmap.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	// loading row, deals nearest first with distance and price, next page on scroll, deal page
	@Test
	public void dealsTabListsNearestDealsAppendsNextPageAndOpensADeal() throws Exception {
		// Only create() runs at first, so the state before any fetch can be checked: a single
		// placeholder item titled "progress" whose progress bar is visible.
		ActivityController<StationMapActivity> c = Robolectric.buildActivity(StationMapActivity.class, station(3, "2")).create();
		ListView lv = list(c.get());
		assertEquals(1, lv.getCount());
		assertEquals("progress", ((DianpingDeal) lv.getItemAtPosition(0)).getTitle());
		assertEquals(View.VISIBLE, row(lv, 0).findViewById(R.id.pgbar).getVisibility());
		c.start().resume().visible();
		// Resuming starts the first fetch, which brings five deals.
		TestApp.waitFor(() -> lv.getCount() == 5);
		// Each scroll to the end loads one more page. After two scrolls there are eight distinct
		// deals, and the expected string lists them by increasing distance.
		scrollToEnd(lv);
		scrollToEnd(lv);
		StringBuilder sb = new StringBuilder();
		HashSet<String> ids = new HashSet<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			View r = row(lv, i);
			sb.append(text(r, R.id.tvprice) + " " + text(r, R.id.tvdistance) + ", ");
			ids.add(((DianpingDeal) lv.getItemAtPosition(i)).getDealID());
		}
		assertEquals("85m ¥25, 160m ¥19.9, 240m ¥298, 330m ¥16.5, 450m ¥39.9, 560m ¥40, 720m ¥99, 910m ¥88, ", sb.toString());
		assertEquals(8, ids.size());
		assertEquals("小杨生煎", text(row(lv, 0), R.id.tvvendorname));
		// pictures: 1007 has none on the server
		TestApp.waitFor(() -> {
			for (int i = 0; i < lv.getCount(); i++)
				if (((DianpingDeal) lv.getItemAtPosition(i)).getDownloadImageState() == -1)
					return false;
			return true;
		});
		// Row 6 is the deal with no picture on the server, so it shows the failure drawable; row 5
		// got a bitmap.
		assertEquals(R.drawable.img_fail, icon((ImageView) row(lv, 6).findViewById(R.id.ivdealimg)));
		assertTrue(((DianpingDeal) lv.getItemAtPosition(5)).getDealimage() != null);

		// Position 1 is the second-nearest deal; clicking it sends an ACTION_VIEW intent for that
		// deal's page.
		shadowOf(lv).performItemClick(1);
		Intent view = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://api.dianping.example/deal/1002/", view.getDataString());
	}

	// a station whose deals don't come shows the error after the third try
	@Test
	public void dealsTabShowsErrorAfterThreeTries() throws Exception {
		// Station 3 is the one whose deal requests never succeed; the error text replaces the
		// loading text in the only row.
		ListView lv = list(open(3, "3"));
		String err = lv.getContext().getString(R.string.dealneterr);
		TestApp.waitFor(() -> text(row(lv, 0), R.id.downloading).equals(err));
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.pgbar).getVisibility());
		// The station keeps its own try counter, which shows that fetching stopped after three
		// attempts.
		assertEquals(3, StationManager.getSingleton().getStationByID("3").getTryGetDealCount());
	}

	// a city at 97 or above has no deals
	@Test
	public void dealsTabOfACityFrom97ShowsNoDeals() throws Exception {
		// City 101 falls in the range from 97 up, so the list holds only the no-deals message and
		// no fetch row.
		ListView lv101 = list(open(101, "1"));
		assertEquals(1, lv101.getCount());
		assertEquals(lv101.getContext().getString(R.string.nodealincity), text(row(lv101, 0), R.id.downloading));
	}

	// first and last trains per line and direction, collapse and expand, the station's page from stainfo
	@Test
	public void scheduleTabShowsTrainsCollapsesAndLoadsTheStationPage() throws Exception {
		StationMapActivity a = open(3, "3");
		// This click switches to the schedule tab, where each line gets one row with both
		// directions.
		a.findViewById(R.id.scheduleexit).performClick();
		ListView lv = (ListView) a.findViewById(R.id.lstschedule);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			View r = row(lv, i);
			sb.append(text(r, R.id.tvLineName) + ": " + text(r, R.id.tvDirection1) + " " + text(r, R.id.tvFLTime1)
					+ ", " + text(r, R.id.tvDirection2) + " " + text(r, R.id.tvFLTime2) + "; ");
		}
		assertEquals("1号线: 上海火车站  direction 05:36 / 22:36, 徐家汇  direction 05:38 / 22:48; "
				+ "2号线: 南京东路  direction 06:00 / 23:50, 豫园  direction 06:05 / 00:05; ", sb.toString());

		// The same button toggles the list's visibility, and its label is the schedule string plus
		// either expand or collapse.
		Button ce = (Button) a.findViewById(R.id.btnceschedule);
		ce.performClick();
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals(a.getString(R.string.schedule) + a.getString(R.string.expand), ce.getText().toString());
		ce.performClick();
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(a.getString(R.string.schedule) + a.getString(R.string.collapse), ce.getText().toString());

		String url = shadowOf((WebView) a.findViewById(R.id.wbvStationMap)).getLastLoadedUrl();
		// The station page is unpacked into the cache folder stainfo/sta_3.htm and loaded by a
		// file URL.
		assertEquals("file://" + new File(a.getCacheDir(), "stainfo/sta_3.htm").getAbsolutePath(), url);
		assertTrue(new String(Files.readAllBytes(new File(url.substring(7)).toPath()), "UTF-8").contains("人民广场"));
	}

	// an archive with the station's picture but not its page shows a blank page
	@Test
	public void stationPictureWithoutPageShowsBlank() throws Exception {
		// station() runs first so the city is installed; its stainfo archive is then overwritten
		// with one holding only a picture.
		Intent in = station(3, "3");
		File zip = new File(CommonUtil.getDataPath(RuntimeEnvironment.getApplication()), "3/3_stainfo.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("stainfo/sta_3.png"));
			out.write(new byte[] { 1 });
		}
		StationMapActivity a = Robolectric.buildActivity(StationMapActivity.class, in).setup().get();
		assertEquals("about:blank", shadowOf((WebView) a.findViewById(R.id.wbvStationMap)).getLastLoadedUrl());
	}

	// tips most liked first, next page on scroll, up, star, share
	@Test
	public void tipsTabPagesUpsKeepsAndSharesTips() throws Exception {
		// The tips tab loads its first page behind a dialog, which waitDialog waits out.
		StationMapActivity a = open(3, "2");
		a.findViewById(R.id.sta_strategy).performClick();
		waitDialog();
		ListView lv = list(a);
		assertEquals(5, lv.getCount());
		scrollToEnd(lv);
		// The first page holds five tips and the scroll adds two more, for seven in total.
		assertEquals(7, lv.getCount());
		HashSet<String> ids = new HashSet<String>();
		for (int i = 0; i < 7; i++) {
			ids.add(tip(lv, i)[4]);
			// Up counts at index 2 must not increase down the list, so the most-liked tip comes
			// first.
			assertTrue(i == 0 || Integer.parseInt(tip(lv, i - 1)[2]) >= Integer.parseInt(tip(lv, i)[2]));
		}
		assertEquals(7, ids.size());

		String[] top = tip(lv, 0);
		row(lv, 0).findViewById(R.id.btnUp).performClick();
		// Both the toast and the closed dialog are needed, since the list is refreshed after the
		// up is sent.
		TestApp.waitFor(() -> a.getString(R.string.upcommentdone).equals(ShadowToast.getTextOfLatestToast())
				&& !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(top[4], tip(lv, 0)[4]);
		// The top tip stays first, and its shown count is the old count plus one.
		assertEquals(Integer.parseInt(top[2]) + 1 + "", text(row(lv, 0), R.id.tv_good_nums));

		String[] second = tip(lv, 1);
		row(lv, 1).findViewById(R.id.imgunFav).performClick();
		SharedPreferences sp = a.getSharedPreferences("favorite_Strategy_3", 0);
		// The starred tip's whole item string is stored in the per-city preferences, so it can be
		// shown later without a fetch.
		assertEquals(lv.getItemAtPosition(1), sp.getString("##" + second[4] + "_2", null));
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.imgFav).getVisibility());

		row(lv, 1).findViewById(R.id.btnShare).performClick();
		Intent toShare = shadowOf(a).getNextStartedActivity();
		// ShareToAllActivity only relays: it starts a chooser around an ACTION_SEND and finishes
		// at once.
		Activity share = Robolectric.buildActivity(ShareToAllActivity.class, toShare).setup().get();
		assertTrue(share.isFinishing());
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The shared text is the station name, the tip's text and the app's message string.
		assertEquals("陕西南路: " + second[0] + "  " + a.getString(R.string.msginfo), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	// an empty or too long tip is refused; a tip is sent, then listed on the tips tab
	@Test
	public void addedTipIsSentAndListed() throws Exception {
		StationMapActivity a = open(3, "7");
		a.findViewById(R.id.sta_strategy).performClick();
		waitDialog();
		a.findViewById(R.id.btnAddComment).performClick();
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(3, in.getIntExtra("city_id", 0));
		// The station ID travels as an int extra even though the station is looked up by the
		// string "7".
		assertEquals(7, in.getIntExtra("station_id", 0));
		AddCommentActivity add = Robolectric.buildActivity(AddCommentActivity.class, in).setup().get();
		EditText edt = (EditText) add.findViewById(R.id.edtAddComment);
		View send = add.findViewById(R.id.btnSendComment);
		// An empty tip and a 201-character one (a char array of NULs with each replaced by 'x')
		// both get the 1-to-200 message and leave the screen open.
		for (String s : new String[] { "", new String(new char[201]).replace('\0', 'x') }) {
			ShadowToast.reset();
			edt.setText(s);
			send.performClick();
			assertEquals(add.getString(R.string.comment_enter_1to200_characters), ShadowToast.getTextOfLatestToast());
		}
		assertFalse(add.isFinishing());
		// nanoTime makes the text unique, so finding it in the list proves this run's post
		// arrived.
		String content = "Tip " + System.nanoTime();
		edt.setText(content);
		send.performClick();
		TestApp.waitFor(add::isFinishing);
		assertEquals(add.getString(R.string.post_success), ShadowToast.getTextOfLatestToast());

		// Switching to the deals tab and back reloads the tips, so the new tip must come from the
		// server.
		a.findViewById(R.id.dealdiscount).performClick();
		a.findViewById(R.id.sta_strategy).performClick();
		waitDialog();
		ListView lv = list(a);
		boolean found = false;
		for (int i = 0; i < lv.getCount(); i++)
			found |= tip(lv, i)[0].equals(content) && tip(lv, i)[1].equals(a.getString(R.string.anonymous));
		assertTrue(found);
	}

	// the station's star is kept in favorite_Station_3 and taken back
	@Test
	public void stationStarIsKeptAndTakenBack() throws Exception {
		Intent in = station(3, "4");
		StationMapActivity a = Robolectric.buildActivity(StationMapActivity.class, in).setup().get();
		ImageView star = (ImageView) a.findViewById(R.id.fav_img);
		star.performClick();
		SharedPreferences sp = a.getSharedPreferences("favorite_Station_3", 0);
		assertTrue(sp.contains("4"));
		assertEquals(R.drawable.icon_remove_from_favourite_stat, icon(star));
		// A second activity built from the same intent reads the stored star, so the state
		// survives beyond the first screen.
		StationMapActivity again = Robolectric.buildActivity(StationMapActivity.class, in).setup().get();
		ImageView star2 = (ImageView) again.findViewById(R.id.fav_img);
		assertEquals(R.drawable.icon_remove_from_favourite_stat, icon(star2));
		star2.performClick();
		// The preferences object reflects the removal made by the second activity, because both
		// use the same named file.
		assertFalse(sp.contains("4"));
		assertEquals(R.drawable.icon_add_to_favourite_stat, icon(star2));
	}

	// rule: RemoveBranchName drops a trailing branch in ASCII or full-width parentheses
	@Test
	public void removeBranchName() {
		// Only a trailing part in parentheses is dropped; full-width parentheses count too, and a
		// name without them comes back unchanged.
		assertEquals("Noodle House", DianpingDealManager.RemoveBranchName("Noodle House (People's Square)"));
		assertEquals("小杨生煎", DianpingDealManager.RemoveBranchName("小杨生煎（陕西南路店）"));
		assertEquals("Sweet Home Bakery", DianpingDealManager.RemoveBranchName("Sweet Home Bakery"));
	}
}
