/*
 * Refreshes the station autocomplete list whenever the watched EditText gains or loses focus.
 * Losing focus sends an empty list. Gaining focus searches station names containing the typed text
 * and passes the matches, with the EditText, to ActivityFactory.searchStarAndEnd. The text colour
 * is reset to black after each change.
 */
package info.britenix.rguidemetro.listeners;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;

import info.britenix.rguidemetro.activities.ActivityFactory;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.StationManager;

import java.util.ArrayList;

public class SearchStationAutoCompleteOnClickListener implements OnFocusChangeListener {
    private EditText mParent;
    private Context mContext;
    private StationManager mSM;
    
    public SearchStationAutoCompleteOnClickListener(EditText parent, Context c, StationManager sm){
        mParent = parent;
        mContext = c;
        mSM = sm;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ArrayList<Station> as = null;
        
    	if(!hasFocus){
      	  as = new ArrayList<Station>();
        }else{
      	  String sInput = mParent.getText().toString();
      	
      	  // Only the part after the first ":" is searched. "A:Central" splits into ["A","Central"]
      	  // and searches "Central", and "A:B:C" searches "B". "A:" splits into just ["A"] because
      	  // String.split drops trailing empty strings, so "A:" itself is searched.
      	  if(sInput.contains(":")){
      		  String[] splitted = sInput.split(":");
      		  
      		  if(splitted.length > 1)
      			  sInput = splitted[1];
      	  }
      	
      	  // Empty input skips the StationManager lookup and yields an empty list.
      	  if(sInput.length() != 0)
              as = mSM.getAllStationNameContains(sInput, mContext);
            else
            	as = new ArrayList<Station>();
        }

      	ActivityFactory.searchStarAndEnd.setAutoCompleteListContent(as, mParent);
      	mParent.setTextColor(Color.BLACK);
    }

}
