package com.renteno.bigrats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.StubServer;

/**
 * The host's part, for the tests and the launcher: the stand-in server of stubs/ behind the JVM's
 * proxy settings, network on the main thread refused, external storage mounted with 256 MB free,
 * the download folder setting on it (the app would otherwise take a mount point of this machine's
 * /proc/mounts), and the service intents the app starts handed to the service that the manifest
 * names, as Android does.
 */
public class Host extends TemporaryFolder {

	/** Android lets an app that targets an SDK below 21 start a service by an implicit intent */
	@Implements(className = "android.app.ContextImpl")
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
			if (app().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}

	public File www;
	public String filepath;
	private final int version;
	private StubServer server;
	private ServiceController<? extends Service> service;
	private ProxySelector proxies;

	/** over a new empty folder, removed after the test */
	public Host(int version) {
		this(null, version);
	}

	public Host(File www, int version) {
		this.www = www;
		this.version = version;
	}

	@Override
	protected void before() throws IOException {
		create();
		if (www == null) {
			www = getRoot();
		}
		server = new StubServer(www, version);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
		proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) {
					throw new NetworkOnMainThreadException();
				}
				return proxies.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
				proxies.connectFailed(uri, address, e);
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		filepath = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/Android/data/com.renteno.bigrats/files";
		app().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
				.putString("filepath", filepath).commit();
		ShadowStatFs.registerStats(filepath, 1 << 16, 1 << 16, 1 << 16);
	}

	@Override
	protected void after() {
		// what the app still runs in the background ends in this test, not in the next one
		ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		try {
			until(() -> background.getActiveCount() == 0, 20000);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		ProxySelector.setDefault(proxies);
		server.stop();
		super.after();
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** the download folder, as MainActivity makes it at start */
	public File downloads() {
		File dir = new File(filepath, "renteno_download");
		dir.mkdirs();
		return dir;
	}

	public void services() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
			if (service == null) {
				service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
			}
			service.get().onStartCommand(intent, 0, 0);
		}
	}

	/** runs the main looper and hands on service intents until done, for at most millis */
	public boolean until(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			services();
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** an MPEG-TS segment: n packets, each with a PCR and a PES header whose PTS and DTS follow it */
	public static byte[] segment(long pcr, int n) {
		byte[] ts = new byte[188 * n];
		for (int i = 0; i < n; i++) {
			long v = pcr + i * 3600L;
			byte[] head = { 0x47, 0x41, 0, 0x30, 7, 0x10, (byte) (v >> 25), (byte) (v >> 17),
					(byte) (v >> 9), (byte) (v >> 1), (byte) ((v & 1) << 7 | 0x7e), 0,
					0, 0, 1, (byte) 0xe0, 0, 0, (byte) 0x80, (byte) 0xc0, 10 };
			System.arraycopy(head, 0, ts, 188 * i, head.length);
			timestamp(ts, 188 * i + 21, 0x30, v + 9000);
			timestamp(ts, 188 * i + 26, 0x10, v + 5400);
		}
		return ts;
	}

	public static void timestamp(byte[] ts, int at, int prefix, long v) {
		ts[at] = (byte) (prefix | (v >> 29) & 0x0e | 1);
		ts[at + 1] = (byte) (v >> 22);
		ts[at + 2] = (byte) ((v >> 14) & 0xfe | 1);
		ts[at + 3] = (byte) (v >> 7);
		ts[at + 4] = (byte) ((v << 1) & 0xfe | 1);
	}
}
