/*
 * Holds the rows of the downloads list as string arrays and renders them. The bulk commands go to
 * the download service as start intents carrying the row's url, title and website: type 5 to
 * start, 3 to stop, 4 to delete. Completion is kept in each row's fourth slot.
 */
package com.renteno.bigrats.widgets;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renteno.bigrats.R;

import java.util.ArrayList;

/**
 * The downloads list: one row per url, tagged with it. The all-start and all-stop commands go to
 * the download service for every row not yet complete, delete-all for every row.
 */
public class DownloadListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Each entry is {url, title, website, status}. status stays empty until setItemcomplete fills
	 * it.
	 */
	private ArrayList<String[]> dataList = new ArrayList<String[]>();

	public DownloadListAdapter(Context context) {
		mContext = context;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A url already listed stays one row.
	 */
	public void addItem(String url, boolean isPaused, String title, String website) {
		if (indexOf(url) < 0) {
			dataList.add(new String[] { url, title, website, "" });
			notifyDataSetChanged();
		}
	}

	public void setItemcomplete(String url) {
		int i = indexOf(url);
		if (i >= 0) {
			dataList.get(i)[3] = "下载完成";
			notifyDataSetChanged();
		}
	}

	public void setallstart() {
		sendAll(5);
	}

	public void setallstop() {
		sendAll(3);
	}

	public void delall() {
		sendAll(4);
		// Rows are cleared only after their delete commands are sent, because sendAll reads them.
		dataList.clear();
		notifyDataSetChanged();
	}

	private void sendAll(int type) {
		for (String[] item : dataList) {
			// Start and stop skip rows whose status is set, that is the completed ones. Delete (4)
			// is sent for every row.
			if (type != 4 && !item[3].equals("")) {
				continue;
			}
			Intent intent = new Intent("com.renteno.bigrats.services.IDownloadService2");
			intent.putExtra("type", type);
			intent.putExtra("url", item[0]);
			intent.putExtra("title", item[1]);
			intent.putExtra("website", item[2]);
			mContext.startService(intent);
		}
	}

	private int indexOf(String url) {
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i)[0].equals(url)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String[] item = dataList.get(position);
		View view = LayoutInflater.from(mContext).inflate(R.layout.download_list_item, null);
		view.setTag(item[0]);
		// The status fills the speed slot and sets the bar: an empty status gives "0", a completed
		// row "100".
		new ViewHolder(view).setData(item[0], item[3], item[3].equals("") ? "0" : "100",
				item[1], item[2]);
		return view;
	}
}
