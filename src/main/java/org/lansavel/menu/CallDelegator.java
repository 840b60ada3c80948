package org.lansavel.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Places calls and starts text messages for a screen through the phone's dialer and messaging
 * applications.
 */
public class CallDelegator {
	private final Activity activity;

	public CallDelegator(Activity activity) {
		this.activity = activity;
	}

	public void call(String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		activity.startActivity(intent);
	}

	public void sms(String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		activity.startActivity(intent);
	}
}
