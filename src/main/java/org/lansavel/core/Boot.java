package org.lansavel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lansavel.util.MmxLog;

/**
 * Started at boot; it only logs and asks for the core service to be started.
 */
public class Boot extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent i) {
		MmxLog.d("Boot: onReceive");

    	// The intent is addressed by action name within the app's own package (a service intent
    	// must be explicit), so the app's own service that declares this action is started.
    	Intent intent = new Intent();
    	intent.setAction("org.lansavel.core.CoreService");
    	intent.setPackage(context.getPackageName());
    	context.startService(intent);
	}
}
