/*
 * Shows a fixed credits and trademark notice in a text view, with up navigation turned on when the
 * activity has an action bar.
 */
package com.zenrotro.speedtrap;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_layout);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// The notice is built as one string from two parts joined by a dashed separator line, and
		// is then set on the text view.
		String info = "Garmin, Navigon, iGO, Google, Google Drive, Google Earth, BeOnRoad are trademarks property of their respective owners."+
				"\n---------------------\n";
		info += "Wear image by Sam Example https://photos.example/wear-image/ CC BY 2.0 license http://creativecommons.org/licenses/by/2.0/";
		TextView infoTextView = findViewById(R.id.infoTextView);
		infoTextView.setText(info);
	}
}
