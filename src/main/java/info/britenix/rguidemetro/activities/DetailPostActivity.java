/*
 * Shows one post with its comments and lets the user comment, reply to another user's comment, and
 * like, step on, collect or uncollect the post. onCreate wires the views and starts two background
 * downloads, one for the post and one for the first comment page. Each worker thread makes a
 * blocking HTTP call and reports back only by sending a numbered Message to mHandler.
 * handleMessage runs on the UI thread and updates mPostInfo, mCommentArrayList and the adapter.
 * isCommentPost, reviewComment and isHandlingCollect are shared between click listeners, worker
 * threads and the handler, while moreCommentsUrlStr carries the next comment page between the
 * parser and getComments.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.adapters.DetailPostAdapter;
import info.britenix.rguidemetro.models.CommentInfo;
import info.britenix.rguidemetro.models.PostInfo;
import info.britenix.rguidemetro.util.CommonUtil;
import info.britenix.rguidemetro.util.UserInfoManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import xlistView.XListView;

public class DetailPostActivity extends Activity implements XListView.IXListViewListener {

	private UserInfoManager userManager;
	private XListView mListView;
	private DetailPostAdapter mDetailAdapter;
	private ArrayList<CommentInfo> mCommentArrayList;
	private PostInfo mPostInfo;
	private int mPostID;
	/**
	 * Relative path of the next comment page, written by CommonUtil.paseCommentsData through the
	 * shared buffer; when it is empty, getComments(true) ends without a request.
	 */
	private StringBuffer moreCommentsUrlStr;
	private EditText mEditText;
	private Handler mHandler;
	/**
	 * Set to false by tapping another user's comment; the handler sets it back to true after
	 * either send result (3 or -1).
	 */
	private Boolean isCommentPost; // true:普通评论   false:回复评论

	/**
	 * Comment being replied to; PostCommentsThread reads it only while isCommentPost is false.
	 */
	private CommentInfo reviewComment;
	/**
	 * Set in postUserEvent before the thread starts and cleared by that thread once the request
	 * returns or throws, so a second collect tap during a request is dropped.
	 */
	private Boolean isHandlingCollect;   //true:正在向服务器发送收藏/取消收藏请求
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_post);
		
		Button btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		isHandlingCollect = false;
		
		// The starting Intent must carry an int extra post_id; it keys both the post request and
		// the first comment request.
		mPostID = getIntent().getExtras().getInt("post_id");
		
		userManager = UserInfoManager.getSingleton();
		mCommentArrayList = new ArrayList<CommentInfo>();
		
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullLoadEnable(true);
		mDetailAdapter = new DetailPostAdapter(mCommentArrayList, this, mListView, mPostInfo);
		// An empty PostInfo exists before the download arrives, so handler cases 4 to 7 and
		// PostUserEventThread have an object to use; the adapter gets the loaded post through
		// setPostInfo in case 1.
		mPostInfo = new PostInfo();
		
		mListView.setAdapter(mDetailAdapter);
		mListView.setXListViewListener(this);
		
		moreCommentsUrlStr = new StringBuffer();
		mEditText = (EditText) findViewById(R.id.edtComment);
		
		isCommentPost = true;
		
		// Created on the UI thread, so handleMessage runs there. Codes: 1 is post JSON, 2 is
		// comments JSON, 3 and -1 are comment send results, 4 to 7 are event successes, and -2 is
		// a failed comment fetch.
		mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					String postsData = msg.getData().getString("postsData");
					
					// A JSONException keeps the previous mPostInfo and skips onLoad.
					try {
						JSONObject jsonObj = new JSONObject(postsData);
						mPostInfo = CommonUtil.pasePostInfo(jsonObj);
						mDetailAdapter.setPostInfo(mPostInfo);
						mDetailAdapter.notifyDataSetChanged();
						onLoad();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				} else if (msg.what == 2) {   // 网络连接正常
					
					Bundle bundle = msg.getData();
					String commentsData = bundle.getString("commentsData");
					Boolean isGetMore = bundle.getBoolean("getmore");
					// The parser gets isGetMore together with the shared list and URL buffer, so
					// it updates mCommentArrayList in place and records the next page path.
					CommonUtil.paseCommentsData(CommonUtil.CommentsCategory.CommentPost, isGetMore, commentsData, mCommentArrayList, moreCommentsUrlStr);
					mDetailAdapter.notifyDataSetChanged();
					onLoad();
				} else if (msg.what == 3) {   // 评论发送成功
					Toast.makeText(DetailPostActivity.this, R.string.post_success, Toast.LENGTH_LONG).show();
					// Both send outcomes return to plain-comment mode; only success clears the
					// text box.
					if (!isCommentPost) {
						isCommentPost = true;
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					mEditText.setText("");
				} else if (msg.what == 4) {    // 赞成功
					// Counts are raised locally instead of being fetched again.
					mPostInfo.setUserLiked(true);
					mPostInfo.setLikedCount(mPostInfo.getLikedCount() + 1);
					mDetailAdapter.notifyDataSetChanged();
				} else if (msg.what == 5) {    // 踩成功
					mPostInfo.setUserSteped(true);
					mPostInfo.setUnLikedCount(mPostInfo.getUnLikedCount() + 1);
					mDetailAdapter.notifyDataSetChanged();
				} else if (msg.what == 6) {   //收藏成功
					mPostInfo.setCollected(true);
					mDetailAdapter.notifyDataSetChanged();
				} else if (msg.what == 7) {   // 取消收藏成功
					mPostInfo.setCollected(false);
					mDetailAdapter.notifyDataSetChanged();
				} else if (msg.what == -1) {   //评论发送失败
					Toast.makeText(DetailPostActivity.this, R.string.post_failed, Toast.LENGTH_LONG).show();
					if (!isCommentPost) {
						isCommentPost = true;
					}
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				} else if (msg.what == -2) {   // 网络连接故障
					onLoad();
				}
			}
		};
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 is not a comment. If the post fills row 1, comments start at row 2, and
				// otherwise at row 1. For example, a tap at position 3 maps to index 1 when the
				// post is shown and to index 2 when it is not.
				boolean postShown = parent.getItemAtPosition(1) instanceof PostInfo;   // 贴子已显示在第1行
				if  (position > 0 && (position != 1 || !postShown)) {

				CommentInfo commentInfo;
				
				if (postShown && position > 0) {  // 点击评论cell
					commentInfo = mCommentArrayList.get(position - 2);
				} else {
					commentInfo = mCommentArrayList.get(position - 1);
				}
				
				// Tapping one of your own comments does nothing.
				if (commentInfo.getUserInfo().getRUid() != userManager.getUserInfo().getRUid()) {
					String excerpt = "";
					// A 14-character comment becomes its first 10 characters plus "...", and an
					// 8-character comment is kept whole.
					if (commentInfo.getCommentContent().length() > 10) {
						excerpt = commentInfo.getCommentContent().substring(0, 10) + "...";
					} else {
						excerpt = commentInfo.getCommentContent();
					}
					reviewComment = commentInfo;
					// The reply prefix becomes part of the edit text, so it is sent in the comment
					// body and counts toward the 200-character limit.
					mEditText.setText("回复:" + commentInfo.getUserInfo().getUserName() + "   '" + excerpt + "'   ");
					mEditText.requestFocus();
					mEditText.setSelection(mEditText.getText().toString().length());
					InputMethodManager imm = (InputMethodManager) mEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					isCommentPost = false;
				}
				}
			}
		});
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Hides the keyboard as soon as a finger drag starts, not on fling or idle.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {  // 滚动中进行
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		ImageButton commentBtn = (ImageButton)findViewById(R.id.post_comment_btn);
		commentBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String comment = mEditText.getText().toString();
				// Accepts 1 to 200 chars by String.length(); the thread reads the text again when
				// it runs.
				if (comment.length() > 0 && comment.length() <= 200) {

					PostCommentsThread postCommentThread = new PostCommentsThread();
					postCommentThread.start();
				} else {
					Toast.makeText(DetailPostActivity.this, R.string.comment_enter_1to200_characters, Toast.LENGTH_LONG).show();
				}
			}
		});
		
		// The two requests run in parallel and may return in either order; handleMessage copes
		// with either order.
		getPostInfo();
		getComments(false);
		
	}
	
	/**
	 * 获取Post详细信息
	 */
	private void getPostInfo() {
		// Anonymous users query as uid "1", the same value PostCommentsThread uses.
		String rUid = "";
		List<BasicNameValuePair> postParams = new LinkedList<BasicNameValuePair>();
		if (userManager.getUserInfo().isLogin()) {   //当前已经登录
			rUid = String.valueOf(userManager.getUserInfo().getRUid());
		} else {
			rUid = "1";
		}
		postParams.add(new BasicNameValuePair("format", "json"));
		postParams.add(new BasicNameValuePair("access_key", "YOUR_ACCESS_KEY"));
		postParams.add(new BasicNameValuePair("qryuser", rUid));
		// For post 42 the URL is .../rlife/42/?format=json&access_key=...&qryuser=<uid>, with the
		// parameters URL-encoded in the order they were added.
		String urlStr = "http://api.transit-app.example/api/v3/rlife/" + mPostID + "/?" + URLEncodedUtils.format(postParams, "UTF-8");
		GetPostThread thread = new GetPostThread(urlStr);
		thread.start();
	}
	
	/**
	 * 获取评论
	 * @param isGetMore 获取更多评论数据
	 */
	private void getComments(Boolean isGetMore) {
		String urlStr = "";
		if (isGetMore) {    //获取更多评论
			// An empty next-page path means there are no more pages, so the load-more indicator
			// stops and nothing is sent.
			if (moreCommentsUrlStr.toString().length() <= 0) {
				onLoad();
				return;
			} 
			// The stored path is appended to the host root.
			urlStr = "http://api.transit-app.example/" + moreCommentsUrlStr.toString();
		} else {
			List<BasicNameValuePair> postParams = new LinkedList<BasicNameValuePair>();
			postParams.add(new BasicNameValuePair("access_key", "YOUR_ACCESS_KEY"));
			// The first page is filtered by post id; refresh always restarts here.
			postParams.add(new BasicNameValuePair("post__id", String.valueOf(mPostID)));
			urlStr = "http://api.transit-app.example/api/v3/comment/?" + URLEncodedUtils.format(postParams, "UTF-8");
		}
		
		GetCommentsThread getCommentsThread = new GetCommentsThread(urlStr, isGetMore);
		getCommentsThread.start();
	}
	
	/**
	 * 点赞、踩、收藏或取消收藏贴子
	 * @param userEvent
	 */
	public void postUserEvent(CommonUtil.PostUserEvent userEvent) {
		// When not logged in, only a toast is shown and no request is made.
		if (!userManager.getUserInfo().isLogin()) {
			Toast.makeText(DetailPostActivity.this, R.string.try_again_by_login, Toast.LENGTH_LONG).show();
		} else {
			// Only collect and uncollect are gated; likes and steps start a new thread on every
			// call.
			if (userEvent == CommonUtil.PostUserEvent.PostCollected || userEvent == CommonUtil.PostUserEvent.postCancelCollected) {
				if (isHandlingCollect) {   //收藏请求进行中,忽略
					return;
				}
				isHandlingCollect = true;
			}
			PostUserEventThread thread = new PostUserEventThread(userEvent);
			thread.start();
		}
	}
	
	public void shareContextTo(String content) {
		Intent shareToAllAct = new Intent(this, ShareToAllActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("content", content);
		shareToAllAct.putExtras(bundle);
		startActivity(shareToAllAct);
	}
	
	/**
	 * Each instance sends one event request for the post and reports success with codes 4 to 7.
	 */
	private class PostUserEventThread extends Thread {

		private CommonUtil.PostUserEvent mUserEvent;
		public PostUserEventThread(CommonUtil.PostUserEvent userEvent) {
			super();
			this.mUserEvent = userEvent;
		}
		
		@Override
		public void run() {
			
			JSONObject param = new JSONObject();
			try {
				param.put("user_id", userManager.getUserInfo().getRUid());
				// The id comes from mPostInfo, so it is the one parsed from message 1.
				param.put("post_id", mPostInfo.getPostID());
				param.put("access_key", "YOUR_ACCESS_KEY");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String urlStr = "http://api.transit-app.example/";
			
			// The event picks the endpoint; any other value posts to the host root.
			switch (mUserEvent) {
			case PostLiked:
				urlStr += "api/v3/post/good/";
				break;
			case PostSteped:
				urlStr += "api/v3/post/bad/";
				break;
			case PostCollected:
				isHandlingCollect = true;
				urlStr += "api/v3/collect/";
				break;
			case postCancelCollected:
				isHandlingCollect = true;
				urlStr += "api/v3/delcollect/";
				break;
			default:
				break;
			}
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			try {
				HttpPost httpPost = new HttpPost(urlStr);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				StringEntity se = new StringEntity(param.toString(), "UTF-8");
				httpPost.setEntity(se);
				HttpResponse response = httpClient.execute(httpPost);
				// The flag is cleared as soon as any response arrives, before the status is
				// checked, so a failed status still allows another collect tap.
				if (isHandlingCollect) {
					if (mUserEvent == CommonUtil.PostUserEvent.PostCollected || mUserEvent == CommonUtil.PostUserEvent.postCancelCollected) {
						isHandlingCollect = false;
					}
				}
				
				Log.i("resCode = ", "resCode = " + response.getStatusLine().getStatusCode());
				
				// Only 201 Created counts as success; any other status sends no message, and the
				// UI stays unchanged.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					switch (mUserEvent) {
					case PostLiked:
						mHandler.sendEmptyMessage(4);
						break;
					case PostSteped:
						mHandler.sendEmptyMessage(5);
						break;
					case PostCollected:
						mHandler.sendEmptyMessage(6);
						break;
					case postCancelCollected:
						mHandler.sendEmptyMessage(7);
						break;
					default:
						break;
					}
				} 
				
			} catch (ClientProtocolException e) {
				// A network failure clears the flag but sends no message.
				if (mUserEvent == CommonUtil.PostUserEvent.PostCollected || mUserEvent == CommonUtil.PostUserEvent.postCancelCollected) {
					isHandlingCollect = false;
				}
			} catch (IOException e) {
				if (mUserEvent == CommonUtil.PostUserEvent.PostCollected || mUserEvent == CommonUtil.PostUserEvent.postCancelCollected) {
					isHandlingCollect = false;
				}
			} 
			
			super.run();
		}
		
	}
	
	
	private class PostCommentsThread extends Thread {

		@Override
		public void run() {
			String userID = "";
			if (userManager.getUserInfo().isLogin()) {   //当前已经登录
				userID = String.valueOf(userManager.getUserInfo().getRUid());
			} else {
				userID = "1";
			}
			String replyStr = null;
			 
			// A reply links its parent comment by resource path; for plain comments replyStr stays
			// null, and org.json's put with a null value leaves replyfor out of the body.
			if (!isCommentPost) {    //回复评论
				replyStr = "/api/v3/comment/" + reviewComment.getCommentID() + "/";
			}
			JSONObject param = new JSONObject();
			try {
				// The body is read from the edit box on this worker thread at send time.
				param.put("comment", mEditText.getText().toString());
				param.put("post", "/api/v3/rlife/" + mPostID + "/");
				param.put("user", "/api/v3/user/name/" + userID + "/");
				param.put("replyfor", replyStr);
				param.put("access_key", "YOUR_ACCESS_KEY");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			String urlStr = "http://api.transit-app.example/api/v3/comment/";
			
			DefaultHttpClient httpClient = new DefaultHttpClient();
			
			try {
				HttpPost httpPost = new HttpPost(urlStr);
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				StringEntity se = new StringEntity(param.toString(), "UTF-8");
				httpPost.setEntity(se);
				HttpResponse response = httpClient.execute(httpPost);

				Log.i("resCode = ", "resCode = " + response.getStatusLine().getStatusCode());
				
				// Every status and both caught exceptions end in message 3 or -1, so the handler
				// resets reply mode and hides the keyboard.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					mHandler.sendEmptyMessage(3);
				} else {
					mHandler.sendEmptyMessage(-1);
				}
			} catch (ClientProtocolException e) {
				mHandler.sendEmptyMessage(-1);
			} catch (IOException e) {
				mHandler.sendEmptyMessage(-1);
			} 
			
			super.run();
		}
		
	}
	
	/**
	 * Downloads the post JSON and hands it to the handler as message 1.
	 */
	private class GetPostThread extends Thread {
		
		private String urlStr;
		
		public GetPostThread(String url) {
			super();
			this.urlStr = url;
		}
		
		@Override
		public void run() {
			HttpGet httpGet = new HttpGet(urlStr);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			// Connect and read timeouts are 3000 ms each.
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			
			HttpResponse response;
			
			try {
				response = httpClient.execute(httpGet);
				// A non-200 status or a caught exception sends nothing, so onLoad is not called
				// from this path.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {   // 网络正常
					
					Message msg = new Message();
					Bundle bundle = new Bundle();
					bundle.putString("postsData", EntityUtils.toString(response.getEntity(), "utf-8"));
					msg.setData(bundle);
					msg.what = 1;
					mHandler.sendMessage(msg);
				}
				
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			
		}
	}
	
	
	/**
	 * Same fetch as GetPostThread, but failures send -2 so the handler still stops the list
	 * indicators.
	 */
	private class GetCommentsThread extends Thread {
		private String urlStr;
		private Boolean isGetMore;    // true:获取更多评论    false:获取最新评论
		
		public GetCommentsThread(String url, Boolean isGetMore) {
			super();
			this.urlStr = url;
			this.isGetMore = isGetMore;
		}
		
		@Override
		public void run() {
			
			HttpGet httpGet = new HttpGet(urlStr);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			HttpConnectionParams.setSoTimeout(httpParams, 3000);
			
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				Message msg = new Message();
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  // 网络正常
					Bundle bundle = new Bundle();
					bundle.putString("commentsData", EntityUtils.toString(httpResponse.getEntity(), "utf-8"));
					// isGetMore travels with the message so the parser knows whether this reply is
					// a later page.
					bundle.putBoolean("getmore", isGetMore);
					msg.setData(bundle);
					msg.what = 2;
					mHandler.sendMessage(msg);
				} else {   // 网络故障
					msg.what = -2;
					mHandler.sendMessage(msg);
				}
			} catch (ClientProtocolException e) {
				mHandler.sendEmptyMessage(-2);
			} catch (IOException e) {
				mHandler.sendEmptyMessage(-2);
			} 
			
		}
	}
	
	/**
	 * Stops both the pull-down and pull-up animations. It is called after comment replies, post
	 * replies, fetch failures and an empty next-page path.
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	/**
	 * Pull-down reloads only the first comment page; the post itself is not fetched again.
	 */
	@Override
	public void onRefresh() {
		getComments(false);
	}

	/**
	 * Pull-up requests the page stored in moreCommentsUrlStr.
	 */
	@Override
	public void onLoadMore() {
		getComments(true);
	}
}
