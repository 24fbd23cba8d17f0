/*
 * Shows the download list screen and keeps it in step with the download service through
 * broadcasts. onCreateView checks the app version off the main thread and rebuilds FILE_ROOT from
 * the "setting" preferences. It then sends a type 6 intent to the download service for each row
 * from DBManager.query_run and registers MyReceiver. MyReceiver's handleIntent dispatches on the
 * integer "type" extra: progress redraws one row, completion records the file size, reports it and
 * rebroadcasts, and other codes add rows or start, stop or clear every item. The static helpers
 * read mount tables, parse task XML, fetch URLs as text and hex-encode XOR'd Base64 strings.
 */
package com.renteno.bigrats;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.renteno.bigrats.activities.task;
import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.widgets.DownloadListAdapter;
import com.renteno.bigrats.widgets.FileListAdapter;
import com.renteno.bigrats.widgets.ViewHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class list2 extends SherlockFragment {

	private ListView fileList;
	private ListView downloadList;
	private Button addButton;
	private Button pauseButton;
	private Button deleteButton;
	private Button trafficButton;
	private MyReceiver mReceiver;
	private File file;
	private DownloadListAdapter downloadListAdapter;
	private FileListAdapter fileListAdapter;
	/**
	 * Starts as the default external storage directory; onCreateView replaces it with the
	 * "filepath" preference when one is stored.
	 */
	private static String SDCARD_ROOT = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Always rebuilt as SDCARD_ROOT plus the download subfolder. Being static, the value written
	 * by onCreateView is what MyReceiver uses to find finished files.
	 */
	public static String FILE_ROOT = SDCARD_ROOT + "/renteno_download/";
	/**
	 * Matches the -1 that String.indexOf returns on a miss, as substringBetween relies on.
	 */
	public static final int INDEX_NOT_FOUND = -1;
	public static final String[] EMPTY_STRING_ARRAY = {};

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// registered with the view in onCreateView, unless type 8 has taken it off already
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
		}
	}

	/**
	 * 使用命令 "cat /proc/mounts" 来取得SDCard所有mount信息
	 * 
	 * @return
	 */
	public static List<String> getSDCardPath() {
		// Field 1 of each space-separated /proc/mounts line is the mount point. It is kept only if
		// it is a directory the app can both read and write.
		List<String> sdcardPaths = new ArrayList<String>();
		Process process = null;
		InputStream is = null;
		BufferedReader br = null;
		String cmd = "cat /proc/mounts";
		Runtime run = Runtime.getRuntime();
		try {
			process = run.exec(cmd);
			is = new BufferedInputStream(process.getInputStream());
			br = new BufferedReader(new InputStreamReader(is));
			String lineStr;
			while ((lineStr = br.readLine()) != null) {
				// A line with no space has no index 1, which throws. The catch then appends the
				// default external directory to whatever was collected so far.
				String result = TextUtils.split(lineStr, " ")[1];
				File file = new File(result);
				if (file.isDirectory() && file.canRead() && file.canWrite()) {
					sdcardPaths.add(result);
				}
				// waitFor blocks until cat has exited; its result does not end the loop.
				if (process.waitFor() != 0) {
					process.exitValue();
				}
			}
			br.close();
			is.close();
		} catch (Exception e) {
			// Any failure, including the split above, still leaves at least the default external
			// path in the list.
			sdcardPaths.add(Environment.getExternalStorageDirectory()
					.getAbsolutePath());
		}
		optimize(sdcardPaths);
		return sdcardPaths;
	}

	/**
	 * 过略path, 如 : item = /a/b/c item2 = /a/b/c/d/e item中包含item2, item2为冗余
	 * 
	 * @param sdcaredPaths
	 */
	private static void optimize(List<String> sdcaredPaths) {
		// An empty list must return here, because the last-item pass below would read index -1.
		if (sdcaredPaths.size() == 0) {
			return;
		}
		// Drops every later entry that contains an earlier one as a plain substring, e.g.
		// ["/a/b/c", "/a/b/c/d/e"] keeps only "/a/b/c". The i-- revisits the slot that removal
		// shifted down.
		for (int index = 0; index < sdcaredPaths.size() - 1; index++) {
			String containsItem = sdcaredPaths.get(index);
			for (int i = index + 1; i < sdcaredPaths.size(); i++) {
				if (sdcaredPaths.get(i).contains(containsItem)) {
					sdcaredPaths.remove(i);
					i--;
				}
			}
		}
		// The first pass only removes later entries, so an earlier longer path survives. Here the
		// last item clears any earlier entry containing it: ["/mnt/sdcard/x", "/mnt/sdcard"] ends
		// as ["/mnt/sdcard"].
		String lastItem = sdcaredPaths.get(sdcaredPaths.size() - 1);
		for (int i = sdcaredPaths.size() - 2; i >= 0; i--) {
			if (sdcaredPaths.get(i).contains(lastItem)) {
				sdcaredPaths.remove(i);
			}
		}
	}

	/**
	 * 从 /proc/mounts 中查找含 .android_secure 的 sdcard 挂载点, 找不到时返回默认外部存储路径
	 * 
	 * @return
	 */
	public static String getSDCardPath2() {
		Process process = null;
		InputStream is = null;
		BufferedReader br = null;
		String cmd = "cat /proc/mounts";
		Runtime run = Runtime.getRuntime();
		try {
			process = run.exec(cmd);
			is = new BufferedInputStream(process.getInputStream());
			br = new BufferedReader(new InputStreamReader(is));
			String lineStr;
			while ((lineStr = br.readLine()) != null) {
				// 得到 /proc/mounts 中的一行数据，
				// 看是否含有 sdcard 这个单词
				Log.i("CommonUtil:getSDCardPath", lineStr);
				// A line qualifies only if it mentions both "sdcard" and ".android_secure" and has
				// at least five fields. For example, mount point "/mnt/sdcard/.android_secure"
				// returns "/mnt/sdcard".
				if (lineStr.contains("sdcard")
						&& lineStr.contains(".android_secure")) {
					String[] strArray = lineStr.split(" ");
					if (strArray != null && strArray.length >= 5) {
						String result = strArray[1].replace("/.android_secure",
								"");
						return result;
					}
				}
				// 检查命令是否执行失败。
				if (process.waitFor() != 0 && process.exitValue() == 1) {
					// 命令执行失败
					Log.e("CommonUtil:getSDCardPath", "命令执行失败!");
				}
			}
		} catch (Exception e) {
			Log.e("CommonUtil:getSDCardPath", e.toString());
			// Any exception, and also the fall-through after the last line, yields the default
			// external storage path.
			return Environment.getExternalStorageDirectory().getPath();
		} finally {
			// The finally block closes both readers even when a match returns from inside the
			// loop.
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.download_list_activity, container,
				false);
		// android_id and the brand/model string are captured by the task below. The model string
		// is Base64 with NO_WRAP and then URI-encoded so it fits in the query.
		String android_id = Settings.Secure.getString(getActivity()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		String inf = Build.BRAND + " " + Build.MODEL;

		// the version check goes over the network, which Android allows off the main thread only
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return download_xml(
						"http://api.example/checkver.php?ver=400&id=" + android_id
								+ "&key="
								+ Uri.encode(Base64.encodeToString(inf.getBytes(), Base64.NO_WRAP)),
						"");
			}

			@Override
			protected void onPostExecute(String upkey) {
				// download_xml returns an empty string, never null, on failure, so the comparison
				// simply fails. isAdded stops the dialog once the fragment has left its activity.
				if (upkey.equals("400isold") && isAdded()) {
					new AlertDialog.Builder(getActivity())
							.setTitle("发现新版本")
							.setMessage(
									"当前版本太旧可能已无法正常使用，请访问update.example下载最新版")
							.show();
				}
			}
		}.execute();
		SharedPreferences settings = getActivity().getSharedPreferences(
				"setting", Context.MODE_PRIVATE);
		// Must run before the receiver is registered, since completion handling builds file paths
		// from FILE_ROOT.
		SDCARD_ROOT = settings.getString("filepath", Environment
				.getExternalStorageDirectory().getAbsolutePath());
		FILE_ROOT = SDCARD_ROOT + "/renteno_download/";
		downloadListAdapter = new DownloadListAdapter(getActivity());
		downloadList = (ListView) v.findViewById(R.id.download_list);
		downloadList.setAdapter(downloadListAdapter);
		DBManager mgr = new DBManager(getActivity());
		String title;
		String org_url;
		int mid;
		String down_url;
		String website;
		Cursor cur = mgr.query_run();
		if (cur != null && cur.getCount() > 0) {
			int title_i = cur.getColumnIndex("title");

			int org_url_i = cur.getColumnIndex("org_url");

			int mid_i = cur.getColumnIndex("mid");

			int down_url_i = cur.getColumnIndex("down_url");

			int website_i = cur.getColumnIndex("website");
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				title = cur.getString(title_i);
				mid = cur.getInt(mid_i);
				org_url = cur.getString(org_url_i);
				down_url = cur.getString(down_url_i);
				website = cur.getString(website_i);
				// Both branches start the same type 6 intent with url, title and website, whether
				// or not org_url is empty.
				if (!TextUtils.isEmpty(org_url)) {
					Intent intent = new Intent(
							"com.renteno.bigrats.services.IDownloadService2");
					intent.putExtra("type", 6);
					intent.putExtra("url", org_url);
					intent.putExtra("title", title);
					intent.putExtra("website", website);
					getActivity().startService(intent);
				} else {
					Intent intent = new Intent(
							"com.renteno.bigrats.services.IDownloadService2");
					intent.putExtra("type", 6);
					intent.putExtra("url", org_url);
					intent.putExtra("title", title);
					intent.putExtra("website", website);
					getActivity().startService(intent);
				}
				cur.moveToNext();
			}
		}
		// Cursor and database are released once every row has been dispatched.
		cur.close();
		mgr.closeDB();

		mReceiver = new MyReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.renteno.bigrats.MainActivity");
		// Registered with MainActivity.BROADCAST_PERMISSION, so only senders holding it reach
		// handleIntent.
		getActivity().registerReceiver(mReceiver, intentFilter,
				MainActivity.BROADCAST_PERMISSION, null);

		return v;
	}

	public List<task> gettask(String xml) throws Exception {// 使用xmlpullparser获取返回的xml中的名称和url
		// Created at START_DOCUMENT, the first event of a fresh parser, so it exists before any U
		// tag adds a task.
		List<task> mytasks = null;
		String name = "";
		String website = "";
		String myurl = "";
		String type = "";
		String ts = "";
		String te = "";
		String parse_json = "";
		// title, R, TYPE, ts, te and ref values carry forward across the document. Each applies to
		// every later U tag until overwritten, so they must appear before the U they describe.
		String ref = "";
		XmlPullParserFactory pullfactory = XmlPullParserFactory.newInstance();
		XmlPullParser xml_parser = pullfactory.newPullParser();
		xml_parser.setInput(new StringReader(xml));
		int event = xml_parser.getEventType();

		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_DOCUMENT:
				mytasks = new ArrayList<task>();
				break;
			case XmlPullParser.START_TAG:
				if ("title".equals(xml_parser.getName())) {
					name = xml_parser.nextText();

				}
				if ("R".equals(xml_parser.getName())
						&& xml_parser.getAttributeName(0).equals("source")) {
					website = xml_parser.getAttributeValue(0);
				}
				if ("U".equals(xml_parser.getName())) {

					// For CUSTOM, the U text is a page URL, fetched with ref as Referer. The
					// stream URL is cut between ts and te, falling back to text between 'm3u':'
					// and '. Escaped "\/" becomes "/", e.g. "a\/b.m3u8" gives "a/b.m3u8". Slashes
					// in the name become "|" ("A/B" gives "A|B").
					if (type.equals("CUSTOM")) {
						myurl = xml_parser.nextText();
						parse_json = download_xml(myurl, ref);
						myurl = substringBetween(parse_json, ts, te);
						if (myurl.equals("")) {
							myurl = substringBetween(parse_json, "'m3u':'",
									"'");
						}
						myurl = myurl.replace("\\/", "/");
						name = name.replace("/", "|");
						task mytask = new task();
						mytask.setName(name);
						mytask.setWebsite(website);
						mytask.seturl(myurl);
						mytasks.add(mytask);
					} else {
						// Any other TYPE uses the U text directly as the task URL.
						myurl = xml_parser.nextText();
						task mytask = new task();
						mytask.setName(name);
						mytask.setWebsite(website);
						mytask.seturl(myurl);
						mytasks.add(mytask);
					}
				}
				if ("TYPE".equals(xml_parser.getName())) {
					type = xml_parser.nextText();
				}
				if ("ts".equals(xml_parser.getName())) {
					ts = xml_parser.nextText();
				}
				if ("te".equals(xml_parser.getName())) {
					te = xml_parser.nextText();
				}
				if ("ref".equals(xml_parser.getName())) {
					ref = xml_parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			event = xml_parser.next();
		}
		return mytasks;
	}

	public String download_xml(String url, String ref) {
		// The body is read line by line and appended without line breaks, so a multi-line reply
		// comes back as one joined string.
		String msg = "";
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			URL url2 = new URL(url);
			HttpURLConnection urlConn = (HttpURLConnection) url2
					.openConnection();
			urlConn.addRequestProperty("User-Agent",
					"Mozilla/5.0 (Linux; U; Android 4.2.2; en-us; sdk Build/JB_MR1.1) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");

			urlConn.setRequestProperty("Pragma", "no-cache");
			urlConn.setRequestProperty("Cache-Control", "no-cache");
			urlConn.setRequestProperty("Referer", ref);
			// Connect and read each time out after 30 seconds. Any failure is printed, and the
			// text read so far, possibly empty, is returned.
			urlConn.setConnectTimeout(30 * 1000);
			urlConn.setReadTimeout(30 * 1000);
			br = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			while ((msg = br.readLine()) != null) {
				sb.append(msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// If opening the connection failed, br is still null; the resulting exception is
				// absorbed by this catch.
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	public static String substringBetween(String str, String open, String close) {
		int start;
		int end;
		if (str == null || open == null || close == null) {
			return "";
		}
		// Example: "a[xy]b" with "[" and "]" gives start 1. Searching for "]" from index 2 finds
		// 4, returning "xy". Either delimiter missing gives "".
		start = str.indexOf(open);
		if (start != INDEX_NOT_FOUND) {
			end = str.indexOf(close, start + open.length());
			if (end != INDEX_NOT_FOUND) {
				return str.substring(start + open.length(), end);
			}
		}
		return "";
	}

	public String getExterPath() {

		String sdcard_path = "";

		try {

			Process proc = Runtime.getRuntime().exec("mount");

			InputStream is = proc.getInputStream();

			InputStreamReader isr = new InputStreamReader(is);

			String line;

			BufferedReader br = new BufferedReader(isr);

			while ((line = br.readLine()) != null) {

				// Lines mentioning "secure" or "asec" are skipped before any mount point is taken.
				if (line.contains("secure") || line.contains("asec"))

					continue;

				// fat is tested first, so a line naming both fat and fuse takes this branch. Each
				// fat mount point is prefixed with "*".
				if (line.contains("fat")) {

					String columns[] = line.split(" ");

					if (columns != null && columns.length > 1) {

						sdcard_path = sdcard_path.concat("*" + columns[1]);

					}

				}

				else if (line.contains("fuse")) {

					String columns[] = line.split(" ");

					if (columns != null && columns.length > 1) {

						sdcard_path = sdcard_path.concat(columns[1]);

					}

				}

			}

			br.close();
			proc.destroy();

		} catch (Exception e) {

			e.printStackTrace();

		}

		return sdcard_path;

	}

	private static final char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	private static byte[] transformRenteno(byte[] bs) throws Exception {
		// 256-byte XOR key (placeholder)
		byte[] key = new byte[256];
		// Each byte is XORed with key[i % 256]. Because XOR undoes itself, this one routine serves
		// both encryptRenteno and decryptRenteno.
		byte[] ret = new byte[bs.length];
		for (int i = 0; i < bs.length; i++) {
			int j = i % 256;
			byte k = key[j];
			byte b = (byte) (bs[i] ^ k);
			ret[i] = b;
		}
		return ret;
	}

	public static String encryptRenteno(String content) throws Exception {
		// Steps: UTF-8 bytes, Base64 DEFAULT (which inserts newlines), XOR, then two lowercase hex
		// digits per byte, high nibble first; byte 0x3A becomes "3a".
		byte[] bs = Base64.encode(content.getBytes("utf-8"), Base64.DEFAULT);
		bs = transformRenteno(bs);
		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < bs.length; i++) {
			ret.append(DIGITS_LOWER[(bs[i] & 0xf0) >>> 4]);
			ret.append(DIGITS_LOWER[bs[i] & 0x0f]);
		}

		return ret.toString();
	}

	public static String decryptRenteno(String content) throws Exception {
		char[] data = content.toCharArray();
		int len = content.length();

		// Two hex characters make one byte, so the output is half the input length. "3a" gives (3
		// << 4) | 10 = 58. The XOR and Base64 steps are then undone in reverse order.
		byte[] out = new byte[len >> 1];

		// two characters form the hex value.
		for (int i = 0, j = 0; j < len; i++) {
			int f = Character.digit(data[j], 16) << 4;
			j++;
			f = f | Character.digit(data[j], 16);
			j++;
			out[i] = (byte) (f & 0xFF);
		}
		out = Base64.decode(transformRenteno(out), Base64.DEFAULT);
		return new String(out, "utf-8");
	}

	private static String size2string(long size) {
		DecimalFormat df = new DecimalFormat("0.00");
		String mysize = "";
		// The thresholds are strictly greater-than with two decimals. 1024 gives "1024B", 1536
		// gives "1.50K", and 1048576 gives "1024.00K" rather than "1.00M".
		if (size > 1024 * 1024) {
			mysize = df.format((float) size / 1024 / 1024)
					+ "M";
		} else if (size > 1024) {
			mysize = df.format((float) size / 1024) + "K";
		} else {
			mysize = size + "B";
		}
		return mysize;
	}

	private static String getFileSize(File file) throws Exception {
		// A missing file keeps -1 and formats as "-1B", the same text case 1 uses when sizing
		// throws.
		long size = -1;
		if (file.exists()) {
			FileInputStream fis = new FileInputStream(file);
			size = fis.getChannel().size();
			fis.close();
		}
		return size2string(size);
	}

	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}

		private void handleIntent(Intent intent) {
			// Only the MainActivity action is handled. Any type not listed below, including the -1
			// default, changes nothing.
			if (intent == null
					|| !intent.getAction().equals("com.renteno.bigrats.MainActivity")) {
				return;
			}
			DBManager mgr;
			int type = intent.getIntExtra("type", -1);

			switch (type) {
			case 0:
				String url = intent.getStringExtra("url");
				String title = intent.getStringExtra("title");
				String website = intent.getStringExtra("website");
				String speed = intent.getStringExtra("process_speed");
				String percent = intent.getStringExtra("process_progress");
				// The row is located through the url set as its view tag and rewrapped in a
				// ViewHolder to show speed and percent.
				View listItem = downloadList.findViewWithTag(url);
				ViewHolder viewHolder = new ViewHolder(listItem);
				viewHolder.setData(url, speed, percent, title, website);

				break;
			case 1:
				url = intent.getStringExtra("url");
				title = intent.getStringExtra("title");
				website = intent.getStringExtra("website");
				String filesize;
				// The finished file is expected at FILE_ROOT/title.mp4, and its formatted size is
				// stored against the url.
				File file = new File(FILE_ROOT, title + ".mp4");
				try {
					filesize = getFileSize(file);
				} catch (Exception e) {
					e.printStackTrace();
					filesize = "-1B";
				}
				DBManager mgr2 = new DBManager(getActivity());
				mgr2.updatefilesize(url, filesize);
				mgr2.closeDB();
				Toast.makeText(getActivity(), "下载完成:" + title, Toast.LENGTH_LONG)
						.show();
				if (!TextUtils.isEmpty(url)) {
					mgr = new DBManager(getActivity());
					Cursor cur = mgr.query_down_url(url);
					if (cur != null && cur.getCount() > 0) {
						cur.moveToFirst();
						int down_url_i = cur.getColumnIndex("down_url");
						String down_url = cur.getString(down_url_i);
						String android_id = Settings.Secure.getString(getActivity()
								.getContentResolver(), Settings.Secure.ANDROID_ID);
						String inf = Build.BRAND + " " + Build.MODEL;

						// title and website are Base64-encoded here and again in the query, so
						// each reaches the server encoded twice.
						String mytitle = Base64.encodeToString(
								title.getBytes(),
								Base64.DEFAULT);
						String mywebsite = Base64.encodeToString(
								website.getBytes(),
								Base64.DEFAULT);
						String ds = "http://api.example/download_success.php?ver=100&key="
								+ Base64.encodeToString(inf.getBytes(),
										Base64.DEFAULT)
								+ "&url="
								+ Base64.encodeToString(down_url.getBytes(),
										Base64.DEFAULT)
								+ "&id="
								+ android_id
								+ "&title="
								+ Base64.encodeToString(
										mytitle.getBytes(),
										Base64.DEFAULT)
								+ 
								"&website="
								+ Base64.encodeToString(
										mywebsite.getBytes(),
										Base64.DEFAULT)
								+
								"&filesize=" + Base64.encodeToString(
										filesize.getBytes(),
										Base64.DEFAULT);
						// Base64 DEFAULT output carries newlines, which are stripped so the query
						// string stays on one line.
						ds = ds.replace("\n", "");
						final String report = ds;
						// sent off the main thread, as Android allows network there only
						AsyncTask.execute(new Runnable() {
							public void run() {
								download_xml(report, "");
							}
						});
					}
					cur.close();
					mgr.closeDB();
					// The row is marked complete, and the result is rebroadcast on the
					// MainActivity2 action as type 6 with the size and an empty "watch" extra.
					downloadListAdapter.setItemcomplete(url);
					Intent intent2 = new Intent();
					intent2.setAction("com.renteno.bigrats.MainActivity2");
					intent2.putExtra("type", 6);
					intent2.putExtra("title", title);
					intent2.putExtra("url", url);
					intent2.putExtra("website", website);
					intent2.putExtra("filesize", filesize);
					intent2.putExtra("watch", "");
					getActivity().sendBroadcast(intent2,
							MainActivity.BROADCAST_PERMISSION);
				}
				break;
			case 6:
				url = intent.getStringExtra("url");
				title = intent.getStringExtra("title");
				website = intent.getStringExtra("website");
				mgr = new DBManager(getActivity());
				// The run flag is set to "0" before a non-empty url is added to the list as not
				// yet complete.
				mgr.updaterun(url, "0");
				mgr.closeDB();
				if (!TextUtils.isEmpty(url)) {
					downloadListAdapter.addItem(url, false, title, website);
				}
				break;
			case 8:
				getActivity().unregisterReceiver(mReceiver);
				// Clearing the field stops onDestroyView from unregistering a second time.
				mReceiver = null;
				break;
			case 9:
				url = intent.getStringExtra("url");
				break;
			case 11:
				// Codes 11, 12 and 13 start, stop or delete every item through the adapter.
				downloadListAdapter.setallstart();
				break;
			case 12:
				downloadListAdapter.setallstop();
				break;
			case 13:
				downloadListAdapter.delall();
				break;
			}
		}
	}
}
