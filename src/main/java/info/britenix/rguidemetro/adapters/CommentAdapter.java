/*
 * Feeds a list view with comment rows, each one string whose fields are separated by "%%": text,
 * commenter, up-vote count, timestamp and an id field. The constructor chosen sets the mode. With
 * a station id the adapter serves one station's comments; without one it serves the favourites
 * screen. The hosting Context must then be a StationMapActivity or a Favorite, because the row
 * buttons cast it and call back into it. Favouriting stores the whole row string in a per-city
 * SharedPreferences file under a key built from comment id and station id, and each row reads that
 * key to pick its star icon.
 */
package info.britenix.rguidemetro.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.activities.Favorite;
import info.britenix.rguidemetro.activities.StationMapActivity;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {
	private ArrayList<String> mComments;
	/**
	 * Set only by the city-only constructor; it switches getView to the favourites layout and key
	 * parsing.
	 */
	private boolean isFavouriteActivity=false;
	private Context mContext;
	/**
	 * Reassigned on every getView call, and click listeners read this field when tapped. That
	 * works because the file name depends only on mCity_id.
	 */
	private SharedPreferences sp_fav_detail;
	private String poi_content;
	private int mCity_id;
	public int currentPosition = -1;
	private int mStation_id; 
	
	public CommentAdapter(Context context,ArrayList<String> Comments,int city_id,int station_id){
		mComments =Comments;
		mContext =context;
		this.mCity_id=city_id;
		this.mStation_id=station_id;
		// An empty station list gets one single-field entry, the invitation text, so the list
		// shows a prompt row instead of nothing.
		if(mComments.size()<1){
			mComments.add( mContext.getResources().getString(R.string.addcommentinvitation));
		}
	}
	
	public CommentAdapter(Context context,ArrayList<String> Comments,int city_id){
		mComments =Comments;
		mContext =context;
		this.mCity_id=city_id;
		// Null is replaced by a list holding the invitation; unlike the station constructor, an
		// empty non-null list stays empty.
		if(mComments==null){
			mComments=new ArrayList<String>();
			mComments.add( mContext.getResources().getString(R.string.addcommentinvitation));
		}
		isFavouriteActivity =true;
	}
	
	@Override
	public int getCount() {
		return mComments==null?0:mComments.size();
	}

	@Override
	public String getItem(int arg0) {
		return mComments.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		
		final String commentItem = getItem(position);
		// Rows with fewer than two fields, such as the invitation, go to the placeholder branches.
		// Real comment rows need at least five fields, since indexes 0 to 4 are read.
		final  String[] commentParts = commentItem.split("%%");
		if (isFavouriteActivity){
			if(commentParts.length>1){
			
			// Comment rows are always inflated anew and convertView is ignored, so icon visibility
			// starts from the layout default each time.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.fav_poi_item, null);
			// 评论内容
			TextView txtView = (TextView) convertView
					.findViewById(R.id.tvCommentContent);
			// In favourites mode field 0 is "key=text". The limit of 2 keeps any '=' inside the
			// text, so "s_12=a=b" shows "a=b".
			txtView.setText(commentParts[0].split("=", 2)[1]);

			// 评论人及时间 
			TextView txtCommenterAndTime = (TextView) convertView
					.findViewById(R.id.tvCommenterAndTime);
			String sTime = commentParts[3];
			// Only the part of the timestamp before 'T' is shown, so "xTy" becomes "x".
			txtCommenterAndTime.setText(commentParts[1] + " " + sTime.split("T")[0]); 
		
			// 评论顶次数
			TextView txtGoodNums = (TextView) convertView
					.findViewById(R.id.tv_good_nums);
			txtGoodNums.setText(commentParts[2]);
			
			
			//收藏按钮
			ImageView unfavImg = (ImageView) convertView
					.findViewById(R.id.imgunFav);
			ImageView favImg = (ImageView) convertView
					.findViewById(R.id.imgFav);
			TextView tvStationName=(TextView) convertView.findViewById(R.id.tv_station_name);
			
		    final Favorite activity=(Favorite)mContext;
		    // The station id is the piece after the first '_' in the key before '=': for
		    // "s_12=text" it is "12".
		    tvStationName.setText(activity.getStationNameById(commentParts[0].split("=")[0].split("_")[1]));
			tvStationName.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.openStationMapActivity(commentParts[0].split("=")[0].split("_")[1]);
					// Closes the favourites screen once the station map has been opened.
					activity.finish();
				}
			});
		
			//=============初始化显示不收藏的按钮
		    sp_fav_detail = mContext.getSharedPreferences("favorite_Strategy_"+mCity_id, mContext.MODE_PRIVATE);
			// The key is "##" + the first comma-separated piece of field 4 (the comment id) + "_"
			// + station id. The default "null" marks an absent entry and leaves the unfavourited
			// icon showing.
			poi_content = sp_fav_detail.getString("##"+commentParts[4].split(",")[0]+"_"+commentParts[0].split("=")[0].split("_")[1], "null");
			if (!poi_content.equals("null")) {
				favImg.setVisibility(View.VISIBLE);
				unfavImg.setVisibility(View.GONE);
			}
			
			favImg.setOnClickListener(new View.OnClickListener() {

				
				@Override
				public void onClick(View v) {

					SharedPreferences.Editor editor = sp_fav_detail.edit();					
					editor.remove("##" + commentParts[4].split(",")[0]+"_"+commentParts[0].split("=")[0].split("_")[1]);
					editor.commit();
					// Besides dropping the stored entry, the Favorite activity is told which
					// position to remove, and then the list is redrawn.
					activity.delStrategyList(position);
					notifyDataSetChanged();
					
				}
			});
			
			unfavImg.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SharedPreferences.Editor editor = sp_fav_detail.edit();	
					// The full encoded row string is stored as the value; notifyDataSetChanged
					// then redraws the row with the favourited icon.
					editor.putString("##" + commentParts[4].split(",")[0]+"_"+commentParts[0].split("=")[0].split("_")[1], commentItem);
					editor.commit();
					notifyDataSetChanged(); 
				}
			});
			
			//分享按钮
			ImageView shareButton = (ImageView) convertView
					.findViewById(R.id.btnShare);
			shareButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Favorite activity=(Favorite)mContext;
		            activity.shareFavTo(activity.getStationNameById(commentParts[0].split("=")[0].split("_")[1]) + ": "+commentParts[0].split("=", 2)[1]);			
				}
			});

			Button ibtnButton = (Button) convertView
					.findViewById(R.id.btnUp);

			ibtnButton.setTag(commentParts[4]);
			ibtnButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((Favorite) mContext).upComment(commentParts[4].split(",")[0]);
					  
				}
			});
			// The row tag holds the same commentId_stationId pair that is used in the preference
			// key.
			convertView.setTag(commentParts[4].split(",")[0]+"_"+commentParts[0].split("=")[0].split("_")[1]);
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v,
						ContextMenu.ContextMenuInfo menuInfo) {
					
				}
			});
		} else {

			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.poi_empty, null);
			}

			TextView txtView = (TextView) convertView
					.findViewById(R.id.tvAddCommentInvitation);
			// The favourites placeholder shows the favnotify string rather than the item text.
			txtView.setText(mContext.getResources().getString(R.string.favnotify));

			}
		}else{
			if(commentParts.length>1){
				
				convertView = LayoutInflater.from(mContext).inflate(R.layout.poi_item, null);
				// 评论内容
				TextView txtView = (TextView) convertView
						.findViewById(R.id.tvCommentContent);
				txtView.setText(commentParts[0]);

				// 评论人及时间
				TextView txtCommenterAndTime = (TextView) convertView
						.findViewById(R.id.tvCommenterAndTime);
				String sTime = commentParts[3];
				txtCommenterAndTime.setText(commentParts[1] + " " + sTime.split("T")[0]);

				// 评论顶次数
				TextView txtGoodNums = (TextView) convertView
						.findViewById(R.id.tv_good_nums);
				txtGoodNums.setText(commentParts[2]);
				
				//收藏按钮
				ImageView unfavImg = (ImageView) convertView
						.findViewById(R.id.imgunFav);
				ImageView favImg = (ImageView) convertView
						.findViewById(R.id.imgFav);
				
				//=============初始化显示不收藏的按钮
			    sp_fav_detail = mContext.getSharedPreferences("favorite_Strategy_"+mCity_id, mContext.MODE_PRIVATE);
				// Station mode uses field 4 whole as the comment id, together with the adapter's
				// own station id, giving "##<id>_<station>".
				poi_content = sp_fav_detail.getString("##"+commentParts[4]+"_"+mStation_id, "null");
				if (!poi_content.equals("null")) {
					favImg.setVisibility(View.VISIBLE);
					unfavImg.setVisibility(View.GONE);
				}
				
				favImg.setOnClickListener(new View.OnClickListener() {

					
					@Override
					public void onClick(View v) {

						SharedPreferences.Editor editor = sp_fav_detail.edit();					
						editor.remove("##" + commentParts[4]+"_"+mStation_id);
						editor.commit();
						notifyDataSetChanged();
					}
				});
				
				unfavImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharedPreferences.Editor editor = sp_fav_detail.edit();	
						editor.putString("##" + commentParts[4]+"_"+mStation_id, commentItem);
						editor.commit();
						notifyDataSetChanged(); 
					}
				});
				
				//分享按钮
				ImageView shareButton = (ImageView) convertView
						.findViewById(R.id.btnShare);
				shareButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						StationMapActivity activity=(StationMapActivity)mContext;
			            activity.shareFavTo(commentParts[0]);			
					}
				});
				
				Button ibtnButton = (Button) convertView
						.findViewById(R.id.btnUp);

				ibtnButton.setTag(commentParts[4]);
				ibtnButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String commentID = view.getTag().toString();
						StationMapActivity activity=(StationMapActivity)mContext;
						activity.upComment(commentID,false);
						// Disables the button after one tap; the row is inflated afresh on its
						// next getView.
						view.setEnabled(false);
					}
				});

			} 

			
			else {

				if (convertView == null) {
					convertView = LayoutInflater.from(mContext).inflate(
							R.layout.poi_empty, null);
				}

				TextView txtView = (TextView) convertView
						.findViewById(R.id.tvAddCommentInvitation);
				// Placeholder rows show their only field, which for the constructor-added entry is
				// the invitation text.
				txtView.setText(commentParts[0]);

			}
			
		}
		return convertView;
	}
	
}
