/*
 * Lets the user check a server for a newer data zip for the current city or a newer app package,
 * then downloads and installs the zip. A click starts a worker thread that queries the server and
 * posts a result bundle to CommonSetting.mHandler. excuteMyHandler reads that bundle and may start
 * DownloadZipFromWeb, which reports progress and results to downHandler through integer codes. On
 * success, downHandler starts ExtractFileFromZip, which unpacks the zip, records the new version
 * and reports back with another code. downHandler must be assigned in excuteOtherHandler before a
 * download runs, and isThread is the shared flag that cancels it.
 */
package info.britenix.rguidemetro.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.models.City;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.DBAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置页面主程
 * 
 * */
public class Setting extends CommonSetting {

	/**
	 * Loaded in onCreate; getLatestZipUrl reads its local version and stores the server version,
	 * and a successful extraction copies the server version into the local version.
	 */
	private City city;

	/**
	 * Content length of the zip being downloaded; down_file rejects values of zero or less, so the
	 * percentage division never divides by zero.
	 */
	private int fileSize;
	/**
	 * Running byte count, written by the download thread and read by downHandler to compute
	 * percent; for example, 512 of 2048 bytes gives 25.
	 */
	private int downLoadFileSize;
	private ProgressDialog downloadPDialog;

	/**
	 * Assigned only when the server offers a non-zip file and the locale starts with zh_CN, zh_TW
	 * or en; otherwise it keeps its previous value.
	 */
	private String msgFromWebDownloadApk; // 更新APP需要显示的信息
	/**
	 * Copied from the handler message and read later by the DownloadZipFromWeb thread.
	 */
	private String downUrlZip;

	private ProgressDialog loadPDialog;

	/**
	 * Static flag shared with the download loop: it is set true before each download and cleared
	 * by the Cancel button; down_file checks it after every chunk and again to choose message 3
	 * over 2.
	 */
	private static boolean isThread = true;

