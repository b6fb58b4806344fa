/*
 * Loads city 3 into a fresh StationManager and checks its lines, station queries, time rows and
 * the StationLinesAdapter rows built from them. Each load first deletes the 3_b pictures folder,
 * so file checks show which pictures loadAllStations wrote back. The fixture city has three lines,
 * one of them a circle, and nine stations. Raw times past midnight stay as 24:xx in StationTime,
 * and the adapter formats them for display.
 */
package info.britenix.rguidemetro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.adapters.StationLinesAdapter;
import info.britenix.rguidemetro.models.Line;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.models.StationTime;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class StationManagerTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private StationManager sm;

	/** City 3 installed, its pictures folder dropped, then loaded by a fresh StationManager. */
	@Before
	public void load() throws Exception {
		TestApp.installCity(3);
		reload();
	}

	private void reload() throws Exception {
		// Removing the pictures first means any picture found later was written by this load, not
		// left by the install.
		CommonUtil.deleteDir(new File(CommonUtil.getDataPath(app) + "/3/3_b"));
		// The reset comes before getSingleton so that a new manager is built instead of reusing
		// the one from the last test.
		TestApp.reset();
		sm = StationManager.getSingleton();
		sm.setContext(app);
		sm.loadAllStations("3", app);
	}

	// lines, stations, line-stations and pictures load; the station queries answer
	@Test
	public void loadsCityAndAnswersQueries() {
		String lines = "";
		for (Line l : sm)
			lines += l.getId() + ":" + l.size() + ":" + l.getCircle() + " ";
		assertEquals("1:7:false 2:8:true 3:3:false ", lines);
		assertEquals(9, sm.mStation.size());
		String b = CommonUtil.getDataPath(app) + "/3/3_b/";
		assertTrue(new File(b + "route_map_0.png").exists());
		assertTrue(new File(b + "icon_l_1.png").exists());
		assertTrue(new File(b + "icon_l_2.png").exists());
		assertFalse(new File(b + "icon_l_3.png").exists());
		// the type-5 airport line is left out
		assertEquals("1", ids(sm.getAllLinesByStationId("4")));
		assertEquals("1,2", ids(sm.getAllLinesByStationId("3")));
		// Station 9 belongs to no line that is returned, so the list is empty.
		assertEquals("", ids(sm.getAllLinesByStationId("9")));
		assertEquals("2,5", ids(sm.getAllStationNameContains("路", app)));
		assertEquals("5", sm.getClosestStation(31.239, 121.485).getStationID());
		// station 8 has no coordinates (-1) and is skipped
		assertEquals("9", sm.getClosestStation(0, 0).getStationID());
		assertNull(sm.getClosestStation(-1, 121.4));
		assertEquals("3", sm.getStationByName("人民广场", app).getStationID());
		assertNull(sm.getStationByName("Nowhere", app));
	}

	// a line logo that doesn't decode: the city still loads, that line's icon file is left out
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void undecodableLogoStillLoads() throws Exception {
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(CommonUtil.getDataPath(app) + "/3/3.db", null, 0);
		raw.execSQL("UPDATE LineInfo SET Logo = ? WHERE ID = 1", new Object[] { new byte[] { 1, 2, 3 } });
		raw.close();
		reload();
		assertEquals(3, sm.size());
		assertEquals(9, sm.mStation.size());
		String b = CommonUtil.getDataPath(app) + "/3/3_b/";
		assertTrue(new File(b + "route_map_0.png").exists());
		assertFalse(new File(b + "icon_l_1.png").exists());
		assertTrue(new File(b + "icon_l_2.png").exists());
	}

	// getAllStationTimeOfId labels and times (terminus, first station, middle, circle line)
	@Test
	public void stationTimesOnRowOrder() {
		// Each entry is line ID, label, then first and last times for each direction.
		assertEquals("1 L 5:39 22:39 5:35 22:45", times("4"));
		// Station 1 has no times for the second direction, so those stay null.
		assertEquals("1 NFL 5:30 22:30 null null", times("1"));
		assertEquals("1 N 5:33 22:33 5:41 22:51", times("2"));
		// A station on two lines gives one entry per line, and raw times such as 24:05 are kept as
		// they are.
		assertEquals("1 N 5:36 22:36 5:38 22:48|2 N 6:00 23:50 6:05 24:05", times("3"));
		assertEquals("2 N 6:04 23:54 6:17 24:17", times("5"));
		assertEquals("2 N 6:08 23:58 6:13 24:13", times("6"));
	}

	// StationLinesAdapter rows on the loaded data: directions and shown times of each label
	@Test
	public void stationLinesAdapterRows() {
		assertEquals("徐家汇 direction|05:35 / 22:45", row("4"));
		assertEquals("上海火车站 direction|05:30 / 22:30", row("1"));
		assertEquals("上海火车站  direction|05:33 / 22:33|徐家汇  direction|05:41 / 22:51", row("2"));
		// The adapter formats the raw 24:17 as 00:17, and single-digit hours get a leading zero.
		assertEquals("陆家嘴  direction|06:04 / 23:54|人民广场  direction|06:17 / 00:17", row("5"));
	}

	private static String ids(List<?> list) {
		String s = "";
		for (Object o : list)
			s += (s.isEmpty() ? "" : ",") + (o instanceof Line ? ((Line) o).getId() : ((Station) o).getStationID());
		return s;
	}

	private String times(String sta) {
		String s = "";
		for (StationTime t : sm.getAllStationTimeOfId(sta))
			s += (s.isEmpty() ? "" : "|") + t.getLineBelong().getId() + " " + t.getFirstOrLastSta() + " "
					+ t.getfTime() + " " + t.getlTime() + " " + t.getfBTime() + " " + t.getlBTime();
		return s;
	}

	private String row(String sta) {
		// Only row 0 is built, the first StationTime of the station.
		View v = new StationLinesAdapter(app, sm.getAllStationTimeOfId(sta), sm).getView(0, null, null);
		String s = "";
		for (int id : new int[] { R.id.tvDirection, R.id.tvFLTime, R.id.tvDirection1, R.id.tvFLTime1,
				R.id.tvDirection2, R.id.tvFLTime2 }) {
			TextView t = (TextView) v.findViewById(id);
			// A row has either the single direction fields or the pair, so missing views are
			// skipped and whichever exist are joined.
			if (t != null)
				s += (s.isEmpty() ? "" : "|") + t.getText();
		}
		return s;
	}
}
