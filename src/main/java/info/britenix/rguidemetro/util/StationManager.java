/*
 * Holds one city's metro network in a single shared instance: the object itself is the list of
 * Line entries, each Line holds its LineStation rows, and mStation holds the Station records.
 * loadAllStationDB fills these from DBAdapter queries in a fixed order (lines, line sets,
 * line-station rows, stations, map images) and writes line icons and map images as PNG files. It
 * skips all work when the same city is already loaded and clears everything when the city changes.
 * The lookup methods then scan these in-memory lists linearly and return the first match, null or
 * an empty list.
 */
package info.britenix.rguidemetro.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import info.britenix.rguidemetro.models.Line;
import info.britenix.rguidemetro.models.LineStation;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.models.StationTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StationManager extends ArrayList<Line> {
	private static final long serialVersionUID = -4185621136287843677L;

	private static StationManager mSingleton = null;

	/**
	 * Static, so one context serves the shared instance; storeMapPicInSD reads it to build output
	 * paths, rather than the context passed to loadAllStationDB.
	 */
	private static Context mContext;

	/**
	 * Set true only after a full load finishes and reset when loadAllStationDB sees a different
	 * city, so repeated loads for the same city reuse the lists.
	 */
	private boolean isLineLoaded = false;

	/**
	 * Filled by the station query in cursor order and never deduplicated by ID, which is why
	 * getAllStationsOfId can return several entries and getAllStationNameContains filters by ID.
	 */
	public ArrayList<Station> mStation = new ArrayList<Station>();

	/**
	 * Numeric form of the last fully loaded city name; it stays 0 until a load completes.
	 */
	private int city_id;

	private StationManager() {
	}
	
	public void setContext(Context context){
		mContext = context;
	}

	/**
	 * Creates the instance on the first call; every later call returns that same object, so all
	 * callers share the loaded lists.
	 */
	public static StationManager getSingleton() {
		if (mSingleton == null) {
			mSingleton = new StationManager();
		}

		return mSingleton;
	}

	/* get line from line ID */
	public Line getLineByID(String lineID) {
		Line line = null;
		for (int i = 0; i < this.size(); i++) {
			Line tmp = this.get(i);
			if (tmp.getId().equals(lineID)) {
				line = this.get(i);
				break;
			}
		}

		return line;
	}

	/* get station from given the station ID */
	public Station getStationByID(String staID) {
		// Exact ID match over mStation; returns the first entry, or null.
		Station staObj = null;
		for (int i = 0; i < mStation.size(); i++) {
			if (mStation.get(i).getStationID().equals(staID)) {
				staObj = mStation.get(i);
				break;
			}
		}
		return staObj;
	}
	
	/* get linestation from given the station ID; recommended single station */
	public LineStation getLineStationByStaID(String staID) {
		LineStation lineSta = null;
		for (int i = 0; i < this.size(); i++) {
			Line line = this.get(i);
			for (int j = 0; j < line.size(); j++) {
				LineStation lineSta_temp = line.get(j);
				if (lineSta_temp.getStationID().equals(staID)) {
					lineSta = lineSta_temp;
					break;
				}
			}

			if (lineSta != null) {
				break;
			}
		}

		return lineSta;
	}
	
	/* get linestation from given the station ID and line ID */
	public LineStation getLineStationByStaID(String staID, String lineID) {
		LineStation lineSta = null;
		for (int i = 0; i < this.size(); i++) {
			Line line = this.get(i);
			if (line.getId().equals(lineID)) {
				for (int j = 0; j < line.size(); j++) {
					LineStation lineSta_temp = line.get(j);
					if (lineSta_temp.getStationID().equals(staID)) {
						lineSta = lineSta_temp;
						break;
					}
				}
			}

			if (lineSta != null) {
				break;
			}
		}

		return lineSta;
	}
	
	/* get station from given the station ID */
	public Station getMyStationById(String staID) {
		// Same first-match scan over mStation as getStationByID.
		Station staObj = null;
		for (int i = 0; i < mStation.size(); i++) {
			if (mStation.get(i).getStationID().equals(staID)) {
				staObj = mStation.get(i);
				break;
			}
		}
		return staObj;
	}

	/* Input: Staion ID, output: all station of the same Id */
	public ArrayList<Station> getAllStationsOfId(String staID) {
		ArrayList<Station> staList = new ArrayList<Station>();
		for (int i = 0; i < mStation.size(); i++) {
			Station staObj = mStation.get(i);
			if (staObj.getStationID().equals(staID)) {
				staList.add(staObj);
			}
		}

		return staList;
	}

	/* from Station ID ==> get all line-station */
	public ArrayList<LineStation> getAllLineStationsOfId(String staID) {
		ArrayList<LineStation> lineSta = new ArrayList<LineStation>();
		for (int i = 0; i < this.size(); i++) {
			Line lineObj = this.get(i);
			for (int j = 0; j < lineObj.size(); j++) {
				LineStation lineStaObj = lineObj.get(j);
				if (lineStaObj.getStationID().equals(staID)) {
					lineSta.add(lineStaObj);
				}
			}
		}

		return lineSta;
	}

	/* get an array of station time obj of a given name of staiton */
	public ArrayList<StationTime> getAllStationTimeOfId(String staID) {
		ArrayList<StationTime> staTime = new ArrayList<StationTime>();
		ArrayList<Line> allLines = this.getAllLinesByStationId(staID);
		for (int i = 0; i < allLines.size(); i++) {
			Line lineObj = allLines.get(i);

			if (lineObj.contains(this.getLineStationByStaID(staID, lineObj.getId()))) {
				StationTime sTimeObj = new StationTime();
				boolean isOneDirc = false;
				for (int j = 0; j < lineObj.size(); j++) {
					LineStation lineStaObj = lineObj.get(j);
					if (lineStaObj.getStationID().equals(staID)) {
						// getStationIsOneDirc returns false only for a single occurrence, so this
						// local flag means the station appears exactly once on this line.
						if (!this.getStationIsOneDirc(lineObj, staID))
							isOneDirc = true;

						if (lineStaObj.getDirection()) {
							sTimeObj.setfTime(lineStaObj.getfTime());
							sTimeObj.setlTime(lineStaObj.getlTime());
						}
						else {
							sTimeObj.setfBTime(lineStaObj.getfTime());
							sTimeObj.setlBTime(lineStaObj.getlTime());
						}

						// check if the current station is the fist or last
						// station
						if (lineStaObj.getPrevStaID().equals("0"))
							sTimeObj.setFirstOrLastSta("F"); // "First" station
																// of this line
						else if (lineStaObj.getNextStaID().equals("0"))
							sTimeObj.setFirstOrLastSta("L"); // "Last" station
																// of this line
						else
							sTimeObj.setFirstOrLastSta("N"); // "Normal" station

						sTimeObj.setStationID(staID);
						sTimeObj.setLineID(lineObj.getId());
						sTimeObj.setLineBelong(lineObj);
					}
					// one direction sta
					if (isOneDirc)  {
						if (lineStaObj.getDirection() || !lineStaObj.getNextStaID().equals("0")) {
							sTimeObj.setFirstOrLastSta("NFL");
							staTime.add(sTimeObj);
							break;
						}
					} else {
						// Example: a station listed as a forward and a backward row has both first
						// times after its second match, so the entry is added there with the F/L/N
						// mark of that later row.
						if ((null != sTimeObj.getfTime()) && (null != sTimeObj.getfBTime())){
							staTime.add(sTimeObj);
							break;
						}
						
					}
				}// for
			}

		}

		return staTime;
	}

	/**
	 * Counts the rows of this line carrying staID and returns false only when that count is
	 * exactly 1; a count of 0, 2 or more gives true. Example: a stop listed once for each
	 * direction counts 2 and returns true.
	 */
	public boolean getStationIsOneDirc(Line lineObj, String staID) {
		boolean isOneDirc = true; // if first&last stations.

		int num = 0;
		for (int j = 0; j < lineObj.size(); j++) {
			LineStation lineStaObj = lineObj.get(j);
			if (lineStaObj.getStationID().equals(staID))
				num = num + 1;
		}
		
		if (num != 2 && num == 1)
			isOneDirc = false;
		
		return isOneDirc;
	}

	/* FOR ANY CITY */
	public final void loadAllStations(String city_name, Context context) {
		loadAllStationDB(city_name, context);
	}

	/* ##### load station from DB for every city. ##### */
	public void loadAllStationDB(String city_name, Context context) {
		// city_name must be a decimal integer string, since parseInt throws otherwise. A different
		// city from the last load empties both lists and forces a reload; the same city with
		// isLineLoaded true makes the whole method a no-op.
		if (city_id != Integer.parseInt(city_name)) {
			clear();
			mStation.clear();
			isLineLoaded = false;
		}
		if (!isLineLoaded()) {
			DBAdapter mDBAdapter = DBAdapter.getSingleton(context);
			// Closes any connection left open before opening the database for this city; each
			// query below then gets its own open/close pair.
			mDBAdapter.close();
			mDBAdapter.open(city_name);
			/* ##### Get Line list info from DB. ##### */
			Cursor my_cur = mDBAdapter.queryLineInfo();
			// An empty cursor skips the loop; otherwise getCount rows are read, advancing once per
			// row.
			if (my_cur.moveToFirst()) {
				for (int i = 0; i < my_cur.getCount(); i++) {
					Line mLine = new Line();
					mLine.setId(my_cur.getString(my_cur.getColumnIndex("ID")));

					mLine.setNameChs(my_cur.getString(my_cur
							.getColumnIndex("NameZhs")));
					mLine.setNameCht(my_cur.getString(my_cur
							.getColumnIndex("NameZht")));
					mLine.setNameEn(my_cur.getString(my_cur
							.getColumnIndex("NameEN")));

					mLine.setOriStaID(my_cur.getString(my_cur
							.getColumnIndex("OriSta")));
					mLine.setDesStaID(my_cur.getString(my_cur
							.getColumnIndex("DesSta")));
					mLine.setNumSta(my_cur.getInt(my_cur
							.getColumnIndex("NumSta")));

					mLine.setHide(intToBoolean(my_cur.getInt(my_cur
							.getColumnIndex("isHide"))));
					mLine.setLineType(my_cur.getString(my_cur
							.getColumnIndex("LineType")));

					mLine.setOrderID(my_cur.getString(my_cur
							.getColumnIndex("OrderID")));

					// Visible lines also get their logo written as icon_l_<id>.png, so their IDs
					// must parse as integers; hidden lines keep only the in-memory bitmap. The
					// blob is decoded separately for the file and for the line.
					if (!mLine.getHide()) {
						storeMapPicInSD(
								getIconFromCursor(my_cur, my_cur
										.getColumnIndex("Logo")),
								Integer.parseInt(mLine.getId()), "lineIcon",
								city_name);
						mLine.setBitmap(getIconFromCursor(my_cur, my_cur
								.getColumnIndex("Logo")));
					} else
						mLine.setBitmap(getIconFromCursor(my_cur, my_cur
								.getColumnIndex("Logo")));

					add(mLine);

					my_cur.moveToNext();
				}
			}
			my_cur.close();
			mDBAdapter.close();

			/* ##### Get LineSet info from DB. ##### */
			mDBAdapter.open(city_name);
			Cursor set_cur = mDBAdapter.queryLineSet();
			// Matches each line-set row to a loaded line by ID. Only lines of type "0" take
			// IsCircle from the row, other types are set to false, and rows with no matching line
			// are skipped.
			if (set_cur.moveToFirst()) {
				for (int i = 0; i < set_cur.getCount(); i++) {
					String id = set_cur.getString(set_cur.getColumnIndex("ID"));
					for (int i_line = 0; i_line < this.size(); i_line++) {
						Line lineObj = this.get(i_line);
						if (!lineObj.getId().equals(id))
							continue;

						// Set isCircle for L0.
						if (lineObj.getLineType().equals("0"))
							lineObj.setCircle(intToBoolean(set_cur
									.getInt(set_cur.getColumnIndex("IsCircle"))));
						else{
							lineObj.setCircle(false);
						}
						break;
					}
					// Move to next position, whether or not a line matched
					set_cur.moveToNext();
				}
			}
			set_cur.close();
			mDBAdapter.close();

			/* ##### Get Line-Station relation from DB. ##### */
			mDBAdapter.open(city_name);
			Cursor linesta_cur = mDBAdapter.queryLineStation();
			// An empty cursor has getCount 0, so the loop below never runs even though
			// moveToFirst's result is not checked.
			linesta_cur.moveToFirst();

			for (int i = 0; i < linesta_cur.getCount(); i++) {
				LineStation lineSta = new LineStation();
				lineSta.setLineStationRouteID(linesta_cur.getString(linesta_cur
						.getColumnIndex("ID")));
				lineSta.setLineID(linesta_cur.getString(linesta_cur
						.getColumnIndex("LineID")));
				lineSta.setDirection(intToBoolean(linesta_cur
						.getInt(linesta_cur.getColumnIndex("Direction"))));
				lineSta.setStationID(linesta_cur.getString(linesta_cur
						.getColumnIndex("StaID")));
				lineSta.setPrevStaID(linesta_cur.getString(linesta_cur
						.getColumnIndex("PrevSta")));
				lineSta.setNextStaID(linesta_cur.getString(linesta_cur
						.getColumnIndex("NextSta")));
				lineSta.setfTime(linesta_cur.getString(linesta_cur
						.getColumnIndex("FTime")));
				lineSta.setlTime(linesta_cur.getString(linesta_cur
						.getColumnIndex("LTime")));

				lineSta.setDoorOpen(linesta_cur.getString(linesta_cur
						.getColumnIndex("DoorOpen")));

				lineSta.setOrderID(linesta_cur.getString(linesta_cur
						.getColumnIndex("OrderID")));

				// Rows are attached to lines loaded in the first step, so every LineID must match
				// one of them, because the result is used without a null check. Within each line,
				// rows keep cursor order.
				Line line = this.getLineByID(linesta_cur.getString(linesta_cur
						.getColumnIndex("LineID")));
				line.add(lineSta);

				linesta_cur.moveToNext();
			}
			linesta_cur.close();
			mDBAdapter.close();

			/* ##### Get Station info from DB. ##### */
			mDBAdapter.open(city_name);
			Cursor station_cur = mDBAdapter.queryStation();
			if (station_cur != null && station_cur.moveToFirst()) {
				for (int i = 0; i < station_cur.getCount(); i++) {
					Station m_Station = new Station();
					m_Station.setStationID(station_cur.getString(station_cur
							.getColumnIndex("ID")));
					m_Station.setNameChs(station_cur.getString(station_cur
							.getColumnIndex("NameZhs")));
					m_Station.setNameCht(station_cur.getString(station_cur
							.getColumnIndex("NameZht")));
					m_Station.setNameEn(station_cur.getString(station_cur
							.getColumnIndex("NameEN")));
					m_Station.setNamePY(station_cur.getString(station_cur
							.getColumnIndex("NamePY")));

					m_Station
							.setLatitude(station_cur.getDouble(station_cur
									.getColumnIndex("Lat")));
					m_Station
							.setLongitude(station_cur.getDouble(station_cur
									.getColumnIndex("Lng")));

					m_Station.setPosition(station_cur.getInt(station_cur
							.getColumnIndex("Position")));
					m_Station.setMapX(station_cur.getInt(station_cur
							.getColumnIndex("MapX")));
					m_Station.setMapY(station_cur.getInt(station_cur
							.getColumnIndex("MapY")));

					m_Station.setInConstruction(intToBoolean(station_cur
							.getInt(station_cur
									.getColumnIndex("InConstruction"))));

					mStation.add(m_Station);
					station_cur.moveToNext();
				}
			}
			station_cur.close();
			mDBAdapter.close();

			/* ##### Get Map Picture from DB. ##### */
			mDBAdapter.open(city_name);
			// Each map image is saved as route_map_<i>.png, where i is its cursor position, so the
			// query's row order decides the file names; the stream truncates existing files on
			// each load.
			Cursor pic_cur = mDBAdapter.queryMapPng();
			if (pic_cur != null && pic_cur.moveToFirst()) {
				Bitmap mapPic = null;
				for (int i = 0; i < pic_cur.getCount(); i++) {
					mapPic = getIconFromCursor(pic_cur,
							pic_cur.getColumnIndex("MapPic"));

					storeMapPicInSD(mapPic, i, "mapPic", city_name);

					pic_cur.moveToNext();
				}
			}
			pic_cur.close();
			mDBAdapter.close();

			// set the id
			city_id = Integer.parseInt(city_name);
			setLineLoaded(true);
		}
	}

	/**
	 * Returns null when the blob is not a decodable image: decodeByteArray yields null for such
	 * data, and a null blob makes the length access throw, which the catch swallows.
	 */
	public Bitmap getIconFromCursor(Cursor cur, int columnIndex) {
		Bitmap icon = null;
		byte[] pic = cur.getBlob(columnIndex);
		// create Bitmap image
		try {
			icon = BitmapFactory.decodeByteArray(pic, 0, pic.length);
		} catch (Exception e) {
		}

		return icon;
	}

	private void storeMapPicInSD(Bitmap mapPic, int j, String flag, String cityID) {
		// A blob that did not decode leaves no file.
		if (mapPic == null)
			return;
		// Files go in <data path>/<city>/<city>_b; mkdir creates only that last directory, so its
		// parent must already exist or createNewFile throws an IOException that is only printed.
		String pathStr = CommonUtil.getDataPath(mContext) + "/" + cityID + "/" + cityID + "_b";
			
		File path = new File(pathStr);
		if (!path.exists())
			path.mkdir();

		File f = null;
		FileOutputStream fos = null;

		String mapPng;
		// flag must be "mapPic" or "lineIcon"; j becomes the numeric suffix of the file name.
		if (flag.equals("mapPic")) {
			mapPng = "route_map_";
			f = new File(path, mapPng + j + ".png");
		} else if (flag.equals("lineIcon")) {
			mapPng = "icon_l_";
			f = new File(path, mapPng + j + ".png");
		}

		try {
			f.createNewFile();
			fos = new FileOutputStream(f);
			// PNG is lossless, so the quality argument 50 does not change the output.
			mapPic.compress(Bitmap.CompressFormat.PNG, 50, fos);

			fos.flush();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			// The stream is closed whether or not writing failed; I/O errors are printed and never
			// reach the caller.
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Any non-zero value maps to true: 2 gives true, and only 0 gives false.
	 */
	private boolean intToBoolean(int num) {
		if (num == 0)
			return false;
		else
			return true;
	}

	public boolean isLineLoaded() {
		return isLineLoaded;
	}

	private void setLineLoaded(boolean isLineLoaded) {
		this.isLineLoaded = isLineLoaded;
	}

	/* input: Chinese line name, output: first matched line */
	public Line getLineByName(String name) {
		Line L = null;
		for (int i = 0; i < this.size(); i++) {
			Line L_n = this.get(i);
			if (L_n.getNameChs().equals(name)) {
				L = L_n;
				break;
			}
		}

		return L;
	}
	
	/* input: name, output: several stations that contain the name */
	public ArrayList<Station> getAllStationNameContains(String name,
			Context context) {

		ArrayList<Station> staList = new ArrayList<Station>();
		for (int i = 0; i < mStation.size(); i++) {
			Station staObj = mStation.get(i);
			if (staObj.getName(context).contains(name)) {
				boolean isExist = false;
				for (int k = 0; k < staList.size(); k++) {
					Station addedSta = staList.get(k);
					if (staObj.getStationID().equals(addedSta.getStationID())) {
						isExist = true;
						break;
					}
				}

				if (!isExist)
					staList.add(staObj);
			}
		}

		return staList;

	}
	
	/* input: Station ID, output: all lines that pass this station */
	public ArrayList<Line> getAllLinesByStationId(String id) {
		ArrayList<Line> lineList = new ArrayList<Line>();
		for (int i = 0; i < this.size(); i++) {
			Line Li = this.get(i);
			if (Li.getLineType().equals("5"))			// skip line type 5
				;
			else
				for (int j = 0; j < Li.size(); j++) {

					LineStation Lis = Li.get(j);

					if (Lis.getStationID().equals(id)) {
						if (lineList.contains(Li))
							break;
						else
							lineList.add(Li);
					}
				}
		}

		return lineList;
	}


	/* input: Station ID, output: all Main lines that pass this station */
	public ArrayList<Line> getAllMainLinesByStationId(String id) {
		ArrayList<Line> lineList = new ArrayList<Line>();
		for (int i = 0; i < this.size(); i++) {
			Line Li = this.get(i);
			for (int j = 0; j < Li.size(); j++) {
				if (Li.getLineType().equals("0")) {
					LineStation Lis = Li.get(j);
					if (Lis.getStationID().equals(id) && Lis.getDirection())
						lineList.add(Li);
				}
			}
		}

		return lineList;
	}


	/* input: (lati, longi) */
	public Station getClosestStation(double lati, double longi) {
		Station closestStation = null;

		if (lati < 0 || longi < 0)
			return closestStation;		// null

		double mindist = 99999;
		for (int i = 0; i < this.mStation.size(); i++) {
			Station sta = this.mStation.get(i);
			
			// skip stations without coordinates
			if (sta.getLatitude() == -1 || sta.getLongitude() == -1)
				continue;
			
			double dist = (sta.getLatitude() - lati) * (sta.getLatitude() - lati)
					+ (sta.getLongitude() - longi) * (sta.getLongitude() - longi);

			if (dist < mindist) {
				mindist = dist;
				closestStation = sta;
			}

		}

		return closestStation;
	}

	/**
	 * True exactly when getStationByName finds a station with this name for the context.
	 */
	public boolean isStationName(String staName, Context context) {
		if (this.getStationByName(staName, context) != null)
			return true;
		else
			return false;

	}

	/* return the first matched station */
	public Station getStationByName(String staName, Context context) {
		Station matchedStation = null;

		for (int i = 0; i < mStation.size(); i++) {
			if (mStation.get(i).getName(context).equals(staName)) {
				matchedStation = mStation.get(i);
				break;
			}
		}
		return matchedStation;
	}

	/* get line-station obj from route id  */
	public LineStation getLineStationByRouteID(String routeId) {
		LineStation matchedSta = null;
		
		for (int i = 0; i < this.size(); i++) {
			Line line = this.get(i);
			for (int j = 0; j < line.size(); j++) {
				LineStation lineSta_temp = line.get(j);
				if (lineSta_temp.getLineStationRouteID().equals(routeId)) {
					matchedSta = lineSta_temp;
					break;
				}
			}
			
			if (matchedSta != null) {
				break;
			}
		}
		
		return matchedSta;
	}
	
	/* return current city id */
	public int getCityID() {
		return city_id;
	}
	

}
