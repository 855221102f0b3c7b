/*
 * Shows the blank layout, starts Welcome at once and finishes itself, so Back from Welcome does
 * not return here.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.talvimex.galaxy.R;

public class ActivityBlank extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blank);
		Intent welcome = new Intent(ActivityBlank.this,
				Welcome.class);
		startActivity(welcome);
		finish();
	}
}
