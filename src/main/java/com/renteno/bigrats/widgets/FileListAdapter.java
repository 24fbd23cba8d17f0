/*
 * Holds finished downloads as {url, title, website, filesize, watch} arrays and shows each one in
 * a file_list_item row.
 */
package com.renteno.bigrats.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renteno.bigrats.R;

import java.util.ArrayList;

/**
 * The finished downloads: title, site, file size and watch mark, one row per url.
 */
public class FileListAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String[]> dataList = new ArrayList<String[]>();

	public FileListAdapter(Context context) {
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

	public void addItem(String url, String title, String website, String filesize, String watch) {
		// Unlike the downloads list, there is no check for a url already listed, so adding one
		// twice shows two rows.
		dataList.add(new String[] { url, title, website, filesize, watch });
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String[] item = dataList.get(position);
		View view = LayoutInflater.from(mContext).inflate(R.layout.file_list_item, null);
		// The url is the row's tag, the only field that is not shown on screen.
		view.setTag(item[0]);
		((TextView) view.findViewById(R.id.file_title)).setText(item[1]);
		((TextView) view.findViewById(R.id.file_website)).setText(item[2]);
		((TextView) view.findViewById(R.id.file_size)).setText(item[3]);
		((TextView) view.findViewById(R.id.file_watch)).setText(item[4]);
		return view;
	}
}
