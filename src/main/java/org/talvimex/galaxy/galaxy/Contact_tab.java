/*
 * Shows a three-tab contact screen whose tabs each run their own activity (Sipcontacts,
 * Allcontacts, Fav_contacts). onCreate reads the name and balance extras and builds the tabs via
 * setTabs. setTabs calls addTab once per tab, and addTab gives each tab an inflated label-and-icon
 * indicator and a launch intent. On restart, the screen closes itself when the default preference
 * "ofmessage" holds "1".
 */
package org.talvimex.galaxy.galaxy;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.talvimex.galaxy.R;

@SuppressWarnings("deprecation")
public class Contact_tab extends TabActivity {

	private static final String TAG = Contact_tab.class.getSimpleName();
	public TabHost tabHost;
	public TabWidget tw;
	public SharedPreferences.Editor edit;
	Context ctx;
	int i;
	String user_alias = "";
	public String flag = "";
	public int id = 0;
	public String name = "";
	public String balance = "";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before setContentView adds content, so this call comes
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		ctx = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main1);
		// Get the name and balance from the bundle.
		Bundle extras = getIntent().getExtras();
		// getExtras returns null when the launching intent has no extras, so callers must supply
		// them.
		name = extras.getString("name");

		balance = extras.getString("balance");

		Log.v(TAG, "Name = " + name);
		Log.v(TAG, "Balance = " + balance);

		tabHost = getTabHost();
		setTabs();
		// To disable the borders or strips at the bottom of the tab
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			tabHost.getTabWidget().setStripEnabled(false);
		}

		// Opens on the first tab added, the Sipcontacts one.
		tabHost.setCurrentTab(0);

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String arg0) {
				if (tabHost.getCurrentTabTag().equals("MCRM")) {
					tabHost.setCurrentTab(0);
				}
				if (tabHost.getCurrentTabTag().equals("All Contacts")) {
					tabHost.setCurrentTab(1);
				}
				if (tabHost.getCurrentTabTag().equals("Favorites")) {
					tabHost.setCurrentTab(2);
				}
			}
		});

		tabHost.setFocusable(true);
		tabHost.requestFocus();
	}

	
	/*
	 * To set the name of the tabs and attach respective images to it.
	 * Also to set the destination of the tabs.
	 */
	private void setTabs() {
		addTab(R.string.unittalk, R.drawable.micw, Sipcontacts.class);
		addTab(R.string.allcontacts, R.drawable.all_contact,
				Allcontacts.class);
		addTab(R.string.favorites, R.drawable.favorite, Fav_contacts.class);
	}

	/*
	 * This method sets the display content for the all the tabs.
	 */
	private void addTab(int labelId, int drawableId, Class<?> c) {
		Intent intent = new Intent(this, c);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The tag comes from the label's resource id, so each distinct label gives a distinct tag.
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);
		
		// The widget is passed as parent so the layout gets its sizing, but attachToRoot is false
		// because addTab attaches the view itself.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_contacts,
				getTabWidget(), false);
		
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator);
		spec.setContent(intent);
		tabHost.addTab(spec);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SharedPreferences settings_incoming = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		// A missing key reads as "0", so only a stored "1" closes the screen.
		if (settings_incoming.getString("ofmessage", "0").equals("1")) {
			finish();
		}
	}

}
