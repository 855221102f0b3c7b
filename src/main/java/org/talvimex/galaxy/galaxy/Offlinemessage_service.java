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
    public Boolean bool_check=true;
    public int ofline_flag = 0;
    private ConditionVariable mCondition;
    public Thread notifyingThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v("offline", "onstart");
        // Every start command launches another worker thread. START_STICKY lets the system
        // recreate the service after it is killed.
        notifyingThread = new Thread(null, mTask, "NotifyingService");
        mCondition = new ConditionVariable(false);
        notifyingThread.start();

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
        // Clearing bool_check ends the worker loop once its current wait finishes, up to 30
        // seconds later.
        bool_check=false;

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
                    if (icount > 0) {
                        Cursor cur1 = dbhelp.fetchcalllog("select msgto,msg,str from offlinemessage");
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
                                        ofline_flag = 1;
                                    } catch (Exception e) {

                                    }
                                    cur1.moveToNext();
                                }
                                // The rows are deleted all together after the loop, once
                                // ofline_flag has been set by a successful send.
                                if (ofline_flag == 1) {

                                    dbhelp.updatedata("DELETE from offlinemessage");
                                }
                            }

                        }

                    }
                }
                catch(Exception e)
                {

                }
                // Nothing here opens mCondition, so block acts as a 30-second pause between
                // rounds.
                mCondition.block(30 * 1000);
            }

        }
    };

}
