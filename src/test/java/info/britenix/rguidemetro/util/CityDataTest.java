/*
 * Checks the round trip of city rows through DBAdapter into DownloadManager.parseLocalCityData.
 * setUp resets shared state and opens the "city" database; each test writes rows, closes the
 * adapter, then parses and compares. describe flattens every field plus the three bitmap widths
 * into one string, so a single assertion covers a whole City. The widths 4, 5 and 6 tell the three
 * bitmaps apart. Native graphics mode lets the bitmaps really be encoded and decoded.
 */
package info.britenix.rguidemetro.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.models.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CityDataTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private DBAdapter db;

	@Before
	public void setUp() throws Exception {
		// Resetting before fetching the singletons means no cities or open handles carry over from
		// an earlier test.
		TestApp.reset();
		db = DBAdapter.getSingleton(app);
		db.open("city");
	}

	// a stored city comes back from parseLocalCityData with names, fares, bitmaps and version
	@Test
	public void storedCityComesBack() {
		db.upDateCityFareInfo(city(3, "上海", 1f));
		db.upDateCityVerInfo(3, 1.5f);
		db.close();
		DownloadManager dm = DownloadManager.getSingleton();
		dm.parseLocalCityData(app, "city");
		assertEquals(1, dm.size());
		assertEquals(describe(city(3, "上海", 1f)), describe(dm.get(0)));
		// The version is stored as the float 1.5f and read back as the string "1.5".
		assertEquals("1.5", dm.get(0).getLocalVersion());
	}

	// storing again keeps the row's names and version but takes the new fares; a row whose icon doesn't decode is left out
	@Test
	public void faresUpdateAndUndecodableRowLeftOut() {
		db.upDateCityFareInfo(city(3, "上海", 1f));
		db.upDateCityVerInfo(3, 1f);
		// Storing ID 3 again with other names and a base fare of 2.5 updates only the fares; the
		// expected city keeps the first names.
		db.upDateCityFareInfo(city(3, "Other", 2.5f));
		db.upDateCityFareInfo(city(101, "台北", 1f));
		db.close();
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(CommonUtil.getDataPath(app) + "/city.db", null, 0);
		// Three bytes that are no image replace city 101's icon, so its decode fails and the parse
		// returns only city 3.
		raw.execSQL("UPDATE City SET MetroIcon = ? WHERE CityID = 101", new Object[] { new byte[] { 1, 2, 3 } });
		raw.close();
		DownloadManager dm = DownloadManager.getSingleton();
		dm.parseLocalCityData(app, "city");
		assertEquals(1, dm.size());
		City expected = city(3, "上海", 2.5f);
		assertEquals(describe(expected), describe(dm.get(0)));
		// A version stored as 1f reads back as "1.0", with one decimal.
		assertEquals("1.0", dm.get(0).getLocalVersion());
	}

	private static City city(int id, String name, float fare) {
		City c = new City();
		c.setCityID(id);
		c.setCityNameChs(name);
		c.setCityNameZht(name + " zht");
		c.setCityNameEn(name + " en");
		c.setMetroNameChs(name + " metro");
		c.setMetroNameZht(name + " metro zht");
		c.setMetroNameEn(name + " metro en");
		c.setCurrency("¥");
		c.setCardNameChs(name + " card");
		c.setCardNameZht(name + " card zht");
		c.setCardNameEn(name + " card en");
		c.setRateCard(fare);
		// The other fares derive from the base, e.g. 2.5 gives 2.25, 1.25 and 0.625.
		c.setRateCardConce(fare * 0.9f);
		c.setRateStudent(fare * 0.5f);
		c.setRateConce(fare * 0.25f);
		c.setCityBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		c.setCityBitmapWhite(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888));
		c.setCityBitmapLine(Bitmap.createBitmap(6, 6, Bitmap.Config.ARGB_8888));
		return c;
	}

	private static String describe(City c) {
		return c.getCityID() + "|" + c.getCityNameChs() + "|" + c.getCityNameZht() + "|" + c.getCityNameEn() + "|"
				+ c.getMetroNameChs() + "|" + c.getMetroNameZht() + "|" + c.getMetroNameEn() + "|" + c.getCurrency()
				+ "|" + c.getCardNameChs() + "|" + c.getCardNameZht() + "|" + c.getCardNameEn() + "|"
				+ c.getRateCard() + "|" + c.getRateCardConce() + "|" + c.getRateStudent() + "|" + c.getRateConce()
				+ "|" + c.getCityBitmap().getWidth() + c.getCityBitmapWhite().getWidth()
				+ c.getCityBitmapLine().getWidth();
	}
}
