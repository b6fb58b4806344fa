/*
 * An Android list adapter that builds one row per StationTime, showing the line's icon, its name,
 * a direction label and first/last train times. No row can be clicked or selected. getView picks a
 * layout from the StationTime's first-or-last code: "F", "L" and "NFL" use a one-direction layout
 * and "N" uses a two-direction layout. Each row it builds is stored on its StationTime with
 * setScheduleView and returned again on later calls. Direction labels come from looking up station
 * IDs in the shared StationManager.
 */
package info.britenix.rguidemetro.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.models.Line;
import info.britenix.rguidemetro.models.LineStation;
import info.britenix.rguidemetro.models.StationTime;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;

public class StationLinesAdapter extends BaseAdapter {
    /**
     * The caller's list is held by reference, not copied, so clearDataSet empties that same list.
     */
    private ArrayList<StationTime> mStationsTime;
    private Context mContext;
    /**
     * Turns station IDs into Station and LineStation objects for the direction labels.
     */
    private StationManager mSM;
    
    public StationLinesAdapter(Context c, ArrayList<StationTime> items, StationManager sm){
        mStationsTime = items;
        mContext = c;
        mSM = sm;
    }

    /**
     * Returning false makes the ListView ask isEnabled for each row, and isEnabled returns false
     * for every position, so no row can be clicked or selected.
     */
    @Override
    public boolean areAllItemsEnabled(){  
        return false;  
    }  
    
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    
    @Override
    public int getCount() {
        return mStationsTime.size();
    }

    @Override
    public StationTime getItem(int position) {
        // A position at or past the end gives null instead of an IndexOutOfBoundsException.
        StationTime ret = null;
        
        if(mStationsTime.size() > position)
            ret = mStationsTime.get(position);
            
        return ret;
    }

