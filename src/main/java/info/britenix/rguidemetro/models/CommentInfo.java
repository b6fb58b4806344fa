/*
 * Holds one comment: a numeric comment ID, string post ID and post time, the comment text and a
 * UserInfo. Each value is read and written through a plain getter/setter pair with no checks, and
 * commentID stays 0 until set.
 */
package info.britenix.rguidemetro.models;

public class CommentInfo {
    private int commentID;

    private String postID;
    private String postTime;
    private String commentContent;

    /**
     * The getter returns the stored UserInfo object itself, so changes made through it show up
     * here.
     */
    private UserInfo userInfo;

    public int getCommentID() {
        return commentID;
    }
    public void setCommentID(int commentID) {
        this.commentID = commentID;
    }
    public void setCommentContent(String commentContent) {
        this.commentContent = commentContent;
    }
    public String getCommentContent() {
        return commentContent;
    }
    public void setPostTime(String postTime) {
        this.postTime = postTime;
    }
    public String getPostTime() {
        return postTime;
    }
    public void setPostID(String postID) {
        this.postID = postID;
    }
    public String getPostID() {
        return postID;
    }
    public UserInfo getUserInfo() {
        return userInfo;
    }
    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
