package org.lansavel.phoneListener;

/**
 * CallListener passes every call-state change on to the one that is set.
 */
public interface InCallNotificationManager {
	void onCallStateChanged(int newState);
}
