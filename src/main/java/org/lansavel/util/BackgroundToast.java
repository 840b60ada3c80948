package org.lansavel.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Display a toast to the user form the background using the UI thread
 * 
 */
public class BackgroundToast {
	/**
	 * Display a toast
	 * 
	 * @param context the context to used
	 * @param message the message to display
	 * @param duration the duration of the toast, 0 for short time, 1 for long.
	 * See {
	 * @see Toast.LENGTH_SHORT}
	 *      and {
	 * @see Toast.LENGTH_LONG}.
	 */
	public static void showText(final Context context, final String message, final int duration) {
		MmxLog.d("BackgroundToast: showText: message: " + message + " duration: " + duration);
		// A toast must be shown from a looper thread, so posting to the main looper lets this be
		// called from any thread.
		new Handler(context.getMainLooper()).post(new Runnable() {
			public void run() {
				MmxLog.d("BackgroundToast: showText: run:");
				Toast.makeText(context, message, duration).show();
			}
		});
	}
	
	/**
	 * Display a toast from a string resource. A working context must be
	 * supplied
	 * 
	 * @see {@link BackgroundToast#showText(Context, String, int)}
	 * 
	 * @param context
	 * @param message
	 * @param duration
	 */
    public static void showText(final Context context, final int message, final int duration) {
        // The string resource is resolved on the calling thread, before the post.
        showText(context, context.getString(message), duration);
    }
}
