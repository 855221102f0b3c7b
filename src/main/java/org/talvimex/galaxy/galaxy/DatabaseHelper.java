/*
 * Opens the app's SQLite database and creates its tables the first time it is opened. The tables
 * hold contacts, chat history and chat state, offline messages, the call log, country codes and
 * SIP accounts. The version stays 1 and onUpgrade does nothing, so a schema change here reaches
 * only newly created databases. The other methods pass raw SQL, a table and where clause, or a
 * fixed table name straight to the readable or writable database. The caller owns and must close
 * each cursor they return.
 */
package org.talvimex.galaxy.galaxy;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database. Callers read rows by column index, so the column order of each table
 * is part of its contract.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "galaxy.db";
	private static final int DATABASE_VERSION = 1;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// fav holds '1' for favourites; Fav_contacts filters on fav=1 and reads contact_name, then
		// contact_num.
		db.execSQL("CREATE TABLE allcontact (id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,contact_num TEXT,fav TEXT)");
		db.execSQL("CREATE TABLE chat_history (id INTEGER PRIMARY KEY AUTOINCREMENT,reciver TEXT,message TEXT,type TEXT,cdate TEXT)");
		db.execSQL("CREATE TABLE active_chat (id INTEGER PRIMARY KEY AUTOINCREMENT,c_number TEXT,status INTEGER)");
		db.execSQL("CREATE TABLE of_msg (id INTEGER PRIMARY KEY AUTOINCREMENT,r_number TEXT,msg INTEGER,last_chat_time TEXT)");
		db.execSQL("CREATE TABLE offlinemessage (id INTEGER PRIMARY KEY AUTOINCREMENT,msgto TEXT,msg TEXT,str TEXT,flag TEXT)");
		// call_type holds one letter such as 'd' or 'm'; call_time is 'HH:mm:ss,dd MMM yyyy';
		// call_duration is whole seconds as text, e.g. '65'.
		db.execSQL("CREATE TABLE calllog (id INTEGER PRIMARY KEY AUTOINCREMENT,call_num TEXT,call_type TEXT,call_time TEXT,call_duration TEXT)");
		db.execSQL("CREATE TABLE country_code (strcode TEXT,intcode TEXT)");
		// Column names match SipProfile's FIELD_ constants and ACCOUNTS_TABLE_NAME, which
		// AccountsProvider queries by.
		db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT,display_name TEXT,vm_nbr TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor fetchcalllog(String sql) {
		// Runs the SQL exactly as given, with no bound arguments.
		return getReadableDatabase().rawQuery(sql, null);
	}

	public Cursor fetchdata(String table, String where) {
		// A null column list returns every column in table order, which is what lets callers read
		// by index.
		return getReadableDatabase().query(table, null, where, null, null, null, null);
	}

	public void updatedata(String sql) {
		getWritableDatabase().execSQL(sql);
	}

	public Cursor fetchAllmessage() {
		return getReadableDatabase().query("of_msg", null, null, null, null, null, null);
	}
}
