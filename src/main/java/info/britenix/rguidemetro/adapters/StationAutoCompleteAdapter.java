package info.britenix.rguidemetro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.activities.Favorite;
import info.britenix.rguidemetro.models.Line;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;

/**
 * A row a station: its name and the icons of its main lines. The row View's tag is its Station.
 * Inside Favorite, tapping the name opens the station.
 */
public class StationAutoCompleteAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Station> mStations;
	private StationManager mSM;

	public StationAutoCompleteAdapter(Context context, ArrayList<Station> stations, StationManager sm) {
		mContext = context;
		mStations = stations;
		mSM = sm;
	}

	public int getCount() {
		return mStations == null ? 0 : mStations.size();
	}

	public Station getItem(int position) {
		return mStations.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.search_station_item, null);
			convertView.findViewById(R.id.tv_alpha).setVisibility(View.GONE);
		}
		final View row = convertView;
		final Station station = getItem(position);
		row.setTag(station);

		TextView tvName = (TextView) row.findViewById(R.id.tv_name);
		tvName.setText(station.getName(mContext));

		ArrayList<Line> lines = mSM.getAllMainLinesByStationId(station.getStationID());
		int[] iconIDs = { R.id.line1, R.id.line2, R.id.line3, R.id.line4, R.id.line5, R.id.line6,
				R.id.line7 };
		for (int i = 0; i < iconIDs.length; i++) {
			ImageView icon = (ImageView) row.findViewById(iconIDs[i]);
			icon.setImageBitmap(i < lines.size() ? lines.get(i).getBitmap() : null);
		}

		if (mContext instanceof Favorite) {
			tvName.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Favorite) mContext).openStationMap(station);
				}
			});
			// A clickable name would keep the long press from the ListView: pass it to the row,
			// whose long press reaches the ListView's OnItemLongClickListener.
			tvName.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					row.performLongClick();
					return true;
				}
			});
		}
		return row;
	}
}
