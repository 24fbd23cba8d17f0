/*
 * Keeps one DownloadTask per url and acts on commands sent with startService. It is also each
 * task's listener, turning start, progress, completion and errors into broadcasts of type 6, 0, 1
 * and 9; on completion it also marks the row complete. A task leaves the map when it is paused,
 * deleted, finished or failed, so a later type 5 or 6 for that url builds a fresh task.
 */
package com.renteno.bigrats.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.widget.Toast;

import com.renteno.bigrats.MainActivity;
import com.renteno.bigrats.db.DBManager;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Answers com.renteno.bigrats.services.IDownloadService2: type 6 (add) and 5 (continue) run one
 * DownloadTask per url, 3 pauses and 4 deletes one. Each task's progress is broadcast to the
 * downloads list as "com.renteno.bigrats.MainActivity", under the app's own broadcast permission.
 */
public class DownloadService extends Service implements DownloadTaskListener {

	private Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent.getStringExtra("url");
		switch (intent.getIntExtra("type", -1)) {
		case 5:
		case 6:
			// A repeated start for a url that is still running only announces it again with type
			// 6.
			if (tasks.containsKey(url)) {
				preDownload(tasks.get(url));
				break;
			}
			try {
				DownloadTask task = new DownloadTask(this, url, null, this,
						intent.getStringExtra("title"), intent.getStringExtra("website"), null, null);
				tasks.put(url, task);
				// The thread-pool executor lets several downloads run at once instead of queueing
				// on AsyncTask's serial executor.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			stop(url);
			break;
		case 4:
			stop(url);
			DBManager mgr = new DBManager(this);
			mgr.deletetask(url);
			mgr.closeDB();
			break;
		}
		// With START_NOT_STICKY, a killed process does not restart the service with a null intent,
		// which the first line here would not handle.
		return START_NOT_STICKY;
	}

	private void stop(String url) {
		// The task is removed before it is cancelled, so later callbacks find no entry and a later
		// start creates a new task.
		DownloadTask task = tasks.remove(url);
		if (task != null) {
			task.onCancelled();
		}
	}

	private Intent announce(DownloadTask task, int type) {
		Intent intent = new Intent("com.renteno.bigrats.MainActivity");
		intent.putExtra("type", type);
		intent.putExtra("url", task.getUrl());
		intent.putExtra("title", task.getTitle());
		intent.putExtra("website", task.getwebsite());
		return intent;
	}

	public void preDownload(DownloadTask task) {
		sendBroadcast(announce(task, 6), MainActivity.BROADCAST_PERMISSION);
	}

	public void updateProcess(DownloadTask task) {
		Intent intent = announce(task, 0);
		// Speed is sent as text with its unit, so 120 becomes "120KB/s". The percent is sent as a
		// decimal string.
		intent.putExtra("process_speed", task.getDownloadSpeed() + "KB/s");
		intent.putExtra("process_progress", String.valueOf(task.getDownloadPercent()));
		sendBroadcast(intent, MainActivity.BROADCAST_PERMISSION);
	}

	public void finishDownload(DownloadTask task) {
		// Removed by value because only the task is at hand. If stop already took it out, this
		// does nothing.
		tasks.values().remove(task);
		DBManager mgr = new DBManager(this);
		mgr.updatecomplete(task.getUrl());
		mgr.closeDB();
		sendBroadcast(announce(task, 1), MainActivity.BROADCAST_PERMISSION);
	}

	public void errorDownload(DownloadTask task, Throwable error) {
		tasks.values().remove(task);
		// A null error skips the toast but still sends type 9.
		if (error != null) {
			Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
		}
		sendBroadcast(announce(task, 9), MainActivity.BROADCAST_PERMISSION);
	}
}
