/*
 * Loads remote images off the calling thread with a cache keyed by URL. A cache hit is returned at
 * once. A miss returns null, downloads on a new thread, caches the result and reports it through
 * ImageCallback on the thread that called loadImage.
 */
package info.britenix.rguidemetro.util;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageTask {

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, int id);
	}

	/**
	 * Synchronized because worker threads write it while the caller reads; failed loads are stored
	 * as null, and the null check below makes them load again.
	 */
	private Map<String, Drawable> imageMap = Collections.synchronizedMap(new HashMap<String, Drawable>());

	public Drawable loadImage(final int id, final String imageUrl, final ImageCallback callback) {

		if (imageMap.containsKey(imageUrl)) {
			Drawable drawable = imageMap.get(imageUrl);
			if (drawable != null) {
				return drawable;
			}
		}

		// A Handler built without a Looper argument binds to the calling thread's Looper, so
		// loadImage must run on a Looper thread such as the main thread, and the callback runs
		// there.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				callback.imageLoaded((Drawable) message.obj, id);
			}
		};

		new Thread() {
			@Override
			public void run() {
				super.run();
				Drawable drawable = loadImageByUrl(imageUrl);
				imageMap.put(imageUrl, drawable);
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	public static Drawable loadImageByUrl(String imageUrl) {
		InputStream in = null;
		try {
			URL url = new URL(imageUrl);
			in = (InputStream) url.getContent();
			return Drawable.createFromStream(in, "src");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
