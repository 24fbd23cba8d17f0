/*
 * Drives the download tab against Host's server. Rows written straight to the database appear in
 * the list. Broadcasts on the activity's action update or clear those rows. The options menu sends
 * one service command per listed download. A finished file moves to the manage tab and is reported
 * to the server. Tests poll with host.until, which runs the main looper and hands started service
 * intents to the service.
 */
package com.renteno.bigrats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.db.task_data;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTabTest {
	/**
	 * Against 400 the app's version check brings no update dialog; against 401 in
	 * oldVersionIsToldOfTheNewOne it does.
	 */
	@Rule
	public Host host = new Host(400);
	private MainActivity activity;

	/**
	 * Runs after the rule's before() has set filepath, so the download folder exists before any
	 * activity starts.
	 */
	@Before
	public void setUp() throws Exception {
		host.downloads();
	}

	private void start() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Writes one unfinished task (second field 0, a value ManageTabTest leaves out of its list).
	 * Closes the manager so that the activity opens the database itself.
	 */
	private static void row(String title, String website, String url, String page) {
		DBManager mgr = new DBManager(Host.app());
		mgr.add(new task_data(title, 0, website, url, 1, page));
		mgr.closeDB();
	}

	/** waits for the version check, which runs in the background before what comes after it */
	private void checked() throws Exception {
		// AsyncTask.execute uses the serial executor, so countDown runs only after the tasks
		// queued before it, the version check among them. The looper pass then delivers what that
		// check posted to the main thread.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.execute(done::countDown);
		done.await();
		host.until(() -> true, 0);
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.download_list);
	}

	private void broadcast(int type, String url) {
		Intent intent = new Intent("com.renteno.bigrats.MainActivity");
		intent.putExtra("type", type);
		intent.putExtra("url", url);
		intent.putExtra("title", "t");
		intent.putExtra("website", "  site  ");
		intent.putExtra("process_speed", "12KB/s");
		intent.putExtra("process_progress", "40");
		Host.app().sendBroadcast(intent, MainActivity.BROADCAST_PERMISSION);
	}

	@Test
	public void oldVersionIsToldOfTheNewOne() throws Exception {
		start();
		checked();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second server on the same folder, answering as version 401. Its before() points the
		// proxy port at it; after() waits for the background pool and stops it.
		Host newer = new Host(host.www, 401);
		newer.before();
		start();
		checked();
		newer.after();
		assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void unfinishedDownloadsAreListedAndShowProgress() throws Exception {
		row("a", "  site  ", "http://cdn.video.example/v/a.m3u8", "");
		row("b", "  site  ", "http://cdn.video.example/v/b.m3u8", "");
		// turned: the tabs' views are made again, and their receivers with them
		activity = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		// Exactly one receiver per action after recreate() shows that the destroyed views'
		// receivers were unregistered.
		for (String action : new String[] { "com.renteno.bigrats.MainActivity", "com.renteno.bigrats.MainActivity2" }) {
			assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(new Intent(action)).size());
		}
		assertTrue(host.until(() -> list().getCount() == 2, 10000));
		broadcast(0, "http://cdn.video.example/v/b.m3u8");
		// One looper pass delivers the broadcast to b's row, which is found by its URL tag.
		host.until(() -> true, 0);
		View item = list().findViewWithTag("http://cdn.video.example/v/b.m3u8");
		assertEquals("12KB/s", ((TextView) item.findViewById(R.id.download_speed)).getText().toString());
		assertEquals(40, ((ProgressBar) item.findViewById(R.id.download_progress)).getProgress());
	}

	@Test
	public void completedDownloadIsReportedAndHandedToTheManageTab() throws Exception {
		new File(host.www, "v").mkdirs();
		// 2048 zero bytes at v/e.mp4. The stub serves the file at a URL's path whatever the host,
		// so the download of url completes.
		Files.write(new File(host.www, "v/e.mp4").toPath(), new byte[2048]);
		String url = "http://cdn.video.example/v/e.mp4";
		row("done", "  QQ  ", url, "http://v.video.example/v/e.html");
		start();
		ListView files = (ListView) activity.findViewById(R.id.file_list);
		assertTrue(host.until(() -> files.getCount() == 1, 20000));
		assertEquals("下载完成:done", ShadowToast.getTextOfLatestToast());
		assertEquals("下载完成", ((TextView) list().findViewWithTag(url).findViewById(R.id.download_speed))
				.getText().toString());
		DBManager mgr = new DBManager(Host.app());
		Cursor cur = mgr.query_complete();
		cur.moveToFirst();
		// 2048 bytes / 1024 = 2.00, stored as 2.00K.
		assertEquals("2.00K", cur.getString(cur.getColumnIndex("filesize")));
		cur.close();
		mgr.closeDB();
		assertTrue(host.until(() -> new File(host.www, "reports.log").exists(), 10000));
		String report = new String(Files.readAllBytes(new File(host.www, "reports.log").toPath()));
		// The log holds one query line and a newline. The dot skips the newline and \s* takes it,
		// so the whole text becomes the title value; this only works if the title sits between two
		// other parameters.
		String title = report.replaceAll(".*&title=([^&]*)&.*\\s*", "$1");
		// The title arrives Base64-encoded twice.
		assertEquals("done", new String(Base64.decode(Base64.decode(title, 0), 0)));
	}

	@Test
	public void menuStartsAndPausesEveryDownload() throws Exception {
		row("a", "  site  ", "http://cdn.video.example/v/a.m3u8", "");
		row("b", "  site  ", "http://cdn.video.example/v/b.m3u8", "");
		row("c", "  site  ", "http://cdn.video.example/v/c.m3u8", "");
		start();
		assertTrue(host.until(() -> list().getCount() == 3, 10000));
		// After a type-1 broadcast for c, the menu sends commands for a and b only.
		broadcast(1, "http://cdn.video.example/v/c.m3u8");
		host.until(() -> true, 0);
		for (int id : new int[] { R.id.menu_allstop, R.id.menu_allstart }) {
			shadowOf(activity).clickMenuItem(id);
			// Only the looper is idled, not host.until, so the started intents stay queued for
			// inspection. Stop gives type 3 and start gives type 5, in list order.
			shadowOf(Looper.getMainLooper()).idle();
			for (String url : new String[] { "http://cdn.video.example/v/a.m3u8", "http://cdn.video.example/v/b.m3u8" }) {
				Intent command = shadowOf(Host.app()).getNextStartedService();
				assertEquals(url, command.getStringExtra("url"));
				assertEquals(id == R.id.menu_allstop ? 3 : 5, command.getIntExtra("type", -1));
			}
			assertNull(shadowOf(Host.app()).getNextStartedService());
		}
	}

	@Test
	public void deleteAllEmptiesTheListAndTheDatabase() throws Exception {
		row("a", "  site  ", "http://cdn.video.example/v/a.m3u8", "");
		start();
		assertTrue(host.until(() -> list().getCount() == 1, 10000));
		// Type 13 needs no URL and empties both the list and the running tasks in the database.
		broadcast(13, null);
		host.until(() -> true, 0);
		assertEquals(0, list().getCount());
		DBManager mgr = new DBManager(Host.app());
		Cursor cur = mgr.query_run();
		assertEquals(0, cur.getCount());
		cur.close();
		mgr.closeDB();
	}
}
