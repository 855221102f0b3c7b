/*
 * Describes one SIP account row, and holds the URIs and column names that AccountsProvider and its
 * callers share. The cursor constructor copies whichever of the id, display name and voicemail
 * number columns the projection included, and the rest keep their defaults. getProfileFromDbId
 * queries one account by id through the content resolver and builds the profile from its first
 * row.
 */
package org.talvimex.galaxy.api;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * A SIP account, as stored by AccountsProvider.
 */
public class SipProfile {

	public static final String AUTHORITY = "org.talvimex.galaxy.db";
	public static final String ACCOUNTS_TABLE_NAME = "accounts";
	public static final Uri ACCOUNT_URI = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME);
	/**
	 * ContentUris.withAppendedId turns this base into accounts/<id>, which AccountsProvider reads
	 * as a two-segment id URI.
	 */
	public static final Uri ACCOUNT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + ACCOUNTS_TABLE_NAME + "/");

	public static final String FIELD_ID = "id";
	public static final String FIELD_DISPLAY_NAME = "display_name";
	public static final String FIELD_VM_NBR = "vm_nbr";

	/**
	 * -1 marks a profile with no row behind it; SipService treats any negative id as no account.
	 */
	public long id = -1;
	public String display_name = "";
	public String vm_nbr = null;

	/**
	 * Reads the row the cursor stands on; with no row there, id stays -1.
	 */
	public SipProfile(Cursor c) {
		if (c.isBeforeFirst() || c.isAfterLast()) {
			return;
		}
		// A column left out of the projection gives index -1, and its field keeps its default.
		int index = c.getColumnIndex(FIELD_ID);
		if (index >= 0) {
			id = c.getLong(index);
		}
		index = c.getColumnIndex(FIELD_DISPLAY_NAME);
		if (index >= 0) {
			display_name = c.getString(index);
		}
		index = c.getColumnIndex(FIELD_VM_NBR);
		if (index >= 0) {
			vm_nbr = c.getString(index);
		}
	}

	public static SipProfile getProfileFromDbId(Context ctx, long accountId, String[] projection) {
		Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_ID_URI_BASE, accountId),
				projection, null, null, null);
		try {
			c.moveToFirst();
			SipProfile profile = new SipProfile(c);
			// With a row present, the id is taken from the argument, so it is known even when the
			// projection left out the id column. For example, a projection of only vm_nbr still
			// gives id 1 for account 1. With no row, the cursor is after the last row and id stays
			// -1.
			if (!c.isAfterLast()) {
				profile.id = accountId;
			}
			return profile;
		} finally {
			c.close();
		}
	}
}
