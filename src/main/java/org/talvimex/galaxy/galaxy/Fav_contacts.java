/*
 * Shows the favourite contacts in a list and rebuilds it on every resume. onCreate only inflates
 * the layout and opens the database helper. onResume reads the table named in the default shared
 * preferences and turns each row into a map of name and number. It hands that list to
 * myListAdapter in FAV mode, and shows an empty-state image instead of the list when nothing is
 * flagged.
 */
package org.talvimex.galaxy.galaxy;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.talvimex.galaxy.R;

/**
 * The Favorites tab: the local contacts flagged fav=1.
 */
public class Fav_contacts extends Activity {

	/**
	 * Map keys for each row: the contact name goes under CONTACTKEY and the number under
	 * NUMBERKEY.
	 */
	private static final String CONTACTKEY = "contactno";
	private static final String NUMBERKEY = "duration";

	private ListView listview;
	private ImageView no_contacts;
	private DatabaseHelper dbhelp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.allcontacts);
		listview = (ListView) findViewById(R.id.MylistView1);
		no_contacts = (ImageView) findViewById(R.id.imgbtn_no_contact);
		dbhelp = new DatabaseHelper(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Defaults to the allcontact table when the preference is unset.
		String dynamic_table = PreferenceManager.getDefaultSharedPreferences(this).getString("dynamic table name", "allcontact");
		// A table name cannot be bound as a ? parameter, so it is written into the SQL text and
		// only the fav value is bound. UPPER makes the order ignore ASCII case, so 'anna' sorts
		// before 'Bruno'.
		Cursor cursor = dbhelp.getReadableDatabase().rawQuery("select contact_name,contact_num from '" + dynamic_table
				+ "' where fav=? order by UPPER(contact_name)", new String[] { "1" });
		ArrayList<HashMap<String, Object>> favourites = new ArrayList<HashMap<String, Object>>();
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put(CONTACTKEY, cursor.getString(0));
			hm.put(NUMBERKEY, cursor.getString(1));
			favourites.add(hm);
		}
		cursor.close();
		listview.setAdapter(new myListAdapter(favourites, this, "FAV"));
		// Exactly one of the empty-state image and the list is visible after each refresh.
		no_contacts.setVisibility(favourites.isEmpty() ? View.VISIBLE : View.GONE);
		listview.setVisibility(favourites.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
