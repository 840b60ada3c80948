/*
 * Receives the alarm broadcasts and passes each intent to the AlarmManagerUtil singleton, creating
 * it from the receiving context if needed.
 */
package org.lansavel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A reciever to the alarm. simple enough...
 * 
 */
public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        AlarmManagerUtil.getInstance(context).onReceiveCalled(intent);
    }

}
