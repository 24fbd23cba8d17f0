/*
 * Robolectric tests that drive the download service the way the app does: save a row, send a type
 * 6 start intent, then wait for the output file or a broadcast. Streams and pages are files
 * written under host.www, and results are checked in host.downloads(). The cases cover joining HLS
 * segments, resuming after a pause, resuming a plain file, parsing an expired stream url again
 * from its page, and the network, parse, playlist and storage errors.
 */
package com.renteno.bigrats;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.db.task_data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public Host host = new Host(400);
	private File downloads;

	@Before
	public void setUp() throws Exception {
		downloads = host.downloads();
		new File(host.www, "v").mkdirs();
	}

	private void serve(String path, byte[] data) throws Exception {
		Files.write(new File(host.www, path).toPath(), data);
	}

	/** a playlist of the given segments, served under v/, with a blank line as playlists may have */
	private String playlist(String name, byte[]... segments) throws Exception {
		// Each segment gets an #EXTINF line followed by its url, and #EXT-X-ENDLIST closes the
		// list.
		StringBuilder m3u8 = new StringBuilder("#EXTM3U\n\n");
		for (int i = 0; i < segments.length; i++) {
			serve("v/" + name + i + ".ts", segments[i]);
			m3u8.append("#EXTINF:1,\nhttp://cdn.video.example/v/" + name + i + ".ts\n");
		}
		serve("v/" + name + ".m3u8", m3u8.append("#EXT-X-ENDLIST\n").toString().getBytes());
		return "http://cdn.video.example/v/" + name + ".m3u8";
	}

	/** saves the row and starts the service, as the add screen does */
	private void add(String title, String website, String url, int mid, String page) {
		DBManager mgr = new DBManager(Host.app());
		// Uses the same task_data fields that addtaskActivity saves, including the literal 0.
		mgr.add(new task_data(title, 0, website, url, mid, page));
		mgr.closeDB();
		command(6, url, title, website);
	}

	private void command(int type, String url, String title, String website) {
		Intent intent = new Intent("com.renteno.bigrats.services.IDownloadService2");
		intent.putExtra("type", type);
		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("website", website);
		Host.app().startService(intent);
	}

	private Intent lastBroadcast() {
		// getBroadcastIntents keeps the broadcasts in order, so the last one is the service's
		// latest report.
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	private static byte[] join(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		return out.toByteArray();
	}

	@Test
	public void hlsDownloadJoinsSegmentsIntoOneFile() throws Exception {
		// The second segment's clock starts at 0, below the first segment's, so TSInfo has to
		// shift it.
		String url = playlist("a", Host.segment(90000, 3), Host.segment(0, 2));
		add("clip", "  site  ", url, 1, "http://v.video.example/v/a.html");
		File mp4 = new File(downloads, "clip.mp4");
		// The final 3600 in the expected start below is TSInfo's STEP, the gap put after the last
		// PCR written.
		assertTrue(host.until(mp4::exists, 20000));
		// the second segment restarts its clock: it runs on from the first one's last PCR
		assertArrayEquals(join(Host.segment(90000, 3), Host.segment(90000 + 2 * 3600 + 3600, 2)),
				Files.readAllBytes(mp4.toPath()));
		// The temporary file is gone; only the finished mp4 is left.
		assertEquals(Arrays.asList("clip.mp4"), Arrays.asList(downloads.list()));
		// Type 1 is the broadcast sent by finishDownload.
		assertEquals(1, lastBroadcast().getIntExtra("type", -1));
		DBManager mgr = new DBManager(Host.app());
		Cursor cur = mgr.query_complete();
		assertEquals(1, cur.getCount());
		cur.close();
		mgr.closeDB();
		// a url that no row holds is downloaded all the same
		command(6, playlist("n", Host.segment(0, 2)), "norow", "  site  ");
		assertTrue(host.until(new File(downloads, "norow.mp4")::exists, 20000));
	}

	@Test
	public void pausedDownloadResumesAtTheNextSegment() throws Exception {
		byte[] big = Host.segment(0, 40000);
		String url = playlist("b", Host.segment(0, 2), big, big, Host.segment(0, 2));
		add("paused", "  site  ", url, 1, "http://v.video.example/v/b.html");
		// HLS output builds up in title.download before title.mp4 exists, so a non-empty file
		// means fetching has begun.
		assertTrue(host.until(() -> new File(downloads, "paused.download").length() > 0, 20000));
		command(3, url, "paused", "  site  ");
		// The pause ends in a type 9 broadcast, and no mp4 is made.
		assertTrue(host.until(() -> lastBroadcast().getIntExtra("type", -1) == 9, 20000));
		assertFalse(new File(downloads, "paused.mp4").exists());
		// what was fetched before the pause is not fetched again
		new File(host.www, "v/b0.ts").delete();
		// A type 5 for a url no longer in the service's map builds a new task, which must carry on
		// from the kept file.
		command(5, url, "paused", "  site  ");
		File mp4 = new File(downloads, "paused.mp4");
		assertTrue(host.until(mp4::exists, 20000));
		// Segments 0 and 3 have two packets each, 4 * 188 = 752 bytes, plus each large segment
		// once.
		assertEquals(4 * 188 + 2 * big.length, mp4.length());
		assertEquals(Arrays.asList("paused.mp4"), Arrays.asList(downloads.list()));
	}

	@Test
	public void plainFileResumesWithRangeRequest() throws Exception {
		// 100000 seeded random bytes, so every run serves the same content and any misplaced byte
		// shows.
		byte[] movie = new byte[100000];
		new Random(1).nextBytes(movie);
		serve("v/movie.mp4", movie);
		// a script's output (a URL with a query) comes whole, whatever range is asked
		for (String title : new String[] { "movie", "script" }) {
			// The first 40000 bytes go into title.mp4.download, the file the download resumes
			// from.
			Files.write(new File(downloads, title + ".mp4.download").toPath(), Arrays.copyOf(movie, 40000));
			add(title, "  乐视网  ", "http://cdn.video.example/v/movie.mp4" + (title.equals("script") ? "?id=1" : ""), 1,
					"http://v.video.example/v/m.html");
			File mp4 = new File(downloads, title + ".mp4");
			assertTrue(host.until(mp4::exists, 20000));
			// Either way the result must equal the 100000 served bytes, never the kept 40000
			// followed by a whole body.
			assertArrayEquals(movie, Files.readAllBytes(mp4.toPath()));
		}
	}

	@Test
	public void expiredStreamUrlIsParsedAgainFromThePage() throws Exception {
		String fresh = playlist("c", Host.segment(0, 2));
		serve("v/c.html", ("<title>c</title><meta name=\"source\" content=\"site\">"
				+ "<a class=\"stream\" href=\"http://cdn.video.example/v/other.m3u8\">1</a>"
				+ "<a class=\"stream\" href=\"" + fresh + "\">2</a>").getBytes());
		String expired = "http://cdn.video.example/v/expired.m3u8";
		// expired.m3u8 is never served, so mid 2 has to pick the second stream anchor of c.html,
		// the fresh playlist.
		add("again", "  site  ", expired, 2, "http://v.video.example/v/c.html");
		File mp4 = new File(downloads, "again.mp4");
		assertTrue(host.until(mp4::exists, 20000));
		assertArrayEquals(Host.segment(0, 2), Files.readAllBytes(mp4.toPath()));
		DBManager mgr = new DBManager(Host.app());
		// The row's org_url now holds the fresh url.
		Cursor cur = mgr.getorgurl(fresh);
		assertEquals(1, cur.getCount());
		cur.close();
		mgr.closeDB();
	}

	@Test
	public void noNetworkOrTooLittleSpaceIsReported() throws Exception {
		String url = playlist("d", Host.segment(0, 2), Host.segment(0, 2));
		serve("v/d.mp4", new byte[1000]);
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline case.
		NetworkInfo up = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		add("offline", "  site  ", url, 1, "");
		// The failure is reported by a type 9 broadcast for this url and by a toast.
		assertTrue(host.until(() -> lastBroadcast().getIntExtra("type", -1) == 9, 20000));
		assertEquals("无效的网络,仅支持wifi环境", ShadowToast.getTextOfLatestToast());
		assertEquals(url, lastBroadcast().getStringExtra("url"));

		shadowOf(cm).setActiveNetworkInfo(up);
		// an expired stream whose page is gone too, and a playlist that comes empty
		serve("v/e.m3u8", new byte[0]);
		// Each pair is a url stem and the toast text it must produce.
		for (String[] error : new String[][] { { "gone", "视频地址解析失败" }, { "e", "获取播放列表失败" } }) {
			add(error[0], "  site  ", "http://cdn.video.example/v/" + error[0] + ".m3u8", 1, "http://v.video.example/v/gone.html");
			assertTrue(host.until(() -> error[1].equals(ShadowToast.getTextOfLatestToast()), 20000));
		}
		// Zero blocks make getAvailableStorage return 0 for host.filepath.
		ShadowStatFs.registerStats(host.filepath, 0, 0, 0);
		for (String website : new String[] { "  site  ", "  QQ  " }) {
			// Reset so that the wait below sees only this round's toast.
			ShadowToast.reset();
			// A playlist, and for the second website value a plain file url, must both hit the
			// space check.
			add("full", website, website.equals("  QQ  ") ? "http://cdn.video.example/v/d.mp4" : url, 1, "");
			assertTrue(host.until(() -> ShadowToast.getTextOfLatestToast() != null, 20000));
			assertEquals("SD卡空间不足.", ShadowToast.getTextOfLatestToast());
		}
		assertFalse(new File(downloads, "full.mp4").exists());
	}
}
