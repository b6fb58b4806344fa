/*
 * Base for settings screens. onCreate sets the layout, the shared DownloadManager and the current
 * city ID, then builds the Handler, then calls excuteOtherHandler and then initListners, so
 * overrides can rely on all three. Subclasses override the empty hooks, and should call
 * super.initListners to keep the back button.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.util.DownloadManager;
import info.britenix.rguidemetro.util.StationManager;

/**
 * Base of the settings screen: its layout, the back button and a Handler whose messages go to
 * excuteMyHandler.
 */
public class CommonSetting extends Activity {

	protected DownloadManager mDM;
	protected int city_id;
	protected ProgressDialog mPDialog;
	/**
	 * The field is static, so each new screen replaces it and every holder sees the Handler bound
	 * to the newest screen.
	 */
	protected static Handler mHandler;
	protected boolean isDownZip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting);

		mDM = DownloadManager.getSingleton();
		city_id = StationManager.getSingleton().getCityID();

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				excuteMyHandler(msg);
			}
		};
		excuteOtherHandler();
		initListners();
	}

	/**
	 * Runs on the UI thread for each message. It does nothing unless a subclass overrides it.
	 */
	protected void excuteMyHandler(Message msg) {
	}

	protected void excuteOtherHandler() {
	}

	protected void initListners() {
		Button btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
