/*
 * Shows an alphabetised list of metro stations, leaving out those under construction, so the user
 * can pick a start or end station. initDataInfo builds "pinyin#name#stationID" strings plus
 * one-letter header entries. SearchStationAdapter sorts them, records where each header sits, and
 * draws either a header row or a station row with its line icons. Touching a letter on the side
 * index jumps to that header and flashes the letter in a window overlay for 1.5 seconds. Choosing
 * a station hands its name, tagged as a start or end choice, to ActivityFactory.searchStarAndEnd
 * and closes the screen.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.models.Line;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class SearchStationActivity extends Activity {
	private TextView overlay;
	private MyLetterListView letterListView;
	private ListView lv;
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private Handler handler;
	private OverlayThread overlayThread; // 隐藏首字母对话框
	/**
	 * Sized to the whole list by the adapter; only header positions get a value and the rest stay
	 * null, so it is read only with a position taken from alphaIndexer.
	 */
	private String[] sections;// 存放存在的汉语拼音首字母

	private StationManager mSM;
	private SearchStationAdapter mSearchAdapter;
	/**
	 * Holds the "fromwhere" extra: "str" means the start station is being chosen and any other
	 * value means the end station. It is appended to the chosen name after an underscore.
	 */
	private String strOrEndClick;
	private Context context;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_station);
		context = SearchStationActivity.this;

		mSM = StationManager.getSingleton();
		// The launching intent must carry extras with "fromwhere"; a missing value fails later at
		// the equals call in initDataInfo.
		strOrEndClick = this.getIntent().getExtras().getString("fromwhere");

		letterListView = (MyLetterListView) findViewById(R.id.MyLetterListView01);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		initOverlay();
		initDataInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("所有站点搜索页面");
	}

	@Override
	protected void onStop() {
		// groupKey is static and outlives this activity. initDataInfo adds a header only for
		// letters not yet in it, so clearing it here lets the next onCreate add every header
		// again.
		groupKey.clear();
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The letter overlay added in initOverlay leaves the window manager with this screen.
		((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(overlay);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed and closes the screen directly; returning true stops any further
		// handling of the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initDataInfo() {
		Button btn = (Button) findViewById(R.id.back_main_btn);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (strOrEndClick.equals("str")) {
			TextView  tvTitle =(TextView)this.findViewById(R.id.search_title_tv);
			tvTitle.setText(this.getResources().getString(R.string.searchstart));
		} else {
			TextView  tvTitle =(TextView)this.findViewById(R.id.search_title_tv);
			tvTitle.setText(this.getResources().getString(R.string.searchend));
		}

		ArrayList<String> list = new ArrayList<String>();// "pinyin#name#stationID" entries plus first-letter headers
		String firstchar=null;
		for (int i = 0; i < mSM.mStation.size(); i++) {
			Station s = mSM.mStation.get(i);
			// Stations under construction are skipped, and an identical pinyin#name#id string is
			// added only once.
			if (!s.getInConstruction()) {
				if (!list.contains(s.getNamePY() + "#" + s.getName(context) + "#" + s.getStationID() ))
					list.add(s.getNamePY() + "#" + s.getName(context) + "#" + s.getStationID());
			}
		}

		// The bound re-reads list.size(), so headers appended below are visited as well. Their
		// first char is already in groupKey, so they add nothing and the loop ends; e.g. entries
		// starting with "b" and "c" add exactly "b" and "c".
		for(int i = 0; i < list.size(); i++)
		{
			// The header keeps the case of the pinyin's first char, and alphaIndexer lookups use
			// that exact case.
			String pinyin=String.valueOf(list.get(i).charAt(0));
			if (!pinyin.equals(firstchar))
			{ 
				firstchar=pinyin;
			if (!groupKey.contains(firstchar))
			{
				list.add(firstchar);
				groupKey.add(firstchar);
			  }
			}
		}
		setAdapter(list);
	}

	private void setAdapter(ArrayList<String> list) {
		mSearchAdapter = new SearchStationAdapter(context, list);
		lv = (ListView) findViewById(R.id.list_view);
		lv.setAdapter(mSearchAdapter);
	}

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(this).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay is a separate window that can't take focus or touches, so input still
		// reaches the list beneath it; it stays invisible until a letter is touched.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	/**
	 * Letters with no header in the list are ignored. Removing the pending callback before posting
	 * restarts the 1500 ms hide timer, so quick successive touches keep the overlay showing.
	 */
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				lv.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}


	/**
	 * Static header letters shared by every instance; emptied in onStop.
	 */
	static public ArrayList<String> groupKey = new ArrayList<String>();
	public class SearchStationAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context mContext;
		private ArrayList<String> mList;

		public SearchStationAdapter(Context context, ArrayList<String> list) {
			inflater = LayoutInflater.from(context);
			this.mContext = context;
			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[list.size()];
			// Sorting in place puts each header directly before its entries, because a one-char
			// prefix sorts first: "b" comes before "beijing#...".
			Collections.sort(list, String.CASE_INSENSITIVE_ORDER);
			this.mList = list;

			// 首字母和位置的对应Map（因为区分大小写,请在创建data的时候将首字母全部转换成大写或者小写。
			for (int i = 0; i < mList.size(); i++) {
				// Length one marks a header: a station string always holds two '#' separators and
				// so is longer.
				if (mList.get(i).length() == 1) {
					alphaIndexer.put(mList.get(i), i);
					sections[i] = mList.get(i);
				}
			}
		}

		public int getCount() {
			return mList.size();
		}

		@Override
		public String getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.search_station_item, null);
				holder.tv_alpha = (TextView) convertView.findViewById(R.id.tv_alpha);
				holder.tv_item_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.line1 = (ImageView) convertView.findViewById(R.id.line1);
				holder.line2 = (ImageView) convertView.findViewById(R.id.line2);
				holder.line3 = (ImageView) convertView.findViewById(R.id.line3);
				holder.line4 = (ImageView) convertView.findViewById(R.id.line4);
				holder.line5 = (ImageView) convertView.findViewById(R.id.line5);
				holder.line6 = (ImageView) convertView.findViewById(R.id.line6);
				holder.line7 = (ImageView) convertView.findViewById(R.id.line7);
				holder.ll = (LinearLayout) convertView.findViewById(R.id.layout_search_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// A recycled row may still show another station's icons, so all seven slots are
			// cleared first.
			holder.line1.setImageBitmap(null);
			holder.line2.setImageBitmap(null);
			holder.line3.setImageBitmap(null);
			holder.line4.setImageBitmap(null);
			holder.line5.setImageBitmap(null);
			holder.line6.setImageBitmap(null);
			holder.line7.setImageBitmap(null);
			
			// Header row: only the letter shows, and the station layout is hidden.
			if (mList.get(position).length() == 1) {
				holder.tv_alpha.setVisibility(View.VISIBLE);
				holder.tv_alpha.setText(mList.get(position));
				holder.ll.setVisibility(View.GONE);
			} else {
				holder.tv_alpha.setVisibility(View.GONE);
				holder.ll.setVisibility(View.VISIBLE);
				holder.tv_item_name.setText(mList.get(position).split("#")[1]);
				
				// Field 2 of the entry is the station ID used to look up its main lines.
				ArrayList<Line> lines = mSM.getAllMainLinesByStationId( mList.get(position).split("#")[2]);
				ImageView[] lineIcons = {holder.line1,holder.line2,holder.line3,holder.line4,holder.line5,holder.line6, holder.line7};
				for (int i =0; i <lines.size() ; i++) {
					final Line line =  lines.get(i);
					// Icons fill from the right: slot index = 7 - n + i, so 2 lines go into line6
					// and line7, leaving line1 to line5 empty.
					lineIcons[lineIcons.length - lines.size() + i].setImageBitmap( line.getBitmap() );
				}
				
				// With fewer than 3 lines and a name of 6 or more characters, the first three
				// slots are set to zero width to leave more room for the name.
				if ((lines.size() < 3) && ((mList.get(position).split("#")[1]).length() >= 6)) {
					ViewGroup.LayoutParams para;
					para = holder.line1.getLayoutParams();  
					para.width = 0;  
					holder.line1.setLayoutParams(para); 

					para = holder.line2.getLayoutParams();  
					para.width = 0;  
					holder.line2.setLayoutParams(para); 

					para = holder.line3.getLayoutParams();  
					para.width = 0;  
					holder.line3.setLayoutParams(para); 
				} else {
					// A recycled row may have them collapsed: they take line4's width again.
					for (ImageView iv : new ImageView[] { holder.line1, holder.line2, holder.line3 }) {
						ViewGroup.LayoutParams para = iv.getLayoutParams();
						para.width = holder.line4.getLayoutParams().width;
						iv.setLayoutParams(para);
					}
				}

				// The listener captures this position and sends e.g. "name_str" for a start choice
				// before closing the screen.
				convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ActivityFactory.searchStarAndEnd.setEditContent( mList.get(position).split("#")[1]+"_"+strOrEndClick); 
						finish();	
					}
				});
			}

			return convertView;
		}

		/**
		 * Holds the row's views, found once and kept as the row's tag so recycled rows skip the
		 * findViewById calls.
		 */
		public final class ViewHolder {
			TextView tv_alpha;
			TextView tv_item_name;
			LinearLayout ll;
			ImageView line1;
			ImageView line2;
			ImageView line3;
			ImageView line4;
			ImageView line5;
			ImageView line6;
			ImageView line7;

		}

	}
}
