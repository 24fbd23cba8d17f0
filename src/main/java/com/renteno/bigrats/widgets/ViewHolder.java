/*
 * Looks up the four views of a download_list_item row once, then sets title, website, speed text
 * and progress from strings.
 */
package com.renteno.bigrats.widgets;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renteno.bigrats.R;

/**
 * Fills one row of the downloads list; a row that is not on screen (null) is left alone.
 */
public class ViewHolder {

	private TextView titleText;
	private TextView websiteText;
	private TextView speedText;
	private ProgressBar progressBar;

	public ViewHolder(View parentView) {
		// With a null view every field stays null, and setData then does nothing.
		if (parentView != null) {
			titleText = (TextView) parentView.findViewById(R.id.download_title);
			websiteText = (TextView) parentView.findViewById(R.id.download_website);
			speedText = (TextView) parentView.findViewById(R.id.download_speed);
			progressBar = (ProgressBar) parentView.findViewById(R.id.download_progress);
		}
	}

	public void setData(String url, String speed, String percent, String title, String website) {
		if (titleText != null) {
			titleText.setText(title);
			websiteText.setText(website);
			speedText.setText(speed);
			// percent must be a whole decimal number: "100" parses, while "12.5" or an empty
			// string throws NumberFormatException.
			progressBar.setProgress(Integer.parseInt(percent));
		}
	}
}
