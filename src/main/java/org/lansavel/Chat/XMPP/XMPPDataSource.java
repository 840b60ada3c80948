/*
 * Connects app components to the background XMPP service. The constructor starts an AsyncTask that
 * starts and binds the service. Once bound, the class registers a binder callback, pulls the
 * current connection mode, status and roster, and from then on mirrors service events. Binder
 * callbacks arrive on binder threads, so each one becomes a Message for handler, whose
 * handleMessage updates the local roster and rebroadcasts to this object's own observers through
 * the inherited observable methods. The roster, own JID and avatar cache answer the list-style
 * data source queries, while actions such as buddy requests and presence changes are forwarded to
 * the bound service.
 */
package org.lansavel.Chat.XMPP;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import org.lansavel.Chat.UIClasses.AvatarCache;

public class XMPPDataSource extends XMPPServiceCallback implements IContactServiceDataSource, Handler.Callback {

	/**
	 * Codes for messages that serviceCallback posts to handler; handleMessage switches on them and
	 * reports any other code as not handled. They reuse numbers from XMPPServiceCallback's codes
	 * without clashing, because each set goes to its own Handler.
	 */
	private static final int MESSAGE_UPDATE           = 1;
	private static final int MESSAGE_INVALIDATE       = 2;
	private static final int MESSAGE_UPDATE_AVATAR    = 3;
	private static final int MESSAGE_INVALIDATE_AVATARS = 4;
	private static final int MESSAGE_CONNECTION_MODE  = 5;
	private static final int MESSAGE_OWN_STATUS       = 6;
	private static final int MESSAGE_OWN_PRESENCE     = 7;
	private static final int MESSAGE_OWN_AVATAR       = 8;
	private static final int MESSAGE_CHANGED_SETTINGS = 9;
	private static final int MESSAGE_ERROR            = 10;
	
	/**
	 * Is given the bound service on connect and null on disconnect or destroy; foreground and
	 * background just pass through to it.
	 */
	private ForegroundStateManager foregroundStateManager = new ForegroundStateManager("XMPPDataSource");
	
