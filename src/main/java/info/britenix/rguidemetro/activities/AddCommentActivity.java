/*
 * Takes a comment for the station named by the intent's city_id and station_id and posts it as
 * JSON from a worker thread. The thread reports back through a Handler made on the UI thread, so
 * the toasts and finish() run there. Only an HTTP 201 Created counts as success and closes the
 * screen. Any other status, and any I/O or JSON error, shows the failure toast and keeps the typed
 * text for another try. The name sent is the logged-in user's name, or the localized anonymous
 * string when nobody is logged in.
 */
package info.britenix.rguidemetro.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.util.UserInfoManager;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a new tip for a station (extras city_id, station_id).
 */
public class AddCommentActivity extends Activity {

	private int mCityID;
	private int mStationID;
	private EditText mEdtComment;
	private Handler mHandler;

	@SuppressLint("HandlerLeak")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_comment);

		// Bundle.getInt gives 0 for a missing key, so an intent without these extras posts with
		// city and station ID 0.
		Bundle bundle = getIntent().getExtras();
		mCityID = bundle.getInt("city_id");
		mStationID = bundle.getInt("station_id");

		// 1: posted, -1: failed
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Toast.makeText(AddCommentActivity.this, R.string.post_success,
							Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(AddCommentActivity.this, R.string.post_failed,
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		mEdtComment = (EditText) findViewById(R.id.edtAddComment);
		Button btnSend = (Button) findViewById(R.id.btnSendComment);
		btnSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String content = mEdtComment.getText().toString();
				// Length is counted in UTF-16 chars, and spaces count too: an empty field is
				// refused, 200 chars are sent, 201 are refused.
				if (content.length() < 1 || content.length() > 200) {
					Toast.makeText(AddCommentActivity.this, R.string.comment_enter_1to200_characters,
							Toast.LENGTH_SHORT).show();
				} else {
					// The network call must stay off the UI thread, so each valid tap starts its
					// own thread.
					new PostCommentThread(content).start();
				}
			}
		});
	}

	private class PostCommentThread extends Thread {
		private String mContent;

		public PostCommentThread(String content) {
			mContent = content;
		}

		@Override
		public void run() {
			// Login state is read when the thread runs, not when the screen opened.
			UserInfoManager userManager = UserInfoManager.getSingleton();
			String username = userManager.getUserInfo().isLogin() ? userManager.getUserInfo().getUserName()
					: getResources().getString(R.string.anonymous);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				JSONObject param = new JSONObject();
				param.put("content", mContent);
				param.put("username", username);
				param.put("cityid", mCityID);
				param.put("stationid", mStationID);
				HttpPost httpPost = new HttpPost("http://api.stationinfo.example/api/raider/");
				httpPost.setHeader("Accept", "application/json");
				httpPost.setHeader("Content-type", "application/json");
				// The body is encoded as UTF-8, so non-ASCII comment text reaches the server
				// intact.
				httpPost.setEntity(new StringEntity(param.toString(), "UTF-8"));
				HttpResponse response = httpClient.execute(httpPost);
				// A plain 200 OK is treated as a failure, because only 201 Created sends what 1.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(-1);
				}
			} catch (IOException e) {
				mHandler.sendEmptyMessage(-1);
			} catch (JSONException e) {
				mHandler.sendEmptyMessage(-1);
			}
		}
	}
}
