/*
 * Holds the app's list of City objects (the class is itself an ArrayList) and moves it through
 * Empty, LocalFilled and ServerParsed states. parseLocalCityData fills it from database rows, and
 * downloadParseCityList fetches the server JSON list and merges it in. The merge adds server-only
 * cities with downloaded icons, saves fares through DBAdapter, records url, file name and server
 * version on every city, and caches the raw JSON. Each city also carries a downloading phase: 0
 * waiting, 1 in progress, 2 done, -2 reset. getNextEntry advances those phases for the
 * CityDataDownloadThread that startDownloading launches. setContext must be called before
 * getServerCityIcon or getCityVersionStamp, which build their paths from the static context.
 */
package info.britenix.rguidemetro.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import info.britenix.rguidemetro.models.City;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * 维护City队列的类 这是一个单例模式
 */
public class DownloadManager extends ArrayList<City> {

	private static final long serialVersionUID = 6933510617042042199L;
	/**
	 * Created lazily by getSingleton and shared by every caller.
	 */
	private static DownloadManager mSingleton;
	/**
	 * Static, so the context set by any caller is used for data paths; getCityVersionStamp uses
	 * this one rather than its own parameter.
	 */
	private static Context mContext;
	/**
	 * Guards parseLocalCityData so the database is read only once until setCityLoaded(false) is
	 * called.
	 */
	private boolean isCityLoaded = false;
	/**
	 * Volatile so that a value written through setDownloading on one thread is seen by
	 * startDownloading on another.
	 */
	private volatile boolean mbIsDownloading = false;
	private DBAdapter dbAdapter;
	/**
	 * Receives the what=2 message in getNextEntry, so it must be set before a phase-1 city is
	 * passed there.
	 */
	private static Handler mCityListHandler;
	/**
	 * Worker started by startDownloading; it is replaced only once it is no longer alive.
	 */
	private CityDataDownloadThread mDnThread;
	private State mDMState;
	// state of downloader
	public enum State {
		/**
		 * Values rise as data arrives: 0 with no data, 1 after the local read, 2 after the server
		 * list is parsed.
		 */
		Empty(0), LocalFilled(1), ServerParsed(2);
		private int iState;

		private State(int istate) {
			iState = istate;
		}

		public int getValue() {
			return iState;
		}
	}

	private boolean mbIsInMainActivity;
	private boolean mbIsCancelDownloadingCitys;
	private boolean mbIsLoadedLocalData;

	private DownloadManager() {

		// Every instance starts Empty until one of the parse methods moves it on.
		setState(State.Empty);
	}

	/**
	 * 
	 * 获取DownloadManager实例
	 * 
	 * @return DownloadManager实例
	 */
	public static DownloadManager getSingleton() {

		if (mSingleton == null) {
			mSingleton = new DownloadManager();
		}
		return mSingleton;
	}

