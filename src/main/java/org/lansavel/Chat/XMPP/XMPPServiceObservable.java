/*
 * Broadcasts XMPP events to IXMPPServiceCallback observers held in android.database.Observable's
 * mObservers. Every public method follows one pattern: copy the list, call the same method on each
 * observer in turn, unregister any observer whose binder has died, and log any other failure
 * without stopping the loop. The copy lets unregisteringDead remove entries during a broadcast
 * without disturbing the iteration. componentName only tags log lines.
 */
package org.lansavel.Chat.XMPP;

import android.database.Observable;
import android.os.DeadObjectException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class XMPPServiceObservable extends Observable<IXMPPServiceCallback> {

	/**
	 * Prefix for log lines; null prints as empty.
	 */
	public final String componentName;
	
	public XMPPServiceObservable(String componentName) {
		this.componentName = componentName;
	}
	
	public void updateContact(Contact contact, boolean deleted) {
		// The broadcast iterates a snapshot because unregisterObserver changes mObservers, which
		// would make an iterator over the live ArrayList throw ConcurrentModificationException.
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.updateContact(contact, deleted);
			} catch (DeadObjectException ex) {
				unregisteringDead("updateContact", ex, observer);
			} catch (Exception ex) {
				logError("updateContact", ex);
			}
		}
	}
	
	public void invalidateContacts(Roster roster) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				// The whole Roster is handed to each observer in turn, the same object to all.
				observer.invalidateContacts(roster);
			} catch (DeadObjectException ex) {
				unregisteringDead("invalidateContacts", ex, observer);
			} catch (Exception ex) {
				logError("invalidateContacts", ex);
			}
		}
	}
	
	public void updateAvatar(String jid) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.updateAvatar(jid);
			} catch (DeadObjectException ex) {
				unregisteringDead("updateAvatar", ex, observer);
			} catch (Exception ex) {
				logError("updateAvatar", ex);
			}
		}
	}
	
	public void invalidateAvatars() {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.invalidateAvatars();
			} catch (DeadObjectException ex) {
				unregisteringDead("invalidateAvatars", ex, observer);
			} catch (Exception ex) {
				logError("invalidateAvatars", ex);
			}
		}
	}
	
	public void update() {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.update();
			} catch (DeadObjectException ex) {
				unregisteringDead("update", ex, observer);
			} catch (Exception ex) {
				logError("update", ex);
			}
		}
	}
	
	public void invalidate() {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.invalidate();
			} catch (DeadObjectException ex) {
				unregisteringDead("invalidate", ex, observer);
			} catch (Exception ex) {
				logError("invalidate", ex);
			}
		}
	}
	
	public void connectionMode(XMPPConnectionMode connectionMode) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.connectionMode(connectionMode);
			} catch (DeadObjectException ex) {
				unregisteringDead("connectionMode", ex, observer);
			} catch (Exception ex) {
				logError("connectionMode", ex);
			} 
		}
	}
	
	public void ownStatusUpdate(String myStatus) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.ownStatusUpdate(myStatus);
			} catch (DeadObjectException ex) {
				unregisteringDead("ownStatusUpdate", ex, observer);
			} catch (Exception ex) {
				logError("ownStatusUpdate", ex);
			} 
		}
	}
	
	public void ownPresenceUpdate(XMPPPresenceMode myPresence) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.ownPresenceUpdate(myPresence);
			} catch (DeadObjectException ex) {
				unregisteringDead("ownPresenceUpdate", ex, observer);
			} catch (Exception ex) {
				logError("ownPresenceUpdate", ex);
			} 
		}
	}
	
	public void ownAvatarUpdate() {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.ownAvatarUpdate();
			} catch (DeadObjectException ex) {
				unregisteringDead("ownAvatarUpdate", ex, observer);
			} catch (Exception ex) {
				logError("ownAvatarUpdate", ex);
			} 
		}
	}
	
	/**
	 * newSettings may be null; it is passed on unchecked.
	 */
	public void changedSettings(XMPPSettings newSettings) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.changedSettings(newSettings);
			} catch (DeadObjectException ex) {
				unregisteringDead("changedSettings", ex, observer);
			} catch (Exception ex) {
				logError("changedSettings", ex);
			}
		}		
	}
	
	public void receivedError(String text) {
		Iterator<IXMPPServiceCallback> itr = new ArrayList<IXMPPServiceCallback>(mObservers).iterator();
		while (itr.hasNext()) {
			IXMPPServiceCallback observer = itr.next();
			try {
				observer.receivedError(text);
			} catch (DeadObjectException ex) {
				unregisteringDead("receivedError", ex, observer);
			} catch (Exception ex) {
				logError("receivedError", ex);
			} 
		}		
	}
	
	/**
	 * Logs the death with a fixed note and removes the observer from mObservers. The snapshot
	 * being iterated still holds it, which is harmless because iteration has already passed it.
	 */
	private void unregisteringDead(String methodName, DeadObjectException ex, IXMPPServiceCallback observer) {
		logError(methodName, ex, "Unregistering dead observer");
		try {
			// Observable throws IllegalStateException for an observer that is not registered, for
			// example one already removed during an earlier broadcast. That failure is logged here
			// instead of escaping into the broadcast loop.
			unregisterObserver(observer);
		} catch (Exception ex1) {
			logError("unregisteringDead", ex1, "Unable to unregister dead observer");
		}
	}
	
	/**
	 * Overload for failures with no extra note; the message part then prints empty.
	 */
	private void logError(String methodName, Exception ex) {
		logError(methodName, ex, null);
	}
	
	private void logError(String methodName, Exception ex, String msg) {
		String tag = componentName == null ? "" : componentName;
		// For example, componentName "XMPPDataSource", methodName "updateAvatar" and a null msg
		// give "XMPPDataSource.updateAvatar: ", with the exception's stack trace attached.
		Log.e("XMPP", String.format("%s.%s: %s", tag, methodName, msg == null ? "" : msg), ex);
	}
	
}
