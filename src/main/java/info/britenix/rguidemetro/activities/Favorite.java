/*
 * Shows the favourites kept for one city in three tabs (stations, routes and tips), each read from
 * its own preferences store named by kind and city_id. onCreate reads the coordinates and city
 * from the starting intent, initFav parses all three stores into lists and shows the stations
 * first, and each tab button swaps a fresh adapter into the one list view. A long press on a row
 * asks for confirmation, then removes the key from its store and the row from its list, keeping
 * the two in step. Public methods open a station map or a route on the metro map, share a
 * favourite's text, and send a like for a tip on a worker thread whose result comes back through a
 * handler.
 */
package info.britenix.rguidemetro.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.adapters.CommentAdapter;
import info.britenix.rguidemetro.adapters.FavoriteRoutesAdapter;
import info.britenix.rguidemetro.adapters.StationAutoCompleteAdapter;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;

public class Favorite extends ListActivity {

	private StationManager	mSM;

	/**
	 * Each list stays null when its store is empty, and is then handed to its adapter as null.
	 */
	private ArrayList<Station>				stationsList;
	/**
	 * Each route row reads "name - name_id-id", so the two station IDs can be split back out of
	 * the part after the underscore.
	 */
	private ArrayList<String>				routesList;
	private ArrayList<String>				strategyList;
	private StationAutoCompleteAdapter	stationAdapter;
	private FavoriteRoutesAdapter			routesAdapter;
	private CommentAdapter					commentAdapter;

	private Context						context;
	private Button							btnStation;
	private Button							btnRoute;
	private Button							btnStrategy;
	/**
	 * Chooses which city's favourite stores are read and written, and is sent on to the station
	 * map.
	 */
	private int								city_id;
	private Vibrator						vibrator;

