/*
 * Performs one-time core setup under the class lock. It records the application context if none is
 * held, obtains the call listener, installs an HTTP callable for Caller and hands the
 * application's content resolver to the contacts API.
 */
package org.lansavel.core;

import android.content.Context;

import org.lansavel.phoneListener.CallListener;
import org.lansavel.phoneListener.Caller;
import org.lansavel.phoneListener.HttpCallable;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.lansavel.util.contactsapi.ContactsApi;

public class CoreFirstTimeInitializer {
	private static boolean sInitialized = false;

	public static synchronized void initialize(Context context) {
		if (sInitialized) {
			MmxLog.d("CoreFirstTimeInitializer: initialize: already initialized");
			return;
		}

		MmxLog.d("CoreFirstTimeInitializer: initialize: initializing");

		if (ApplicationContext.get() == null) {
			ApplicationContext.set(context.getApplicationContext());
		}
		CallListener.getInstance();
		Caller.setCallable(new HttpCallable());
		ContactsApi.getApi().setContentResolver(
				ApplicationContext.get().getContentResolver());
		// The flag is set last, so if any step above throws, the next call runs the whole setup
		// again.
		sInitialized = true;
	}
}
