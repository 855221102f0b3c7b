package org.talvimex.galaxy.galaxy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Timer;

import org.jivesoftware.smack.packet.Message;

/**
 * Service that sends messages queued in the offlinemessage table over the connection held by
 * ConnectionService.
 */
public class Offlinemessage_service extends Service {
    public Context ctx;
    public DatabaseHelper dbhelp;
    public Timer timer;
    public volatile Boolean bool_check=true;
    private ConditionVariable mCondition;
    public Thread notifyingThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("offline", "onstart");
        // A start command launches the worker thread unless it runs already. START_STICKY lets
        // the system recreate the service after it is killed.
        if (notifyingThread == null || !notifyingThread.isAlive()) {
            notifyingThread = new Thread(null, mTask, "NotifyingService");
            mCondition = new ConditionVariable(false);
            notifyingThread.start();
        }

        return START_STICKY;
    }


    @Override
    public void onCreate() {
        Log.v("offline", "oncreate");
        ctx=this;

        dbhelp = new DatabaseHelper(ctx);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing bool_check and opening the condition end the worker loop after its current
        // round.
        bool_check=false;
        if (mCondition != null) {
            mCondition.open();
        }

        stopSelf();
        Log.v("offline message", "ondestroyee");

        super.onDestroy();
    }

    /**
     * The Runnable that is executed on a new thread.
     * Every 30 seconds, sends the queued offline messages while connected.
     */
    private Runnable mTask = new Runnable() {
        public void run() {
            while(bool_check)
            {
                    try {
                    Cursor cur = dbhelp.fetchcalllog("select count(*)  from offlinemessage");
                    cur.moveToFirst();
                    int icount = cur.getInt(0);
                    cur.close();
                    if (icount > 0) {
                        Cursor cur1 = dbhelp.fetchcalllog("select msgto,msg,str,id from offlinemessage");
                        cur1.moveToFirst();
                        if(ConnectionService.getconnection!=null) {
                            if (ConnectionService.getconnection.isConnected()) {
                                while (!cur1.isAfterLast()) {
                                    // The recipient address is the stored msgto plus the "server" host
                                    // and the resource "smack".
                                    String to = cur1.getString(0) + "@" + PreferenceManager.getDefaultSharedPreferences(ctx).getString("server", "203.0.113.10") + "/smack";
                                    Message msg = new Message(to,
                                            Message.Type.chat);
                                    msg.setBody(cur1.getString(1).toString());
                                    msg.setSubject(cur1.getString(2).toString());

                                    try {
                                        ConnectionService.getconnection
                                                .sendPacket(msg);
                                        // only the row that went out leaves the queue
                                        dbhelp.getWritableDatabase().delete("offlinemessage", "id=?",
                                                new String[] { cur1.getString(3) });
                                    } catch (Exception e) {

                                    }
                                    cur1.moveToNext();
                                }
                            }

                        }
                        cur1.close();

                    }
                }
                catch(Exception e)
                {
                    Log.e("offline", "sending the queue failed", e);
                }
                // Only onDestroy opens mCondition, so block otherwise acts as a 30-second pause
                // between rounds.
                mCondition.block(30 * 1000);
            }

        }
    };

}
