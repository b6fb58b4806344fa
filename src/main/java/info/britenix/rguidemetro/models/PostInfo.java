/*
 * Mutable holder for one post: city and post IDs, title, content, a time string, a comment count,
 * like and unlike counts, three per-user flags and the author's UserInfo. Nothing beyond storing
 * and returning these values happens here.
 */
package info.britenix.rguidemetro.models;

public class PostInfo {
    private int cityID;
    private int postID;
    private
    String title;
    private
    String content;
    private
    String postTime;
    /**
     * Counts are plain ints that start at 0 and are stored as given; nothing here keeps them
     * non-negative or consistent with each other.
     */
    private int comments;
    private int likedCount;
    private int unLikedCount;
    /**
     * The three flags are boxed Boolean starting at false; their setters accept null, after which
     * the matching is-getter returns null and unboxing it in a condition throws
     * NullPointerException.
     */
    private Boolean isCollected = false;
    private Boolean isUserLiked = false;
    private Boolean isUserSteped = false;
    private
    UserInfo userInfo;

    public int getCityID() {
        return cityID;
    }

    public void setCityID(int cityID) {
        this.cityID = cityID;
    }

    public int getPostID() {
        return postID;
    }

    public void setPostID(int postID) {
        this.postID = postID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPostTime() {
        return postTime;
    }

    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }

    public int getComments() {
        return comments;
    }

    public void setComments(int comments) {
        this.comments = comments;
    }

    public int getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }

    public int getUnLikedCount() {
        return unLikedCount;
    }

    public void setUnLikedCount(int unLikedCount) {
        this.unLikedCount = unLikedCount;
    }

    /**
     * Named like a boolean getter but returns the boxed field itself, so the result is null only
     * after setCollected(null).
     */
    public Boolean isCollected() {
        return isCollected;
    }

    public void setCollected(Boolean isCollected) {
        this.isCollected = isCollected;
    }

    public Boolean isUserLiked() {
        return isUserLiked;
    }

    public void setUserLiked(Boolean isUserLiked) {
        this.isUserLiked = isUserLiked;
    }

    public Boolean isUserSteped() {
        return isUserSteped;
    }

    public void setUserSteped(Boolean userStep) {
        this.isUserSteped = userStep;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

}
