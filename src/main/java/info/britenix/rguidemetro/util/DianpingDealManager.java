package info.britenix.rguidemetro.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import info.britenix.rguidemetro.activities.StationMapActivity;
import info.britenix.rguidemetro.models.DianpingDeal;
import info.britenix.rguidemetro.models.Station;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the deals around stations from the deals service and keeps them by station id.
 */
public class DianpingDealManager {
	private static DianpingDealManager dealManager = null;
	private Context mContext;
	private boolean mbPresentToUI = false;
	private Handler mUIHandler = new Handler(Looper.getMainLooper());
	// loaded deals and the last page fetched, by station id
	private Hashtable<String, ArrayList<DianpingDeal>> mDeals = new Hashtable<String, ArrayList<DianpingDeal>>();
	private Hashtable<String, Integer> mPages = new Hashtable<String, Integer>();
	// stations whose first page is being loaded
	private Set<String> mLoading = Collections.synchronizedSet(new HashSet<String>());

	private DianpingDealManager() {
	}

	public static DianpingDealManager getSingleton() {
		if (dealManager == null) {
			dealManager = new DianpingDealManager();
		}
		return dealManager;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void setPresentToUI(boolean presentToUI) {
		mbPresentToUI = presentToUI;
	}

	/**
	 * The station's deals once loaded; before that a new empty list, and the load starts in the
	 * background.
	 */
	public ArrayList<DianpingDeal> getDealsOfStation(Station station) {
		ArrayList<DianpingDeal> deals = mDeals.get(station.getStationID());
		if (deals != null) {
			return deals;
		}
		if (mLoading.add(station.getStationID())) {
			new GetDealsThread(station).start();
		}
		return new ArrayList<DianpingDeal>();
	}

	/**
	 * Fetches the station's next page (call it off the UI thread) and returns the deals not held
	 * yet. The caller appends them to the station's list.
	 */
	public ArrayList<DianpingDeal> getStationDianpingDeals(Station station) {
		ArrayList<DianpingDeal> result = new ArrayList<DianpingDeal>();
		ArrayList<DianpingDeal> held = mDeals.get(station.getStationID());
		if (held == null) {
			return result;
		}
		int page = mPages.get(station.getStationID()) + 1;
		ArrayList<DianpingDeal> deals = fetchDeals(station, page);
		if (deals == null || deals.size() == 0) {
			return result;
		}
		mPages.put(station.getStationID(), page);
		for (DianpingDeal deal : deals) {
			boolean isHeld = false;
			for (DianpingDeal h : held) {
				if (deal.getDealID().equals(h.getDealID())) {
					isHeld = true;
				}
			}
			if (!isHeld) {
				result.add(deal);
			}
		}
		loadImages(result);
		return result;
	}

	public void openDealUrl(DianpingDeal deal) {
		// the loading row has no page
		if (deal.getDealUrl() == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deal.getDealUrl()));
		if (!(mContext instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mContext.startActivity(intent);
	}

	/**
	 * Drops a trailing branch name in parentheses, ASCII or full-width:
	 * "Noodle House (People's Square)" gives "Noodle House".
	 */
	public static String RemoveBranchName(String name) {
		String s = name.replaceFirst("[(\uFF08][^()\uFF08\uFF09]*[)\uFF09]\\s*$", "");
		return s.equals(name) ? name : s.trim();
	}

	/** One page of deals around the station, or null when the fetch fails. */
	private ArrayList<DianpingDeal> fetchDeals(Station station, int page) {
		String sURL = "http://api.dianping.example/v1/deal/find_deals?appkey=YOUR_APP_KEY&latitude=%lat&longitude=%lng&radius=1000&page=%page&limit=5";
		sURL = sURL.replace("%lat", station.getLatitude()+"");
		sURL = sURL.replace("%lng", station.getLongitude()+"");
		sURL = sURL.replace("%page", page+"");
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, 3000);
		HttpConnectionParams.setSoTimeout(params, 3000);
		try {
			HttpResponse response = client.execute(new HttpGet(sURL));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jsonObj = new JSONObject(EntityUtils.toString(response.getEntity(), "utf-8"));
				JSONArray jsonDeals = jsonObj.getJSONArray("deals");
				ArrayList<DianpingDeal> result = new ArrayList<DianpingDeal>();
				for (int i = 0; i < jsonDeals.length(); i++) {
					DianpingDeal deal = new DianpingDeal(jsonDeals.getJSONObject(i).toString());
					deal.setStation(station);
					result.add(deal);
				}
				return result;
			}
		} catch (IOException e) {
		} catch (JSONException e) {
		}
		return null;
	}

	/** Loads the deals' pictures in the background, calling back for each. */
	private void loadImages(final ArrayList<DianpingDeal> deals) {
		for (DianpingDeal deal : deals) {
			deal.setDownloadImageState(-1);
		}
		new Thread() {
			@Override
			public void run() {
				for (DianpingDeal deal : deals) {
					Bitmap img = null;
					try {
						InputStream in = new URL(deal.getImageUrl()).openStream();
						img = BitmapFactory.decodeStream(in);
						in.close();
					} catch (IOException e) {
					}
					deal.setDealimage(img);
					deal.setDownloadImageState(img != null ? 1 : -2);
					callBack(deal);
				}
			}
		}.start();
	}

	/** Calls StationMapActivity.fillDeals(deal) on the UI thread while presentToUI is on. */
	private void callBack(final DianpingDeal deal) {
		mUIHandler.post(new Runnable() {
			public void run() {
				if (mbPresentToUI && mContext instanceof StationMapActivity) {
					((StationMapActivity) mContext).fillDeals(deal);
				}
			}
		});
	}

	/**
	 * Loads the station's first page, trying up to three times. A try that fails or finds no
	 * deals raises the station's tryGetDealCount, so the loading row shows R.string.dealneterr
	 * after the third.
	 */
	private class GetDealsThread extends Thread {
		private Station mStation;

		public GetDealsThread(Station station) {
			mStation = station;
		}

		@Override
		public void run() {
			ArrayList<DianpingDeal> deals = null;
			for (int i = 0; i < 3 && deals == null; i++) {
				deals = fetchDeals(mStation, 1);
				if (deals == null || deals.size() == 0) {
					deals = null;
					mStation.setTryGetDealCount(mStation.getTryGetDealCount() + 1);
					callBack(null);
				}
			}
			if (deals != null) {
				mPages.put(mStation.getStationID(), 1);
				mDeals.put(mStation.getStationID(), deals);
				// the activity finds the loaded list through getDealsOfStation
				callBack(deals.get(0));
				loadImages(deals);
			}
			mLoading.remove(mStation.getStationID());
		}
	}
}