	/**
	 * The coordinates are used only when sharing a favourite.
	 */
	private double							mdLatitude;
	private double							mdLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorite);

		context = this;

		mSM = StationManager.getSingleton();

		Bundle extras = getIntent().getExtras();
		mdLatitude = extras.getDouble("latitude");
		mdLongitude =  extras.getDouble("longitude");
		// city_id must be read before initFav, since every store name ends with it; the starting
		// intent is expected to carry these extras.
		city_id =  extras.getInt("city_id");

		// initFav already shows the station list, matching the tab highlighted at the end of
		// onCreate.
		initFav();

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		btnStation = (Button) findViewById(R.id.station);
		btnStation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setButtonImg(1);
				showStationsListView();
			}
		});

		btnRoute = (Button) findViewById(R.id.route);
		btnRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setButtonImg(2);
				showRoutesListView();
			}
		});

		btnStrategy = (Button) findViewById(R.id.strategy);
		btnStrategy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setButtonImg(3);
				showStrategyListView();
			}
		});
		
		setButtonImg(1);
	}

	/**
	 * Rebuilds all three lists by parsing the text form of each store's map rather than reading
	 * its keys, so each parse depends on how the map prints.
	 */
	private void initFav() {
		SharedPreferences sp_fav_Station = getSharedPreferences("favorite_Station_" + 
				city_id, Context.MODE_PRIVATE);
		String sp_Station = sp_fav_Station.getAll().toString();
		
		// A printed empty map is "{}", two characters, so a longer text means at least one entry.
		if(sp_Station.length() >2){
			stationsList = new ArrayList<Station>();
			
			// Stripping the leading "{" and the trailing "=}" and splitting on "=, " yields the
			// keys: "{12=, 34=}" becomes "12=, 34", then 12 and 34.
			String[] keys = sp_Station.substring(1,
					sp_Station.length() - 2).split("=, ");
			for (int i = 0; i < keys.length; i++) {
				
				mSM.getAllStationNameContains(mSM.getStationByID(keys[i]).getName(context),context);
				
				stationsList.add(mSM.getStationByID(keys[i]));
			}
		}
		
		SharedPreferences sp_fav_Route = getSharedPreferences("favorite_Route_" + 
				city_id, Context.MODE_PRIVATE);
		String sp_Route = sp_fav_Route.getAll().toString();
		
		if(sp_Route.length() >2){
			routesList = new ArrayList<String>();
			
			// A route key is "from_to"; key 12_34 becomes a row like "NameA - NameB_12-34", with
			// names looked up by ID.
			String[] keys = sp_Route.substring(1,
					sp_Route.length() - 2).split("=, ");
			for (int i = 0; i < keys.length; i++) {
				routesList.add(mSM.getStationByID(keys[i].split("_")[0]).getName(context) + " - " +
						mSM.getStationByID(keys[i].split("_")[1]).getName(context) + "_" +
						keys[i].split("_")[0] + "-" + 
						keys[i].split("_")[1]);
			}
		}
		
		SharedPreferences sp_fav_Strategy = getSharedPreferences("favorite_Strategy_" + 
				city_id, Context.MODE_PRIVATE);
		String sp_Strategy = sp_fav_Strategy.getAll().toString();
		
		if(sp_Strategy.length() >2){
			strategyList = new ArrayList<String>();
			
			// Only the braces are stripped here, and the text is split on "##", the prefix that
			// tip keys carry when they are deleted.
			String[] keys = sp_Strategy.substring(1,
					sp_Strategy.length() - 1).split("##");
			for (int i = 0; i < keys.length; i++) {
				// Pieces of two characters or fewer are dropped, such as the empty piece before a
				// leading "##".
				if(keys[i].length()> 2){
					strategyList.add(keys[i]); 
				}
			}
		}

		showStationsListView();
	}

	/**
	 * Builds a new adapter on each call, so switching tabs always shows the current list contents.
	 */
	private void showStationsListView() {
		stationAdapter = new StationAutoCompleteAdapter(context, stationsList,
				mSM);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(stationAdapter);
		// The same list view is reused for all tabs, so each show method replaces the long-press
		// handler set by the last one.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {

				// The row's tag supplies the station ID used as its store key.
				final Station itemStation = (Station) view.getTag();
				vibrator.vibrate(80);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Favorite.this);
				builder.setTitle(
						getResources().getString(R.string.deletefavourite))
						.setCancelable(true).setNegativeButton(
								"Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										
										SharedPreferences sp_fav = getSharedPreferences("favorite_Station_" + 
												city_id, Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sp_fav.edit();
										editor.remove(itemStation.getStationID());
										editor.commit();

										// The pref is committed before the row is removed. The
										// list position must still match the adapter's order.
										stationsList.remove(position);
										stationAdapter.notifyDataSetChanged();
									}
								});

				builder.show();

				// Returning false tells the list the long press was not consumed.
				return false;
			}
		});
	}

	private void showRoutesListView() {
		routesAdapter = new FavoriteRoutesAdapter(context, routesList);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(routesAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, final long id) {

				// The row tag holds the route row text; its part after "_" gives the "from-to"
				// IDs.
				final String itemString = (String) view.getTag();
				vibrator.vibrate(80);

				// The row id is used as the list index, so this adapter's ids must equal row
				// positions.
				final int n = (int) id;
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Favorite.this);
				builder.setTitle(
						getResources().getString(R.string.deletefavourite))
						.setCancelable(true).setNegativeButton(
								"Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {

										SharedPreferences sp_fav = getSharedPreferences("favorite_Route_" + 
												city_id, Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sp_fav.edit();
										// For row "NameA - NameB_12-34" this rebuilds the stored
										// key 12_34.
										editor.remove(itemString.split("_")[1].split("-")[0] + "_" + 
												itemString.split("_")[1].split("-")[1]);
										editor.commit();
										
										routesList.remove(n);
										routesAdapter.notifyDataSetChanged();
									}
								});
				builder.show();

				return false;
			}
		});
	}

	private void showStrategyListView() {
		commentAdapter = new CommentAdapter(context, strategyList,city_id);
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(commentAdapter);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, final long id) {

				final String itemString = (String) view.getTag();
				// The notice row shown when no tip is kept has no tag and nothing to delete.
				if (itemString == null) {
					return false;
				}
				vibrator.vibrate(80);

				// As with routes, the row id serves as the index into strategyList.
				final int n = (int) id;
				
				AlertDialog.Builder builder = new AlertDialog.Builder(
						Favorite.this);
				builder.setTitle(
						getResources().getString(R.string.deletefavourite))
						.setCancelable(true).setNegativeButton(
								"Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										
										dialog.dismiss();
									}
								}).setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										
										SharedPreferences sp_fav = getSharedPreferences("favorite_Strategy_" + 
												city_id, Context.MODE_PRIVATE);
										SharedPreferences.Editor editor = sp_fav.edit();
										// Tip keys are stored with a "##" prefix ahead of the
										// row's tag text.
										editor.remove("##" + itemString);
										editor.commit();
										
										strategyList.remove(n);
										commentAdapter.notifyDataSetChanged();
									}
								});
				
				builder.show();

				return false;
			}
		});
		
	}
	
	/**
	 * Removes a tip row by index and redraws; commentAdapter exists only after the tips tab has
	 * been shown, and the store is left as it is.
	 */
	public void delStrategyList(int n) {
		strategyList.remove(n);
		commentAdapter.notifyDataSetChanged();
	}

	/**
	 * Tab 1 is stations, 2 is routes, and any other value is tips; the "_dowm" background marks
	 * the chosen tab and the other two get "_up".
	 */
	private void setButtonImg(int whichSelect) {
		switch (whichSelect) {
		case 1:
			btnStation
					.setBackgroundResource(R.drawable.bt_station_info_dowm);
			btnRoute.setBackgroundResource(R.drawable.bt_station_info_up);
			btnStrategy.setBackgroundResource(R.drawable.bt_station_info_up);
			break;
		case 2:
			btnStation.setBackgroundResource(R.drawable.bt_station_info_up);
			btnRoute
					.setBackgroundResource(R.drawable.bt_station_info_dowm);
			btnStrategy.setBackgroundResource(R.drawable.bt_station_info_up);
			break;
		default:
			btnStation.setBackgroundResource(R.drawable.bt_station_info_up);
			btnRoute
					.setBackgroundResource(R.drawable.bt_station_info_up);
			btnStrategy.setBackgroundResource(R.drawable.bt_station_info_dowm);
			break;
		}
	}
	
	/**
	 * Analytics sessions are opened here and closed in onStop, so each visible spell is one
	 * session, and the page event is logged each time the screen starts.
	 */
	protected void onStart()
    {
       super.onStart();
       FlurryAgent.onStartSession(this);
       FlurryAgent.logEvent("收藏页面");
    }

    protected void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void openStationMap(Station station) {
		openStationMapActivity(station.getStationID());
	}
	
	/**
	 * Loads the route on the shared metro map activity and closes this screen to return to it; for
	 * "NameA - NameB_12-34" the route runs from 12 to 34.
	 */
	public void openMetroMap(String route) {
		// The map is flagged for update before the route is loaded.
		ActivityFactory.metroMap.isUpDataMap(true);
		ActivityFactory.metroMap.loadRoute(route.split("_")[1].split("-")[0], 
				route.split("_")[1].split("-")[1]);
		Favorite.this.finish();
	}
	
	/**
	 * Passes the station ID and the city so the station map can resolve the station for the right
	 * city.
	 */
	public void openStationMapActivity(String stationID) {
		Intent intent = new Intent();
		intent.setClass(Favorite.this, StationMapActivity.class);

		Bundle bundle = new Bundle();
		bundle.putString("stationid", stationID);
		bundle.putInt("city_id", city_id);
		intent.putExtras(bundle);
		
		startActivity(intent);
	}

	// Message 2 means a kept tip's like went through.
	private final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 2) {
				Toast.makeText(Favorite.this, R.string.upcommentdone, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * The like is sent off the main thread; the result is reported back through mHandler.
	 */
	public void upComment(final String sCommentID) {
		new Thread() {
			public void run() {
				StationMapActivity.upComment(sCommentID, mHandler);
			}
		}.start();
	}

	/**
	 * getStationByID is expected to find the ID; its result is used without a check.
	 */
	public String getStationNameById(String id) {
		return mSM.getStationByID(id).getName(context);
	}
	
	public void shareFavTo(String strFav){
        Intent intent = new Intent(this, ShareToAllActivity.class);

        Bundle bundle = new Bundle();
        // The coordinates are sent as text, though they were received as doubles.
        bundle.putString("latitude", String
                .valueOf(mdLatitude));
        bundle.putString("longitude", String
                .valueOf(mdLongitude));
        // The shared text is the favourite followed by two spaces and the app's message string.
        bundle.putString("content", strFav + "  " + getResources().getString(
        		R.string.msginfo));
        intent.putExtras(bundle);

        startActivity(intent);
	}
}
