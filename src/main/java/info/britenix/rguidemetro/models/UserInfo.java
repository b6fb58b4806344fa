/*
 * Holds a user's IDs, name, icon bitmap, icon URL and login flag; the icon URL setter is the only
 * member that changes what it stores.
 */
package info.britenix.rguidemetro.models;

import android.graphics.Bitmap;

public class UserInfo {
    private String userID;
    private String userName;
    private int rUid;
    private Bitmap userIcon;
    private String userIconUrlStr;
    /**
     * Boxed flag, false until setLogin is called; null can be stored and is returned as is.
     */
    private Boolean isLogin = false;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserIconUrlStr() {
        return userIconUrlStr;
    }

    /**
     * String.replace rewrites every "/50/" occurrence, leaves the string unchanged when none is
     * present, and throws NullPointerException for a null argument.
     */
    public void setUserIconUrlStr(String userIconUrlStr) {
        // switch the icon URL from the 50 size to the 180 size
        this.userIconUrlStr = userIconUrlStr.replace("/50/", "/180/");
    }

    public int getRUid() {
        return rUid;
    }

    public void setRUid(int rUid) {
        this.rUid = rUid;
    }

    public Bitmap getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(Bitmap userIcon) {
        this.userIcon = userIcon;
    }

    public Boolean isLogin() {
        return isLogin;
    }

    public void setLogin(Boolean isLogin) {
        this.isLogin = isLogin;
    }
}
