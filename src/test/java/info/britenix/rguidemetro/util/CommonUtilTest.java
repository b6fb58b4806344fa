/*
 * Tests three CommonUtil helpers directly: zip extraction into the app's data folder, the
 * schedule-time formatter, and the comment-page JSON parser. The parser test builds server-style
 * JSON with page() and passes it three times into the same list and StringBuffer, so each call's
 * result depends on what the previous call left behind.
 */
package info.britenix.rguidemetro.util;

import static org.junit.Assert.assertEquals;

import info.britenix.rguidemetro.models.CommentInfo;
import info.britenix.rguidemetro.models.UserInfo;
import info.britenix.rguidemetro.util.CommonUtil.CommentsCategory;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {

	// extractZipFile unpacks into the folder named like the zip; -1 for a missing or broken zip
	@Test
	public void extractZipFile() throws Exception {
		String data = CommonUtil.getDataPath(RuntimeEnvironment.getApplication());
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(data + "/3.zip"))) {
			z.putNextEntry(new ZipEntry("3.db"));
			z.write("db".getBytes());
			z.putNextEntry(new ZipEntry("stainfo/sta_1.htm"));
			z.write("page".getBytes());
		}
		// On success the result is the city ID passed in, here 3, and entries are unpacked under
		// data/3, including the stainfo subfolder.
		assertEquals(3, CommonUtil.extractZipFile(data + "/3.zip", 3, null, false));
		assertEquals("db", Files.readString(Paths.get(data, "3", "3.db")));
		assertEquals("page", Files.readString(Paths.get(data, "3", "stainfo", "sta_1.htm")));
		// 9.zip was never written and 8.zip is plain text; both give -1 and no exception.
		assertEquals(-1, CommonUtil.extractZipFile(data + "/9.zip", 9, null, false));
		Files.writeString(Paths.get(data, "8.zip"), "not a zip");
		assertEquals(-1, CommonUtil.extractZipFile(data + "/8.zip", 8, null, false));
	}

	// correctTime shows "H:MM" (hours past 23 after midnight) on a 24-hour clock
	@Test
	public void correctTime() {
		// Single-digit hours are padded, so 5:07 becomes 05:07; 24:15 wraps past midnight to
		// 00:15.
		assertEquals("05:07", CommonUtil.correctTime("5:07"));
		assertEquals("00:15", CommonUtil.correctTime("24:15"));
		assertEquals("23:50", CommonUtil.correctTime("23:50"));
		// Null and empty input both give the dashed placeholder.
		assertEquals("--:--", CommonUtil.correctTime(null));
		assertEquals("--:--", CommonUtil.correctTime(""));
	}

	// paseCommentsData replaces or appends, and leaves the next page's path or nothing
	@Test
	public void paseCommentsData() {
		ArrayList<CommentInfo> list = new ArrayList<CommentInfo>();
		list.add(new CommentInfo());
		StringBuffer next = new StringBuffer("old");
		String nextPath = "api/v3/comment/?access_key=k&post__id=1&offset=2&limit=2";
		// With append false the pre-seeded entry is replaced, and the buffer's "old" is
		// overwritten with the next-page path.
		CommonUtil.paseCommentsData(CommentsCategory.CommentPost, false, page("\"" + nextPath + "\"", 7, 6), list, next);
		assertEquals("7,6", ids(list));
		assertEquals(nextPath, next.toString());
		CommentInfo c = list.get(0);
		UserInfo u = c.getUserInfo();
		// The icon URL changes from the /50/ size in the JSON to /180/, so the parser rewrites
		// that path segment.
		assertEquals("c7|2024-05-02T12:15:00|1|3|meimei|韩梅梅|http://api.transit-app.example/media/icon/180/meimei.png",
				c.getCommentContent() + "|" + c.getPostTime() + "|" + c.getPostID() + "|" + u.getRUid() + "|"
						+ u.getUserID() + "|" + u.getUserName() + "|" + u.getUserIconUrlStr());
		// With append true, comment 5 is added after 7 and 6, and a JSON null next leaves the
		// buffer empty.
		CommonUtil.paseCommentsData(CommentsCategory.CommentPost, true, page("null", 5), list, next);
		assertEquals("7,6,5", ids(list));
		assertEquals("", next.toString());
		CommonUtil.paseCommentsData(CommentsCategory.CommentPost, false, page("null", 5), list, next);
		assertEquals("5", ids(list));
	}

	private static String ids(ArrayList<CommentInfo> list) {
		String s = "";
		for (CommentInfo c : list)
			s += (s.isEmpty() ? "" : ",") + c.getCommentID();
		return s;
	}

	/** A comment page as the server answers it. */
	private static String page(String next, int... ids) {
		String objects = "";
		for (int id : ids)
			objects += (objects.isEmpty() ? "" : ", ") + "{\"id\": " + id + ", \"comment\": \"c" + id
					+ "\", \"post_time\": \"2024-05-02T12:15:00\", \"post\": \"/api/v3/rlife/1/\", \"user\": {\"id\": 3,"
					+ " \"uid\": \"meimei\", \"name\": \"韩梅梅\", \"icon\": \"http://api.transit-app.example/media/icon/50/meimei.png\"},"
					+ " \"replyfor\": null}";
		// total_count is always 7, whatever ids are passed.
		return "{\"meta\": {\"next\": " + next + ", \"total_count\": 7}, \"objects\": [" + objects + "]}";
	}
}
