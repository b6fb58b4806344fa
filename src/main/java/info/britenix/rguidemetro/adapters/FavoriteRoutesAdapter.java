package info.britenix.rguidemetro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.activities.Favorite;

import java.util.ArrayList;

/**
 * A row a saved route "NameA - NameB_fromID-toID", showing the names; the row View's tag is the
 * whole string. Tapping the names shows the route on the metro map.
 */
public class FavoriteRoutesAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> mRoutes;

	public FavoriteRoutesAdapter(Context context, ArrayList<String> routes) {
		mContext = context;
		mRoutes = routes;
	}

	public int getCount() {
		return mRoutes == null ? 0 : mRoutes.size();
	}

	public String getItem(int position) {
		return mRoutes.get(position);
	}

	// Favorite's long press removes the route at this index.
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fav_route_item, null);
		final View row = convertView;
		final String route = getItem(position);
		row.setTag(route);

		TextView tvName = (TextView) row.findViewById(R.id.tv_route_name);
		tvName.setText(route.split("_")[0]);
		tvName.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((Favorite) mContext).openMetroMap(route);
			}
		});
		// A clickable name would keep the long press from the ListView: pass it to the row, whose
		// long press reaches the ListView's OnItemLongClickListener.
		tvName.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				row.performLongClick();
				return true;
			}
		});
		return row;
	}
}
