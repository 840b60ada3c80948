/*
 * Keeps the user's XMPP state (connection mode, presence, status, avatar and roster) in sync with
 * a bound XMPP service, and offers a text field with an Invite button that asks the service to
 * invite the typed address. onCreate starts connectWithXMPPService, which autostarts the service,
 * loads settings, builds a roster and binds on a background thread. onServiceConnected then pulls
 * the initial state and registers a callback stub; most of the stub's methods post Messages to a
 * Handler that updates the fields. onStart and onStop report foreground state through a
 * ForegroundStateManager that also holds the service. onDestroy unregisters and unbinds, and
 * onPostExecute undoes a bind that completes after destruction.
 */
package org.lansavel.chatty;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import org.lansavel.Chat.UIClasses.AvatarCache;
import org.lansavel.Chat.XMPP.ChatUtils;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.ForegroundStateManager;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.lansavel.Chat.XMPP.XMPPStorage;

/**
 * Sample activity
 * 
 */
public class SampleActivity extends Activity {
    
    // Strings for logging
    
    private static final String TAG = "XMPP";
    private static final String TAG_THIS = "SampleActivity";
    
    // Message types
    
    private static final int MESSAGE_UPDATE = 1;
    /**
     * Each service event has its own `what` code, and handleMessage dispatches on it; any other
     * code is logged and reported as unhandled.
     */
    private static final int MESSAGE_INVALIDATE = 2;
    private static final int MESSAGE_CONNECTION_MODE = 3;
    private static final int MESSAGE_OWN_STATUS = 4;
    private static final int MESSAGE_OWN_PRESENCE = 5;
    private static final int MESSAGE_OWN_AVATAR = 6;
    private static final int MESSAGE_ERROR = 7;

    private IXMPPService xmppService;
    
    /** Set once bindService has succeeded, cleared when unbound in onDestroy. */
    private volatile boolean serviceBound = false;
    /**
     * Set in onDestroy and read in onPostExecute, so a bind that finishes after the activity is
     * gone can still be released.
     */
    private boolean destroyed = false;
    
    /**
     * The last address sent with Invite; MESSAGE_UPDATE compares incoming contacts against it to
     * tell the user when the invitation took effect.
     */
    private String invitedJid = null;
    
    /**
     * Receives the service on connect and null on disconnect or destroy, and is switched between
     * foreground and background by onStart and onStop.
     */
    private ForegroundStateManager foregroundStateManager =
    	new ForegroundStateManager(TAG_THIS);

    /** This is called when the service is connected or disconnected. */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        
        public void onServiceConnected(ComponentName className, IBinder service) {
            xmppService = IXMPPService.Stub.asInterface(service);
            foregroundStateManager.setService(xmppService);
            
            // The initial state is pulled once here. The roster goes through
            // xmppCallback.invalidateContacts so that it is swapped in by the handler, just like
            // later roster pushes. A RemoteException skips the remaining reads.
            try {
                connectionMode = xmppService.getConnectionMode();
                ownPresence = xmppService.getOwnPresence();
                ownStatus = xmppService.getOwnStatus();
                xmppCallback.invalidateContacts(xmppService.getRoster());
            } catch (RemoteException e) {
                Log.e(TAG, TAG_THIS + ".serviceConnection.onServiceConnected: Could not initialize", e);
            }
            
            // Kept in its own try so that registration is still attempted when the initial reads
            // fail.
            try {
                xmppService.registerCallback(xmppCallback);
            } catch (RemoteException e) {
                Log.e(TAG, TAG_THIS + ".serviceConnection.onServiceConnected: Could not register XMPPServiceCallback", e);
            }
        }