	/**
	 * The same instance is passed to bindService in InitTask and to unbindService in onDestroy, as
	 * unbinding requires.
	 */
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Wraps the raw binder in the AIDL proxy; every later service call goes through this
			// field.
			xmppService = IXMPPService.Stub.asInterface(service);
			foregroundStateManager.setService(xmppService);
			try {
				// Registering first means no event after this point is missed; the current mode,
				// status and roster are then pulled in case they were set earlier. The mode and
				// status go to this object's own broadcast methods, while the roster goes through
				// serviceCallback so it is swapped in on handler's thread like any other roster
				// push.
				xmppService.registerCallback(serviceCallback);
				connectionMode(xmppService.getConnectionMode());
				ownStatusUpdate(xmppService.getOwnStatus());
				serviceCallback.invalidateContacts(xmppService.getRoster());
			} catch (RemoteException ex) {
				Log.e("XMPP", "XMPPDataSource.onServiceConnected", ex);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			xmppService = null;
			foregroundStateManager.setService(null);
			Log.v("XMPP", "XMPPDataSource.onServiceDisconnected");
			// Observers are told offline here, although getConnectionMode reports reconnecting
			// while xmppService is null.
			connectionMode(XMPPConnectionMode.offline);
		}
		
	};
	
	/**
	 * Callback registered with the service. Apart from the avatar cache and the settings fields,
	 * its methods touch no state directly and only post to handler.
	 */
	private IXMPPServiceCallback serviceCallback = new IXMPPServiceCallback.Stub() {

		@Override
		public void updateContact(Contact contact, boolean deleted)
				throws RemoteException {
			// Message has no boolean slot, so deleted travels in arg1 as 1 or 0 and handleMessage
			// reads it back with arg1 == 1.
			Message.obtain(handler, MESSAGE_UPDATE, deleted ? 1 : 0, 0, contact).sendToTarget();
		}

		@Override
		public void invalidateContacts(Roster newRoster) throws RemoteException {
			Message.obtain(handler, MESSAGE_INVALIDATE, newRoster).sendToTarget();
		}

		@Override
		public void updateAvatar(String jid) throws RemoteException {
			// The cache is updated before the message is posted, so the broadcast that follows
			// finds the new avatar.
			avatarCache.updateAvatar(jid);
			Message.obtain(handler, MESSAGE_UPDATE_AVATAR, jid).sendToTarget();
		}
		
		@Override
		public void invalidateAvatars() {
			avatarCache.invalidate();
			Message.obtain(handler, MESSAGE_INVALIDATE_AVATARS).sendToTarget();
		}
		
		@Override
		public void update() throws RemoteException {
			// Unused.
		}

		@Override
		public void invalidate() throws RemoteException {
			// Unused.
		}

		@Override
		public void connectionMode(XMPPConnectionMode mode) throws RemoteException {
			Message.obtain(handler, MESSAGE_CONNECTION_MODE, mode).sendToTarget();
		}
		
		@Override
		public void ownStatusUpdate(String status) throws RemoteException {
			Message.obtain(handler, MESSAGE_OWN_STATUS, status).sendToTarget();
		}

		@Override
		public void ownPresenceUpdate(XMPPPresenceMode presenceMode) throws RemoteException {
			Message.obtain(handler, MESSAGE_OWN_PRESENCE, presenceMode).sendToTarget();
		}

		@Override
		public void ownAvatarUpdate() throws RemoteException {
			// The own avatar is keyed by ownJid from the latest settings, which is null when there
			// are no settings.
			avatarCache.updateAvatar(ownJid);
			Message.obtain(handler, MESSAGE_OWN_AVATAR).sendToTarget();
		}

		@Override
		public void receivedError(String error) throws RemoteException {
			Message.obtain(handler, MESSAGE_ERROR, error).sendToTarget();
		}
		
		@Override
		public void changedSettings(XMPPSettings newSettings) throws RemoteException {
			// Fields are refreshed at once on the binder thread, so getMyJid and getMyHost return
			// the new values even before the message is handled.
			onSettingsChanged(newSettings);
			Message.obtain(handler, MESSAGE_CHANGED_SETTINGS, newSettings).sendToTarget();
		}
		
	};
	
	/**
	 * Keeps settings, ownJid and ownHost in step; null settings clear both derived fields instead
	 * of throwing.
	 */
	private void onSettingsChanged(XMPPSettings newSettings) {
		settings = newSettings;
		ownJid = newSettings != null ? newSettings.getBareJid() : null;
		ownHost = newSettings != null ? newSettings.xmppHost : null;
	}
	
	/**
	 * Null until onServiceConnected, and null again after a disconnect or onDestroy. Getters check
	 * it, while the action methods let the resulting NullPointerException reach their generic
	 * catch.
	 */
	private IXMPPService xmppService;
	private final Context context;
	private String ownJid, ownHost;
	private XMPPSettings settings;
	/**
	 * Built in the constructor and afterwards replaced only in handleMessage, on handler's thread.
	 */
	private Roster roster;
	/**
	 * Created with this as callback on the constructing thread's Looper, so the constructor must
	 * run on a thread that has one.
	 */
	private Handler handler;

	private AvatarCache avatarCache;
	/**
	 * Non-null while the bind task is pending. onDestroy nulls it, which lets onPostExecute tell a
	 * destroyed source from a finished one.
	 */
	private InitTask initTask;
	
	public XMPPDataSource(IXMPPSettingsDelegate settingsProvider, Context context) {
		super("XMPPDataSource");
		this.context = context;
		handler = new Handler(this);
		
		// Settings are read once, with argument false, so ownJid is set before the roster needs
		// it.
		onSettingsChanged(settingsProvider.getCurrentXMPPSettings(false));
		this.xmppService = null;
		
		Log.v("XMPP", "XMPPDataSource.ctor: initializing roster");
		roster = new Roster(ownJid);

		avatarCache = new AvatarCache(context);
		// Goes to XMPPServiceCallback's posting version rather than the stub, so observers that
		// register before the looper reaches the message still hear of the own avatar.
		super.ownAvatarUpdate();
		
		initTask = new InitTask();
		initTask.execute();
	}

	public void foreground() {
		foregroundStateManager.foreground();
	}
	
	public void background() {
		foregroundStateManager.background();
	}
	
	/**
	 * May run twice, once from the owner and again from InitTask. Each step tolerates that: the
	 * callback is unregistered only while a service is held, and unbind failures, such as
	 * unbinding when not bound, are swallowed.
	 */
	public void onDestroy() {
		if (initTask != null)
			initTask.cancel(true);
		initTask = null;
		
		if (xmppService != null) {
			try {
				xmppService.unregisterCallback(serviceCallback);
			} catch (Exception ex) {}
		}
		xmppService = null;
		foregroundStateManager.setService(null);
		
		try {
			context.unbindService(serviceConnection);
		} catch (Exception ex) {}
	}
	
	/**
	 * Runs on handler's thread for each message from serviceCallback. Calls such as connectionMode
	 * resolve to XMPPServiceCallback and are posted once more before observers hear them.
	 * updateContact, invalidateContacts, updateAvatar, invalidateAvatars and changedSettings reach
	 * observers directly.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
			case MESSAGE_UPDATE:
				Contact c = (Contact) msg.obj;
				boolean deleted = msg.arg1 == 1;
				Log.v("XMPP", "XMPPDataSource.handleMessage.MESSAGE_UPDATE: contact=" + c.toString());
				// The local roster is changed before notifying, so observers that query the data
				// source see the change.
				roster.update(c, deleted);
				updateContact(c, deleted);
				break;
			case MESSAGE_INVALIDATE:
				roster = (Roster) msg.obj;
				Log.v("XMPP", String.format("XMPPDataSource.handleMessage.MESSAGE_INVALIDATE: replacing roster with %s version", (roster == null ? "cached" : "new")));
				// A roster from the service gets the context as storage; a null one is replaced by
				// a Roster built from the context and ownJid, which the log calls the cached
				// version.
				if (roster != null)
					roster.setStorage(context);
				else
					roster = new Roster(context, ownJid);
				invalidateContacts(roster);
				break;
			case MESSAGE_UPDATE_AVATAR:
				String jid = (String) msg.obj;
				updateAvatar(jid);
				break;
			case MESSAGE_INVALIDATE_AVATARS:
				invalidateAvatars();
				break;
			case MESSAGE_CONNECTION_MODE:
				connectionMode((XMPPConnectionMode)msg.obj);
				break;
			case MESSAGE_OWN_STATUS:
				ownStatusUpdate((String) msg.obj);
				break;
			case MESSAGE_OWN_PRESENCE:
				ownPresenceUpdate((XMPPPresenceMode) msg.obj);
				break;
			case MESSAGE_OWN_AVATAR:
				ownAvatarUpdate();
				break;
			case MESSAGE_CHANGED_SETTINGS:
				changedSettings((XMPPSettings) msg.obj);
				break;
			case MESSAGE_ERROR:
				receivedError((String) msg.obj);
				break;
			default:
				Log.e("XMPP", String.format("XMPPDataSource.handleMessage: Unknown message type %d", msg.what));
				handled = false;
		}
		return handled;
	}

	/**
	 * After adding the observer, replays the current settings, status and connection mode to it,
	 * so it starts in step without waiting for the next change. A RemoteException silently skips
	 * the rest of the replay.
	 */
	@Override
	public void registerObserver(IXMPPServiceCallback observer) {
		super.registerObserver(observer);
		try {
			observer.changedSettings(settings);
			observer.ownStatusUpdate(getMyStatus());
			observer.connectionMode(getConnectionMode());
		} catch (RemoteException ex) {}
	}
	
	public XMPPConnectionMode getConnectionMode() {
		XMPPConnectionMode mode;
		try {
			// A null service counts as reconnecting; a failed remote call counts as offline.
			mode = xmppService == null ? XMPPConnectionMode.reconnecting : xmppService.getConnectionMode();
		} catch (RemoteException ex) {
			mode = XMPPConnectionMode.offline;
		}
		return mode;
	}

	@Override
	public int numberOfSections() {
		// The list queries all delegate to whichever roster is current.
		return roster.numberOfSections();
	}

	@Override
	public String titleForHeaderInSection(int section) {
		return roster.titleForHeaderInSection(section);
	}

	@Override
	public int numberOfRowsInSection(int section) {
		return roster.numberOfRowsInSection(section);
	}

	@Override
	public Contact getContact(int section, int row) {
		return roster.getContactBySectionAndRow(section, row);
	}

	@Override
	public Contact getContact(String jid) {
		return roster.getContactByJid(jid);
	}

	@Override
	public Drawable getAvatar(String jid) {
		Drawable ret = null;
		// Returns null when there is no cache or the lookup throws; the exception is only logged.
		if (avatarCache != null) {
			try {
				ret = avatarCache.getAvatar(jid);
			} catch (Exception ex) {
				Log.e("XMPP", "XMPPDataSource.getAvatar", ex);
			}
		}
		return ret;
	}

	@Override
	public void acceptBuddyRequest(String jid) {
		try {
			// RemoteException is only logged. Any other exception, such as the
			// NullPointerException while no service is bound, reaches observers through
			// notifyOnError. The action methods below follow the same pattern.
			xmppService.acceptBuddyRequest(jid);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.acceptBuddyRequest", ex);
		} catch (Exception ex) {
			notifyOnError("acceptBuddyRequest", ex);
		}
	}
	
	@Override
	public void rejectBuddyRequest(String jid) {
		try {
			xmppService.rejectBuddyRequest(jid);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.rejectBuddyRequest", ex);
		} catch (Exception ex) {
			notifyOnError("rejectBuddyRequest", ex);
		}
	}
	
	@Override
	public void inviteBuddy(String jid) {
		try {
			xmppService.inviteBuddy(jid);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.inviteBuddy", ex);
		} catch (Exception ex) {
			notifyOnError("inviteBuddy", ex);
		}
	}
	
	@Override
	public void removeBuddy(String jid) {
		try {
			xmppService.removeBuddy(jid);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.removeBuddy", ex);
		} catch (Exception ex) {
			notifyOnError("removeBuddy", ex);
		}
	}
	
	@Override
	public boolean isLive() {
		return roster.isLive();
	}

	public String getMyJid() {
		return ownJid;
	}
	
	public String getMyHost() {
		return ownHost;
	}
	
	public XMPPPresenceMode getMyPresence() {
		XMPPPresenceMode mode;
		try {
			// Offline both while unbound and when the remote call fails.
			mode = xmppService != null ? xmppService.getOwnPresence() : XMPPPresenceMode.offline;
		} catch (RemoteException ex) {
			mode = XMPPPresenceMode.offline;
		}
		return mode;
	}
	
	public void setMyPresence(XMPPPresenceMode presenceMode) {
		try {
			xmppService.setOwnPresence(presenceMode);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.setMyPresence", ex);
		} catch (Exception ex) {
			notifyOnError("setMyPresence", ex);
		}
	}
	
	public String getMyStatus() {
		// Stays null while unbound or when the remote call fails.
		String status = null;
		try {
			if (xmppService != null)
				status = xmppService.getOwnStatus();
		} catch (RemoteException ex) {}
		return status;
	}
	
	public void setMyStatus(String status) {
		try {
			// Null is sent as an empty string.
			xmppService.setOwnStatus(status == null ? "" : status);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.setMyStatus", ex);
		} catch (Exception ex) {
			notifyOnError("setMyStatus", ex);
		}
	}
	
	public void setMyAvatar(Bitmap image) {
		// Logs only whether the image and the service are present.
		Log.v("XMPP", String.format("XMPPDataSource.setMyAvatar: avatar=%s, xmppService=%s",
				image != null, xmppService != null));
		try {
			xmppService.setOwnAvatar(image);
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.setMyAvatar", ex);
		} catch (Exception ex) {
			notifyOnError("setMyAvatar", ex);
		}
	}
	
	public void changeSettings(XMPPSettings newSettings) {
		try {
			// Autostart runs only if handing the settings to the service succeeded, because an
			// exception skips it.
			xmppService.onSettingsChanged(newSettings);
			XMPPService.autoStartIfNeeded(context, "XMPPDataSource.changeSettings");
		} catch (RemoteException ex) {
			Log.e("XMPP", "XMPPDataSource.onSettingsChanged", ex); 
		} catch (Exception ex) {
			notifyOnError("onSettingsChanged", ex);
		}
	}
	
	public boolean isAuthenticated() {
		// True only when bound and the service reports online; every other mode or a remote
		// failure gives false.
		boolean ret = false;
		try {
			if (xmppService != null) {
				XMPPConnectionMode connectionMode = xmppService.getConnectionMode();
				ret = connectionMode == XMPPConnectionMode.online;
			}
		} catch (RemoteException e) {}
		return ret;
	}
	
	/**
	 * Logs the real exception but sends observers a fixed message through receivedError, which
	 * XMPPServiceCallback posts before broadcasting.
	 */
	private void notifyOnError(String methodName, Exception ex) {
		Log.e("XMPP", "XMPPDataSource." + methodName, ex);
		
		String msg = "Service is temorarily unavailable. Please try again in a few seconds.";
		receivedError(msg);
	}
	
	// Starts the service if needed and binds to it in the background.
	private class InitTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			XMPPService.autoStartIfNeeded(context, "XMPPDataSource.InitTask.doInBackground");
			
			Intent intent = new Intent(context, XMPPService.class);
			// The current settings, if any, travel in the bind Intent as extras.
			if (settings != null)
				settings.putExtras(intent);
			
			// BIND_AUTO_CREATE creates the service if needed; a failed bind is only logged and
			// leaves xmppService null.
			if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
				Log.e("XMPP", "XMPPDataSource.InitTask.doInBackground: Could not bind to XMPPService");
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (initTask == null) {
				// The task was cancelled
				XMPPDataSource.this.onDestroy();
			} else {
				// Clearing initTask marks the bind as done, so a later onDestroy has no task to
				// cancel.
				initTask = null;
			}
		};
		
		@Override
		protected void onCancelled() {
			// A cancelled task may still have bound before it stopped, so undo the bind here.
			XMPPDataSource.this.onDestroy();
		}
		
	}
	
}
