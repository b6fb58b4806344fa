/*
 * Small working replacement of the XListView pull-to-refresh library (not served here), written
 * from the app's calls: a ListView whose header row (list position 0) shows a pull hint and the
 * last refresh time, and, once pull-load is enabled, a "load more" footer. Pulling the header down
 * at the top of the list and letting go calls onRefresh; tapping the footer calls onLoadMore.
 */
package xlistView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener mListener;
	private final TextView mHeader;
	private final TextView mFooter;
	private boolean mFooterAdded;
	private boolean mRefreshing;
	private boolean mLoading;
	private boolean mPulled;
	private float mDownY = -1;
	private String mRefreshTime = "";

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		mHeader = new TextView(context);
		mHeader.setPadding(pad, pad, pad, pad);
		addHeaderView(mHeader, null, false);
		mFooter = new TextView(context);
		mFooter.setPadding(pad, pad, pad, pad);
		mFooter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!mLoading && mListener != null) {
					mLoading = true;
					mFooter.setText("Loading…");
					mListener.onLoadMore();
				}
			}
		});
		showState();
	}

	public void setPullLoadEnable(boolean enable) {
		if (enable && !mFooterAdded) {
			addFooterView(mFooter, null, false);
			mFooterAdded = true;
		}
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopRefresh() {
		mRefreshing = false;
		showState();
	}

	public void stopLoadMore() {
		mLoading = false;
		showState();
	}

	public void setRefreshTime(String time) {
		mRefreshTime = time;
		showState();
	}

	private void showState() {
		String hint = mRefreshing ? "Refreshing…" : mPulled ? "Release to refresh" : "Pull down to refresh";
		mHeader.setText(mRefreshTime.length() == 0 ? hint : hint + "\nUpdated: " + mRefreshTime);
		mFooter.setText(mLoading ? "Loading…" : "Load more");
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// a pull counts only while the header row is the first one shown
			mPulled = getFirstVisiblePosition() == 0 && mDownY >= 0
					&& ev.getY() - mDownY > mHeader.getPaddingTop() * 4;
			showState();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mPulled && !mRefreshing && mListener != null) {
				mRefreshing = true;
				mPulled = false;
				showState();
				mListener.onRefresh();
			}
			mPulled = false;
			mDownY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
