/*
 * Keeps the current user's fields in memory and persists them: saveUserInfo writes five fields to
 * the preferences file, and loadUserInfo copies them back into the held object, using defaults for
 * missing keys. clearUserInfo swaps in a fresh object and empties the file. References obtained
 * earlier from getUserInfo do not see the object swapped in by clearUserInfo or setUserInfo.
 */
package info.britenix.rguidemetro.util;

import android.content.Context;
import android.content.SharedPreferences;

import info.britenix.rguidemetro.models.UserInfo;

/**
 * Keeps one UserInfo in memory, shared through getSingleton, and mirrors it in the
 * "britenix_user_info" preferences file.
 */
public class UserInfoManager {
	private static UserInfoManager userInfoManager = null;
	/**
	 * loadUserInfo fills this object in place, while setUserInfo and clearUserInfo replace it.
	 */
	private UserInfo userInfo = new UserInfo();
	
	private static final String PREFERENCES_NAME = "britenix_user_info";
	
	// empty constructor
	private UserInfoManager(){
		
	}
	
	public static UserInfoManager getSingleton(){
		if(userInfoManager == null){
			userInfoManager = new UserInfoManager();
		}
		return userInfoManager;
		
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}



	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * save to share preference
	 * @param context
	 */
	public void saveUserInfo(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("userID",userInfo.getUserID());
		editor.putString("userName",userInfo.getUserName());
		editor.putString("userIconUrlStr",userInfo.getUserIconUrlStr());
		editor.putInt("ruid", userInfo.getRUid());
		editor.putBoolean("islogin", userInfo.isLogin());
		
		// commit writes synchronously; its success flag is ignored.
		editor.commit();
	}
	/**
	 * restore from share preference
	 * @param context
	 */
	public void loadUserInfo(Context context){
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		
		// Missing keys fall back to empty strings, 0 and false, so loading before any save gives a
		// user with islogin false.
		userInfo.setUserID(pref.getString("userID", ""));
		userInfo.setUserName(pref.getString("userName", ""));
		userInfo.setUserIconUrlStr(pref.getString("userIconUrlStr", ""));
		userInfo.setRUid(pref.getInt("ruid", 0));
		userInfo.setLogin(pref.getBoolean("islogin",false));
	}
	
	public void clearUserInfo(Context context){
		userInfo = new UserInfo();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_APPEND);
		
		SharedPreferences.Editor editor = pref.edit();
		// Removes every key in this preferences file, not just the five this class writes.
		editor.clear();
		editor.commit();
	}
}
