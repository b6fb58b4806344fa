/*
 * Wraps a single SQLiteDatabase handle shared through one process-wide instance. open(name) closes
 * any previous handle, then opens either the writable city list or a city's read-only database.
 * Every query returns a raw Cursor on whatever is open now, so open must run first and the caller
 * closes the cursor. Before open or after close, mDB is null and queries throw
 * NullPointerException. The two update methods write the City table, so they need "city" open.
 */
package info.britenix.rguidemetro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import info.britenix.rguidemetro.models.City;

import java.io.ByteArrayOutputStream;

/**
 * One open database at a time: "city" is <data>/city.db (the city list, created when missing), a
 * city id is that city's downloaded <data>/<id>/<id>.db.
 */
public class DBAdapter {
	private static DBAdapter mSingleton;
	private Context mContext;
	private SQLiteDatabase mDB;

	private DBAdapter() {
	}

	public static DBAdapter getSingleton(Context context) {
		if (mSingleton == null) {
			mSingleton = new DBAdapter();
		}
		// Replaced on each call, so paths follow the latest context; the application context is
		// kept rather than an Activity.
		mSingleton.mContext = context.getApplicationContext();
		return mSingleton;
	}

	/** Closes what was open, then opens the database called name. */
	public void open(String name) {
		// Closing first means switching databases never leaves an earlier handle open.
		close();
		// getDataPath also creates the cmi/ folder and remembers the context inside CommonUtil.
		String path = CommonUtil.getDataPath(mContext);
		if (name.equals("city")) {
			mDB = SQLiteDatabase.openOrCreateDatabase(path + "/city.db", null);
			// IF NOT EXISTS makes this a no-op on later opens; its column names are the keys
			// upDateCityFareInfo writes.
			mDB.execSQL("CREATE TABLE IF NOT EXISTS City (CityID INTEGER PRIMARY KEY, Name TEXT, NameZht TEXT,"
					+ " NameEN TEXT, Metro TEXT, MetroZht TEXT, MetroEN TEXT, Currency TEXT, CardName TEXT,"
					+ " CardNameZht TEXT, CardNameEN TEXT, RateCard REAL, RateCardConce REAL, RateStudent REAL,"
					+ " RateConce REAL, AndroidVersion REAL, MetroIcon BLOB, MetroIconGrey BLOB, LineIcons BLOB)");
		} else {
			// Opens read-only; for name "12" the file is <data>/12/12.db, and a missing file
			// throws SQLiteException.
			mDB = SQLiteDatabase.openDatabase(path + "/" + name + "/" + name + ".db", null,
					SQLiteDatabase.OPEN_READONLY);
		}
	}

	public void close() {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
	}

	public Cursor queryCity() {
		return mDB.rawQuery("SELECT * FROM City", null);
	}

	public Cursor queryLineInfo() {
		// The CAST sorts text OrderIDs as numbers, so "10" comes after "9", not after "1".
		return mDB.rawQuery("SELECT * FROM LineInfo ORDER BY CAST(OrderID AS INTEGER)", null);
	}

	public Cursor queryLineSet() {
		return mDB.rawQuery("SELECT * FROM LineSet", null);
	}

	/** Backward rows (Direction 0) first, each direction by OrderID as a number. */
	public Cursor queryLineStation() {
		return mDB.rawQuery("SELECT * FROM LineStation ORDER BY Direction, CAST(OrderID AS INTEGER)", null);
	}

	public Cursor queryStation() {
		return mDB.rawQuery("SELECT * FROM Station", null);
	}

	public Cursor queryMapPng() {
		return mDB.rawQuery("SELECT * FROM MapPng", null);
	}

	/**
	 * Inserts the city's row when it is missing (version 0, bitmaps as PNG), then stores its four
	 * fares.
	 */
	public void upDateCityFareInfo(City city) {
		ContentValues cv = new ContentValues();
		cv.put("CityID", city.getCityID());
		cv.put("Name", city.getCityNameChs());
		cv.put("NameZht", city.getCityNameZht());
		cv.put("NameEN", city.getCityNameEn());
		cv.put("Metro", city.getMetroNameChs());
		cv.put("MetroZht", city.getMetroNameZht());
		cv.put("MetroEN", city.getMetroNameEn());
		cv.put("Currency", city.getCurrency());
		cv.put("CardName", city.getCardNameChs());
		cv.put("CardNameZht", city.getCardNameZht());
		cv.put("CardNameEN", city.getCardNameEn());
		cv.put("AndroidVersion", 0);
		cv.put("MetroIcon", toPng(city.getCityBitmap()));
		cv.put("MetroIconGrey", toPng(city.getCityBitmapWhite()));
		cv.put("LineIcons", toPng(city.getCityBitmapLine()));
		// CONFLICT_IGNORE keeps an existing row with this CityID untouched, so a version set
		// earlier by upDateCityVerInfo, say 1.5, is not reset to 0.
		mDB.insertWithOnConflict("City", null, cv, SQLiteDatabase.CONFLICT_IGNORE);

		ContentValues fares = new ContentValues();
		fares.put("RateCard", city.getRateCard());
		fares.put("RateCardConce", city.getRateCardConce());
		fares.put("RateStudent", city.getRateStudent());
		fares.put("RateConce", city.getRateConce());
		// Runs for new and existing rows alike, so fares are always refreshed even when the insert
		// was ignored.
		mDB.update("City", fares, "CityID = ?", new String[] { String.valueOf(city.getCityID()) });
	}

	public void upDateCityVerInfo(int cityID, float version) {
		ContentValues cv = new ContentValues();
		cv.put("AndroidVersion", version);
		// Changes zero rows when the city has no row yet; upDateCityFareInfo must have inserted it
		// first.
		mDB.update("City", cv, "CityID = ?", new String[] { String.valueOf(cityID) });
	}

	private byte[] toPng(Bitmap bitmap) {
		// A null bitmap is stored as SQL NULL.
		if (bitmap == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
