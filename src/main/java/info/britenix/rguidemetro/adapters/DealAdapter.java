/*
 * Backs a list of nearby deals for a station, rendering either a status row or a deal row for each
 * item. An item whose title is "progress" stands for the loading state, and every other item is a
 * deal. Each deal keeps its own row view, read with getListitemView and stored back with
 * setListitemView. So convertView is never used, and a deal's view is reused and updated in place
 * on later calls.
 */
package info.britenix.rguidemetro.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.models.City;
import info.britenix.rguidemetro.models.DianpingDeal;
import info.britenix.rguidemetro.models.Station;
import info.britenix.rguidemetro.util.DianpingDealManager;

import java.util.ArrayList;

public class DealAdapter extends BaseAdapter {
	private ArrayList<DianpingDeal> mDeals;
	private Context mContext;
	private Drawable mDwblFail;
	private Drawable mDwbDownloading;
	private City mCity;
	
	public DealAdapter(ArrayList<DianpingDeal> Deals,Context context,City city){
		this.mDeals=Deals;
		this.mContext=context;
		// The two image drawables are loaded once and shared by all rows.
		mDwblFail=context.getResources().getDrawable(R.drawable.img_fail);
		mDwbDownloading=context.getResources().getDrawable(R.drawable.img_loading);
		mCity=city;
	}
	
	
	@Override
	public int getCount() {
		return mDeals.size();
	}

	@Override
	public Object getItem(int position) {
		return mDeals.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Item ids are vendor ids, not positions.
		return mDeals.get(position).getVendorid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DianpingDeal deal =(DianpingDeal)getItem(position);
		View listitemView=null;
		if (deal.getTitle().equals("progress")) {
			
			listitemView = deal.getListitemView();
            if (listitemView == null) {            	
            	listitemView =LayoutInflater.from(mContext).inflate(R.layout.dealprogressitem, null);
            }   
            //多次尝试获取Station周边团购信息失败后，停止显示进度并提示网络错误
            Station s=deal.getStation();
            // For city ids below 97 the progress row stays until the station's attempt count
            // exceeds 2; at a count of 3 it is replaced by the network-error text. Other cities
            // show the no-deals message at once.
            if(mCity.getCityID()<97){          
            	if(s.getTryGetDealCount()>2){ 
            		ProgressBar pg=(ProgressBar)listitemView.findViewById(R.id.pgbar); 
            		pg.setVisibility(View.GONE);
            		((TextView)listitemView.findViewById(R.id.downloading)).setText(R.string.dealneterr);
            	}
            }else{
            	ProgressBar pgbar=(ProgressBar)listitemView.findViewById(R.id.pgbar);
            	pgbar.setVisibility(View.GONE);
            	((TextView)listitemView.findViewById(R.id.downloading)).setText(R.string.nodealincity);//显示该区域暂无附近团购信息
            }            
			deal.setListitemView(listitemView); 
			
		} else {	
						
        	listitemView = deal.getListitemView();
            if (listitemView == null) {            	
            	listitemView =LayoutInflater.from(mContext).inflate(R.layout.deallistitem, null);
            }   
            
            ImageView ivDealImg=(ImageView)listitemView.findViewById(R.id.ivdealimg);
			Bitmap img = deal.getDealimage(); 
			if (img != null) {
				ivDealImg.setImageBitmap(img);
			} else if (deal.getDownloadImageState() == -1) {
				ivDealImg.setImageDrawable(mDwbDownloading);
			} else if (deal.getDownloadImageState() == -2) {
				ivDealImg.setImageDrawable(mDwblFail);
			}
			
			TextView tvVendorname=(TextView) listitemView.findViewById(R.id.tvvendorname);
			String sname=deal.getVendorname();
			sname=DianpingDealManager.RemoveBranchName(sname);
			// Names over 10 characters keep the first 9 plus "...", so an 11-character name
			// becomes 12 characters.
			if(sname.length()>10){
				sname=sname.substring(0, 9)+"...";
			}
			tvVendorname.setText(sname);
			
			// tvprice receives the distance in metres, and tvdistance below receives the price.
			TextView tvprice=(TextView) listitemView.findViewById(R.id.tvprice);
			tvprice.setText(deal.getDistance()+"m");
			
			TextView tvdistance=(TextView) listitemView.findViewById(R.id.tvdistance);
			String sPrice;
			
			// A whole-valued price drops its fraction: 25.0 shows as "¥25", while 25.5 stays
			// "¥25.5".
			if(Double.valueOf(deal.getPrice())==Double.valueOf(deal.getPrice()).intValue()){
				sPrice="¥"+Double.valueOf(deal.getPrice()).intValue();
			}else{
				sPrice="¥"+deal.getPrice();
			}
			// Longer price strings get smaller text, at 24 minus the length. So "¥25.5" (5 chars)
			// gets size 19 and "¥128.5" gets 18.
			if(sPrice.length()>4){
				tvdistance.setTextSize(4-sPrice.length()+20);
			}else {
				tvdistance.setTextSize(20);
			}
			tvdistance.setText(sPrice);
			tvdistance.setGravity(Gravity.CENTER);
			
			TextView tvdesc=(TextView) listitemView.findViewById(R.id.tvdesc);
			String sdesc=deal.getDescription();
			// Descriptions over 34 characters are cut to their first 32 plus "...".
			if(sdesc.length()>34){
				sdesc=sdesc.substring(0, 32)+"...";
			}
			tvdesc.setText(sdesc);

			// The background alternates by position parity and is set on every call, since a
			// cached view may be shown at a new position.
			if(position%2==0){
				listitemView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bghead));   
			} else {
				listitemView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.bgbody));
			}
			
			deal.setListitemView(listitemView); 
        }
				
		return listitemView;
	}

}
