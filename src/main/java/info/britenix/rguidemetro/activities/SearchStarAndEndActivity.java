/*
 * Route search screen. It registers itself in ActivityFactory, so setEditContent and
 * setAutoCompleteListContent can be called on the live screen. Both fields share one autocomplete
 * ListView, which is moved under whichever field is being edited. Search checks both names with
 * StationManager, turns their stations into IDs and calls loadRoute on the metro map registered in
 * ActivityFactory, then closes. The map therefore has to be open behind this screen.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.adapters.StationAutoCompleteAdapter;
import info.britenix.rguidemetro.listeners.SearchStationAutoCompleteOnClickListener;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;

/**
 * Route search: a start and an end station, typed with autocomplete or picked from the A to Z
 * list; search shows the route on the metro map.
 */
public class SearchStarAndEndActivity extends Activity {

	private StationManager mSM;
	private EditText edtStart;
	private EditText edtEnd;
	private ListView lvAutoComplete;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_start_end);
		ActivityFactory.searchStarAndEnd = this;
		mSM = StationManager.getSingleton();

		edtStart = (EditText) findViewById(R.id.edtStart);
		edtEnd = (EditText) findViewById(R.id.edtEnd);
		lvAutoComplete = (ListView) findViewById(R.id.lvAutoComplete);
		// The tags "str" and "end" go to the picker as fromwhere, and are the same suffixes
		// setEditContent tells apart.
		initField(edtStart, R.id.btnPickStart, "str");
		initField(edtEnd, R.id.btnPickEnd, "end");

		Button btnSearch = (Button) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// both fields are checked, so both turn red when wrong
				boolean isStart = checkStationName(edtStart);
				boolean isEnd = checkStationName(edtEnd);
				if (!isStart || !isEnd) {
					Toast.makeText(SearchStarAndEndActivity.this, R.string.notstationname,
							Toast.LENGTH_SHORT).show();
					return;
				}
				Context context = SearchStarAndEndActivity.this;
				// loadRoute runs before finish(), so the route panel is already filled when the
				// map comes back into view.
				ActivityFactory.metroMap.loadRoute(
						mSM.getStationByName(edtStart.getText().toString(), context).getStationID(),
						mSM.getStationByName(edtEnd.getText().toString(), context).getStationID());
				finish();
			}
		});
	}

	private void initField(final EditText edit, int pickButtonID, final String fromwhere) {
		final SearchStationAutoCompleteOnClickListener listener = new SearchStationAutoCompleteOnClickListener(
				edit, this, mSM);
		// One listener serves both focus changes and typing, so each field keeps its own list
		// behavior.
		edit.setOnFocusChangeListener(listener);
		edit.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Text set while the field lacks focus, such as a name filled in by
				// setEditContent, does not open the list.
				if (edit.hasFocus())
					listener.onFocusChange(edit, true);
			}
		});

		Button btnPick = (Button) findViewById(pickButtonID);
		btnPick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(SearchStarAndEndActivity.this, SearchStationActivity.class);
				intent.putExtra("fromwhere", fromwhere);
				startActivity(intent);
			}
		});
	}

	private boolean checkStationName(EditText edit) {
		if (mSM.isStationName(edit.getText().toString(), this))
			return true;
		// the focus listener turns it black again
		edit.setTextColor(Color.RED);
		return false;
	}

	/** "name_str" fills the start field, "name_end" the end field. */
	public void setEditContent(String content) {
		// lastIndexOf splits at the final "_", so a station name holding "_" stays whole:
		// "A_B_end" fills the end field with "A_B". Any tag other than "str" fills the end field.
		int i = content.lastIndexOf("_");
		if (content.substring(i + 1).equals("str"))
			edtStart.setText(content.substring(0, i));
		else
			edtEnd.setText(content.substring(0, i));
		lvAutoComplete.setVisibility(View.GONE);
	}

	/** Lists the stations under the given field; an empty list hides it. */
	public void setAutoCompleteListContent(ArrayList<Station> list, final EditText edit) {
		if (list.size() == 0) {
			lvAutoComplete.setVisibility(View.GONE);
			return;
		}
		// move the list right under the field's row
		LinearLayout layout = (LinearLayout) lvAutoComplete.getParent();
		// The list is removed first, so the index is taken in the layout without it and lands
		// right after the field's row.
		layout.removeView(lvAutoComplete);
		layout.addView(lvAutoComplete, layout.indexOfChild((View) edit.getParent()) + 1);

		lvAutoComplete.setAdapter(new StationAutoCompleteAdapter(this, list, mSM));
		lvAutoComplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// setText fires this field's text watcher and may show the list again, so the list
				// is hidden after it.
				edit.setText(((Station) view.getTag()).getName(SearchStarAndEndActivity.this));
				lvAutoComplete.setVisibility(View.GONE);
			}
		});
		lvAutoComplete.setVisibility(View.VISIBLE);
	}
}
