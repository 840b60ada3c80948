/*
 * Service that accepts start requests but not binding, since onBind returns null; its lifecycle
 * callbacks only log, each with a "Boot:" prefix.
 */
package org.lansavel.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.lansavel.util.MmxLog;

public class CoreService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		MmxLog.d("Boot: onCreate");
	}

	@Override
	public void onDestroy() {
		MmxLog.d("Boot: onDestroy");
	}

	@Override
	public void onStart(Intent intent, int startid) {
		MmxLog.d("Boot: onStart");
	}

}