    @Override
    public long getItemId(int position) {
        // The row ID is the station ID parsed as a long, so "0123" gives 123; it is -1 when
        // getItem finds no item. A station ID that is not a number makes Long.parseLong throw
        // NumberFormatException.
        StationTime staTime = getItem(position);
        long ret = -1;
        
        if(staTime != null)
            ret = Long.parseLong(staTime.getStationID());

        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        StationTime staTime = getItem(position);
        // The first-or-last code picks the layout: "F", "L" and "NFL" get
        // station_time_list_item_one and "N" gets station_time_list_item. For any other code no
        // branch runs, and convertView is stored and returned unchanged.
        if(staTime.getFirstOrLastSta().equals("F") || staTime.getFirstOrLastSta().equals("L") || staTime.getFirstOrLastSta().equals("NFL")){
        	if(staTime.getFirstOrLastSta().equals("F")){
        		// Reuses the row built on an earlier call for this same StationTime, so only the
        		// first call inflates. Inflating with a null parent means the root's layout params
        		// from the XML are not applied.
        		v = staTime.getScheduleView();
        		if(v == null){
        			v = LayoutInflater.from(mContext).inflate(R.layout.station_time_list_item_one, null);
        		}
        		
        		Line l = staTime.getLineBelong();
        		
        		ImageView ivIcon = (ImageView) v.findViewById(R.id.ivLineIcon);
        		ivIcon.setImageBitmap(l.getBitmap());

        		TextView txtView = (TextView) v.findViewById(R.id.tvLineName);
        		String text = "";
        		
        		text = l.getName(mContext);
        		
        		txtView.setText(text);
        		
        		txtView = (TextView) v.findViewById(R.id.tvDirection);
        		// With code "F" the label names the line's destination terminal and the times are
        		// the forward pair fTime/lTime, giving "<terminal> <direction word>" and "<first>
        		// / <last>".
        		text = mSM.getStationByID(l.getDesStaID()).getName(mContext);
        		text += " ";
        		text += mContext.getResources().getString(R.string.direction);
        		
        		txtView.setText(text);
        		
        		txtView = (TextView) v.findViewById(R.id.tvFLTime);
        		text = CommonUtil.correctTime(staTime.getfTime());
        		text += " / ";
        		text += CommonUtil.correctTime(staTime.getlTime());
        		
        		txtView.setText(text);
        	}else if(staTime.getFirstOrLastSta().equals("L")){
        		v = staTime.getScheduleView();
		        if(v == null){
		            v = LayoutInflater.from(mContext).inflate(R.layout.station_time_list_item_one, null);
		        }
		
		        Line l = staTime.getLineBelong();
		
		        ImageView ivIcon = (ImageView) v.findViewById(R.id.ivLineIcon);
		        ivIcon.setImageBitmap(l.getBitmap());
		
		        TextView txtView = (TextView) v.findViewById(R.id.tvLineName);
		        String text = "";
		
		        text = l.getName(mContext);
		
		        txtView.setText(text);
		
		        txtView = (TextView) v.findViewById(R.id.tvDirection);
		        // Code "L" mirrors "F" but uses the origin terminal and the backward pair
		        // fBTime/lBTime.
		        text = mSM.getStationByID(l.getOriStaID()).getName(mContext);
        		text += " ";
		        text += mContext.getResources().getString(R.string.direction);
		
		        txtView.setText(text);
		
		        txtView = (TextView) v.findViewById(R.id.tvFLTime);
		        text = CommonUtil.correctTime(staTime.getfBTime());
		        text += " / ";
		        text += CommonUtil.correctTime(staTime.getlBTime());
		
		        txtView.setText(text);
        	}else if(staTime.getfTime() == null || staTime.getfBTime() == null){
        		// Code "NFL" reaches this branch only when fTime or fBTime is null. Both blocks
        		// below write into the same tvDirection and tvFLTime views. With exactly one time
        		// set, that direction is shown; with both null, only the icon and line name are
        		// filled.
        		v = staTime.getScheduleView();
		        if(v == null){
		            v = LayoutInflater.from(mContext).inflate(R.layout.station_time_list_item_one, null);
		        }
		
		        Line l = staTime.getLineBelong();
		
		        ImageView ivIcon = (ImageView) v.findViewById(R.id.ivLineIcon);
		        ivIcon.setImageBitmap(l.getBitmap());
		
		        TextView txtView = (TextView) v.findViewById(R.id.tvLineName);
		        String text = "";
		
		        text = l.getName(mContext);
		        // Names longer than 20 characters drop to text size 13, in scaled pixels (the
		        // default unit of TextView.setTextSize). Shorter names keep the layout's size.
		        if(text.length() > 20)
		          txtView.setTextSize(13);
		
		        txtView.setText(text);
		        
		        if(staTime.getfTime() != null){
		        	txtView = (TextView) v.findViewById(R.id.tvDirection);
		        	text = mSM.getStationByID(l.getDesStaID()).getName(mContext);
        			text += " ";
		        	text += mContext.getResources().getString(R.string.direction);
		
		        	txtView.setText(text);
		
		        	txtView = (TextView) v.findViewById(R.id.tvFLTime);
		        	text = CommonUtil.correctTime(staTime.getfTime());
		        	text += " / ";
		        	text += CommonUtil.correctTime(staTime.getlTime());
		
		        	txtView.setText(text);
		        }
		
		        if(staTime.getfBTime() != null){
		        	txtView = (TextView) v.findViewById(R.id.tvDirection);
		        	text = mSM.getStationByID(l.getOriStaID()).getName(mContext);
		        	text += " ";
		        	text += mContext.getResources().getString(R.string.direction);
		
		        	txtView.setText(text);
		        	txtView = (TextView) v.findViewById(R.id.tvFLTime);
		        	text = CommonUtil.correctTime(staTime.getfBTime());
		        	text += " / ";
		        	text += CommonUtil.correctTime(staTime.getlBTime());
		
		        	txtView.setText(text);
				}
        	}
	    }else if(staTime.getFirstOrLastSta().equals("N")){
	    	// Code "N" shows both directions: the first row with the forward times fTime/lTime and
	    	// the second with the backward times fBTime/lBTime.
	    	v = staTime.getScheduleView();
	    	if(v == null){
	    		v = LayoutInflater.from(mContext).inflate(R.layout.station_time_list_item, null);
	    	}

			Line l = staTime.getLineBelong();


			ImageView ivIcon = (ImageView) v.findViewById(R.id.ivLineIcon);
			ivIcon.setImageBitmap(l.getBitmap());

			TextView txtView = (TextView) v.findViewById(R.id.tvLineName);
			String text = "";

			text = l.getName(mContext);
			if(text.length() > 20)
				txtView.setTextSize(13);
			
			txtView.setText(text);


			txtView = (TextView) v.findViewById(R.id.tvDirection1);
			text = "";
			
			
			// Circle lines have no terminals, so each direction is named after a neighbour of this
			// station on the line: the previous station for the first row and the next station for
			// the second. Other lines use desStaID and oriStaID. Here two spaces join the name and
			// the direction word.
			if(l.getCircle()){
				LineStation ls = mSM.getLineStationByStaID(staTime.getStationID(), l.getId());
				text = mSM.getStationByID(ls.getPrevStaID()).getName(mContext);
				text += "  ";
			}else{
				text = mSM.getStationByID(l.getDesStaID()).getName(mContext);
				text += "  ";
			}

			text += mContext.getResources().getString(R.string.direction);

			txtView.setText(text);

			txtView = (TextView) v.findViewById(R.id.tvFLTime1);
			text = "";
			
			text += CommonUtil.correctTime(staTime.getfTime());
			text += " / ";
			text += CommonUtil.correctTime(staTime.getlTime());

			txtView.setText(text);


			txtView = (TextView) v.findViewById(R.id.tvDirection2);
			text = "";
			
			if(l.getCircle()){
				LineStation ls = mSM.getLineStationByStaID(staTime.getStationID(), l.getId());
				text = mSM.getStationByID(ls.getNextStaID()).getName(mContext);
				text += "  ";
			}else{
				text = mSM.getStationByID(l.getOriStaID()).getName(mContext);
				text += "  ";
			}

			text += mContext.getResources().getString(R.string.direction);
			
			// This 20-character check covers the whole label, including the direction word. A
			// 15-character name, two spaces and a 4-character word make 21, so the text shrinks.
			if(text.length() > 20)
				txtView.setTextSize(13);

			if(txtView != null)
				txtView.setText(text);

			txtView = (TextView) v.findViewById(R.id.tvFLTime2);
			text = "";
			
			text += CommonUtil.correctTime(staTime.getfBTime());
			text += " / ";
			text += CommonUtil.correctTime(staTime.getlBTime());

			if(txtView != null)
				txtView.setText(text);
	    }
        

        // Storing the row on its StationTime ties each view to its item, so later calls for the
        // same item return it rather than a view recycled from another position.
        staTime.setScheduleView(v);
        return v;
    }
    
    /**
     * Empties the caller's own list in place, because the adapter shares it rather than copying
     * it.
     */
    public void clearDataSet(){
    	mStationsTime.clear();
    }

}
