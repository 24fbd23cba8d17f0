/*
 * Checks that the manage tab lists only finished tasks from the database, in the order added.
 * Known site domains are shown as display names and other sites unchanged.
 */
package com.renteno.bigrats;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.db.task_data;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageTabTest {
	@Rule
	public Host host = new Host(400);

	@Test
	public void completedDownloadsAreListedWithSiteNames() throws Exception {
		DBManager mgr = new DBManager(Host.app());
		mgr.add(new task_data("a", 1, "youku.com", "http://cdn.video.example/v/a.m3u8", 1, ""));
		mgr.add(new task_data("b", 1, "letv.com", "http://cdn.video.example/v/b.mp4", 1, ""));
		mgr.add(new task_data("c", 1, "  site  ", "http://cdn.video.example/v/c.m3u8", 1, ""));
		// Second field 0 marks an unfinished task, which is left out of the three rows.
		mgr.add(new task_data("d", 0, "qq.com", "http://cdn.video.example/v/d.m3u8", 1, ""));
		// The size stored here is shown as given in the first row.
		mgr.updatefilesize("http://cdn.video.example/v/a.m3u8", "1.50M");
		mgr.closeDB();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.until(() -> true, 0);
		ListView files = (ListView) activity.findViewById(R.id.file_list);
		assertEquals(3, files.getCount());
		// youku.com and letv.com map to spaced display names; "  site  " is kept with its spaces.
		String[] sites = { " 优酷网 ", " 乐视网 ", "  site  " };
		for (int i = 0; i < 3; i++) {
			TextView site = (TextView) files.getChildAt(i).findViewById(R.id.file_website);
			assertEquals(sites[i], site.getText().toString());
		}
		TextView size = (TextView) files.getChildAt(0).findViewById(R.id.file_size);
		assertEquals("1.50M", size.getText().toString());
	}
}
