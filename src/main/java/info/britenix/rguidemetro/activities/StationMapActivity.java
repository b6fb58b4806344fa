/*
 * Shows one metro station's screen. A tab bar switches one shared ListView between deals, user
 * comments (tips) and a schedule, while a WebView shows either a station page extracted from the
 * city's zip or an online map. Worker threads fetch comment pages, send likes and load more deals,
 * then post the results to mHandler, which updates the list and dismisses the progress dialog on
 * the main thread. miCurrentView records which tab is shown and decides tab reloads,
 * scroll-triggered paging and deal callbacks. If the city has no name, onCreate opens the loading
 * activity and finishes before any of this is set up.
 */
package info.britenix.rguidemetro.activities;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.adapters.CommentAdapter;
import info.britenix.rguidemetro.adapters.DealAdapter;
import info.britenix.rguidemetro.adapters.StationLinesAdapter;
import info.britenix.rguidemetro.models.City;
import info.britenix.rguidemetro.models.DianpingDeal;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.models.StationTime;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.DianpingDealManager;
import info.britenix.rguidemetro.util.DownloadManager;
import info.britenix.rguidemetro.util.StationManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class StationMapActivity extends ListActivity {

	/**
	 * Built by the first fillScheduleList call and only notified on later calls.
	 */
	private StationLinesAdapter mLinesAdapter;
	/**
	 * Replaced on every fetch; the handler dismisses whichever dialog was created last.
	 */
	private ProgressDialog mPDialog;
	/**
	 * Scroll offsets of the comment list, captured just before a next comment page is requested.
	 */
	protected int miScrolledX;
	protected int miScrolledY;
	/**
	 * Set by getPOIComments before its worker starts. The worker reads it to pick message code 1
	 * or 0, and the handler reads it to append to or replace mPOIs.
	 */
	private boolean mbAppendComment;
	/**
	 * Comment rows as "%%"-joined strings built by fillPOIList. The list is changed only on the
	 * main thread, inside the handler.
	 */
	private ArrayList<String> mPOIs; 

	/**
	 * Read from the intent extras and used only by shareFavTo, which passes them on as strings.
	 */
	private double mdLatitude;
	private double mdLongitude;
	private Button btnSchedule;
	private Button btnDeal;
	private Button btnPOI;
	private String stationID;
	private Context mContext;
	private StationManager mSM;
	private Handler mHandler;
	private Station mStation;
	private boolean isFavFlag;
	private Button btnBack;
	/**
	 * Once true, fillScheduleList reuses mLinesAdapter instead of querying the schedule again.
	 */
	private boolean mbFLListFilled = false;
	private City mCity;
	/**
	 * Starts at 0 because onCreate opens on the deal list with the deal button pressed.
	 */
	private int miCurrentView = 0;
	/**
	 * Becomes true only when the deal manager returned a non-empty list. Until then, every
	 * fillDeals call asks the manager again.
	 */
	private boolean mbDealListFilled = false;
	private ArrayList<DianpingDeal> mDeals;
	private String msLocalHTMLMapURL;
	/**
	 * Relative "next" path from the last comment page's meta. It is appended to the API host in
	 * fillPOIList mode 1. Paging stops when it is null or holds the text "null".
	 */
	private String msNextCommentPageUrl;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stationmap);
		// The city comes from the station manager's current city id, looked up in the download
		// manager.
		DownloadManager dm = DownloadManager.getSingleton();
		mSM = StationManager.getSingleton();
		mCity = dm.getCityByID(mSM.getCityID());
		// A city with no name has not been loaded yet, so the loading screen takes over. finish()
		// stops this activity before any listener or thread is set up.
		if (mCity.getCityName(this) == null) {
			Intent intent = new Intent();
			intent.setClass(this, BriteNixLoading.class);
			startActivity(intent);
			finish();
		} else {
			// keep a reference so other components can call back into this activity
			ActivityFactory.stationMap = this;
			
			// extract the station id from previous activity.
			Bundle bundle = getIntent().getExtras();
			// The caller must pass these extras. getExtras() is not checked for null.
			stationID = bundle.getString("stationid");
			mdLatitude = bundle.getDouble("latitude");
			mdLongitude = bundle.getDouble("longitude");
			
			// get the current Station object
			mSM = StationManager.getSingleton();
			// mStation is used by every later step, so it must be resolved before the listeners,
			// WebView and deal list are set up.
			mStation = mSM.getStationByID(stationID);
			
			// Message handler to get message from this activity's worker threads.
			mHandler = new Handler() {
				public void handleMessage(Message msg) {
					// Message codes: 2 means an upvote succeeded, so the first comment page is
					// reloaded. -1 means a failed fetch in fillPOIList(). 3 brings more deals to
					// append. Anything else (0 or 1 from GetPOIListThread) brings a comment page
					// and refreshes the comment list.
					if (msg.what == 2) {  
						Toast.makeText(StationMapActivity.this, R.string.upcommentdone,
								Toast.LENGTH_SHORT).show();
						getPOIComments(0);						
					} else if (msg.what == -1) {
						Toast.makeText(StationMapActivity.this, R.string.getcommentnetworkerror,
								Toast.LENGTH_LONG).show();
						mPDialog.dismiss();						
					} else if (msg.what == 3) {
						// msg.obj is the list from RetrieveMoreDealsThread. It is appended to
						// mDeals, but the adapter is notified only if the list still shows deals,
						// since the user may have switched to comments meanwhile.
						mDeals.addAll((ArrayList<DianpingDeal>) msg.obj);
						ListView lstDeals = (ListView) findViewById(android.R.id.list);
						Adapter a = lstDeals.getAdapter();
						if (a instanceof DealAdapter) {							
							DealAdapter adapter = (DealAdapter) a;
							adapter.notifyDataSetChanged();
						}
						mPDialog.dismiss();
					} else {
						mPDialog.dismiss();
						// The worker's page (msg.obj, null on failure) joins mPOIs here, on the main
						// thread, in the same step as the refresh. Old comments are cleared only when
						// not appending, so a failed first-page fetch leaves the list empty.
						ArrayList<String> pois = (ArrayList<String>) msg.obj;
						if (mPOIs == null) {
							mPOIs = new ArrayList<String>();
						} else if (!mbAppendComment) {
							mPOIs.clear();
						}
						if (pois != null && pois.size() > 0) {
							if (mbAppendComment) {
								mPOIs.addAll(pois);
							} else {
								mPOIs = pois;
							}
						}
						ListView lstComment = (ListView) findViewById(android.R.id.list);
						Adapter a = lstComment.getAdapter();
						if (a instanceof CommentAdapter) {
							// An existing comment adapter with rows is just notified. An empty
							// comment adapter, or any other adapter such as the deal adapter, is
							// replaced by a new CommentAdapter over mPOIs.
							if (a.getCount() > 0) {
								((CommentAdapter) a).notifyDataSetChanged();
							} else {
								CommentAdapter adapter = new CommentAdapter(StationMapActivity.this, 
										mPOIs, mCity.getCityID(), Integer.parseInt(stationID));
								lstComment.setAdapter(adapter);	
							}
						}	else {
							CommentAdapter adapter = new CommentAdapter(StationMapActivity.this, 
									mPOIs, mCity.getCityID(), Integer.parseInt(stationID));
							lstComment.setAdapter(adapter);	
						}
					}					
				}
			};
			// mContext must be set before initListeners, which opens the favourites preferences
			// through it.
			mContext = this;
			
			// Wire up the interface elements with real components.
			initListeners(mStation);
			
			// Set current button status.
			setButtonImg("1");
			
			// load the local html into webview
			initMapWebView(mCity.getCityID()+"", stationID);
			
			// hide the schedule/exit layout
			RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
			rlScheduleExit.setVisibility(View.GONE);
			// hide the add comment layout
			RelativeLayout rlComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
			rlComment.setVisibility(View.GONE);
			
			// enable callbacks from deal system as well. 
			DianpingDealManager ddm = DianpingDealManager.getSingleton();
			// The deal manager is given this activity as its context, along with the flag to
			// present results to the UI.
			ddm.setPresentToUI(true);
			ddm.setContext(this);
			
			// fill deals to list by default 
			fillDeals();			
		}
	}
	

	@Override
	protected void onStart()
	{
 	   super.onStart();
	     // The Flurry session opened here is closed in onStop, so starts and ends stay paired per
	     // visible period.
	     FlurryAgent.onStartSession(this);
	     // 本地流量统计事件
         FlurryAgent.logEvent("站点地图_列车时刻_站点攻略");
	}

	@Override
	protected void onStop()
	{
	    super.onStop();
	     FlurryAgent.onEndSession(this);		 
	}

	@Override
	protected void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	

	/**
	 * Wires every button and the shared list. It reads mContext, mCity and stationID, so onCreate
	 * calls it only after these are set.
	 */
	private void initListeners(final Station station) {
		
		// Back button
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});
		
		// favorite button
		final ImageView btnFav = (ImageView) findViewById(R.id.fav_img);
		// One preferences file per city, keyed by station id. A station is a favourite when its
		// key exists, whatever the stored value.
		final SharedPreferences sp_fav = mContext.getSharedPreferences(
				"favorite_Station" + "_" + mCity.getCityID(), Context.MODE_PRIVATE);
		// initialize the status
		if (!sp_fav.getString(stationID, "null").equals("null")) {
			btnFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
			isFavFlag = true;
		}
		btnFav.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (!isFavFlag) {
					SharedPreferences.Editor editor = sp_fav.edit();
					// Only the key's presence matters, so an empty value is stored.
					editor.putString(stationID, "");
					editor.commit();
					btnFav.setImageResource(R.drawable.icon_remove_from_favourite_stat);
					isFavFlag = true;
				} else {
					SharedPreferences.Editor editor = sp_fav.edit();
					editor.remove(stationID);
					editor.commit();
					btnFav.setImageResource(R.drawable.icon_add_to_favourite_stat);
					isFavFlag = false;
				}
			}
		});
		// Map button
		ImageView btnMap = (ImageView) findViewById(R.id.go_map_img);
		btnMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				setButtonImg("2");
				// Views: 0 is deals, 1 is schedule, 2 is POI comments, 3 is the online map, so the
				// schedule button loads the station page again after this one.
				miCurrentView = 3;
				// The placeholders %sname, %lat and %lng are replaced in turn with the station's
				// name and coordinates to form the map query.
				String sURL = "http://maps.google.com/maps?q=%sname@%lat,%lng";
				sURL = sURL.replace("%sname", station.getName(StationMapActivity.this));
				sURL = sURL.replace("%lat", station.getLatitude()+"");
				sURL = sURL.replace("%lng", station.getLongitude()+"");
				
				RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
				rlScheduleExit.setVisibility(View.VISIBLE);
				
				WebView smap = (WebView) findViewById(R.id.wbvStationMap);
				smap.setVisibility(View.VISIBLE);
				smap.loadUrl(sURL);
				
				RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
				layoutSchedule.setVisibility(View.GONE);
				// The schedule list is filled here too, since the schedule/exit layout is made
				// visible alongside the map.
				fillScheduleList();
				
				RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
				layoutAddComment.setVisibility(View.GONE);
			}
		});

		// Schedule button
		btnSchedule = (Button) findViewById(R.id.scheduleexit);
		btnSchedule.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Pressing the tab that is already shown does nothing. The map button has no such
				// guard and reloads every time.
				if(miCurrentView != 1)
				{
					miCurrentView = 1;
					setButtonImg("2");
					FlurryAgent.logEvent("时刻/出口");
					
					RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
					rlScheduleExit.setVisibility(View.VISIBLE);
					
					WebView smap = (WebView) findViewById(R.id.wbvStationMap);
					// Reloads the local station page, because the map button may have replaced the
					// WebView content with the online map.
					smap.loadUrl(msLocalHTMLMapURL);
					smap.getSettings().setUseWideViewPort(true);
					smap.getSettings().setBuiltInZoomControls(true);
					// A touch on the page collapses the schedule list, as in initMapWebView.
					smap.setOnTouchListener(new CollapseScheduleListListener());
					
					RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
					layoutSchedule.setVisibility(View.GONE);
					fillScheduleList();
					
					RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
					layoutAddComment.setVisibility(View.GONE);
				}
			}
		});

		// Deal button
		btnDeal = (Button) findViewById(R.id.dealdiscount);
		btnDeal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(miCurrentView != 0)
				{
					miCurrentView = 0;
					setButtonImg("1");
					FlurryAgent.logEvent("打折团购");
					
					RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
					rlScheduleExit.setVisibility(View.GONE);
					
					RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
					layoutSchedule.setVisibility(View.VISIBLE);
					
					RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
					layoutAddComment.setVisibility(View.GONE);
					// Switching back rebuilds the deal adapter. If mbDealListFilled is set, the
					// cached mDeals is reused.
					fillDeals();
				}
			}
		});

		// Station name
		TextView txtSName = (TextView) findViewById(R.id.metroname);
		txtSName.setText(station.getName(this));

		// POI button
		btnPOI = (Button) findViewById(R.id.sta_strategy);
		btnPOI.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(miCurrentView != 2)
				{
					miCurrentView = 2;
					setButtonImg("3");
					FlurryAgent.logEvent("站点攻略");
									
					RelativeLayout rlScheduleExit = (RelativeLayout) findViewById(R.id.exitschedule);
					rlScheduleExit.setVisibility(View.GONE);
					
					RelativeLayout layoutSchedule = (RelativeLayout) findViewById(R.id.commentndeal);
					layoutSchedule.setVisibility(View.VISIBLE);
					
					RelativeLayout layoutAddComment = (RelativeLayout) findViewById(R.id.layoutAddComment);
					layoutAddComment.setVisibility(View.VISIBLE);
					// Each switch to this tab reloads the first page and replaces any comments
					// already loaded.
					getPOIComments(0);
					
				}
			}
		});
		
		// initialize add comment button
		RelativeLayout rlay = (RelativeLayout)findViewById(R.id.layoutAddComment);
		
		Button btnAddComment = (Button) rlay.findViewById(R.id.btnAddComment);
		btnAddComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(StationMapActivity.this, AddCommentActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("city_id", mCity.getCityID());			
				// The add-comment screen gets the ids as ints, so the station id must be numeric.
				bundle.putInt("station_id", Integer.parseInt(stationID));
				intent.putExtras(bundle);
				startActivity(intent);				
			}
		});
		
		
		// load more items when the list is scrolled to its end
		final ListView lstComments = (ListView) findViewById(android.R.id.list);
		// Deals and comments share this ListView, so the listener checks miCurrentView to decide
		// which list to page.
		lstComments.setOnScrollListener(new AbsListView.OnScrollListener() {
									
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				if (miCurrentView != 1) { //comment or deal list
					if (miCurrentView == 0 ) { //deal list
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							// The end is reached when the last visible index is count - 1. For
							// example, with 20 rows, the fetch fires when row 19 is visible and
							// scrolling stops.
							if (view.getLastVisiblePosition() == view.getCount() - 1) {
								getMoreDeals();
							}
							break;
				
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						default:
						}
					} else if (miCurrentView == 2) { // poi list 
						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
							if (view.getLastVisiblePosition() == view.getCount() - 1) {
								// if there is a next page on the server, retrieve those comments and append them.
								if (msNextCommentPageUrl != null &&
									!msNextCommentPageUrl.equals("null")) {
									// Offsets are saved before the request so they reflect the
									// position when paging began.
									miScrolledX = lstComments.getScrollX();
									miScrolledY = lstComments.getScrollY();
									getPOIComments(1);
								}
							}
							break;
				
						case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
						default:
						}						
					} 
				}
			}
			
			public void onScroll(AbsListView view,
					int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// no reaction to this event;
				
			}
		});

		// collapse schedule list
		final Button btnceschedule = (Button) findViewById(R.id.btnceschedule);
		// The label is the schedule text plus "collapse" while the list is visible, and plus
		// "expand" while it is hidden.
		btnceschedule.setText(getResources().getString(R.string.schedule) +
				getResources().getString(R.string.collapse));
		btnceschedule.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ListView lstSchedule = (ListView) findViewById(R.id.lstschedule);
				if (lstSchedule.getVisibility() == View.VISIBLE) {
					lstSchedule.setVisibility(View.GONE);
					btnceschedule.setText(getResources().getString(R.string.schedule) +
							getResources().getString(R.string.expand));
				} else {
					lstSchedule.setVisibility(View.VISIBLE);
					btnceschedule.setText(getResources().getString(R.string.schedule) +
							getResources().getString(R.string.collapse));
				}
			}
		});

		// expand/collapse map webview
		final Button btncewebvw = (Button) findViewById(R.id.btncewebvw);
		// Same label scheme as the schedule button, applied to the map WebView.
		btncewebvw.setText(getResources().getString(R.string.exitmap) +
				getResources().getString(R.string.collapse));
		btncewebvw.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
		
				WebView wvw = (WebView) findViewById(R.id.wbvStationMap);
				if (wvw.getVisibility() == View.VISIBLE) {
					wvw.setVisibility(View.GONE);
					btncewebvw.setText(getResources().getString(R.string.exitmap) +
							getResources().getString(R.string.expand));
				} else {
					wvw.setVisibility(View.VISIBLE);
					btncewebvw.setText(getResources().getString(R.string.exitmap) +
							getResources().getString(R.string.collapse));
				}
			}
		});
	}

	/**
	 * add some deals with draw image to dealdiscount item
	 */
	protected void fillDeals() {
		final ListView lstDeals = (ListView) findViewById(android.R.id.list);
		
		if (mCity.getCityID() < 97) { // cities with an id below 97 get deals from the deal manager
			final DianpingDealManager dm = DianpingDealManager.getSingleton();
			// first fill of the deal list
			if (!mbDealListFilled) {
				// On the first fill, the deal manager is asked for this station's deals. Later
				// calls reuse mDeals once a real list has been obtained.
				ArrayList<DianpingDeal> deals = dm.getDealsOfStation(mStation);
				mDeals = deals;
				// isEmpty counts null, empty, and a single "progress" deal as empty, so
				// mbDealListFilled stays false and the next call asks again.
				if (! isEmpty(mDeals) ) {
					mbDealListFilled = true;	
				} else {
					// A placeholder deal is added only when the list came back with no entries.
					if (mDeals.size() == 0) {
						// add an empty object to mDeal list that will display progressbar once. 
						DianpingDeal deal = new DianpingDeal("");
						deal.setStation(mStation);
						mDeals.add(deal);
					}					
				}			
			}
			// A new adapter is set on every call, including after the list was filled.
			final DealAdapter adapter = new DealAdapter(mDeals, this, mCity);
			lstDeals.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			lstDeals.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
					// The same ListView later hosts comments, so a click opens a deal only while
					// the deal adapter is shown. The item comes from the adapter captured in this
					// call.
					if (lstDeals.getAdapter() instanceof DealAdapter) {
						DianpingDeal deal = (DianpingDeal) adapter.getItem(arg2);
						dm.openDealUrl(deal);
					}													
				}				
			});
		} else {
			// Cities without deals get a list holding one placeholder deal bound to the station.
			// mbDealListFilled is left unchanged.
			DianpingDeal deal = new DianpingDeal("");
			deal.setStation(mStation);
			if (mDeals == null) {
				mDeals = new ArrayList<DianpingDeal>();
			}
			mDeals.clear();
			mDeals.add(deal);
			DealAdapter adapter = new DealAdapter(mDeals, this, mCity);
			lstDeals.setAdapter(adapter);
			adapter.notifyDataSetChanged();			
		}
		
	}
	
	/**
	 * update adapter with current dianping deal 
	 * @param deal
	 */
	public void fillDeals(DianpingDeal deal) {
		// Deals that arrive while another tab is shown are ignored.
		if (miCurrentView == 0) { // only while the deal list is shown
			if (mStation.getTryGetDealCount() >= 2) { // at least two attempts to get deals
				ListView lstDeals = (ListView) findViewById(android.R.id.list);
				DealAdapter adapter = (DealAdapter) lstDeals.getAdapter();
				adapter.notifyDataSetChanged();				
			}
			// Only deals for the station shown here are handled. If the list is still empty or the
			// placeholder, it is rebuilt through fillDeals(); otherwise only that deal's row image
			// is updated.
			if (deal != null) {
				// only for deals of the current station
				if (deal.getStation().getStationID().equals(mStation.getStationID())) {
					if (isEmpty( mDeals )) {
						fillDeals();
					} else {
						refreshDeal(deal);
					}
				}
			}			
		}
	}

	/**
	 * Updates the image in the row view stored on the deal, if both the view and the bitmap exist.
	 * The adapter is not notified.
	 */
	private void refreshDeal(DianpingDeal deal) {
		View itemView = deal.getListitemView();
		if (itemView != null) {
			ImageView ivDealImg = (ImageView) itemView.findViewById(R.id.ivdealimg);
			Bitmap img = deal.getDealimage();
			if (img != null) {
				ivDealImg.setImageBitmap(img);
			}
		}
	}
	

	/**
	 * retrieve more deals for this station
	 */
	private void getMoreDeals() {
		// The thread starts before the dialog exists. This works because its message 3 is handled
		// on the main thread only after this method returns, and that branch dismisses mPDialog.
		RetrieveMoreDealsThread rdThread = new RetrieveMoreDealsThread();
		rdThread.start();
		mPDialog = new ProgressDialog(this);
		mPDialog.setTitle(R.string.retrievingdeal);
		mPDialog.setMessage(getResources().getString(R.string.retrievingmoredeal));
		mPDialog.show();
	}
	
	/**
	 * Query the comments from current station
	 */
	private void getPOIComments(int getPOIMode) {
		// Mode 1 appends the next page. Mode 0 and any other value replace the list with the first
		// page.
		switch (getPOIMode) {
		case 0:
			// init POI comments.
			mbAppendComment = false;
			break;
		case 1:
			// retrieve more comments.
			mbAppendComment = true;
			break;
		default:
			mbAppendComment = false;
			break;			
		}
		// mbAppendComment is set before the thread starts because the worker reads it when
		// choosing its message code.
		GetPOIListThread getPoiThread = new GetPOIListThread(getPOIMode);
		getPoiThread.start();
		mPDialog = new ProgressDialog(this);
		mPDialog.setTitle(R.string.retrieving);
		mPDialog.setMessage(getResources().getString(R.string.retrievingpoi));
		mPDialog.show();
	}

	/**
	 * Fill the schedule list
	 */
	private void fillScheduleList() {
		// The first call loads every schedule entry for the station from the station manager and
		// builds the adapter. Later calls only notify it.
		if (mbFLListFilled) {
			mLinesAdapter.notifyDataSetChanged();
			mbFLListFilled = true;
		} else {
			ArrayList<StationTime> staTime = mSM
					.getAllStationTimeOfId(mStation.getStationID());

			mLinesAdapter = new StationLinesAdapter(this, staTime,
					mSM);
			ListView lstStationSchedule = (ListView) findViewById(R.id.lstschedule);
			lstStationSchedule.setAdapter(mLinesAdapter);
			mLinesAdapter.notifyDataSetChanged();
			mbFLListFilled = true;
		}

	}
	
	/**
	 * Set the background image of the toggle buttons
	 * 
	 * @param strWhich
	 *            To determine which button got clicked
	 */
	private void setButtonImg(String strWhich) {
		// "1" presses the deal button, "2" the schedule button (also used by the map button), and
		// any other value the POI button. Exactly one button shows the pressed image.
		if (strWhich.equals("1")) {
			btnDeal
					.setBackgroundResource(R.drawable.bt_station_info_dowm);
			btnSchedule.setBackgroundResource(R.drawable.bt_station_info_up);
			btnPOI.setBackgroundResource(R.drawable.bt_station_info_up);
		} else if (strWhich.equals("2")) {
			btnDeal.setBackgroundResource(R.drawable.bt_station_info_up);
			btnSchedule
					.setBackgroundResource(R.drawable.bt_station_info_dowm);
			btnPOI.setBackgroundResource(R.drawable.bt_station_info_up);
		} else {
			btnDeal.setBackgroundResource(R.drawable.bt_station_info_up);
			btnSchedule
					.setBackgroundResource(R.drawable.bt_station_info_up);
			btnPOI.setBackgroundResource(R.drawable.bt_station_info_dowm);
		}

	}

	/**
	 * Share the information of the station to other application on the phone
	 * 
	 * @param strFav
	 *            the information which will be shared
	 */
	public void shareFavTo(String strFav) {
		// The shared content is the station name, ": ", the given text, two spaces, then the app's
		// message string. For example, station "A" and text "B" give "A: B  " followed by that
		// string.
		Intent intent = new Intent(this, ShareToAllActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("latitude", String.valueOf(mdLatitude));
		bundle.putString("longitude", String.valueOf(mdLongitude));
		bundle.putString(
				"content",
				mStation.getName(mContext) + ": " + strFav + "  "
						+ getResources().getString(R.string.msginfo));
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Runs on a worker thread and returns the rows of one comment page. It returns null on failure
	 * or on a non-200 status, and then the handler empties the list when not appending.
	 */
	private ArrayList<String> fillPOIList(Station station, int getPOIMode) {
		ArrayList<String> result = null;	
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		String sURL;
		switch (getPOIMode) {
		case 0: // init comment list
			sURL = "http://api.stationinfo.example/api/raider/?format=json&cityid=%cid&stationid=%sid&order_by=-liked";
			// Only the first-page URL needs the station id. The city id is replaced after the
			// switch for every mode and is a no-op when the next-page path has no %cid.
			sURL = sURL.replace("%sid", mStation.getStationID());
			break;
		case 1: // next page of comments
			sURL = "http://api.stationinfo.example/" +  msNextCommentPageUrl;
			break;
		default:
			sURL = "http://api.stationinfo.example/api/raider/?format=json&cityid=%cid&stationid=%sid&order_by=-liked";
			sURL = sURL.replace("%sid", mStation.getStationID());
			break;					
		}
		sURL = sURL.replace("%cid", mCity.getCityID()+"");
		HttpGet httpGet = new HttpGet(sURL);
		StringBuilder sb = new StringBuilder();
		try {
			// Connection and read timeouts of 3000 ms each bound how long the progress dialog can
			// wait.
			HttpConnectionParams.setConnectionTimeout(params, 3000);
			HttpConnectionParams.setSoTimeout(params, 3000);
			HttpResponse response = client.execute(httpGet);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
                int b;
                // The body is read one char at a time through a UTF-8 reader before being parsed
                // as JSON.
                while ((b = stream.read()) != -1) {
                    sb.append((char) b);
                }
                JSONObject jsonObj = new JSONObject(sb.toString());
                JSONArray jsonArray = jsonObj.getJSONArray("objects");
                /*using 
                 * "%%" as seperators of fields.
                 * content+"%%"+username+"%%"+liked+"%%"+post_time+"%%"+id
                 */
                result = new ArrayList<String>();
                for(int i = 0; i < jsonArray.length(); i++)
                {
                	String poiContents = "";
                	JSONObject comments = jsonArray.getJSONObject(i);
                	// A comment with content "hi", username "u", liked 3, post_time "t" and id "7"
                	// becomes "hi%%u%%3%%t%%7".
                	poiContents += comments.getString("content")+"%%"+comments.getString("username")
                	+"%%"+comments.getInt("liked")+"%%"+comments.getString("post_time")+"%%"+comments.getString("id");
                	result.add(poiContents);                	
                }
                JSONObject meta = jsonObj.getJSONObject("meta");
                // Updated after every successful page. The scroll listener reads it to decide
                // whether a next page exists.
                msNextCommentPageUrl = meta.getString("next");                
            }
		} catch (ClientProtocolException e) {
			mHandler.sendEmptyMessage(-1);
		} catch (IOException e) {
			// A network, protocol or JSON error is reported to the UI. A non-200 status just
			// returns null.
			mHandler.sendEmptyMessage(-1);
		} catch (JSONException e1) {
			mHandler.sendEmptyMessage(-1);
		}		
		return result;
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initMapWebView(String cityID, String stationID) {
		WebView smap = (WebView) findViewById(R.id.wbvStationMap);
		WebSettings webSettings = smap.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Show the station info as static html
		webSettings.setBuiltInZoomControls(true);
		webSettings.setUseWideViewPort(true);
		// Starts the page at 50 percent scale; wide viewport mode and zoom controls let the user
		// enlarge it.
		smap.setInitialScale(50);
		String fileName=
				CommonUtil.getDataPath(this)+"/"+cityID+"/"+cityID+"_stainfo.zip";
		File mapInfof = new File(fileName);
		if (mapInfof.exists()) {
			// Returning false after loadUrl keeps link navigation inside this WebView.
			smap.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}
			});
			try {
				File zipf =
						new File(CommonUtil.getDataPath(StationMapActivity.this)+"/"+cityID+"/"+cityID+"_stainfo.zip");
				ZipFile mainf=new ZipFile(zipf,ZipFile.OPEN_READ);
				// The entries are looked up by name: stainfo/sta_<id>.htm for the page and
				// stainfo/sta_<id>.png for its image.
				ZipEntry pageEntry=
						new ZipEntry("stainfo/sta_"+stationID+".htm");
				ZipEntry imageEntry=
						new ZipEntry("stainfo/sta_"+stationID+".png");
				InputStream in=mainf.getInputStream(pageEntry);
				InputStream imageIn=mainf.getInputStream(imageEntry);
				// extract the station page and image into the cache directory; without the page
				// nothing is shown
				if(zipf.exists()&&in!=null){
					String fname = pageEntry.getName();
					File f = new File(getCacheDir()+"/"+fname);
					// Any previous copy is deleted so the page is rewritten fresh on each open.
					if(f.exists())
						f.delete();
					File dir =new File(f.getParent());
			        // Creates the stainfo folder under the cache dir. The image is written into
			        // the same folder afterwards, so it relies on this step.
			        if(!dir.exists())dir.mkdirs();
			        OutputStream o = new BufferedOutputStream(new FileOutputStream(f));
			        int c;   
			        byte buffer[] = new byte[1024];   
			        while ((c = in.read(buffer)) != -1) {   
			            o.write(buffer, 0, c);   
			        }   
			        o.flush();   
			        o.close();   
			        in.close();
			        if(imageIn!=null){
			        	File imageFile = new File(getCacheDir()+"/"+imageEntry.getName());
				         if(imageFile.exists())
							imageFile.delete();
							
						OutputStream imageOut = new BufferedOutputStream(new FileOutputStream(imageFile));  
						while ((c = imageIn.read(buffer)) != -1) {   
						    imageOut.write(buffer, 0, c);   
						}
						imageOut.flush(); 
						imageOut.close();									
						imageIn.close();
			        }
					// Stored so the schedule button can reload the local page after the online map
					// replaced it.
					msLocalHTMLMapURL = "file://"+ f.getAbsolutePath();
					smap.loadUrl(msLocalHTMLMapURL);
				}
				else{
					smap.loadUrl("about:blank");
				}
				mainf.close();
			} catch (IOException e) {
				e.printStackTrace();
				// A failure to read the zip leaves a blank page instead of stale content.
				smap.loadUrl("about:blank");
			}
		}
		else{
			smap.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					view.loadUrl(url);
					return false;
				}
			});
			String sURL = "http://api.stationinfo.example/android/stationmap/?staid=" + stationID;
			smap.loadUrl(sURL);			
		}
		// Set in both branches, so touching the page always collapses the schedule list.
		smap.setOnTouchListener(new CollapseScheduleListListener());
	}
	
	private class CollapseScheduleListListener implements View.OnTouchListener {

		/**
		 * Hides the schedule list on any touch and switches the label to "expand". Returning false
		 * leaves the event unconsumed, so the WebView still scrolls and zooms.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			Button btnceschedule = (Button) findViewById(R.id.btnceschedule);
			ListView lstSchedule = (ListView) findViewById(R.id.lstschedule);
			if (lstSchedule.getVisibility() == View.VISIBLE) {
				lstSchedule.setVisibility(View.GONE);
				btnceschedule.setText(getResources().getString(R.string.schedule) +
						getResources().getString(R.string.expand));
			}			
			return false;
		}		
	}
	
	/**
	 * thread to retrieve comments for a specific station, or to up a comment
	 */
	private class GetPOIListThread extends Thread {
		 
		 /** 
		  * retrieval mode.
		  * 0 means load the first page of comments.
		  * 1 means load the next page of comments.
		  */
		 private int miGetPOIMode;
		 
		 /** receive comment id string if upcomment event triggered in listener. */
		 private String msCommentID = null;
		 
		 /**
		  * Leaves msCommentID null, so run fetches a comment page in this mode.
		  */
		 public GetPOIListThread(int getPOIMode) {
			 miGetPOIMode = getPOIMode;
		 }
		 
		 /**
		  * Leaves the mode at 0, so run only sends the like for this comment.
		  */
		 public GetPOIListThread(String sCommentID){
			 msCommentID = sCommentID;
		 }
		 
		 @Override
		 public void run() {			 
			 // On success, the like path posts message 2, and the handler then reloads the first
			 // comment page.
			 if (msCommentID!=null){
				 upComment(msCommentID, true);
			 } else {
				 // Runs on the worker thread, which leaves mPOIs (the shown list's data) alone.
				 ArrayList<String> pois = fillPOIList(mStation, miGetPOIMode);
				 // Both codes reach the handler's default branch, which dismisses the progress
				 // dialog, joins the page to mPOIs and refreshes the list.
				 if (mbAppendComment) {
					 mHandler.obtainMessage(1, pois).sendToTarget();
				 } else {
					 mHandler.obtainMessage(0, pois).sendToTarget();
				 }				 
			 }
		 }
	}

	/**
	 * With callbyThread true, the like is sent on the current thread; GetPOIListThread.run uses
	 * this. With false, a new GetPOIListThread is started, so a main-thread caller never blocks on
	 * the network.
	 */
	public void upComment(String sCommentID, boolean callbyThread) {
		if(callbyThread)
		{
			upComment(sCommentID, mHandler);
		} else {
			GetPOIListThread plThread = new GetPOIListThread(sCommentID);
			plThread.start();
		}
		
	}

	/**
	 * Sends one like for a tip (PUT, so off the main thread) and, on a 204 reply, message 2 to
	 * the caller's handler. The station screen and the favourites screen both use it.
	 */
	public static void upComment(String sCommentID, Handler handler) {
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// The comment's resource path is the base path plus the id and a trailing slash.
			String s = "http://api.stationinfo.example/api/raider/";
			s += sCommentID+"/";
			try {
				HttpConnectionParams.setConnectionTimeout(params, 3000);
				HttpConnectionParams.setSoTimeout(params, 3000);				
				HttpPut httpPut = new HttpPut(s);
				// Builds the body {"liked":1}.
				JSONStringer json = new JSONStringer().object().key("liked").value(1L).endObject();

				StringEntity entity = new StringEntity(json.toString());
				entity.setContentType("application/json;charset=UTF-8");
				entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,
						"application/json;charset=UTF-8"));
				httpPut.setEntity(entity);
				HttpResponse response = client.execute(httpPut);
				// Only a 204 reply counts as success and sends message 2. Other statuses and all
				// caught exceptions post nothing.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
					Message msg = new Message();
					Bundle bundle = new Bundle();
					// The bundle carries the full request URL, not just the id.
					bundle.putString("commentid", s);
					msg.setData(bundle);
					msg.what = 2;
					handler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e1) {
			} catch (IllegalArgumentException e2) {
			} catch (JSONException e) {
			}
	}
	
	/**
	 * Decides whether a deal list still needs loading. One deal titled "progress" gives true; two
	 * deals give false whatever their titles.
	 */
	private boolean isEmpty (ArrayList<DianpingDeal> entities) {
		boolean result = false;
		if (entities == null) {
			result = true;
		} else {
			if (entities.size() == 0) {
				result = true;				
			} else if (entities.size() == 1) {
				DianpingDeal deal = entities.get(0);
				if (deal.getTitle().equals("progress")) {
					result = true;					
				}
			}
		}		
		return result;
	}

	private class RetrieveMoreDealsThread extends Thread {
		@Override
		public void run() {			
			// Runs off the main thread and asks the manager for the station's deals through
			// getStationDianpingDeals, not getDealsOfStation, which the first fill uses.
			DianpingDealManager dm = DianpingDealManager.getSingleton();			
			ArrayList<DianpingDeal> deals = dm.getStationDianpingDeals(mStation);
			// Message 3 appends them to the shown list on the main thread, notifies the adapter
			// and dismisses the dialog.
			mHandler.obtainMessage(3, deals).sendToTarget();
		}		
	}
}
