/*
 * Launch screen. It loads the saved user info, hands this context to the shared DownloadManager
 * and reads the city records kept on disk. If one has data, it goes straight to the map, and no
 * list, Handler or thread is set up. Otherwise a worker thread fetches the server's city list, and
 * its results come back as messages to a UI-thread Handler that fills the list, shows progress and
 * opens a finished city. Opening a city loads its stations into the shared StationManager before
 * the metro map starts, then closes this screen.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.models.City;
import info.britenix.rguidemetro.util.DownloadManager;
import info.britenix.rguidemetro.util.StationManager;
import info.britenix.rguidemetro.util.UserInfoManager;

import java.util.ArrayList;

/**
 * The launcher. Opens a city whose data is on disk; otherwise lists the server's cities and
 * downloads the one tapped.
 */
public class BriteNixLoading extends Activity {

	private DownloadManager mDM;
	private TextView mStatus;
	private ListView mCityList;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		mStatus = (TextView) findViewById(R.id.tvStatus);
		mCityList = (ListView) findViewById(R.id.lvCities);

		UserInfoManager.getSingleton().loadUserInfo(this);
		mDM = DownloadManager.getSingleton();
		mDM.setContext(this);
		mDM.parseLocalCityData(this, "city");

		// a local version above 0 means the city's data is on disk
		for (int i = 0; i < mDM.size(); i++) {
			// The local version is a string and is parsed as a float: "1.5" opens the city, while
			// "0" moves on to the next record. A non-numeric string would throw
			// NumberFormatException.
			if (Float.valueOf(mDM.get(i).getLocalVersion()) > 0) {
				openCity(mDM.get(i));
				// Returning here skips the Handler, list and download setup below, so the first
				// city with data always wins.
				return;
			}
		}

		// 0: city list fetched; 1: download progress; 2: city downloaded; 99, 101: network error
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					ArrayList<String> names = new ArrayList<String>();
					for (int i = 0; i < mDM.size(); i++) {
						names.add(mDM.get(i).getCityName(BriteNixLoading.this));
					}
					mCityList.setAdapter(new ArrayAdapter<String>(BriteNixLoading.this,
							android.R.layout.simple_list_item_1, names));
					mStatus.setText(R.string.choosecity);
					break;
				case 1:
					// Every city in phase 1 writes the same status line, so with two downloads at
					// once the later one in the list is what stays shown.
					for (int i = 0; i < mDM.size(); i++) {
						City city = mDM.get(i);
						if (city.getDownloadingPhase() == 1) {
							mStatus.setText(city.getCityName(BriteNixLoading.this) + " "
									+ city.getDownloadProgess() + "%");
						}
					}
					break;
				case 2:
					City city = mDM.getCityDownloaded();
					// The screen may already be closing when this message arrives, and a second
					// openCity would start another map screen.
					if (city != null && !isFinishing()) {
						openCity(city);
					}
					break;
				case 99:
				case 101:
					mStatus.setText(R.string.networkerr);
					break;
				}
			}
		};

		mCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				City city = mDM.get(position);
				// skip a city already queued (0) or downloading (1)
				if (city.getDownloadingPhase() != 0 && city.getDownloadingPhase() != 1) {
					// The city is marked queued (0) before startDownloading, so a second tap
					// during the start is ignored by the check above.
					city.setDownloading(0);
					city.setProgressVisible(true);
					// The Handler is registered before the download starts, so the first progress
					// message reaches this screen.
					mDM.setCityHandler(mHandler);
					mDM.startDownloading(BriteNixLoading.this);
				}
			}
		});

		mStatus.setText(R.string.loadingcitylist);
		new Thread() {
			@Override
			public void run() {
				int result = mDM.downloadParseCityList(BriteNixLoading.this);
				// Any result of 0 or below is reported as the network error 99.
				mHandler.sendEmptyMessage(result > 0 ? 0 : 99);
			}
		}.start();
	}

	/**
	 * Loads the city's stations, opens the metro map and closes the loading screen.
	 */
	private void openCity(City city) {
		StationManager sm = StationManager.getSingleton();
		sm.setContext(this);
		// Stations are loaded before the map starts because MetroMapActivity reads the
		// StationManager in its onCreate.
		sm.loadAllStations(String.valueOf(city.getCityID()), this);
		startActivity(new Intent(this, MetroMapActivity.class));
		// Finishing keeps Back on the map from returning to the loading screen.
		finish();
	}
}
