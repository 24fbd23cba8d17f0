package com.renteno.bigrats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.renteno.bigrats.activities.addtaskActivity;
import com.renteno.bigrats.db.DBManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddTaskTest {
	@Rule
	public Host host = new Host(400);

	@Before
	public void setUp() throws Exception {
		new File(host.www, "v").mkdirs();
		// The two stream anchors give the two entries asserted below. The title and the source
		// meta give the saved title and website.
		Files.write(new File(host.www, "v/two.html").toPath(), ("<title>two</title><meta name=\"source\" content=\"乐视网\">"
				+ "<a class=\"stream\" href=\"http://cdn.video.example/v/1.mp4\">1</a>"
				+ "<a class=\"stream\" href=\"http://cdn.video.example/v/2.mp4\">2</a>").getBytes("UTF-8"));
	}

	private ListView parse(addtaskActivity activity) throws Exception {
		activity.findViewById(R.id.addtask_parse).performClick();
		ListView list = (ListView) activity.findViewById(R.id.addtask_list);
		// The adapter is set only in onPostExecute, so this waits for the background parse. The
		// assert fails if the wait runs out.
		assertTrue(host.until(() -> list.getAdapter() != null, 10000));
		return list;
	}

	@Test
	public void choosingAnEntrySavesItAndStartsItsDownload() throws Exception {
		String page = "http://v.video.example/v/two.html";
		addtaskActivity activity = Robolectric.buildActivity(addtaskActivity.class,
				new Intent(Host.app(), addtaskActivity.class).putExtra("newurl", page)).setup().get();
		ListView list = parse(activity);
		assertEquals(2, list.getCount());
		// Position 1 is the second entry, so the saved mid is 1 + 1 = 2 and org_url is the second
		// anchor.
		shadowOf(list).performItemClick(1);

		DBManager mgr = new DBManager(Host.app());
		Cursor cur = mgr.query_run();
		assertEquals(1, cur.getCount());
		cur.moveToFirst();
		assertEquals("two", cur.getString(cur.getColumnIndex("title")));
		// The website comes back with two spaces on each side of the page's source value.
		assertEquals("  乐视网  ", cur.getString(cur.getColumnIndex("website")));
		assertEquals("http://cdn.video.example/v/2.mp4", cur.getString(cur.getColumnIndex("org_url")));
		assertEquals(2, cur.getInt(cur.getColumnIndex("mid")));
		// down_url holds the page that was parsed, not the stream.
		assertEquals(page, cur.getString(cur.getColumnIndex("down_url")));
		cur.close();
		mgr.closeDB();
		Intent started = shadowOf(Host.app()).getNextStartedService();
		assertEquals(6, started.getIntExtra("type", -1));
		assertEquals("http://cdn.video.example/v/2.mp4", started.getStringExtra("url"));
		assertEquals("  乐视网  ", started.getStringExtra("website"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPageWithoutStreamsIsToldToTheUser() throws Exception {
		addtaskActivity activity = Robolectric.buildActivity(addtaskActivity.class,
				new Intent(Host.app(), addtaskActivity.class).putExtra("newurl", "http://v.video.example/v/none.html"))
				.setup().get();
		assertEquals(0, parse(activity).getCount());
		assertEquals("没有解析到可下载的视频", ShadowToast.getTextOfLatestToast());
	}
}
