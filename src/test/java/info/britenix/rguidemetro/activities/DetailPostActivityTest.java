/*
 * Robolectric tests of the post detail screen, checked against the server's API. open() starts
 * DetailPostActivity with a post_id extra and waits until comments are listed and position 1 holds
 * the PostInfo. Position 0 is the list header, position 1 the post row, the comments follow, and
 * the last position is the footer. The helpers build row views straight from the adapter, send
 * comments through the edit box and its button, and simulate a pull-down drag. Some tests also
 * read the API directly through get(), either to find a user's like state or to check what the
 * server stored.
 */
package info.britenix.rguidemetro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import info.britenix.rguidemetro.R;
import info.britenix.rguidemetro.TestApp;
import info.britenix.rguidemetro.models.CommentInfo;
import info.britenix.rguidemetro.models.PostInfo;
import info.britenix.rguidemetro.models.UserInfo;
import info.britenix.rguidemetro.util.UserInfoManager;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import xlistView.XListView;

@RunWith(RobolectricTestRunner.class)
public class DetailPostActivityTest {

	/**
	 * Base of the server's API; tests add resource paths such as comment/ and rlife/ to it.
	 */
	private static final String API = "http://api.transit-app.example/api/v3/";
	private static final String POST1 = "Line 2 runs until after midnight on weekends. Which exit is best for the night buses?";
	private DetailPostActivity act;
	private XListView list;

	@Before
	public void setUp() throws Exception {
		TestApp.reset();
	}

