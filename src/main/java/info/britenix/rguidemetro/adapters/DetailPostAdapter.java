/*
 * Backs the post detail list. When a post is set, it takes position 0 and comment positions move
 * down by one. Each row is inflated fresh. The post row reads its counts and collect state when it
 * is built, and its buttons call postUserEvent and shareContextTo on the hosting
 * DetailPostActivity. The poster's icon comes from AsyncImageTask: a drawable it returns at once
 * is shown directly, and otherwise the callback sets it later or shows the fail image.
 */
package info.britenix.rguidemetro.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.activities.DetailPostActivity;
import info.britenix.rguidemetro.models.CommentInfo;
import info.britenix.rguidemetro.models.PostInfo;
import info.britenix.rguidemetro.util.AsyncImageTask;
import info.britenix.rguidemetro.util.CommonUtil;

import java.util.ArrayList;

import xlistView.XListView;

/**
 * The post detail list: the post in row 0 while there is one, then a row a comment.
 */
public class DetailPostAdapter extends BaseAdapter {
	private ArrayList<CommentInfo> mComments;
	private Context mContext;
	/**
	 * null means there is no post row. setPostInfo changes getCount by one, which the list notices
	 * only after notifyDataSetChanged.
	 */
	private PostInfo mPostInfo;
	private AsyncImageTask mImageTask = new AsyncImageTask();

	public DetailPostAdapter(ArrayList<CommentInfo> comments, Context context, XListView listView, PostInfo postInfo) {
		mComments = comments;
		mContext = context;
		mPostInfo = postInfo;
	}

	public void setPostInfo(PostInfo postInfo) {
		mPostInfo = postInfo;
	}

	@Override
	public int getCount() {
		// A post with 3 comments gives 4 rows, and position 2 is comment index 1.
		return (mPostInfo != null ? 1 : 0) + mComments.size();
	}

	@Override
	public Object getItem(int position) {
		if (mPostInfo != null) {
			return position == 0 ? mPostInfo : mComments.get(position - 1);
		}
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (mPostInfo != null && position == 0) {
			return getPostView();
		}

		CommentInfo comment = (CommentInfo) getItem(position);
		// convertView is not reused. getViewTypeCount is not overridden, so a recycled view could
		// be the post layout, which lacks the comment views.
		convertView = LayoutInflater.from(mContext).inflate(R.layout.detail_comment_item, null);
		((TextView) convertView.findViewById(R.id.tvCommentUser)).setText(comment.getUserInfo().getUserName());
		((TextView) convertView.findViewById(R.id.tvCommentTime)).setText(comment.getPostTime().replace("T", " "));
		((TextView) convertView.findViewById(R.id.tvCommentText)).setText(comment.getCommentContent());
		return convertView;
	}

	private View getPostView() {
		// The cast fails with ClassCastException unless the context is a DetailPostActivity; it
		// runs only when the post row is built.
		final DetailPostActivity activity = (DetailPostActivity) mContext;
		View view = LayoutInflater.from(mContext).inflate(R.layout.detail_post_item, null);

		((TextView) view.findViewById(R.id.tvPostUser)).setText(mPostInfo.getUserInfo().getUserName());
		((TextView) view.findViewById(R.id.tvPostTime)).setText(mPostInfo.getPostTime().replace("T", " "));
		((TextView) view.findViewById(R.id.tvPostTitle)).setText(mPostInfo.getTitle());
		((TextView) view.findViewById(R.id.tvPostContent)).setText(mPostInfo.getContent());

		// the poster's icon, loaded off the UI thread
		final ImageView ivIcon = (ImageView) view.findViewById(R.id.ivPostUserIcon);
		String iconUrl = mPostInfo.getUserInfo().getUserIconUrlStr();
		if (iconUrl != null && iconUrl.length() > 0) {
			// The callback writes into the ivIcon captured for this row; a null drawable shows
			// R.drawable.img_fail.
			Drawable icon = mImageTask.loadImage(0, iconUrl, new AsyncImageTask.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, int id) {
					if (imageDrawable != null) {
						ivIcon.setImageDrawable(imageDrawable);
					} else {
						ivIcon.setImageResource(R.drawable.img_fail);
					}
				}
			});
			if (icon != null) {
				ivIcon.setImageDrawable(icon);
			}
		}

		Button btnLike = (Button) view.findViewById(R.id.btnLike);
		btnLike.setText(mContext.getString(R.string.like_count, mPostInfo.getLikedCount()));
		btnLike.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.postUserEvent(CommonUtil.PostUserEvent.PostLiked);
			}
		});

		Button btnStep = (Button) view.findViewById(R.id.btnStep);
		btnStep.setText(mContext.getString(R.string.step_count, mPostInfo.getUnLikedCount()));
		btnStep.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				activity.postUserEvent(CommonUtil.PostUserEvent.PostSteped);
			}
		});

		Button btnCollect = (Button) view.findViewById(R.id.btnCollect);
		// The label shows the state when the row was built, while the click reads isCollected at
		// tap time to choose collect or cancel.
		btnCollect.setText(mPostInfo.isCollected() ? R.string.collected : R.string.collect);
		btnCollect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mPostInfo.isCollected()) {
					activity.postUserEvent(CommonUtil.PostUserEvent.postCancelCollected);
				} else {
					activity.postUserEvent(CommonUtil.PostUserEvent.PostCollected);
				}
			}
		});

		ImageButton btnShare = (ImageButton) view.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The shared text is the title and the content joined by a newline.
				activity.shareContextTo(mPostInfo.getTitle() + "\n" + mPostInfo.getContent());
			}
		});
		return view;
	}
}
