/*
 * Robolectric tests of the in-app browser and of the discover tab. The browser opens the page kept
 * in the application object, or HOME when none is kept. The tests drive its progress bar, reload,
 * back and home controls through buttons, menu and back key, and count the calls on the shadow
 * WebView. The menu hands the current page to the add screen, and closing keeps that page. The
 * discover tab must send go links to the add screen and load other links itself.
 */
package com.renteno.bigrats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.renteno.bigrats.activities.addtaskActivity;
import com.renteno.bigrats.activities.webActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
	private static final String HOME = "http://home.example/index.php";
	private static final String PAGE = "http://v.video.example/v/a.html";
	@Rule
	public Host host = new Host(400);
	private bigratsapp app;

	@Before
	public void setUp() throws Exception {
		app = (bigratsapp) Host.app();
	}

	private WebView open(String kept) {
		app.setweburl(kept);
		webActivity activity = Robolectric.buildActivity(webActivity.class).setup().get();
		return (WebView) activity.findViewById(R.id.goodweb);
	}

	@Test
	public void browserOpensTheKeptPageAndItsControlsWork() {
		// An empty kept url opens HOME.
		assertEquals(HOME, shadowOf(open("")).getLastLoadedUrl());
		WebView web = open(PAGE);
		ShadowWebView shadow = shadowOf(web);
		assertEquals(PAGE, shadow.getLastLoadedUrl());
		webActivity activity = (webActivity) web.getContext();

		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_web);
		// Progress below 100 shows the bar at that value, and 100 hides it.
		shadow.getWebChromeClient().onProgressChanged(web, 30);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(30, bar.getProgress());
		shadow.getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());

		activity.findViewById(R.id.web_reload_button).performClick();
		shadowOf(activity).clickMenuItem(R.id.menu_web_refresh);
		// One button click and one menu click make the 2 reloads.
		assertEquals(2, shadow.getReloadInvocations());
		// The shadow is first told it can go back. The button, the menu and the back key then
		// count 3 calls.
		shadow.setCanGoBack(true);
		activity.findViewById(R.id.web_back_button).performClick();
		shadowOf(activity).clickMenuItem(R.id.menu_web_back);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(3, shadow.getGoBackInvocations());
		activity.findViewById(R.id.web_home_button).performClick();
		assertEquals(HOME, shadow.getLastLoadedUrl());
		// Loading PAGE first makes the home menu's effect visible; without it the last url would
		// already be HOME.
		web.loadUrl(PAGE);
		shadowOf(activity).clickMenuItem(R.id.menu_web_home);
		assertEquals(HOME, shadow.getLastLoadedUrl());
	}

	@Test
	public void browserMenuHandsThePageOnAndKeepsItWhenClosed() {
		WebView web = open(HOME);
		webActivity activity = (webActivity) web.getContext();
		web.loadUrl(PAGE);
		shadowOf(activity).clickMenuItem(R.id.menu_web_parse);
		Intent parse = shadowOf(activity).getNextStartedActivity();
		assertEquals(addtaskActivity.class.getName(), parse.getComponent().getClassName());
		assertEquals(PAGE, parse.getStringExtra("newurl"));
		shadowOf(activity).clickMenuItem(R.id.menu_web_close);
		assertTrue(activity.isFinishing());
		// Closing stores the current page in the application, and open loads the kept page, as the
		// first test shows.
		assertEquals(PAGE, app.getweburl());
	}

	@Test
	public void discoverTabOpensGoLinksInTheAddScreen() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.until(() -> true, 0);
		WebView web = (WebView) activity.findViewById(R.id.webv);
		assertEquals("http://yf.portal.example/discover.php", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, null));
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The url parameter of a go link becomes the add screen's newurl. Returning true keeps the
		// WebView from loading the link itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://yf.portal.example/go.php?url=" + PAGE));
		Intent add = shadowOf(activity).getNextStartedActivity();
		assertEquals(addtaskActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(PAGE, add.getStringExtra("newurl"));
		// Any other link also returns true, but the client loads it in the same view.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://yf.portal.example/top.php"));
		assertEquals("http://yf.portal.example/top.php", shadowOf(web).getLastLoadedUrl());
	}
}
