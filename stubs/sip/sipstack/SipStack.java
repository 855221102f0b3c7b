package sipstack;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the native SIP stack that SipService hands its calls to. It takes the call URI
 * and reports it (log and the list of calls placed); it has no media and opens no network.
 */
public final class SipStack {

	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	private SipStack() {
	}

	public static void makeCall(String uri) {
		calls.add(uri);
		Log.i("SipStack", "call " + uri);
	}
}
