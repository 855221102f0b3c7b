package org.talvimex.galaxy.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.talvimex.galaxy.api.ISipService;
import org.talvimex.galaxy.api.SipProfile;
import org.talvimex.galaxy.galaxy.DatabaseHelper;

import sipstack.SipStack;

/**
 * Places SIP calls for the activities that bind it, and writes each call to the calllog table.
 */
public class SipService extends Service {

	private static final String THIS_FILE = "SipService";

	/**
	 * Thrown by work that must not run on the thread that asked for it.
	 */
	public static class SameThreadException extends Exception {
		private static final long serialVersionUID = 1L;

		public SameThreadException() {
			super("Should be launched from a single worker thread");
		}
	}

	private String ignoreNextOutgoingCall = null;

	private final ISipService.Stub binder = new ISipService.Stub() {
		@Override
		public void makeCallWithOptions(String callee, int accountId, Bundle options) {
			makeCall(callee, accountId);
		}

		@Override
		public void makeCall(String callee, int accountId) {
			placeCall(callee, accountId);
		}

		@Override
		public void ignoreNextOutgoingCallFor(String number) {
			ignoreNextOutgoingCall = number;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void placeCall(String callee, int accountId) {
		// A number marked by ignoreNextOutgoingCallFor is dialled by another handler: let it go once.
		if (callee.equals(ignoreNextOutgoingCall)) {
			ignoreNextOutgoingCall = null;
			return;
		}
		if (SipProfile.getProfileFromDbId(this, accountId, null).id < 0) {
			Log.w(THIS_FILE, "No account " + accountId + ", no call");
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String server = prefs.getString("server", "");
		// The log keeps the phone number of a SIP buddy (the lists are parallel), as Recent reads it.
		String number = callee;
		String[] numbers = prefs.getString("siparray", "").split(",");
		String[] users = prefs.getString("sipuserarray", "").split(",");
		for (int i = 0; i < users.length && i < numbers.length; i++) {
			if (users[i].equals(callee)) {
				number = numbers[i];
			}
		}
		Date start = new Date();
		SipStack.makeCall("sip:" + callee + "@" + server);
		long duration = (System.currentTimeMillis() - start.getTime()) / 1000;
		String callTime = new SimpleDateFormat("HH:mm:ss").format(start) + ","
				+ new SimpleDateFormat("dd MMM yyyy").format(start);
		new DatabaseHelper(this).getWritableDatabase().execSQL(
				"INSERT INTO calllog (call_num,call_type,call_time,call_duration) VALUES (?,?,?,?)",
				new Object[] { number, "d", callTime, String.valueOf(duration) });
	}
}
