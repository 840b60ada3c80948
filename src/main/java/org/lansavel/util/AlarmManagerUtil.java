package org.lansavel.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashMap;

/**
 * A utility class to use the AlarmManager.
 * 
 */
public class AlarmManagerUtil {
    /** Singelton instance */
    private static AlarmManagerUtil sInstance = null;
    /** The action for the alarm */
    private static final String ACTION_ALARM = "org.lansavel.ACTION_ALARM";
    /** The extra (argument) to the alarm intent */
    private static final String EXTRA_RUNNABLE_HASH = "org.lansavel.EXTRA_RUNNABLE_HASH";

    /** The runnables we need to run upon receiving the matching intents */
    private HashMap<Integer, Runnable> mRunnableHashMap = new HashMap<Integer, Runnable>();
    /** The broadcast reciever which will be called with the alarm */
    private AlarmManagerBroadcastReceiver mBroadcastReceiver;
    /** The android AlarmManager */
    private AlarmManager mAlarmManager;
    /** the context... */
    private Context mContext;

    /**
     * Gets the instance of this singelton
     * 
     * @param ctx
     * @return the instance
     */
    public static synchronized AlarmManagerUtil getInstance(Context ctx) {
        // Only the first caller's context is kept; contexts passed by later calls are ignored.
        if (sInstance == null) {
            sInstance = new AlarmManagerUtil(ctx);
        }

        return sInstance;
    }

    /**
     * Cancelling first makes the new schedule replace any pending alarm with an equal intent
     * instead of adding another.
     */
    public void setInexactRepeating(int type, long triggerAtTime, long interval, Runnable runnable) {
        MmxLog.d("AlarmManagerUtil: setInexactRepeating: type " + type + " triggerAtTime " + triggerAtTime + " interval "
                + interval + " runnable " + runnable.hashCode());
        PendingIntent pendingIntent = prepareRunnable(runnable);
        mAlarmManager.cancel(pendingIntent);
        mAlarmManager.setInexactRepeating(type, triggerAtTime, interval, pendingIntent);
    }

    public void setRepeating(int type, long triggerAtTime, long interval, Runnable runnable) {
        MmxLog.d("AlarmManagerUtil: setRepeating: type " + type + " triggerAtTime " + triggerAtTime + " interval "
                + interval + " runnable " + runnable.hashCode());
        PendingIntent pendingIntent = prepareRunnable(runnable);
        mAlarmManager.cancel(pendingIntent);
        mAlarmManager.setRepeating(type, triggerAtTime, interval, pendingIntent);
    }

    public void set(int type, long triggerAtTime, Runnable runnable) {
        MmxLog.d("AlarmManagerUtil: set: type " + type + " triggerAtTime " + triggerAtTime + " runnable "
                + runnable.hashCode());
        PendingIntent pendingIntent = prepareRunnable(runnable);
        mAlarmManager.cancel(pendingIntent);
        mAlarmManager.set(type, triggerAtTime, pendingIntent);
    }

    /**
     * Should be called by the OnReceivedBroadcast
     * 
     * @param intent The intent which was received
     */
    public void onReceiveCalled(Intent intent) {
        MmxLog.d("AlarmManagerUtil: onReceiveCalled: " + intent);
        // A hash of 0 is treated as "no runnable", since getIntExtra returns 0 when the extra is
        // absent.
        int runnableHash = intent.getIntExtra(EXTRA_RUNNABLE_HASH, 0);
        if (runnableHash != 0) {
            // Runnables are never removed from the map, so a repeating alarm finds the same
            // runnable on each firing.
            Runnable r = mRunnableHashMap.get(runnableHash);
            if (r != null) {
                // Runs on the main thread, because the receiver was registered without a handler.
                r.run();
            } else {
                MmxLog.w("AlarmManagerUtil: onReceive: received hash code of non-existing runnable: " + runnableHash);
            }
        } else {
            MmxLog.w("AlarmManagerUtil: AlarmManagerUtil: received alarm broadcast with no runnable hash code");
        }
    }

    private AlarmManagerUtil(Context ctx) {
        mContext = ctx;
        mAlarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        mBroadcastReceiver = new AlarmManagerBroadcastReceiver();
        // The receiver is registered at runtime on the first context, so alarms are handled only
        // while that registration lives.
        ctx.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_ALARM));
    }

    private PendingIntent prepareRunnable(Runnable runnable) {
        // Keyed by hashCode, so a second runnable with an equal hash replaces the first.
        mRunnableHashMap.put(runnable.hashCode(), runnable);
        Intent intent = new Intent(ACTION_ALARM);
        intent.putExtra(EXTRA_RUNNABLE_HASH, runnable.hashCode());
        // The request code keeps each runnable's PendingIntent apart; FLAG_CANCEL_CURRENT replaces
        // only this runnable's earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, runnable.hashCode(), intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }
}
