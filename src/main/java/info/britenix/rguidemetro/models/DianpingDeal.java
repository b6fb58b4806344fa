/*
 * Holds one deal read from a JSON object string, plus what is attached to it later: its station,
 * the list row view showing it, the downloaded picture and that download's state. The fields are
 * read in order, and the first missing or mistyped key stops the parse. Fields read before that
 * key keep their values, the title becomes "progress", and the rest stay null or 0. For example,
 * JSON without "distance" keeps deal_id through deal_url but still yields the "progress" title.
 */
package info.britenix.rguidemetro.models;

import android.graphics.Bitmap;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One deal of the deals service. A string that doesn't parse gives the loading placeholder, whose
 * title is "progress".
 */
public class DianpingDeal {
	private String mDealID;
	private String mTitle;
	private String mDescription;
	private String mPrice;
	private String mImageUrl;
	private String mDealUrl;
	private int mDistance;
	private int mVendorid;
	private String mVendorname;
	private Station mStation;
	private View mListitemView;
	private Bitmap mDealimage;
	// 0 before loading, -1 while loading, -2 failed, 1 loaded
	private int mDownloadImageState = 0;

	public DianpingDeal(String json) {
		try {
			JSONObject jo = new JSONObject(json);
			mDealID = jo.getString("deal_id");
			mTitle = jo.getString("title");
			mDescription = jo.getString("description");
			mPrice = jo.getString("current_price");
			mImageUrl = jo.getString("image_url");
			mDealUrl = jo.getString("deal_url");
			mDistance = jo.getInt("distance");
			// Only the first business is read; an empty "businesses" array throws here and so
			// gives the placeholder.
			JSONObject business = jo.getJSONArray("businesses").getJSONObject(0);
			mVendorid = business.getInt("id");
			mVendorname = business.getString("name");
		} catch (JSONException e) {
			// This overwrites any title already parsed, so a deal that fails late still counts as
			// the placeholder.
			mTitle = "progress";
		}
	}

	public String getDealID() {
		return mDealID;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * Null for a placeholder whose parse failed before "deal_url", which openDealUrl checks for.
	 */
	public String getDealUrl() {
		return mDealUrl;
	}

	public int getDistance() {
		return mDistance;
	}

	public int getVendorid() {
		return mVendorid;
	}

	public String getVendorname() {
		return mVendorname;
	}

	public Station getStation() {
		return mStation;
	}

	public void setStation(Station station) {
		mStation = station;
	}

	public View getListitemView() {
		return mListitemView;
	}

	public void setListitemView(View listitemView) {
		mListitemView = listitemView;
	}

	public Bitmap getDealimage() {
		return mDealimage;
	}

	public void setDealimage(Bitmap dealimage) {
		mDealimage = dealimage;
	}

	public int getDownloadImageState() {
		return mDownloadImageState;
	}

	/**
	 * DianpingDealManager sets -1 for every deal before its picture thread starts, then 1 or -2 as
	 * each picture arrives.
	 */
	public void setDownloadImageState(int state) {
		mDownloadImageState = state;
	}
}