	/**
	 * Receives the numeric codes from down_file and ExtractFileFromZip; it stays null until
	 * excuteOtherHandler runs.
	 */
	private static Handler downHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		city = mDM.getCityByID(city_id); // 获得当前城市信息
	}

	/***
	 * 处理检查更新线程返回的消息
	 * 
	 */
	@Override
	protected void excuteMyHandler(Message msg) {
		super.excuteMyHandler(msg);
		// Closes the checking dialog opened by either click listener before the result is acted
		// on.
		mPDialog.dismiss();

		// 手动检查更新zip软件包，获得返回值
		String urlZip = msg.getData().getString("urlzip");
		downUrlZip = urlZip;
		if (urlZip != null) {
			if (urlZip.equals(""))
				Toast.makeText(Setting.this, R.string.latestzip,
						Toast.LENGTH_SHORT).show();
			else if (urlZip.equals("networkerr"))
				Toast.makeText(Setting.this, R.string.networkerr,
						Toast.LENGTH_SHORT).show();
			else {

				// Resets the flag so that an earlier cancel does not stop this download after its
				// first chunk.
				isThread = true; // 是否终止线程

				downloadPDialog = new ProgressDialog(Setting.this);
				downloadPDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadPDialog.setMessage(getResources().getString(
						R.string.downloadingzip));
				downloadPDialog.setIndeterminate(false);
				downloadPDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				downloadPDialog.setCanceledOnTouchOutside(false);
				// Back and outside taps are disabled, so the Cancel button below is the only way
				// to stop the download.
				downloadPDialog.setCancelable(false);

				// Cancel only clears the flag; the loop in down_file ends after its current read
				// and then sends message 3.
				downloadPDialog.setButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								isThread = false;
							}
						});
				downloadPDialog.show();
				new DownloadZipFromWeb().start(); // 启动下载进程
			}
		}

		// 检查Application版本，获得返回值
		String chinaMetroUrl = msg.getData().getString("ChinaMetroUrl");
		if (chinaMetroUrl != null) {
			if (chinaMetroUrl.equals("networkerr"))
				Toast.makeText(Setting.this, R.string.networkerr,
						Toast.LENGTH_SHORT).show();
			else if (!chinaMetroUrl.equals("")) {

				Uri chinaMetroUri = Uri.parse(chinaMetroUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, chinaMetroUri);
				startActivity(intent);

			}
		}

		// 检查服务器上是否包含新版本的中国地铁软件
		String apkUrl = msg.getData().getString("downAPK");
		if (apkUrl != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.note)
					.setCancelable(true)
					.setMessage(msgFromWebDownloadApk)
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							})
					.setPositiveButton(
							getResources().getString(R.string.download),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {

									Uri APKUrl = Uri.parse(apkUrl);
									Intent intent = new Intent(
											Intent.ACTION_VIEW, APKUrl);
									startActivity(intent);
								}
							});
			builder.show();
		}
	}

	/***
	 * 其他的Handler
	 * 
	 */
	@Override
	protected void excuteOtherHandler() {
		super.excuteOtherHandler();
		// Codes 0 and 1 come from each download chunk, 2, 3 and -1 from the end of down_file, and
		// 97 and 99 from ExtractFileFromZip.
		downHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!Thread.currentThread().isInterrupted()) {

					switch (msg.what) {
					case 0: // 初始化下载进度条

						downloadPDialog.setMax(100); // 设置进度条最大值
						// 100L widens the product to long, so large byte counts do not overflow
						// int before the division.
						downloadPDialog.setProgress((int) (downLoadFileSize * 100L
								/ fileSize));
						break;

					case 1: // 更新进度条
						downloadPDialog.setProgress((int) (downLoadFileSize * 100L
								/ fileSize));
						break;
					// Completion leads straight into extraction, and the spinner it opens is
					// closed by code 97 or 99.
					case 2: // 下载结束
						Toast.makeText(Setting.this, R.string.completedownzip,
								Toast.LENGTH_LONG).show();
						downloadPDialog.dismiss();

						loadPDialog = new ProgressDialog(Setting.this);
						loadPDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						loadPDialog.setMessage(getResources().getString(
								R.string.loadingnewzip));
						loadPDialog.setCanceledOnTouchOutside(false);
						loadPDialog.setCancelable(false);
						loadPDialog.show();

						new ExtractFileFromZip().start();
						break;

					case 3: // 下载取消
						Toast.makeText(Setting.this, R.string.canceldownzip,
								Toast.LENGTH_SHORT).show();
						break;

					case 97: // 加载离线地图失败
						loadPDialog.dismiss();
						Toast.makeText(Setting.this, R.string.loadingnewziperr,
								Toast.LENGTH_SHORT).show();
						break;

					case 99: // 加载离线数据成功
						loadPDialog.dismiss();
						Toast.makeText(Setting.this, R.string.loadingzipcomplete,
								Toast.LENGTH_SHORT).show();
						break;

					// Any exception in down_file, including an unknown size or a bad URL, ends
					// here.
					case -1:
						downloadPDialog.dismiss();
						Toast.makeText(Setting.this, R.string.downziperr,
								Toast.LENGTH_SHORT).show();
						break;
					}
				}
				super.handleMessage(msg);
			}

		};
	}

	@Override
	protected void initListners() {
		super.initListners();

		// update current city package
		LinearLayout ll = (LinearLayout) findViewById(R.id.updatepackage);
		ll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mPDialog = new ProgressDialog(Setting.this);
				mPDialog.setTitle(R.string.checkingupdate);
				mPDialog.setMessage(getResources().getString(
						R.string.checkingupdatezipfromservrt));
				mPDialog.setCanceledOnTouchOutside(false);
				mPDialog.show();

				new GetLatestZipThread().start();
			}
		});

		// open the app's download page
		LinearLayout llApk = (LinearLayout) findViewById(R.id.apkdownload);
		llApk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				mPDialog = new ProgressDialog(Setting.this);
				mPDialog.setMessage(getResources().getString(
						R.string.retrieving));
				mPDialog.setCanceledOnTouchOutside(false);
				mPDialog.show();

				new GetChinaMetroUrlThread().start();
			}
		});
	}

	/**
	 * This method is called by down_file when downloading file. All messages
	 * will be sent to downHandler
	 * 
	 * @param flag
	 */
	private void sendMsg(int flag) {
		// Assumes downHandler is already assigned; otherwise the call throws.
		Message msg = new Message();
		msg.what = flag;
		downHandler.sendMessage(msg);
	}

	private class GetLatestZipThread extends Thread {
		@Override
		public void run() {

			// Returns an empty string, "networkerr" or a URL built from the server's url and
			// filename fields.
			String updateUrl = getLatestZipUrl();

			Message msg = new Message();

			Bundle bundle = new Bundle();
			// A result ending in ".apk", such as a URL ending "/app.apk", goes under downAPK;
			// everything else, including "" and "networkerr", goes under urlzip.
			if (updateUrl.length() > 5) {
				if (updateUrl
						.substring(updateUrl.length() - 4, updateUrl.length())
						.equals(".apk"))
					bundle.putString("downAPK", updateUrl);
				else
					bundle.putString("urlzip", updateUrl);
			} else
				bundle.putString("urlzip", updateUrl);

			msg.setData(bundle);

			CommonSetting.mHandler.sendMessage(msg);

		}
	}

	private class GetChinaMetroUrlThread extends Thread {
		@Override
		public void run() {

			// The raw result goes under one key, and excuteMyHandler sorts out the empty and
			// "networkerr" cases.
			String chinaMetroUrl = getChinaMetroUrl();

			Message msg = new Message();

			Bundle bundle = new Bundle();

			bundle.putString("ChinaMetroUrl", chinaMetroUrl);

			msg.setData(bundle);

			CommonSetting.mHandler.sendMessage(msg);

		}
	}

	/**
	 * Begin download file from url
	 * 
	 * @param url
	 */
	public void down_file(String url) {
		try {
			URL myURL = new URL(url);
			// Both timeouts are 30 seconds; a stalled read throws IOException and is reported as
			// code -1.
			URLConnection conn = myURL.openConnection();
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			conn.connect();
			InputStream is = conn.getInputStream();
			// getContentLength returns -1 when the server sends no length, which leads to the
			// exception below and code -1.
			this.fileSize = conn.getContentLength();

			if (this.fileSize <= 0)
				throw new RuntimeException("无法获知文件大小 ");

			if (is == null)
				throw new RuntimeException("stream is null");

			// Writes to <data path>/<city_id>.zip, which is the path that ExtractFileFromZip later
			// opens, and first removes any earlier copy.
			File zipPath = new File(CommonUtil.getDataPath(this) + "/"
					+ city_id + ".zip");
			if (zipPath.exists())
				zipPath.delete();

			FileOutputStream fos = new FileOutputStream(
					CommonUtil.getDataPath(this) + "/" + city_id + ".zip");

			// Reads in 1 KB chunks and sends one progress message per chunk, after first sending
			// code 0 so the bar's maximum is set to 100.
			byte buf[] = new byte[1024];
			downLoadFileSize = 0;
			sendMsg(0);
			do {
				int numread = is.read(buf);
				if (numread == -1) {
					break;
				}
				fos.write(buf, 0, numread);
				downLoadFileSize += numread;
				sendMsg(1);

			} while (isThread);
			fos.close();

			// If the flag is still true, the loop ended at end of stream, so the file is complete.
			if (isThread) {
				// 文件下载完成
				sendMsg(2);

			} else {
				sendMsg(3);
			}
			is.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			sendMsg(-1);
		} catch (IOException e) {
			e.printStackTrace();
			sendMsg(-1);
		} catch (Exception e) {
			e.printStackTrace();
			sendMsg(-1);
		}
	}

	/**
	 * 检查最新的最低适用App下的ZIP包
	 * 
	 */
	public String getLatestZipUrl() {
		Resources resources = this.getResources();
		Configuration config = resources.getConfiguration();
		// Locale string such as "zh_CN", used below to pick the comment field.
		String lang = config.locale.toString();
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String imei = tm.getDeviceId();

		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// The query sends the city, the app's max and min version joined by a dot, the local data
		// version, and the device ID.
		String sURL = "http://api.updates.example:/android/updateinfo/?city="
				+ city_id + "&lav=" + CommonUtil.getMaxAppVersion(this) + "."
				+ CommonUtil.getMinAppVersion(this);
		sURL = sURL + "&ldv=" + city.getLocalVersion();
		sURL = sURL + "&did=" + imei;

		HttpGet httpGet = new HttpGet(sURL);
		StringBuilder sb = new StringBuilder();
		try {
			// The 3-second connect and read timeouts apply to this client's params before execute.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			HttpResponse response = client.execute(httpGet);

			// A non-200 status or a protocol error is reported the same way as "up to date" (an
			// empty string); only I/O errors become "networkerr".
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");

				int b;
				while ((b = stream.read()) != -1) {
					sb.append((char) b);
				}
			} else {
				return "";
			}
		} catch (ClientProtocolException e) {
			return "";
		} catch (IOException e) {
			return "networkerr";
		}

		try {
			JSONObject jsonObj = new JSONObject(sb.toString());
			// The download URL is the url field followed by the filename field.
			String result = jsonObj.getString("url")
					+ jsonObj.getString("filename");

			// A file name equal to <city_id>.zip means a data update to compare by version; any
			// other file name is treated as an app offer.
			if (jsonObj.getString("filename").equals(city_id + ".zip")) {
				String version = jsonObj.getString("ver");
				// The server version is stored before the comparison, so it is updated even when
				// no download follows.
				city.setServerVersion(version);
				// Expects "M.NN" with a one-digit major; a minor whose second character is "0" is
				// cut to its first character, so "2.10" becomes major 2 and minor 1.
				String ver = version.substring(0, 1);
				String subVer = version.substring(2);

				if (subVer.substring(1).equals("0"))
					subVer = subVer.substring(0, 1);

				String localZipVer = city.getLocalVersion();
				// Worked case: server "2.15" against local "2.1" gives an equal major and 15 > 1,
				// so the URL is returned; server "2.10" gives 1 <= 1, so the result is "".
				if (Integer.parseInt(ver) < Integer.parseInt(localZipVer
						.substring(0, 1))) {
					return "";
				} else if (Integer.parseInt(ver) == Integer
						.parseInt(localZipVer.substring(0, 1))) {
					if (Integer.parseInt(subVer) <= Integer
							.parseInt(localZipVer.substring(2))) {
						return "";
					}
				}
			} else {

				if (lang.startsWith("zh_CN"))
					msgFromWebDownloadApk = jsonObj.getString("comment");
				else if (lang.startsWith("zh_TW"))
					msgFromWebDownloadApk = jsonObj.getString("commentzht");
				else if (lang.startsWith("en"))
					msgFromWebDownloadApk = jsonObj.getString("commenten");
			}

			return result;
		} catch (JSONException e) {
			return "";
		}

	}

	/**
	 * 获取服务器上中国地铁软件的下载地址
	 * 
	 */
	private String getChinaMetroUrl() {

		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		// Fixed query for city 999; only the url field of the reply is returned.
		String sURL = "http://api.updates.example:/android/updateapk/?city=999";

		HttpGet httpGet = new HttpGet(sURL);
		StringBuilder sb = new StringBuilder();
		try {
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			HttpResponse response = client.execute(httpGet);

			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");

				int b;
				while ((b = stream.read()) != -1) {
					sb.append((char) b);
				}
			} else {
				return "";
			}
		} catch (ClientProtocolException e) {
			return "";
		} catch (IOException e) {
			return "networkerr";
		}

		try {
			JSONObject jsonObj = new JSONObject(sb.toString());
			return jsonObj.getString("url");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Clears the city's data folder and the cache folder, extracts <city_id>.zip, then extracts
	 * the nested <city_id>_b.zip with the last flag true; version bookkeeping runs only when both
	 * extractions return a positive result.
	 */
	private class ExtractFileFromZip extends Thread {

		@Override
		public void run() {
			// Gives this worker thread a Looper; quitSafely followed by loop lets loop return
			// after queued messages instead of blocking the thread.
			Looper.prepare();
			Message msg = new Message();

			CommonUtil.deleteDir(new File(CommonUtil.getDataPath(Setting.this)
					+ "/" + city_id));
			CommonUtil.deleteDir(new File(
					CommonUtil.getCachePath(Setting.this)));

			int resultCityId = CommonUtil.extractZipFile(CommonUtil
					.getDataPath(Setting.this) + "/" + city_id + ".zip",
					city_id, Setting.this, false);

			int resultCityId_b = 0;
			if (resultCityId > 0)
				resultCityId_b = CommonUtil.extractZipFile(CommonUtil
						.getDataPath(Setting.this) + "/" + city_id + "/"
						+ city_id + "_b.zip", city_id, Setting.this, true);

			if (resultCityId_b > 0) {
				isDownZip = false;
				city.setLocalVersion(city.getServerVersion());
				DBAdapter db = DBAdapter.getSingleton(Setting.this);
				db.open("city");
				// The version string is stored as a float, so "2.1" is saved as 2.1.
				db.upDateCityVerInfo(city_id, Float.valueOf(city.getLocalVersion()));
				db.close();
				msg.what = 99;
				downHandler.sendMessage(msg);
			} else {
				msg.what = 97;
				downHandler.sendMessage(msg);
			}

			Looper.myLooper().quitSafely(); // 处理完已排队的消息后结束线程
			Looper.loop();
		}

	}

	private class DownloadZipFromWeb extends Thread {

		@Override
		public void run() {
			// Reads downUrlZip, which excuteMyHandler sets before starting this thread.
			down_file(downUrlZip); // download the new zip package
		}
	}

}
