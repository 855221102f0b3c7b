/*
 * Exposes the accounts table through a content provider. query reads every row, or only the row
 * with the id when the URI carries one. insert adds a row and returns its id URI. update writes
 * only the row named by the URI's id. The DatabaseHelper is created in onCreate, and the other
 * methods rely on that having run first.
 */
package org.talvimex.galaxy.api;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.talvimex.galaxy.galaxy.DatabaseHelper;

/**
 * Serves SipProfile.ACCOUNT_URI (all accounts) and ACCOUNT_ID_URI_BASE/id (one account) over the
 * accounts table of DatabaseHelper.
 */
public class AccountsProvider extends ContentProvider {

	private DatabaseHelper dbhelp;

	@Override
	public boolean onCreate() {
		dbhelp = new DatabaseHelper(getContext());
		return true;
	}

	/**
	 * Turns a URI with more than one path segment, such as accounts/5, into the argument list
	 * {"5"}; the bare accounts URI has one segment and gives null.
	 */
	private static String[] idArgs(Uri uri) {
		return uri.getPathSegments().size() > 1 ? new String[] { uri.getLastPathSegment() } : null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] args = idArgs(uri);
		// When the URI carries an id, the caller's selection and arguments are replaced by id=?,
		// so any filter passed with an id URI is dropped.
		return dbhelp.getReadableDatabase().query(SipProfile.ACCOUNTS_TABLE_NAME, projection,
				args == null ? selection : SipProfile.FIELD_ID + "=?", args == null ? selectionArgs : args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = dbhelp.getWritableDatabase().insert(SipProfile.ACCOUNTS_TABLE_NAME, null, values);
		// The returned URI is built on the id base whatever URI was passed in; if
		// SQLiteDatabase.insert fails it returns -1, so the URI then ends in -1.
		return ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Only the id from the URI selects rows; the selection and selectionArgs parameters are
		// not used.
		return dbhelp.getWritableDatabase().update(SipProfile.ACCOUNTS_TABLE_NAME, values, SipProfile.FIELD_ID + "=?", idArgs(uri));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