	private void open(int postID) throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DetailPostActivity.class).putExtra("post_id", postID);
		act = Robolectric.buildActivity(DetailPostActivity.class, i).setup().get();
		list = (XListView) act.findViewById(R.id.xListView);
		// Both conditions must hold before any test reads rows: comment rows present and the post
		// row filled at position 1.
		TestApp.waitFor(() -> comments() > 0 && list.getAdapter().getItem(1) instanceof PostInfo);
	}

	private int comments() {
		// The wrapped adapter holds the post followed by its comments and leaves out the
		// XListView's header and footer, so subtracting one gives the comment count.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() - 1;
	}

	private View row(int pos) {
		// Builds a fresh row with no view to recycle, so the text reflects the adapter's data at
		// this moment even if the list was never laid out.
		return list.getAdapter().getView(pos, null, list);
	}

	private String text(int pos, int id) {
		return ((TextView) row(pos).findViewById(id)).getText().toString();
	}

	private EditText edit() {
		return (EditText) act.findViewById(R.id.edtComment);
	}

	private void waitToast(int res) throws Exception {
		TestApp.waitFor(() -> act.getString(res).equals(ShadowToast.getTextOfLatestToast()));
	}

	private void send(String comment) {
		edit().setText(comment);
		act.findViewById(R.id.post_comment_btn).performClick();
	}

	private void pull() {
		// A down at y 10, a move to y 310 and an up there make a 300 px downward drag at x 20,
		// which the list takes as a pull to reload.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 310 },
				{ MotionEvent.ACTION_UP, 310 } })
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 20, e[1], 0));
	}

	private static JSONObject get(String url) throws Exception {
		// Reads the whole response as UTF-8 and parses it as a single JSON object;
		// try-with-resources closes the stream.
		try (InputStream in = new URL(url).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	private static void signIn(int ruid) {
		// Changes only the in-memory user and saves nothing; the activity reads the same
		// singleton.
		UserInfo u = UserInfoManager.getSingleton().getUserInfo();
		u.setRUid(ruid);
		u.setLogin(true);
	}

	// taps a button of the post row; waits for the request (its log line) and for the row to show expected
	private void tap(int id, int requests, String expected) throws Exception {
		row(1).findViewById(id).performClick();
		// Each button request writes one log line under the tag "resCode = ", so the running count
		// of those lines shows when the nth request has gone out.
		TestApp.waitFor(() -> ShadowLog.getLogsForTag("resCode = ").size() == requests && expected.equals(text(1, id)));
	}

	// the post with its newest comments; the footer pages to the end and stops loading; pulling down reloads
	@Test
	public void showsPostPagesAndReloadsComments() throws Exception {
		open(1);
		assertEquals("Late trains on Line 2", text(1, R.id.tvPostTitle));
		assertEquals(POST1, text(1, R.id.tvPostContent));
		assertEquals("Li Lei", text(1, R.id.tvPostUser));
		assertEquals("2024-05-01 20:00:00", text(1, R.id.tvPostTime));
		assertEquals("Like (1)", text(1, R.id.btnLike));
		assertEquals("Dislike (0)", text(1, R.id.btnStep));
		// "Save" is the label while the post is not collected.
		assertEquals("Save", text(1, R.id.btnCollect));
		// the poster's icon comes from the server, not from the app's loading or failed pictures
		TestApp.waitFor(() -> shadowOf(((ImageView) row(1).findViewById(R.id.ivPostUserIcon)).getDrawable())
				.getCreatedFromResId() == -1);
		assertEquals(5, comments());
		assertEquals("Bring a transport card, it is cheaper.", text(2, R.id.tvCommentText));
		assertEquals("Li Lei", text(3, R.id.tvCommentUser));
		// The footer is the last adapter position; tapping it loads the next page of comments.
		View footer = row(list.getAdapter().getCount() - 1);
		footer.performClick();
		// The second page raises the count from 5 to 7 and adds the older comments at the end, so
		// position 8 is the seventh comment.
		TestApp.waitFor(() -> comments() == 7);
		assertEquals("Exit 2 has the night bus stop.", text(8, R.id.tvCommentText));
		// Another tap after the last page must load nothing, and the footer's label must be back
		// to "Load more".
		footer.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, comments());
		assertEquals("Load more", ((TextView) footer).getText().toString());
		pull();
		// A pull reloads only the first page: the count drops back to 5 and the newest comment
		// returns to position 2.
		TestApp.waitFor(() -> comments() == 5);
		assertEquals("Bring a transport card, it is cheaper.", text(2, R.id.tvCommentText));
	}

	// a comment (200 characters, the most allowed) is sent and listed after a reload
	@Test
	public void commentIsSentAndListedAfterReload() throws Exception {
		open(2);
		// The nanoTime makes the text unique so the reload can find it; repeating it 20 times and
		// cutting it gives exactly 200 characters, the maximum allowed.
		String msg = ("sent " + System.nanoTime() + " ").repeat(20).substring(0, 200);
		send(msg);
		waitToast(R.string.post_success);
		assertEquals("", edit().getText().toString());
		pull();
		TestApp.waitFor(() -> msg.equals(text(2, R.id.tvCommentText)));
	}

	// rule: an empty comment or one over 200 characters is refused
	@Test
	public void emptyOrTooLongCommentIsRefused() throws Exception {
		open(2);
		// The empty string and 201 characters test both ends of the 1 to 200 limit; the toast is
		// reset so the one checked comes from this send.
		for (String s : new String[] { "", "x".repeat(201) }) {
			ShadowToast.reset();
			send(s);
			assertEquals(act.getString(R.string.comment_enter_1to200_characters), ShadowToast.getTextOfLatestToast());
		}
	}

	// rule: tapping another user's comment makes the next comment a reply to it; one's own is no target
	@Test
	public void tappingAnotherUsersCommentRepliesToIt() throws Exception {
		open(2);
		CommentInfo target = (CommentInfo) list.getAdapter().getItem(2);
		// Signs in as user 2 or 3, whichever did not write the target comment, so the tap counts
		// as a reply to someone else.
		int me = target.getUserInfo().getRUid() == 2 ? 3 : 2;
		signIn(me);
		shadowOf(list).performItemClick(0); // the header row is no comment
		assertEquals("", edit().getText().toString());
		shadowOf(list).performItemClick(2);
		assertTrue(edit().getText().toString().contains(target.getUserInfo().getUserName()));
		String mark = "re " + System.nanoTime();
		edit().append(mark);
		act.findViewById(R.id.post_comment_btn).performClick();
		waitToast(R.string.post_success);
		// The first object in the post's comment list is taken as the newest, which must be the
		// reply just sent.
		JSONObject newest = get(API + "comment/?post__id=2").getJSONArray("objects").getJSONObject(0);
		assertTrue(newest.getString("comment").endsWith(mark));
		assertEquals(me, newest.getJSONObject("user").getInt("id"));
		// replyfor holds the resource path of the comment that was replied to.
		assertEquals("/api/v3/comment/" + target.getCommentID() + "/", newest.getString("replyfor"));
		pull();
		TestApp.waitFor(() -> text(2, R.id.tvCommentText).endsWith(mark));
		// After the reload, position 2 holds the user's own comment, so tapping it must leave the
		// box empty.
		shadowOf(list).performItemClick(2);
		assertEquals("", edit().getText().toString());
	}

	// signed out, refused; signed in, like and step count once, collect and uncollect toggle
	@Test
	public void likeStepAndCollectOnce() throws Exception {
		open(2);
		row(1).findViewById(R.id.btnLike).performClick();
		assertEquals(act.getString(R.string.try_again_by_login), ShadowToast.getTextOfLatestToast());
		// a user who has neither liked nor stepped post 2, while there is one
		int ruid = 0;
		JSONObject p;
		do {
			p = get(API + "rlife/2/?qryuser=" + ++ruid);
		} while (ruid < 3 && (p.getBoolean("is_liked") || p.getBoolean("is_steped")));
		signIn(ruid);
		// Reopens the post so the screen loads it with the signed-in user's like and collect
		// state.
		open(2);
		// Server count plus one if this user had not liked yet; for example, liked 1 and is_liked
		// false gives "Like (2)".
		String liked = "Like (" + (p.getInt("liked") + (p.getBoolean("is_liked") ? 0 : 1)) + ")";
		String steped = "Dislike (" + (p.getInt("unliked") + (p.getBoolean("is_steped") ? 0 : 1)) + ")";
		tap(R.id.btnLike, 1, liked);
		// The second tap must send a request (count 2) without changing the label, so a like
		// counts only once.
		tap(R.id.btnLike, 2, liked);
		tap(R.id.btnStep, 3, steped);
		tap(R.id.btnStep, 4, steped);
		boolean collected = p.getBoolean("is_collected");
		// Collect starts opposite to the server's is_collected state and flips back on the sixth
		// request.
		tap(R.id.btnCollect, 5, collected ? "Save" : "Saved");
		tap(R.id.btnCollect, 6, collected ? "Saved" : "Save");
	}

	// share opens ShareToAllActivity with the post, which hands it to the share sheet
	@Test
	public void shareOpensTheShareSheet() throws Exception {
		open(1);
		row(1).findViewById(R.id.btnShare).performClick();
		Intent share = shadowOf(act).getNextStartedActivity();
		assertEquals(ShareToAllActivity.class.getName(), share.getComponent().getClassName());
		String content = "Late trains on Line 2\n" + POST1;
		assertEquals(content, share.getStringExtra("content"));
		ShareToAllActivity s = Robolectric.buildActivity(ShareToAllActivity.class, share).setup().get();
		Intent chooser = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent, and that intent's EXTRA_TEXT is the title, a newline
		// and the body.
		assertEquals(content, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
	}
}
