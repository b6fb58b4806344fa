package info.britenix.rguidemetro.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;
import android.telephony.TelephonyManager;

import info.britenix.rguidemetro.models.CommentInfo;
import info.britenix.rguidemetro.models.PostInfo;
import info.britenix.rguidemetro.models.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
	public enum PostUserEvent {
		PostLiked, PostSteped, PostCollected, postCancelCollected
	}

	public enum CommentsCategory {
		CommentPost
	}

	/** The application context last given to getDataPath or getCachePath; getPhoneIMEI uses it. */
	private static Context mContext;
	private static String mCachePath;

	/**
	 * The app's files folder; its cmi/ subfolder is created when missing.
	 */
	public static String getDataPath(Context context) {
		mContext = context.getApplicationContext();
		String path = context.getFilesDir().getPath();
		File cmi = new File(path, "cmi");
		if (!cmi.exists())
			cmi.mkdirs();
		return path;
	}

	/**
	 * The app's cache folder; its cmi/ subfolder is created when missing. The path is remembered
	 * for getCacheDir_path.
	 */
	public static String getCachePath(Context context) {
		mContext = context.getApplicationContext();
		mCachePath = context.getCacheDir().getPath();
		File cmi = new File(mCachePath, "cmi");
		if (!cmi.exists())
			cmi.mkdirs();
		return mCachePath;
	}

	/**
	 * The cache folder of the last getCachePath call (worked out from the remembered context when
	 * getCachePath has not run yet).
	 */
	public static String getCacheDir_path() {
		if (mCachePath == null && mContext != null)
			getCachePath(mContext);
		return mCachePath;
	}

	/**
	 * Unpacks zipPath into the folder named like it without ".zip". Returns cityID, or -1 when the
	 * zip is missing or broken.
	 */
	public static int extractZipFile(String zipPath, int cityID, Context context, boolean isB) {
		File dir = new File(zipPath.replaceAll("\\.zip$", ""));
		try (ZipFile zip = new ZipFile(zipPath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				InputStream in = zip.getInputStream(entry);
				OutputStream out = new FileOutputStream(f);
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
				out.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return cityID;
	}

	/** Deletes a folder (or file) with everything in it; a missing one is no error. */
	public static void deleteDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				deleteDir(f);
		dir.delete();
	}

	/**
	 * "H:MM" with hours past 23 after midnight to "HH:MM" on a 24-hour clock ("24:15" gives
	 * "00:15"); null or empty gives "--:--".
	 */
	public static String correctTime(String time) {
		if (time == null || time.length() == 0)
			return "--:--";
		String[] parts = time.split(":");
		int hour = Integer.parseInt(parts[0].trim()) % 24;
		return (hour < 10 ? "0" : "") + hour + ":" + parts[1];
	}

	/** "6" of versionName "6.28". */
	public static String getMaxAppVersion(Context context) {
		return getVersionPart(context, 0);
	}

	/** "28" of versionName "6.28". */
	public static String getMinAppVersion(Context context) {
		return getVersionPart(context, 1);
	}

	private static String getVersionPart(Context context, int index) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name.split("\\.")[index];
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The device id of the remembered context's TelephonyManager; "" when there is no context, no
	 * id, or no permission to read it.
	 */
	public static String getPhoneIMEI() {
		if (mContext == null)
			return "";
		try {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (SecurityException e) {
			return "";
		}
	}

	public static PostInfo pasePostInfo(JSONObject json) throws JSONException {
		PostInfo post = new PostInfo();
		post.setPostID(json.getInt("id"));
		post.setCityID(json.getInt("city"));
		post.setTitle(json.getString("title"));
		post.setContent(json.getString("content"));
		post.setPostTime(json.getString("post_time"));
		post.setComments(json.getInt("comments"));
		post.setLikedCount(json.getInt("liked"));
		post.setUnLikedCount(json.getInt("unliked"));
		post.setCollected(json.getBoolean("is_collected"));
		post.setUserLiked(json.getBoolean("is_liked"));
		post.setUserSteped(json.getBoolean("is_steped"));
		post.setUserInfo(paseUserInfo(json.getJSONObject("user")));
		return post;
	}

	/**
	 * Fills list with the comments of json (appending when isGetMore, else replacing its contents)
	 * and leaves meta.next in nextUrl, or empties it when there is no next page. Bad JSON leaves
	 * both as they were.
	 */
	public static void paseCommentsData(CommentsCategory category, Boolean isGetMore, String json,
			ArrayList<CommentInfo> list, StringBuffer nextUrl) {
		try {
			JSONObject jsonObj = new JSONObject(json);
			JSONObject meta = jsonObj.getJSONObject("meta");
			JSONArray objects = jsonObj.getJSONArray("objects");
			ArrayList<CommentInfo> comments = new ArrayList<CommentInfo>();
			for (int i = 0; i < objects.length(); i++) {
				JSONObject obj = objects.getJSONObject(i);
				CommentInfo comment = new CommentInfo();
				comment.setCommentID(obj.getInt("id"));
				comment.setCommentContent(obj.getString("comment"));
				comment.setPostTime(obj.getString("post_time"));
				// "/api/v3/rlife/<id>/" gives <id>
				String[] post = obj.getString("post").split("/");
				comment.setPostID(post[post.length - 1]);
				comment.setUserInfo(paseUserInfo(obj.getJSONObject("user")));
				comments.add(comment);
			}
			String next = meta.isNull("next") ? "" : meta.getString("next");

			if (!isGetMore)
				list.clear();
			list.addAll(comments);
			nextUrl.setLength(0);
			nextUrl.append(next);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private static UserInfo paseUserInfo(JSONObject json) throws JSONException {
		UserInfo user = new UserInfo();
		user.setRUid(json.getInt("id"));
		user.setUserID(json.getString("uid"));
		user.setUserName(json.getString("name"));
		user.setUserIconUrlStr(json.getString("icon"));
		return user;
	}
}
