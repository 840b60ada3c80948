/*
 * Sends one notification about this installation to a configured server as a form-encoded POST and
 * retries on failure. The constructor builds the URL and body from string resources, the stored
 * domain and serial, the given type and value, and the device id, then configures an HTTPEngine
 * once. send runs the engine on a new thread. The engine's observer checks each response and
 * reruns the same request until it succeeds or three responses have been seen.
 */
package org.lansavel.menu;

import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.db.ConfigInterface;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.ixmera.gen_i.R;

public class ServerNotification 
{
	/** Number of attempts to send the notification. */
	private static final int NOTIFICATION_ATTEMPTS = 3;
	
	/** Success response code from the server. */
	private static final String SUCCESS_RESPONSE_CODE = "0";
	
	/** Notification type: app install. */
	public static final String TYPE_APP_INSTALL = "1";

	/** Notification type: first login. */
	public static final String TYPE_FIRST_LOGIN = "2";

	/** Notification type: app license status. */
	public static final String TYPE_APP_LICENSE_STATUS = "3";

	/**
	 * Notification value: default value.
	 */
	public static final String VALUE_DEFAULT = "1";

	/**
	 * Notification value: lock.
	 */
	public static final String VALUE_LOCK = "1";

	/**
	 * Notification value: unlock.
	 */
	public static final String VALUE_UNLOCK = "0";
	
	private HTTPEngine mHttpEngine;
	
	/**
	 * Counts responses received, not requests started; shared by the first send and every retry.
	 */
	private int mAttemptCount = 0;
	
	/**
	 * An observer for the HTTP engine.
	 */
	private Observer mHttpObserver = new Observer()
	{
		public void update(Observable observable, Object arg)
		{
			// Counted before the response is judged, so with three attempts the sequence is fail
			// (1, retry), fail (2, retry), fail (3, give up): three requests at most.
			mAttemptCount++;
			ResponseBean response = (ResponseBean)arg;
			MmxLog.d("ServerNotification: mHttpObserver: update: attempt " + mAttemptCount + " response " + response);
			int code = Integer.valueOf(response.getCode());
			// Success needs an HTTP 200 or 201 status and also a body starting with the success
			// code.
			if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED)
			{
				String message = response.getMessage();
				if (message != null && message.startsWith(SUCCESS_RESPONSE_CODE) )
				{
					MmxLog.d("ServerNotification: mHttpObserver: update: success");
					return;
				}
			}
			MmxLog.w("ServerNotification: mHttpObserver: update: failure");
			if (mAttemptCount < NOTIFICATION_ATTEMPTS)
			{
				// Retries by calling run directly on the current thread, rather than starting a
				// new thread as send does.
				mHttpEngine.run();
			}
			else
			{
				MmxLog.e("ServerNotification: mHttpObserver: update: exhausted attempts, couldn't send notification");
			}
		}
		
	};
	
	public ServerNotification(String type, String value)
	{
		MmxLog.d("ServerNotification: ServerNotification: type " + type + " value " + value);
		String rawUrl = ApplicationContext.get().getString(R.string.server_notification_url);
		ConfigInterface config = ConfigInterface.getInstance();
		String serverDomain = config.getServerDomain();
		String dlid = config.getSerial();
		// The URL template takes the server domain and then the serial; the post data template
		// takes the serial, type, value and device id in that order.
		String finalUrl = String.format(rawUrl, serverDomain , dlid);
		MmxLog.d("ServerNotification: ServerNotification: finalUrl = " + finalUrl);
		TelephonyManager tm = (TelephonyManager)ApplicationContext.get().getSystemService(ApplicationContext.get().TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		String rawPostData = ApplicationContext.get().getString(R.string.server_notification_post_data);
		String finalPostData = String.format(rawPostData, dlid, type, value, deviceId);
		MmxLog.d("ServerNotification: ServerNotification: finalPostData = " + finalPostData);
		// The engine is configured once, so every retry resends the same URL and body.
		mHttpEngine = new HTTPEngine();
		mHttpEngine.addObserver(mHttpObserver);
		mHttpEngine.setMethod("POST");
		mHttpEngine.setContentType("application/x-www-form-urlencoded");
		mHttpEngine.setUrl(finalUrl);
		mHttpEngine.setPostData(finalPostData);
		
	}
	
	/**
	 * Sends the notification to the server.
	 */
	public void send()
	{
		MmxLog.d("ServerNotification: send: ");
		// The first attempt runs on a new thread so the caller is not blocked; the observer
		// handles the outcome and any retries.
		new Thread(mHttpEngine).start();
	}
}
