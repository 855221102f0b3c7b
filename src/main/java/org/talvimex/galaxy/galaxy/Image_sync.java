package org.talvimex.galaxy.galaxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.util.Log;

public class Image_sync extends Service {
	public ImageLoader imageLoader;
	public Context ctx;
	public Thread notifyingThread;
	private ConditionVariable mCondition;
	public volatile Boolean bool_check = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("image sync", "onstart");
		if (notifyingThread == null || !notifyingThread.isAlive()) {
			notifyingThread = new Thread(null, mTask, "NotifyingService");
			mCondition = new ConditionVariable(false);
			notifyingThread.start();
		}
		// START_STICKY: the system recreates the service after killing it. A start request while
		// the loop thread runs starts no other.
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		Log.v("image sync", "oncreate");
		ctx = this;
		imageLoader = new ImageLoader(ctx.getApplicationContext());
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		bool_check = false;
		if (mCondition != null) {
			mCondition.open();
		}
		stopSelf();
		Log.v("image sync", "ondestroyee");
		super.onDestroy();
	}

	// Clears the image cache once an hour while the network is available.
	private Runnable mTask = new Runnable() {
		@Override
		public void run() {
			// The loop exits once onDestroy clears the flag; onDestroy also ends the wait.
			while (bool_check) {
				if (isNetworkAvailable()) {
					imageLoader.clearCache();
				}
				// 1000 * 60 * 60 = 3,600,000 ms, one hour. Only onDestroy opens the condition, so
				// each wait otherwise runs the full hour.
				mCondition.block(1000 * 60 * 60);
			}
		}
	};

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
