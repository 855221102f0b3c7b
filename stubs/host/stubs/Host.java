/*
 * Host part: what Android does for the app and Robolectric does not do by itself. It starts the
 * activity that the app started, opens the selected tab's activity with its TabActivity as
 * parent, builds each service that the app started, binds SipService for the app's bindService,
 * registers the device-contacts stand-in, and loads the user's settings from
 * stubs/data/user.properties. The start and the tests use it;
 * the app does not.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.talvimex.galaxy.api.SipProfile;
import org.talvimex.galaxy.service.SipService;

public final class Host {

	public static final String USER_SETTINGS = "stubs/data/user.properties";
	private static final String REGISTER_PREFIX = "Register.";
	private static final List<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Stores the settings that sign-up would leave, and the one SIP account. */
	public static Properties loadUserSettings() throws Exception {
		Properties settings = new Properties();
		try (InputStreamReader in = new InputStreamReader(new FileInputStream(USER_SETTINGS), StandardCharsets.UTF_8)) {
			settings.load(in);
		}
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		SharedPreferences.Editor register = app().getSharedPreferences("Register Preference", Context.MODE_PRIVATE).edit();
		ContentValues account = new ContentValues();
		for (String key : settings.stringPropertyNames()) {
			if (key.startsWith(REGISTER_PREFIX)) {
				register.putString(key.substring(REGISTER_PREFIX.length()), settings.getProperty(key));
			} else if (key.startsWith("account.")) {
				account.put(key.substring("account.".length()), settings.getProperty(key));
			} else {
				prefs.putString(key, settings.getProperty(key));
			}
		}
		prefs.commit();
		register.commit();
		app().getContentResolver().insert(SipProfile.ACCOUNT_URI, account);
		return settings;
	}

	/** Registers the device-contacts stand-in for "com.android.contacts". */
	public static void registerContacts() {
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a device contact through the contacts provider, as the phone's contacts app would. */
	public static void addDeviceContact(String name, String number, boolean starred) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
				.withValue(ContactsContract.RawContacts.STARRED, starred ? 1 : 0).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.DISPLAY_NAME, name).build());
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number).withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
		app().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	/** Builds and shows the activity that the app last asked to start. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T startNextActivity() throws ClassNotFoundException {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return (T) Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Builds the selected tab's activity with the TabActivity as its parent, as LocalActivityManager would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T openCurrentTab(TabActivity tabs) throws ClassNotFoundException {
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
		shadowOf(controller.get()).setParent(tabs);
		return (T) controller.setup().get();
	}

	/** Builds each service that the app asked to start, and runs its start command. */
	@SuppressWarnings("unchecked")
	public static void startServices() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // the app's bindService for SipService, which bindSipService serves
			}
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			running.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
		}
	}

	/** Destroys the services that startServices built, as the system does when the app stops. */
	public static void stopServices() {
		for (ServiceController<? extends Service> service : running) {
			service.destroy();
		}
		running.clear();
	}

	/** Makes the app's bindService for SipService reach a real SipService. */
	public static SipService bindSipService() {
		Intent intent = new Intent("org.talvimex.galaxy.service.SipService");
		intent.setPackage(app().getPackageName());
		SipService service = Robolectric.buildService(SipService.class, intent).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app(), SipService.class), service.onBind(intent));
		return service;
	}

	/**
	 * Runs the main looper, with its clock, until the condition holds (background work posts its
	 * results there, and waits by that clock).
	 */
	public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// Robolectric's clock stands still unless told: let it pass as real time does.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
				return;
			}
			Thread.sleep(20);
		}
	}
}
