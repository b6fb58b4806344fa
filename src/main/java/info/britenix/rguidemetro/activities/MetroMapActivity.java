/*
 * Shows the current city's map picture from the data folder. It registers itself in
 * ActivityFactory so the route search screen can call loadRoute on it. A tap is mapped back to
 * picture pixels and opens the nearest station. loadRoute runs findRoute over StationManager's
 * lines and fills the route panel under the map. isUpData defers re-reading the picture until the
 * next loadRoute or onResume. Save route stores the last pair that had a route in per-city
 * preferences.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.models.Line;
import info.britenix.rguidemetro.models.LineStation;
import info.britenix.rguidemetro.models.Route;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The city's metro map, opened by the loading screen: a tap opens the nearest station, and a
 * searched route is listed under the map.
 */
public class MetroMapActivity extends Activity {

	private StationManager mSM;
	private ImageView ivMap;
	/**
	 * True means the picture on disk has changed and must be decoded again before it is next
	 * shown.
	 */
	private boolean isUpData = false;
	/**
	 * msFromID and msToID are set only when loadRoute finds a route. A failed search leaves the
	 * previous pair in place for Save route.
	 */
	private String msFromID;
	private String msToID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.metromap);
		ActivityFactory.metroMap = this;
		mSM = StationManager.getSingleton();

		ivMap = (ImageView) findViewById(R.id.ivMetroMap);
		loadMap();
		ivMap.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// view pixels back to picture pixels
					float[] pt = { event.getX(), event.getY() };
					Matrix inverse = new Matrix();
					// The image matrix maps picture pixels to view pixels, so its inverse maps a
					// touch back. With a plain scale of 2, a touch at (100, 50) becomes (50, 25).
					ivMap.getImageMatrix().invert(inverse);
					inverse.mapPoints(pt);
					Station station = getNearestStation(pt[0], pt[1]);
					if (station != null)
						openStationMap(station);
				}
				// Consuming every event, ACTION_DOWN included, is what lets the view receive the
				// later ACTION_UP.
				return true;
			}
		});

		Button btnRouteSearch = (Button) findViewById(R.id.btnRouteSearch);
		btnRouteSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MetroMapActivity.this, SearchStarAndEndActivity.class));
			}
		});

		Button btnFavorite = (Button) findViewById(R.id.btnFavorite);
		btnFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MetroMapActivity.this, Favorite.class);
				Bundle bundle = new Bundle();
				bundle.putInt("city_id", mSM.getCityID());
				// Zero coordinates are sent because the map screen has no location of its own.
				bundle.putDouble("latitude", 0);
				bundle.putDouble("longitude", 0);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});

		Button btnSetting = (Button) findViewById(R.id.btnSetting);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MetroMapActivity.this, Setting.class));
			}
		});

		Button btnSaveRoute = (Button) findViewById(R.id.btnSaveRoute);
		btnSaveRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Favorite reads the keys "fromID_toID"; the values stay empty.
				SharedPreferences sp_fav = getSharedPreferences("favorite_Route_" +
						mSM.getCityID(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp_fav.edit();
				editor.putString(msFromID + "_" + msToID, "");
				editor.commit();
				Toast.makeText(MetroMapActivity.this, R.string.routesaved, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (isUpData)
			loadMap();
	}

	private void loadMap() {
		String id = String.valueOf(mSM.getCityID());
		// For city ID 3 this reads <data>/3/3_b/route_map_0.png. decodeFile returns null for a
		// missing file, which clears the picture.
		ivMap.setImageBitmap(BitmapFactory.decodeFile(CommonUtil.getDataPath(this) + "/" + id
				+ "/" + id + "_b/route_map_0.png"));
		isUpData = false;
	}

	/** Marks the map picture to be read again at the next loadRoute or onResume. */
	public void isUpDataMap(boolean isUpData) {
		this.isUpData = isUpData;
	}

	public void loadRoute(String fromStationID, String toStationID) {
		if (isUpData)
			loadMap();

		LinearLayout layoutRoute = (LinearLayout) findViewById(R.id.layoutRoute);
		ArrayList<Route> steps = findRoute(fromStationID, toStationID);
		// A missing route hides the whole panel instead of leaving an older route on screen.
		if (steps == null) {
			layoutRoute.setVisibility(View.GONE);
			Toast.makeText(this, R.string.noroute, Toast.LENGTH_SHORT).show();
			return;
		}
		msFromID = fromStationID;
		msToID = toStationID;

		ArrayList<String> rows = new ArrayList<String>();
		for (int i = 0; i < steps.size(); i++)
			rows.add(steps.get(i).getStaName() + ": " + steps.get(i).getAction());
		ListView lvRoute = (ListView) findViewById(R.id.lvRoute);
		lvRoute.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
		TextView tvSummary = (TextView) findViewById(R.id.tvRouteSummary);
		// Every step holds the same total and interchange, so the first step stands for the route.
		tvSummary.setText(getString(R.string.routesummary, steps.get(0).getTotal(),
				steps.get(0).getInterchange()));
		layoutRoute.setVisibility(View.VISIBLE);
	}

	/**
	 * Breadth-first search over (station, line) states: each ride to a LineStation's next stop
	 * counts one stop, and riding another line than the one arrived on counts one change.
	 * Returns the steps (board, each change, arrive) of the route with the fewest stops, then the
	 * fewest changes, each step's total holding the stops and interchange the changes; null when
	 * no line joins the stations or they are the same.
	 */
	public ArrayList<Route> findRoute(String fromID, String toID) {
		// A search from a station to itself is reported as no route.
		if (fromID.equals(toID))
			return null;

		// departures from each station
		HashMap<String, ArrayList<LineStation>> departures = new HashMap<String, ArrayList<LineStation>>();
		for (int i = 0; i < mSM.size(); i++) {
			Line line = mSM.get(i);
			for (int j = 0; j < line.size(); j++) {
				LineStation ls = line.get(j);
				// A LineStation whose next station ID is "0" has no onward ride, so it gives no
				// departure.
				if (ls.getNextStaID().equals("0"))
					continue;
				if (!departures.containsKey(ls.getStationID()))
					departures.put(ls.getStationID(), new ArrayList<LineStation>());
				departures.get(ls.getStationID()).add(ls);
			}
		}

		// A state is "stationID#lineID"; the start has no line yet. All rides count one stop, so
		// states come off the queue layer by layer, and a state's changes are final before it does.
		HashMap<String, Integer> stops = new HashMap<String, Integer>();
		HashMap<String, Integer> changes = new HashMap<String, Integer>();
		HashMap<String, String> prevState = new HashMap<String, String>();
		HashMap<String, LineStation> rideTo = new HashMap<String, LineStation>();
		ArrayList<String> queue = new ArrayList<String>();
		String start = fromID + "#";
		stops.put(start, 0);
		changes.put(start, 0);
		queue.add(start);
		String best = null;
		for (int q = 0; q < queue.size(); q++) {
			String state = queue.get(q);
			// "S5#L2" splits into station S5 and line L2; the start state "S1#" gives an empty
			// line.
			String staID = state.substring(0, state.indexOf("#"));
			String lineID = state.substring(state.indexOf("#") + 1);
			int s = stops.get(state);
			int c = changes.get(state);
			// Target states are not expanded. In queue order the first to arrive has the fewest
			// stops, and a later one replaces it only with the same stops and fewer changes: 5
			// stops with 2 changes is beaten by 5 stops with 1 change, but never by 6 stops.
			if (staID.equals(toID)) {
				if (best == null || (s == stops.get(best) && c < changes.get(best)))
					best = state;
				continue;
			}
			ArrayList<LineStation> rides = departures.get(staID);
			for (int i = 0; rides != null && i < rides.size(); i++) {
				LineStation ls = rides.get(i);
				String next = ls.getNextStaID() + "#" + ls.getLineID();
				// From the start (empty line) nothing counts as a change. From "S2#L1", riding L2
				// adds one change, and riding L1 adds none.
				int nc = c + ((lineID.length() > 0 && !lineID.equals(ls.getLineID())) ? 1 : 0);
				// A state reached again is improved only from the same layer (s + 1) with strictly
				// fewer changes. It is still waiting in the queue, so it is updated in place and
				// not added again.
				if (!stops.containsKey(next)) {
					stops.put(next, s + 1);
					queue.add(next);
				} else if (stops.get(next) != s + 1 || changes.get(next) <= nc)
					continue;
				changes.put(next, nc);
				prevState.put(next, state);
				rideTo.put(next, ls);
			}
		}
		if (best == null)
			return null;

		ArrayList<LineStation> rides = new ArrayList<LineStation>();
		// The walk stops at the start, which has no previous state. Inserting at index 0 puts the
		// rides in travel order.
		for (String state = best; prevState.containsKey(state); state = prevState.get(state))
			rides.add(0, rideTo.get(state));

		ArrayList<Route> steps = new ArrayList<Route>();
		for (int i = 0; i < rides.size(); i++) {
			LineStation ls = rides.get(i);
			Line line = mSM.getLineByID(ls.getLineID());
			// The first ride is the boarding step, named after the line and its next station as
			// the direction. After that, a step is added only where the line differs from the ride
			// before.
			if (i == 0)
				steps.add(newStep(ls, line, getString(R.string.routetake, line.getName(this),
						mSM.getStationByID(ls.getNextStaID()).getName(this))));
			else if (!ls.getLineID().equals(rides.get(i - 1).getLineID()))
				steps.add(newStep(ls, line, getString(R.string.routechange, line.getName(this))));
		}
		// The arrive step uses the destination's LineStation on the line of the last ride.
		String lastLineID = rides.get(rides.size() - 1).getLineID();
		steps.add(newStep(mSM.getLineStationByStaID(toID, lastLineID), mSM.getLineByID(lastLineID),
				getString(R.string.routearrive)));
		for (int i = 0; i < steps.size(); i++) {
			steps.get(i).setTotal(String.valueOf(rides.size()));
			// Interchanges are all steps except board and arrive. For rides A→B→C on L1 and C→D on
			// L2: 3 rides, steps board A, change at C and arrive D, so total "3" and interchange
			// "1".
			steps.get(i).setInterchange(String.valueOf(steps.size() - 2));
		}
		return steps;
	}

	private Route newStep(LineStation ls, Line line, String action) {
		Route step = new Route();
		step.setStaName(mSM.getStationByID(ls.getStationID()).getName(this));
		step.setLine(line);
		step.setLineStation(ls);
		step.setAction(action);
		return step;
	}

	/** The station whose MapX/MapY lies nearest the picture point, skipping those under construction. */
	Station getNearestStation(float x, float y) {
		Station nearest = null;
		float minDist = Float.MAX_VALUE;
		for (int i = 0; i < mSM.mStation.size(); i++) {
			Station sta = mSM.mStation.get(i);
			if (sta.getInConstruction())
				continue;
			float dist = (sta.getMapX() - x) * (sta.getMapX() - x)
					+ (sta.getMapY() - y) * (sta.getMapY() - y);
			if (dist < minDist) {
				minDist = dist;
				nearest = sta;
			}
		}
		return nearest;
	}

	private void openStationMap(Station station) {
		Intent intent = new Intent(this, StationMapActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("stationid", station.getStationID());
		bundle.putDouble("latitude", station.getLatitude());
		bundle.putDouble("longitude", station.getLongitude());
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
