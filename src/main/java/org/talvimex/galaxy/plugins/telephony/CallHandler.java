package org.talvimex.galaxy.plugins.telephony;

import android.content.Intent;
import android.net.Uri;

/**
 * The phone's own dialler as a call handler: it dials a number as an ordinary phone call.
 */
public class CallHandler {

	public static Intent getCallIntent(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
