/*
 * Stand-in for the device's contacts provider ("com.android.contacts"), on SQLite, doing what
 * the app asks of it and no more: raw contact inserts (with starred), data inserts (name and
 * phone rows, with back references in applyBatch), data updates and raw contact deletes with
 * the app's selections, raw contact rows, Phone rows (number, type, display name, starred) and PhoneLookup by
 * number. A raw contact here is its own contact: contact_id equals the raw contact's _id.
 * The host part registers it; Robolectric has no contacts provider.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class DeviceContacts extends ContentProvider {

	private static final String PHONES = "(SELECT d._id AS _id, d.data1 AS data1, d.data2 AS data2, d.contact_id AS contact_id,"
			+ " n.data1 AS display_name, r.starred AS starred FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
			+ " LEFT JOIN data n ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
			+ " WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "')";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
				+ " account_type TEXT, account_name TEXT, starred INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
		return true;
	}

	private static boolean isRawContacts(Uri uri) {
		return uri.getPathSegments().get(0).equals("raw_contacts");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.getPathSegments().get(0).equals("phone_lookup")) {
			return lookup(uri.getLastPathSegment(), projection);
		}
		return db.query(isRawContacts(uri) ? "raw_contacts" : PHONES, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/** The phone rows whose digits equal the number's digits, as PhoneLookup columns. */
	private Cursor lookup(String number, String[] projection) {
		String[] columns = projection != null ? projection
				: new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER,
						ContactsContract.PhoneLookup.TYPE, ContactsContract.PhoneLookup.DISPLAY_NAME };
		MatrixCursor found = new MatrixCursor(columns);
		Cursor phones = db.query(PHONES, null, null, null, null, null, "_id");
		while (phones.moveToNext()) {
			if (phones.getString(1).replaceAll("\\D", "").equals(number.replaceAll("\\D", ""))) {
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					String column = columns[i];
					row[i] = column.equals(ContactsContract.PhoneLookup._ID) ? phones.getLong(3)
							: column.equals(ContactsContract.PhoneLookup.NUMBER) ? phones.getString(1)
							: column.equals(ContactsContract.PhoneLookup.TYPE) ? phones.getString(2)
							: phones.getString(4);
				}
				found.addRow(row);
			}
		}
		phones.close();
		return found;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (isRawContacts(uri)) {
			long id = db.insert("raw_contacts", null, values);
			db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] { id });
			return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
		}
		ContentValues row = new ContentValues(values);
		row.put("contact_id", values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
		return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(isRawContacts(uri) ? "raw_contacts" : "data", values, selection, selectionArgs);
		// As the real provider does, a name row edited by its parts gets its display name anew.
		db.execSQL("UPDATE data SET data1 = trim(coalesce(data2, '') || ' ' || coalesce(data3, '')) WHERE mimetype = ?"
				+ " AND (data2 IS NOT NULL OR data3 IS NOT NULL)", new Object[] { StructuredName.CONTENT_ITEM_TYPE });
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = db.delete("raw_contacts", selection, selectionArgs);
		db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
