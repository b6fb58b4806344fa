/*
 * Passes the "content" string extra to a plain-text ACTION_SEND chooser with no title. It then
 * finishes at once, so this screen never shows anything of its own.
 */
package info.britenix.rguidemetro.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the content extra to Android's share sheet and finishes.
 */
public class ShareToAllActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, getIntent().getExtras().getString("content"));
		startActivity(Intent.createChooser(intent, null));
		finish();
	}
}