        // Only the connection mode and presence are reset; ownStatus and the roster keep their
        // last values.
        public void onServiceDisconnected(ComponentName className) {
            xmppService = null;
            foregroundStateManager.setService(null);
            connectionMode = XMPPConnectionMode.offline;
            ownPresence = XMPPPresenceMode.offline;
        }
    };  
    
    /**
     * Binder calls can arrive off the main thread, so most methods only post a Message carrying
     * their payload. changedSettings, updateAvatar and invalidateAvatars act on the fields or on
     * avatarCache directly, and update and invalidate do nothing.
     */
    private IXMPPServiceCallback xmppCallback = new IXMPPServiceCallback.Stub() {
        
        @SuppressWarnings("unused")
		public void updateContact(Contact buddy, boolean forced)
            throws RemoteException {
            // The boolean is carried in arg1 as 1 or 0, and the handler decodes it with arg1 == 1.
            Message.obtain(handler, MESSAGE_UPDATE, forced ? 1 : 0, 0, buddy).sendToTarget();
        }

        public void invalidateContacts(Roster roster) throws RemoteException {
            Message.obtain(handler, MESSAGE_INVALIDATE, roster).sendToTarget();
        }

        @SuppressWarnings("unused")
		public void update() throws RemoteException {
            // Noop
        }

        public void invalidate() throws RemoteException {
            // Noop
        }

        @SuppressWarnings("unused")
		public void changedSettings(XMPPSettings settings) throws RemoteException {
            // Null settings clear both ownJid and ownStatus. The posted MESSAGE_OWN_AVATAR makes
            // the handler reload the avatar for the new jid.
            ownJid = (settings != null) ? settings.getBareJid() : null;
            ownStatus = (settings != null) ? settings.xmppStatus : null;
            Message.obtain(handler, MESSAGE_OWN_AVATAR).sendToTarget();
        }

        public void updateAvatar(String jid) throws RemoteException {
            avatarCache.updateAvatar(jid);
        }

        public void invalidateAvatars() throws RemoteException {
            avatarCache.invalidate();
        }

        public void connectionMode(XMPPConnectionMode mode) throws RemoteException {
            Message.obtain(handler, MESSAGE_CONNECTION_MODE, mode).sendToTarget();
        }

        public void ownStatusUpdate(String status) throws RemoteException {
            Message.obtain(handler, MESSAGE_OWN_STATUS, status).sendToTarget();
        }

        public void ownPresenceUpdate(XMPPPresenceMode presence) throws RemoteException {
            Message.obtain(handler, MESSAGE_OWN_PRESENCE, presence).sendToTarget();
        }

        public void ownAvatarUpdate() throws RemoteException {
            Message.obtain(handler, MESSAGE_OWN_AVATAR).sendToTarget();
        }

        public void receivedError(String message) throws RemoteException {
            Message.obtain(handler, MESSAGE_ERROR, message).sendToTarget();
        }
    };
    
    /** The XMPP connection mode */
    private XMPPConnectionMode connectionMode = null;
    
    /** The bare jid of the user */
    private String ownJid = null;
    
    /** Current presence of the user */
    private XMPPPresenceMode ownPresence = null;
    
    /** Current status of the user */
    private String ownStatus = null;
    
    /** The avatar of the user */
    @SuppressWarnings("unused")
	private Drawable ownAvatar = null;
    
    /** The roster of all buddies */
    private Roster roster = new Roster(ownJid);
    
    /**
     * Avatars are fetched through this cache for ownJid, and the callback refreshes or invalidates
     * it.
     */
    private AvatarCache avatarCache = new AvatarCache(this);
    
    /** Handler that handles service messages */
    private Handler handler = new Handler(new Handler.Callback() {
        
        // Returns true for every known message type and false for an unknown one.
        public boolean handleMessage(Message message) {
            boolean result = true;
            switch(message.what) {

                case MESSAGE_UPDATE: {
                        Contact buddy = (Contact) message.obj;
                        boolean forced = message.arg1 == 1;
                        // The roster is updated first. The user is told only when the contact's
                        // bare address matches invitedJid, ignoring case, and both its to and from
                        // flags are set.
                        roster.update(buddy, forced);
                        // Check if the entry we just got is relevant:
                        if(ChatUtils.equalsCaseInsensitiveBareAddress(buddy.bareJid, invitedJid)
                        		&& buddy.to && buddy.from) {
                        	// If it is, tell the user
                        	Toast.makeText(SampleActivity.this, "Buddy added:\n" + invitedJid, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

                case MESSAGE_INVALIDATE: {
                        // The service's roster replaces the local one and is given this activity
                        // as storage. A null roster falls back to a new empty roster for ownJid.
                        roster = (Roster) message.obj;
                        if(roster != null)
                        	roster.setStorage(SampleActivity.this);
                        else
                        	roster = new Roster(SampleActivity.this, ownJid);
                    }
                    break;

                case MESSAGE_CONNECTION_MODE: {
                        connectionMode = (XMPPConnectionMode) message.obj;
                    }
                    break;

                case MESSAGE_OWN_STATUS: {
                        ownStatus = (String) message.obj;
                    }
                    break;

                case MESSAGE_OWN_PRESENCE: {
                        ownPresence = (XMPPPresenceMode) message.obj;
                    }
                    break;

                case MESSAGE_OWN_AVATAR: {
                        // Reloads the avatar for ownJid, which may be null if the last settings
                        // were null.
                        ownAvatar = avatarCache.getAvatar(ownJid);
                    }
                    break;
                    
                case MESSAGE_ERROR: {
                	String errorMessage = (String) message.obj;
                	Log.e(TAG, TAG_THIS + ".handleMessage.MESSAGE_ERROR: " + errorMessage);
                	// Errors are both logged and shown to the user as a long toast.
                	Toast.makeText(SampleActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                	break;
                }

                default: {
                        Log.e(TAG, String.format(TAG_THIS + ".handleMessage: Unknown message type %d", message.what));
                        result = false;
                    }
            }
            return result;
        }
    });
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Binding starts before the view is built. A click made before the connection completes
        // gets the "not bound" toast.
        connectWithXMPPService();
        
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.addView(createInviteView(this));
        setContentView(main);
    }

    @Override
	protected void onStart() {
    	// Reports foreground before the superclass call, and onStop reports background in the same
    	// order.
    	foregroundStateManager.foreground();
		super.onStart();
	}

	@Override
	protected void onStop() {
		foregroundStateManager.background();
		super.onStop();
	}

	@Override
    protected void onDestroy() {
        // Unbinding happens whenever the bind succeeded. A failed unregister is ignored so
        // unbindService still runs.
        if(xmppService != null) {
            try {
                xmppService.unregisterCallback(xmppCallback);
            } catch (Exception e) {
                
            }
            // With the reference cleared, any later Invite click shows the "not bound" message and
            // makes no remote call.
            xmppService = null;
        }
        if(serviceBound) {
            unbindService(serviceConnection);
            // Clearing the flag keeps onPostExecute from unbinding a second time.
            serviceBound = false;
        }
        foregroundStateManager.setService(null);
        // Tells a background connect that is still running that its bind, if any, must be undone.
        destroyed = true;
        super.onDestroy();
    }
    
    /**
     * The address input, created in createInviteView and read by the Invite click handler.
     */
    private EditText jid;

	private View createInviteView(final Context context) {
		// A LinearLayout is horizontal by default, so the text field and the button sit side by
		// side.
		LinearLayout myView = new LinearLayout(context);
		myView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		
		jid = new EditText(context);
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the text field take whatever width the button, which keeps its default
		// wrap-content size, leaves over.
		params.weight = 1;
		myView.addView(jid, params);
		
		Button invite = new Button(context);
		invite.setText("Invite");
		invite.setOnClickListener(new OnClickListener() {
		
			public void onClick(View v) {
				
				// Get Service from Android
		        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		        // Hide the keyboard
		        imm.hideSoftInputFromWindow(SampleActivity.this.jid.getWindowToken(), 0);
		        
		        // xmppService is null until onServiceConnected runs, and again after a disconnect
		        // or onDestroy.
		        if(xmppService != null) {
		            try {
		            	// invitedJid is stored before the remote call so that a contact update
		            	// arriving later can be matched against it. The text is sent as typed,
		            	// even when it is empty.
		            	invitedJid = jid.getText().toString();
		            	xmppService.inviteBuddy(invitedJid);
		            	Toast.makeText(context, "Buddy invitation sent", Toast.LENGTH_LONG).show();
		            } catch (RemoteException e) {
		                Toast.makeText(context, "Error sending invitation:\n" + e.getMessage(), Toast.LENGTH_LONG).show();
		            }
		        } else {
		        	Toast.makeText(context, "XMPP Service still not bound. Try again in a few seconds.", Toast.LENGTH_LONG).show();
		        }
			}	
		});
		myView.addView(invite);
		
		return myView;
	}
	
    /**
     * doInBackground does the autostart, settings load, roster creation and bindService off the
     * main thread, and onPostExecute runs on the main thread afterwards.
     */
    public void connectWithXMPPService() {
        final Activity activity = this;
        new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... arguments) {
                XMPPService.autoStartIfNeeded(activity, TAG_THIS + ".connectWithXMPPService.doInBackground");

                XMPPSettings xmppSettings = new XMPPStorage(activity).loadAutoConnectSettings();
                // ownJid and roster are written from the background thread. The roster is replaced
                // later when the service pushes its own roster through MESSAGE_INVALIDATE.
                ownJid = xmppSettings.getBareJid();
                roster = new Roster(activity, ownJid);
                
                Intent intent = new Intent(activity, XMPPService.class);
                // When bindService returns false, serviceBound stays false, so neither onDestroy
                // nor onPostExecute will try to unbind.
                if(!activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    Log.e(TAG, TAG_THIS + ".connect.doInBackground: Could not bind to XMPPService");
                } else {
                    serviceBound = true;
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // A bind made after onDestroy is undone here.
                if (destroyed && serviceBound) {
                    unbindService(serviceConnection);
                    serviceBound = false;
                }
            }

        }.execute();
    }
	
}
