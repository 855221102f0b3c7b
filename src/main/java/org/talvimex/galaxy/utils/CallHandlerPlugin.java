package org.talvimex.galaxy.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;

import org.talvimex.galaxy.plugins.telephony.CallHandler;

/**
 * A call handler that dials outside SIP. Each handler has its own negative account id.
 */
public class CallHandlerPlugin {

	public interface OnLoadListener {
		void onLoad(CallHandlerPlugin ch);
	}

	private final Context context;
	private PendingIntent intent;
	private String nextExcludeTelNumber;

	public CallHandlerPlugin(Context context) {
		this.context = context;
	}

	/**
	 * The handler's account id: negative, and never -1, the id of no account.
	 */
	public static long getAccountIdForCallHandler(Context ctx, String componentName) {
		return -2L - (componentName.hashCode() & 0x7fffffffL);
	}

	public void loadFrom(Long accountId, String number, OnLoadListener listener) {
		String telephony = new ComponentName(context, CallHandler.class).flattenToString();
		if (accountId == getAccountIdForCallHandler(context, telephony)) {
			intent = PendingIntent.getActivity(context, 0, CallHandler.getCallIntent(number), 0);
			nextExcludeTelNumber = number;
			listener.onLoad(this);
		}
	}

	public PendingIntent getIntent() {
		return intent;
	}

	public String getNextExcludeTelNumber() {
		return nextExcludeTelNumber;
	}
}