	/**
	 * 设置用于获取数据路径的Context
	 * 
	 * @param context
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * parse Local City Data
	 */
	public void parseLocalCityData(Context context, String DBName) {
		// After the first run this method does nothing, so a second call never adds the same
		// cities twice.
		if (!isCityLoaded) {

			this.dbAdapter = DBAdapter.getSingleton(context);
			dbAdapter.open(DBName);
			Cursor curCity = dbAdapter.queryCity();
			// On an empty result moveToFirst is false and nothing is added, but the loaded flags
			// and LocalFilled state are still set below.
			if (curCity != null && curCity.moveToFirst()) {
				for (int i = 0; i < curCity.getCount(); i++) {

					City city = new City();
					// A row whose MetroIcon blob cannot be decoded is skipped entirely, with no
					// City added for it.
					if (getIconFromCursor(curCity, curCity.getColumnIndex("MetroIcon")) != null) {
						city.setCityID(curCity.getInt(curCity.getColumnIndex("CityID")));
						city.setCityNameChs(curCity.getString(curCity.getColumnIndex("Name")));
						city.setCityNameZht(curCity.getString(curCity.getColumnIndex("NameZht")));
						city.setCityNameEn(curCity.getString(curCity.getColumnIndex("NameEN")));
						city.setMetroNameChs(curCity.getString(curCity.getColumnIndex("Metro")));
						city.setMetroNameZht(curCity.getString(curCity.getColumnIndex("MetroZht")));
						city.setMetroNameEn(curCity.getString(curCity.getColumnIndex("MetroEN")));

						city.setCurrency(curCity.getString(curCity.getColumnIndex("Currency")));
						city.setCardNameChs(curCity.getString(curCity.getColumnIndex("CardName")));
						city.setCardNameZht(curCity.getString(curCity.getColumnIndex("CardNameZht")));
						city.setCardNameEn(curCity.getString(curCity.getColumnIndex("CardNameEN")));
						city.setRateCard(curCity.getFloat(curCity.getColumnIndex("RateCard")));
						city.setRateCardConce(curCity.getFloat(curCity.getColumnIndex("RateCardConce")));
						city.setRateStudent(curCity.getFloat(curCity.getColumnIndex("RateStudent")));
						city.setRateConce(curCity.getFloat(curCity.getColumnIndex("RateConce")));
						// The float column becomes a string, so a stored 2 becomes "2.0" and a
						// stored 1.5 stays "1.5".
						city.setLocalVersion(String.valueOf(curCity.getFloat(curCity.getColumnIndex("AndroidVersion"))));
						city.setCityBitmap(getIconFromCursor(curCity, curCity.getColumnIndex("MetroIcon")));// byte[]转换Bitmap
						city.setCityBitmapWhite(getIconFromCursor(curCity, curCity.getColumnIndex("MetroIconGrey")));// byte[]转换Bitmap
						city.setCityBitmapLine(getIconFromCursor(curCity, curCity.getColumnIndex("LineIcons")));// byte[]转换Bitmap

						this.add(city);
					}
					// Advanced on every pass, skipped rows included, so getCount iterations visit
					// each row once.
					curCity.moveToNext();
				}
			}
			if (curCity != null)
				curCity.close();
			// The adapter is closed and released here, since the rows have already been copied
			// into City objects.
			dbAdapter.close();
			dbAdapter = null;
			setMbIsLoadedLocalData(true);
			setCityLoaded(true);
			setState(State.LocalFilled);
		}
	}

	/**
	 * 把cursor中的byte[]转换为Bitmap，失败时返回null
	 */
	public Bitmap getIconFromCursor(Cursor cur, int iconIndex) {
		// decodeByteArray returns null for bytes it cannot decode; a null blob throws on
		// data.length, which the catch turns into a null result too.
		byte[] data = cur.getBlob(iconIndex);
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
		}

