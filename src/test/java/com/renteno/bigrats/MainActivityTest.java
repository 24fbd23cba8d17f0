/*
 * Starts MainActivity under Host and checks its shell. That covers the action-bar tabs tied to the
 * pager, the storage checks and download folder at start, and the double back press. It also
 * covers the folder chosen in the settings dialog and the menu items that open other screens.
 * Settings go through the shared preferences file "setting", which Host fills before each test.
 */
package com.renteno.bigrats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.renteno.bigrats.activities.addtaskActivity;
import com.renteno.bigrats.activities.webActivity;

import java.io.File;
import java.security.Permission;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Rule
	public Host host = new Host(400);

	/**
	 * One looper pass after setup lets what onCreate posted run, and hands started service intents
	 * to the service.
	 */
	private MainActivity start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.until(() -> true, 0);
		return activity;
	}

	private void setFilepath(String path) {
		Host.app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit().putString("filepath", path).commit();
	}

	@Test
	public void tabsAndPagerMoveTogether() throws Exception {
		MainActivity activity = start();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, activity.getSupportActionBar().getTabCount());
		assertEquals("管理", activity.getSupportActionBar().getTabAt(1).getText());
		// Selecting a tab moves the pager, and moving the pager selects the tab.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertEquals(1, activity.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void startChecksStorageAndMakesTheDownloadFolder() throws Exception {
		// Removed storage and read-only storage each end in their own toast. With read-only
		// storage the folder is not made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		start();
		assertEquals("未发现SD卡", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		start();
		assertEquals("SD卡不能读写", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(host.filepath).exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// At start, a setting of the bare storage root is replaced by the app's folder under it,
		// and the download folder is made there.
		setFilepath(Environment.getExternalStorageDirectory().getAbsolutePath());
		start();
		assertEquals(host.filepath, Host.app().getSharedPreferences("setting", Context.MODE_PRIVATE)
				.getString("filepath", null));
		assertTrue(new File(host.filepath, "renteno_download").isDirectory());
	}

	@Test
	public void secondBackWithinTwoSecondsFinishes() throws Exception {
		MainActivity activity = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再次点击键退出程序.", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// The second press calls System.exit. This manager turns that call into a
		// SecurityException so the test JVM keeps running. It lets every permission check pass, so
		// it can be removed again.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		// The activity must be finishing even though the exit call was stopped.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsDialogSavesTheChosenFolder() throws Exception {
		MainActivity activity = start();
		// Pointing the setting elsewhere first means the value saved after the click shows that
		// the choice took effect.
		setFilepath(host.www.getPath());
		shadowOf(activity).clickMenuItem(R.id.menu_myset);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int last = dialog.getListView().getCount() - 1;
		// The last entry reads its label, its 1-based position and the path. Clicking it stores
		// that path and makes the download folder under it.
		assertEquals("储存位置" + (last + 1) + ":" + host.filepath, dialog.getListView().getItemAtPosition(last));
		shadowOf(dialog).clickOnItem(last);
		assertEquals(host.filepath, Host.app().getSharedPreferences("setting", Context.MODE_PRIVATE)
				.getString("filepath", null));
		assertTrue(new File(host.filepath, "renteno_download").isDirectory());
	}

	@Test
	public void searchAndAddOpenTheirScreens() throws Exception {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		assertEquals(webActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		assertEquals(addtaskActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
