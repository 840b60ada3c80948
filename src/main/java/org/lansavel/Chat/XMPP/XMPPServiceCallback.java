/*
 * Moves seven of the observable's broadcasts onto one thread. Each overridden method posts a
 * Message to handler and returns at once, and handler later calls the XMPPServiceObservable
 * version, which notifies observers. Broadcasts not overridden here, such as updateContact and
 * changedSettings, still run synchronously on the caller's thread.
 */
package org.lansavel.Chat.XMPP;

import android.os.Handler;
import android.os.Message;

public class XMPPServiceCallback extends XMPPServiceObservable {

	private static final int UPDATE = 1;
	private static final int INVALIDATE = 2;
	private static final int CONNECTION_MODE = 3;
	private static final int OWN_STATUS_UPDATE = 4;
	private static final int OWN_PRESENCE_UPDATE = 5;
	private static final int OWN_AVATAR_UPDATE = 6;
	private static final int RECEIVED_ERROR = 7;
	
	/**
	 * The no-argument Handler constructor ties it to the Looper of the thread that constructs this
	 * object, so that thread must have one.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			// Codes outside these cases are dropped without notice.
			switch (msg.what) {
				case UPDATE:
					// The qualified super call reaches the superclass broadcast directly; calling
					// update() here would post the same message again without end.
					XMPPServiceCallback.super.update();
					break;
				case INVALIDATE:
					XMPPServiceCallback.super.invalidate();
					break;
				case CONNECTION_MODE:
					XMPPServiceCallback.super.connectionMode((XMPPConnectionMode) msg.obj);
					break;
				case OWN_STATUS_UPDATE:
					XMPPServiceCallback.super.ownStatusUpdate((String) msg.obj);
					break;
				case OWN_PRESENCE_UPDATE:
					XMPPServiceCallback.super.ownPresenceUpdate((XMPPPresenceMode) msg.obj);
					break;
				case OWN_AVATAR_UPDATE:
					XMPPServiceCallback.super.ownAvatarUpdate();
					break;
				case RECEIVED_ERROR:
					XMPPServiceCallback.super.receivedError((String) msg.obj);
					break;
			}
		}
		
	};
	
	public XMPPServiceCallback(String componentName) {
		super(componentName);
	}

	@Override
	public void update() {
		Message.obtain(handler, UPDATE).sendToTarget();
	}
	
	@Override
	public void invalidate() {
		Message.obtain(handler, INVALIDATE).sendToTarget();
	}
	
	@Override
	public void connectionMode(XMPPConnectionMode connectionMode) {
		Message.obtain(handler, CONNECTION_MODE, connectionMode).sendToTarget();
	}

	@Override
	public void ownStatusUpdate(String myStatus) {
		Message.obtain(handler, OWN_STATUS_UPDATE, myStatus).sendToTarget();
	}
	
	@Override
	public void ownPresenceUpdate(XMPPPresenceMode myPresence) {
		Message.obtain(handler, OWN_PRESENCE_UPDATE, myPresence).sendToTarget();
	}
	
	@Override
	public void ownAvatarUpdate() {
		Message.obtain(handler, OWN_AVATAR_UPDATE).sendToTarget();
	}
	
	@Override
	public void receivedError(String text) {
		Message.obtain(handler, RECEIVED_ERROR, text).sendToTarget();
	}

	
}
