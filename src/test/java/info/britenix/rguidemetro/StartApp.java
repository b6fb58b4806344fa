/*
 * texts walks the view tree depth first and collects visible, non-empty TextView text. start uses
 * that walk twice: first as the condition that ends the wait, then as the printed report before
 * rendering the decor view into a PNG.
 */
package info.britenix.rguidemetro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import info.britenix.rguidemetro.activities.BriteNixLoading;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of the start, run by the README's start command (not by the test run): launches
 * the launcher activity as Android would, lets its work finish, prints what the screen shows and
 * writes it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() runs create, start, post-create, resume and makes the window visible, so the
		// decor view is laid out.
		Activity screen = Robolectric.buildActivity(BriteNixLoading.class, launch).setup().get();
		View root = screen.getWindow().getDecorView();
		String loading = screen.getString(R.string.loadingcitylist);
		// Done when no visible text contains the loading-city-list string.
		TestApp.waitFor(() -> !texts(root, new StringBuilder()).toString().contains(loading));

		System.out.println("Screen " + screen.getClass().getSimpleName() + ":\n" + texts(root, new StringBuilder()));
		// Uses the laid-out size; a zero width or height would make createBitmap throw
		// IllegalArgumentException.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The relative path resolves against the working directory, and FileOutputStream throws
		// FileNotFoundException if target/ is missing.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
	}

	private static StringBuilder texts(View v, StringBuilder sb) {
		// An INVISIBLE or GONE view skips its whole subtree, children included.
		if (v.getVisibility() != View.VISIBLE) {
			return sb;
		}
		// EditText and Button extend TextView, so their text is collected too.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), sb);
			}
		}
		return sb;
	}
}
