/*
 * Takes a video page url, typed or passed in the newurl extra, sends it to a parse service in the
 * background and lists the streams that come back. Choosing one saves a download row through
 * DBManager, asks the download service to start it with type 6, and closes the screen. pageUrl
 * links the two steps: it is set on each parse and saved with the chosen row.
 */
package com.renteno.bigrats.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.renteno.bigrats.R;
import com.renteno.bigrats.db.DBManager;
import com.renteno.bigrats.db.task_data;
import com.renteno.bigrats.services.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds a download: the parse service lists the streams of a video page, and the one chosen is saved
 * and handed to the download service.
 */
public class addtaskActivity extends Activity {
	private EditText urlText;
	private ListView taskList;
	/**
	 * The page of the last parse, not the field's current text, so editing the field after parsing
	 * does not change what is saved.
	 */
	private String pageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addtask);
		urlText = (EditText) findViewById(R.id.addtask_url);
		taskList = (ListView) findViewById(R.id.addtask_list);
		if (getIntent().hasExtra("newurl")) {
			urlText.setText(getIntent().getStringExtra("newurl"));
		}
		findViewById(R.id.addtask_parse).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pageUrl = urlText.getText().toString().trim();
				new ParseTask().execute(pageUrl);
			}
		});
		taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				task mytask = (task) parent.getItemAtPosition(position);
				// mid is saved as position + 1, a 1-based index into the parsed list: choosing the
				// second entry saves 2.
				DBManager mgr = new DBManager(addtaskActivity.this);
				mgr.add(new task_data(mytask.getName(), 0, mytask.getWebsite(), mytask.geturl(),
						position + 1, pageUrl));
				mgr.closeDB();
				Intent intent = new Intent("com.renteno.bigrats.services.IDownloadService2");
				intent.putExtra("type", 6);
				intent.putExtra("url", mytask.geturl());
				intent.putExtra("title", mytask.getName());
				intent.putExtra("website", mytask.getWebsite());
				startService(intent);
				finish();
			}
		});
	}

	private class ParseTask extends AsyncTask<String, Void, List<task>> {
		@Override
		protected List<task> doInBackground(String... urls) {
			String parse_api = "http://m.videoparse.example/parse_m3u8.php?url=";
			try {
				// The composed parse url is passed as both arguments. The response then goes
				// through DownloadTask.decryptRenteno and gettask to become list entries.
				String parse_xml = DownloadTask.download_xml(parse_api + urls[0], parse_api + urls[0]);
				return DownloadTask.gettask(DownloadTask.decryptRenteno(parse_xml));
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure gives an empty list and never null, so onPostExecute can call
				// isEmpty and still sets an empty adapter.
				return new ArrayList<task>();
			}
		}

		@Override
		protected void onPostExecute(List<task> mytasks) {
			if (mytasks.isEmpty()) {
				Toast.makeText(addtaskActivity.this, "没有解析到可下载的视频", Toast.LENGTH_LONG).show();
			}
			// ArrayAdapter shows each entry by its toString.
			taskList.setAdapter(new ArrayAdapter<task>(addtaskActivity.this,
					android.R.layout.simple_list_item_1, mytasks));
		}
	}
}