		return bitmap;
	}

	/*
	 * 从服务器下载数据后解析
	 */
	public int downloadParseCityList(Context context) {
		// Stays -1 on any network failure; on success it is replaced by the result of
		// parseServerCityList.
		int result = -1;

		StringBuffer sb = null;
		// city=999: get all cities
		String url = "http://api.transitapp.example/android/v3/updateinfo/?city=999&lav=6.28&did="
				+ CommonUtil.getPhoneIMEI();
		try {

			URL myURL = new URL(url);
			URLConnection conn = myURL.openConnection();
			// Both the connect and each read give up after 30 seconds.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			conn.connect();
			InputStream is = conn.getInputStream();

			if (is == null) {
				throw new RuntimeException("stream is null");
			}
			sb = new StringBuffer("");
			// Reads one byte at a time and appends each byte value as a single char.
			int ch = '\0';
			while ((ch = is.read()) != -1) {
				sb.append((char) ch);
			}
			is.close();
			result = 1;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Parsing runs only after the whole body was read, so sb is non-null here.
		if (result > 0) {
			result = parseServerCityList(context, sb.toString());
		}

		return result;
	}

	/**
	 * 
	 * 解析服务器返回的Json字符串
	 * 
	 * @param context
	 * 
	 * @param strJson
	 *            Json字符串
	 * @return 解析是否成功
	 */
	private int parseServerCityList(Context context, String strJson) {
		// Stays -1 unless every entry in the array is processed without a JSONException.
		int result = -1;
		// Destination of the cached raw response, written only after a successful parse.
		String filePath = CommonUtil.getCachePath(context) + "/cmi/cityData.cd";

		try {
			// get all serverData
			JSONArray jsonarr = new JSONArray(strJson);
			DBAdapter dbAdapter = DBAdapter.getSingleton(context);
			// The "city" database is opened so each city's fares can be saved as entries are
			// processed.
			dbAdapter.open("city");

			// Each entry is matched to an existing city by its "cid"; cities not in the list are
			// built from the server fields and appended.
			for (int i = 0; i < jsonarr.length(); i++) {

				// exsit local city
				City city = getCityByID(Integer.parseInt(jsonarr.getJSONObject(i).getString("cid")));
				// local has not city, create it and add it into the list
				if (city == null) {
					city = new City();
					city.setCityID(Integer.parseInt(jsonarr.getJSONObject(i).getString("cid")));
					city.setCityNameChs(jsonarr.getJSONObject(i).getString("name"));
					city.setCityNameZht(jsonarr.getJSONObject(i).getString("namezht"));
					city.setCityNameEn(jsonarr.getJSONObject(i).getString("nameen"));

					city.setCurrency(jsonarr.getJSONObject(i).getString("currency"));
					city.setCardNameChs(jsonarr.getJSONObject(i).getString("cardname"));
					city.setCardNameEn(jsonarr.getJSONObject(i).getString("cardnameen"));
					city.setCardNameZht(jsonarr.getJSONObject(i).getString("cardnamezht"));
					city.setMetroNameChs(jsonarr.getJSONObject(i).getString("metro"));
					city.setMetroNameEn(jsonarr.getJSONObject(i).getString("metroen"));
					city.setMetroNameZht(jsonarr.getJSONObject(i).getString("metrozht"));
					city.setUrl(jsonarr.getJSONObject(i).getString("url"));
					city.setFileName(jsonarr.getJSONObject(i).getString("filename"));
					// A new server city starts with local version "0", meaning no local data has
					// been recorded for it.
					city.setLocalVersion("0");
					// Fetches the icons before the city is appended; it needs the url set just
					// above.
					getServerCityIcon(city);
					this.add(city);// add new server city to the list
				}

				// setRateCard
				if (!jsonarr.getJSONObject(i).getString("fare_adult").equals(null) && !jsonarr.getJSONObject(i).getString("fare_adult").equals("null"))
					city.setRateCard(Float.parseFloat(jsonarr.getJSONObject(i).getString("fare_adult")));
				// setRateConce
				if (!jsonarr.getJSONObject(i).getString("fare").equals(null) && !jsonarr.getJSONObject(i).getString("fare").equals("null"))
					city.setRateConce(Float.valueOf(jsonarr.getJSONObject(i).getString("fare")));
				// setRateCardConce
				if (!jsonarr.getJSONObject(i).getString("fare_card").equals(null) && !jsonarr.getJSONObject(i).getString("fare_card").equals("null"))
					city.setRateCardConce(Float.parseFloat(jsonarr.getJSONObject(i).getString("fare_card")));
				// setRateStudent
				if (!jsonarr.getJSONObject(i).getString("fare_stude").equals(null) && !jsonarr.getJSONObject(i).getString("fare_stude").equals("null"))
					city.setRateStudent(Float.parseFloat(jsonarr.getJSONObject(i).getString("fare_stude")));

				// save data into db
				dbAdapter.upDateCityFareInfo(city);

				// url, file name and server version are set for every entry, whether the city came
				// from the database or the server.
				city.setUrl(jsonarr.getJSONObject(i).getString("url"));
				city.setFileName(jsonarr.getJSONObject(i).getString("filename"));
				city.setServerVersion(jsonarr.getJSONObject(i).getString("ver"));
			}
			// If a JSONException interrupts the loop, the cities already added or updated remain,
			// but the state is unchanged and no file is written.
			dbAdapter.close();
			result = 1;
		} catch (JSONException e) {

			e.printStackTrace();
		}

		// Only a full parse moves the state to ServerParsed and caches the JSON for later use.
		if (result > 0) {
			setState(State.ServerParsed);
			// save json str
			writeData(strJson, filePath);
		}

		return result;

	}

	/**
	 * 
	 * 把Json字符串写到磁盘
	 * 
	 * @param jsonData
	 *            Json字符串
	 * @param filePath
	 *            存储的路径
	 */
	private void writeData(String jsonData, String filePath) {
		// Any existing file is deleted and recreated, so the cache holds only the latest response.
		File file = new File(filePath);
		try {
			if (file.exists()) {
				file.delete();

			}
			file.createNewFile();

			BufferedReader br = new BufferedReader(new StringReader(jsonData));
			BufferedWriter bw = new BufferedWriter(new FileWriter(filePath));
			// Copies the string into the file in chunks of up to 1024 chars.
			char temp[] = new char[1024];

			int p = 0;
			while ((p = br.read(temp)) != -1) {
				bw.write(temp, 0, p);
			}
			bw.flush();
			bw.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * 从磁盘上读出Json字符串
	 * 
	 * @param fileName
	 * @return Json字符串
	 */
	public String readFile(String fileName) {
		// Lines are joined without their line breaks; a missing or unreadable file yields an empty
		// string.
		String laststr = "";

		File filename = new File(fileName);
		BufferedReader reader = null;
		try {

			reader = new BufferedReader(new FileReader(filename));
			String tempString = null;

			while ((tempString = reader.readLine()) != null) {
				laststr += tempString;

			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
		return laststr;
	}

	/**
	 * 
	 * 获取服务器上的Icon图片
	 * 
	 * @param city
	 */
	public void getServerCityIcon(City city) {
		FileOutputStream fos = null;
		InputStream is = null;
		// Three icons are fetched per city: the plain icon, the "_" variant and the line icon,
		// each from the city's url under city_icon/.
		int cityId = city.getCityID();
		String cityurl = city.getUrl();
		String urlIcon_Id = cityurl + "city_icon/icon_" + cityId + ".png";
		String urlIcon_Id_ = cityurl + "city_icon/icon_" + cityId + "_.png";
		String urlIcon_Line_Id = cityurl + "city_icon/icon_line_" + cityId + ".png";
		File iconFile = new File(CommonUtil.getDataPath(mContext) + "/cmi/icon_" + cityId + ".png");
		File icon_File = new File(CommonUtil.getDataPath(mContext) + "/cmi/icon_" + cityId + "_.png");
		File icon_line_File = new File(CommonUtil.getDataPath(mContext) + "/cmi/icon_line_" + cityId + ".png");

		// If any of the three files is missing, all three are downloaded again; if all exist,
		// nothing is done and the city's bitmaps are not set here.
		if (!iconFile.exists() || !icon_File.exists() || !icon_line_File.exists()) {
			try {
				// The loop index picks the URL, target file and bitmap setter: 0 plain icon, 1 "_"
				// variant, 2 line icon.
				for (int i = 0; i < 3; i++) {
					if (i == 0) {
						fos = new FileOutputStream(CommonUtil.getDataPath(mContext) + "/cmi/icon_" + cityId + ".png");
						is = new URL(urlIcon_Id).openStream();

						int data = is.read();
						while (data != -1) {
							fos.write(data);
							data = is.read();

						}
						// Decodes the file just written, so the bitmap reflects what was
						// downloaded.
						city.setCityBitmap(BitmapFactory.decodeFile(CommonUtil.getDataPath(mContext) + "/cmi//icon_" + city.getCityID() + ".png"));

					} else if (i == 1) {
						fos = new FileOutputStream(CommonUtil.getDataPath(mContext) + "/cmi/icon_" + cityId + "_.png");
						is = new URL(urlIcon_Id_).openStream();

						int data = is.read();
						while (data != -1) {
							fos.write(data);
							data = is.read();

						}
						city.setCityBitmapWhite(BitmapFactory.decodeFile(CommonUtil.getDataPath(mContext) + "/cmi//icon_" + city.getCityID() + "_.png"));

					} else if (i == 2) {
						fos = new FileOutputStream(CommonUtil.getDataPath(mContext) + "/cmi/icon_line_" + cityId + ".png");
						is = new URL(urlIcon_Line_Id).openStream();

						int data = is.read();
						while (data != -1) {
							fos.write(data);
							data = is.read();

						}
						city.setCityBitmapLine(BitmapFactory.decodeFile(CommonUtil.getDataPath(mContext) + "/cmi//icon_line_" + city.getCityID() + ".png"));

					}
					// Streams are closed at the end of each pass; an IOException ends the loop,
					// and later icons are not fetched.
					is.close();
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Closes whatever streams the interrupted pass left open.
				try {
					if (is != null)
						is.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * 
	 * 启动或重启启动city队列下载的线程
	 * 
	 * @param context
	 */
	public void startDownloading(final Context context) {
		// Does nothing while the flag is set, so repeated calls do not start extra workers.
		if (!mbIsDownloading) {

			// Unless the server list is already parsed, a separate thread fetches it, making up to
			// three attempts (time 0, 1, 2) and stopping at the first success.
			if (getState() != State.ServerParsed) {
				Thread th = new Thread() {
					@Override
					public void run() {
						super.run();
						for (int time = 0; time <= 2; time++) {
							int result = downloadParseCityList(context);
							if (result > 0)
								break;
						}
					}

				};
				th.start();
			}
			// The first start sets the downloading flag; a later call only replaces a worker that
			// has finished.
			if (mDnThread == null) {
				mDnThread = new CityDataDownloadThread(this, context);
				mDnThread.setName("Download");
				mDnThread.start();
				mbIsDownloading = true;

			} else {
				if (!mDnThread.isAlive()) {
					mDnThread = new CityDataDownloadThread(this, context);
					mDnThread.setName("Download");
					mDnThread.start();
				}
			}

		}

	}

	/**
	 * 
	 * 把队列中的所有的city清空
	 */
	public void clearAllCity() {
		// Each city's download state is reset first, so City objects still held elsewhere show no
		// progress.
		for (int i = 0; i < this.size(); i++) {
			// clear all progressbar
			City city = this.get(i);
			city.setDownloading(-1);
			city.setDownloadProgess(0);
		}
		this.clear();
	}

	/**
	 * 
	 * 获取已经下载好的city对象
	 * 
	 * @return City对象
	 */
	public City getCityDownloaded() {
		// Returns the first city in list order whose phase is 2, or null if none has finished.
		City result = null;
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i).getDownloadingPhase() == 2) {

				result = this.get(i);
				break;
			}
		}
		return result;

	}

	/**
	 * 设置城市列表的Handler
	 * 
	 * @param handler
	 */
	public void setCityHandler(Handler handler) {
		mCityListHandler = handler;
	}

	/**
	 * 获取城市列表的Handler
	 * 
	 * @return handler
	 */
	public Handler getCityHandler() {
		return mCityListHandler;
	}

	/**
	 * 
	 * 获得下载队列
	 * 
	 * @return String:city对象的信息
	 */
	public String getDownloadQueue() {
		// Lists cities in phase 0 or 1, each as its toString followed by a newline; the result is
		// empty if none match.
		String result = "";
		for (int i = 0; i < this.size(); i++) {

			City existing = this.get(i);
			if (existing.getDownloadingPhase() == 0 || existing.getDownloadingPhase() == 1) {
				result += existing;
				result += "\n";
			}
		}
		return result;
	}

	/**
	 * 
	 * 获得下一条city数据
	 * 
	 * @param city
	 * @return 下一个等待下载的city，没有时为null
	 */
	public City getNextEntry(City city) {

		City result = null;
		if (city != null) {
			// A cancelled city (-2) goes back to -1 with its progress hidden and zeroed; a running
			// city (1) becomes finished (2) and the handler gets what=2.
			if (city.getDownloadingPhase() == -2) {
				// 重置下载状态
				city.setDownloading(-1);
				city.setProgressVisible(false);
				city.setDownloadProgess(0);

			} else if (city.getDownloadingPhase() == 1) {
				city.setDownloading(2);
				Message msg = mCityListHandler.obtainMessage();
				msg.what = 2;
				msg.sendToTarget();
			}
		}
		// Picks the first waiting city (phase 0) and marks it running; for phases [2, -1, 0, 0]
		// the city at index 2 becomes 1 and is returned.
		if (this.size() > 0) {
			for (int i = 0; i < this.size(); i++) {

				result = this.get(i);
				if (result.getDownloadingPhase() == 0) {

					break;
				} else {
					result = null;
					continue;
				}

			}
			if (result != null)
				result.setDownloading(1);
			return result;

		}
		return result;

	}

	public void setDownloading(boolean flag) {
		mbIsDownloading = flag;
	}

	public boolean isDownloading() {
		return mbIsDownloading;
	}

	/**
	 * 读取本地版本文件，设置city的本地版本
	 * 
	 */
	public void getCityVersionStamp(Context context) {

		// Each line holds "id,version"; blank lines are skipped, and ids not in the list are
		// ignored.
		File vspFile = new File(CommonUtil.getDataPath(mContext) + "/cmi/dataversion.vsp");
		try {
			if (vspFile.exists()) {
				BufferedReader br = new BufferedReader(new FileReader(vspFile));
				String r = "";

				while (r != null) {
					r = br.readLine();
					if (r == null)
						break;

					if (!r.equals("")) {
						StringTokenizer st = new StringTokenizer(r, ",", false);
						String token = st.nextToken();

						int id = Integer.valueOf(token);

						City city = this.getCityByID(id);
						if (city != null) {

							token = st.nextToken();
							city.setLocalVersion(token);

						}
					}

				}
				br.close();
			}
		} catch (IOException e) {

		}

	}

	/**
	 * getCityByID
	 */
	public City getCityByID(int id) {

		// Linear search that returns the first city with a matching id, or null when none matches.
		City result = null;
		for (int i = 0; i < this.size(); i++) {

			result = this.get(i);
			if (result.getCityID() == id) {

				break;
			} else {
				result = null;
				continue;
			}

		}
		return result;
	}

	public State getState() {
		return mDMState;
	}

	public void setState(State state) {
		this.mDMState = state;
	}

	/**
	 * Becomes true once parseLocalCityData has run.
	 */
	public boolean isCityLoaded() {
		return isCityLoaded;
	}

	public boolean isMbIsInMainActivity() {
		return mbIsInMainActivity;
	}

	public void setMbIsInMainActivity(boolean mbIsInMainActivity) {
		this.mbIsInMainActivity = mbIsInMainActivity;
	}

	public boolean isMbIsCancelDownloadingCitys() {
		return mbIsCancelDownloadingCitys;
	}

	public void setMbIsCancelDownloadingCitys(boolean mbIsCancelDownloadingCitys) {
		this.mbIsCancelDownloadingCitys = mbIsCancelDownloadingCitys;
	}

	public boolean isMbIsLoadedLocalData() {
		return mbIsLoadedLocalData;
	}

	public void setMbIsLoadedLocalData(boolean mbIsLoadedLocalData) {
		this.mbIsLoadedLocalData = mbIsLoadedLocalData;
	}

	public void setCityLoaded(boolean isCityLoaded) {
		this.isCityLoaded = isCityLoaded;
	}

}
