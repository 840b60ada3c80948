package org.lansavel.Chat.XMPP;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.lansavel.Chat.UIClasses.ChatActivity;
import org.lansavel.chatty.R;

public class XMPPService extends Service implements IXMPPControllerDelegate
{
	/** id of the pending messages notification in the notification bar */
	public static final int PENDING_MESSAGES_NOTIFICATION_ID = 16999;
	/** extra set to true if the XMPP connection must be terminated */
	public static final String EXTRA_DO_NOT_CONNECT = "EXTRA_DO_NOT_CONNECT";
	/** extra set to true if the XMPP connection must be terminated and then connected again */
	public static final String EXTRA_RECONNECT = "EXTRA_RECONNECT";
	/** applies new settings to the controller */
	private final ChatUtils.Runner<ChatUtils.Pair<XMPPSettings,Connect>> settingsChanger = new ChatUtils.Runner<ChatUtils.Pair<XMPPSettings,Connect>>()
	{
		public void execute(ChatUtils.Pair<XMPPSettings,Connect> args)
		{
			XMPPSettings newSettings = args.key;
			// the username may be changed!
			loadUnobservedMessages(newSettings.getBareJid());
			// switch the stream!
			xmppController.onSettingsChanged(newSettings);
			Connect connect = args.value;
			if (connect == Connect.reconnect || (connect == Connect.allowed && newSettings.xmppAutoLogin) )
			{
				// some settings have changed... probably the presence and status can be set now...
				xmppController.setMyPresence(null);
			}
		}
	};
	/** xmpp controller */
	private XMPPController xmppController;
	/** if this service has been asked to be kept online in background */
	private boolean xmppOnlineInBackground;
	/** how many external components are bound to this service */
	private int bound = 0;
	/** how many external components are using this service */
	private int useCount = 0;
	/** AIDL interface */
	private final IXMPPService.Stub binder = new IXMPPService.Stub()
	{
		@Override public void registerCallback(IXMPPServiceCallback callback) throws RemoteException
		{
			observing.registerObserver(callback);
		}
		@Override public void unregisterCallback(IXMPPServiceCallback callback) throws RemoteException
		{
			observing.unregisterObserver(callback);
			stopSelfIfNeeded();
		}
		@Override public void onSettingsChanged(XMPPSettings newSettings) throws RemoteException
		{
			XMPPService.this.onSettingsChanged(newSettings,Connect.allowed);
		}
		@Override public void setOwnAvatar(Bitmap newAvatar) throws RemoteException
		{
			XMPPService.this.setOwnAvatar(newAvatar);
		}
		@Override public void setOwnPresence(XMPPPresenceMode newPresence) throws RemoteException
		{
			XMPPService.this.setOwnPresence(newPresence);
		}
		@Override public void setOwnStatus(String newStatus) throws RemoteException
		{
			XMPPService.this.setOwnStatus(newStatus);
		}
		@Override public void setChatCallback(String otherJid, IXMPPServiceCallback callback) throws RemoteException
		{
			XMPPService.this.setChatCallback(otherJid, callback);
		}
		@Override public void clearChatCallback(String otherJid) throws RemoteException
		{
			XMPPService.this.clearChatCallback(otherJid);
		}
		@Override public List<XMPPChat.Message> getChatMessages(String otherJid, int startMessageNumber) throws RemoteException
		{
			return XMPPService.this.getChatMessages(otherJid, startMessageNumber);
		}
		@Override public void sendChatMessage(String otherJid, String text) throws RemoteException
		{
			XMPPService.this.sendChatMessage(otherJid, text);
		}
		@Override public void clearChatHistory(String otherJid) throws RemoteException
		{
			XMPPService.this.clearChatHistory(otherJid);
		}
		@Override public XMPPConnectionMode getConnectionMode() throws RemoteException
		{
			return XMPPService.this.getConnectionMode();
		}
		@Override public XMPPPresenceMode getOwnPresence() throws RemoteException
		{
			return XMPPService.this.getOwnPresence();
		}
		@Override public String getOwnStatus() throws RemoteException
		{
			return XMPPService.this.getOwnStatus();
		}
		@Override public void inviteBuddy(String jid) throws RemoteException
		{
			XMPPService.this.inviteBuddy(jid);
		}
		@Override public void removeBuddy(String jid) throws RemoteException
		{
			XMPPService.this.removeBuddy(jid);
		}
		@Override public void acceptBuddyRequest(String jid) throws RemoteException
		{
			XMPPService.this.acceptBuddyRequest(jid);
		}
		@Override public void rejectBuddyRequest(String jid) throws RemoteException
		{
			XMPPService.this.rejectBuddyRequest(jid);
		}
		@Override public Roster getRoster() throws RemoteException
		{
			Roster roster = null;
			// getRoster now will be responsive!
			cancelLazyRosterInvalidate();
			try
			{
				roster = new Roster(XMPPService.this);
			}
			catch (Exception e)
			{
			}
			return roster;
		}
		@Override public void increaseUseCount(String componentName) throws RemoteException
		{
			XMPPService.this.useCount++;
			Log.v("XMPP", String.format("XMPPService.increaseUseCount: componentName=%s, useCount=%d",componentName,XMPPService.this.useCount) );
		}
		@Override public void decreaseUseCount(String componentName) throws RemoteException
		{
			XMPPService.this.useCount--;
			if (XMPPService.this.useCount < 0)
			{
				XMPPService.this.useCount = 0;
			}
			Log.v("XMPP", String.	format("XMPPService.decreaseUseCount: componentName=%s, useCount=%d",componentName,XMPPService.this.useCount) );
			stopSelfIfNeeded();
		}
	};
	/** lazy roster update off-thread */
    private LazyRosterInvalidate lazyRosterUpdate = null;
    /** semaphore to synchronize threads */
    private final Object lazyRosterInvalidateSemaphore = new Object();
	/** registered callbacks */
	private XMPPServiceObservable observing = new XMPPServiceObservable("XMPPService");
	/** chat list, [ otherJid -> chat ] */
	private HashMap<String,XMPPChat> chats = new HashMap<String,XMPPChat>();
	/** current stored unobserved messages key */
	private String unobservedMessagesOwner = null;
	/** counts the unobserved messages for each contacts: [ otherJid -> count ] */
	private HashMap<String,Integer> unobservedMessages = new HashMap<String,Integer>();
	/** total unobserved messages */
	private int unobservedMessagesTotal = 0;
	/** storage used to save and load the manually connection settings */
	private XMPPStorage storage = new XMPPStorage(this);

	/** auto start the service in case the user has checked "online on background" */
	public static boolean autoStartIfNeeded(Context context, String methodName)
	{
		XMPPStorage xmppStorage = new XMPPStorage(context);
		XMPPSettings xmppSettings = xmppStorage.loadAutoConnectSettings();
		boolean serviceRunning = isServiceRunning(context);
		boolean starting = xmppSettings != null && xmppSettings.xmppOnlineInBackground;
		Log.i("XMPP",String.format("XMPPService.autoStartIfNeeded: serviceRunning=%s, starting=%s, methodName=%s",serviceRunning,starting,methodName));
		if (starting )
		{
			context.startService( new Intent(context,XMPPService.class) );
		}
		return starting || serviceRunning;
	}

	/** is service running? */
	private static boolean isServiceRunning(Context context)
	{
		String className = XMPPService.class.getName();
		boolean isRunning = false;
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE) )
	    {
	        if ( className.equals(service.service.getClassName()) )
	        {
	            isRunning = true;
	            break;
	        }
	    }
	    return isRunning;
	}
	
	/** saves the given connection settings */
	private void saveAutoConnectSettings(XMPPSettings newSettings)
	{
		storage.saveAutoConnectSettings(newSettings);
	}

	/** gets the XMPP settings used for auto connection, never null */
	private XMPPSettings getAutoConnectSettings()
	{
		XMPPSettings xmppSettings = storage.loadAutoConnectSettings();
		if (xmppSettings == null)
		{
			xmppSettings = new XMPPSettings();
		}
		return xmppSettings;
	}

	// --------------------
	
	@Override public void onCreate()
	{
		Log.i("XMPP","-----XMPPService: start-----------------------------------------------------------------------------------------------");
		super.onCreate();
		xmppController = new XMPPController(this);
		xmppController.setDelegate(this);
	}

	@Override public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		init(intent != null ? intent : new Intent());
	}

	@Override public void onDestroy()
	{
		cancelLazyRosterInvalidate();
		if (xmppController != null)
		{
			xmppController.onDestroy();
		}
		xmppController = null;
		super.onDestroy();
		Log.i("XMPP","-----XMPPService: end-------------------------------------------------------------------------------------------------");
	}
	
	private void init(Intent intent)
	{
		XMPPSettings xmppSettings = XMPPSettings.getSettings(intent);
		boolean doNotConnect = intent.getBooleanExtra(EXTRA_DO_NOT_CONNECT, false);
		boolean reconnect = intent.getBooleanExtra(EXTRA_RECONNECT, false);
		onSettingsChanged(xmppSettings, reconnect ? (doNotConnect ? Connect.disconnect : Connect.reconnect) : (doNotConnect ? Connect.notAllowed : Connect.allowed) );
	}
	
	/** settings changed: switch on the stream */
	private void onSettingsChanged(final XMPPSettings newSettings, Connect connect)
	{
		boolean settingsAreValid = XMPPController.isValidSettings(newSettings);
		Log.i("XMPP",String.format("XMPPService.onSettingsChanged: settingsAreValid=%s, connect=%s, newSettings=%s",settingsAreValid,connect.name(),newSettings));
		if (newSettings != null)
		{
			xmppOnlineInBackground = newSettings.xmppOnlineInBackground;
			saveAutoConnectSettings(newSettings);
		}
		if (settingsAreValid)
		{
			this.settingsChanger.run( new ChatUtils.Pair<XMPPSettings, Connect>(newSettings, connect) );
		}
		else if (connect == Connect.disconnect || connect == Connect.reconnect)
		{
			xmppController.reconnect(connect == Connect.reconnect);
		}
	}
	
	/** reconnect manually to server now */
	public void reconnect()
	{
		Log.v("XMPP","XMPPService.reconnect");
		this.xmppController.reconnect(true);
	}

	// -------------------- component binding

	@Override public IBinder onBind(Intent intent)
	{
		bound++;
		Log.v("XMPP",String.format("XMPPService.onBind: bound=%d",bound));
		// refresh the settings just changed!
		init(intent);
		return binder;
	}

	@Override public void onRebind(Intent intent)
	{
		super.onRebind(intent);
		bound++;
		Log.v("XMPP",String.format("XMPPService.onRebind: bound=%d",bound));
		// refresh the settings just changed!
		init( new Intent() );
	}
	
	@Override public boolean onUnbind(Intent intent)
	{
		bound--;
		if (bound < 0)
		{
			bound = 0;
		}
		Log.v("XMPP",String.format("XMPPService.onUnbind: bound=%d, xmppOnlineInBackground=%s",bound,xmppOnlineInBackground));
		stopSelfIfNeeded();
		super.onUnbind(intent);
		return true;
	}
	
	private void stopSelfIfNeeded()
	{
		boolean stopping = bound == 0 && useCount == 0 && !xmppOnlineInBackground;
		Log.v("XMPP",String.format("XMPPService.stopSelfIfNeeded: stopping=%s (bound=%d, useCount=%d, xmppOnlineInBackground=%s)",stopping,bound,useCount,xmppOnlineInBackground));
		if (stopping)
		{
			stopSelf();
		}
	}

	// -------------------- connection status update

	@Override public void xmppControllerWillConnect()
	{
		Log.v("XMPP","XMPPService.xmppControllerWillConnect");
		this.observing.connectionMode(XMPPConnectionMode.reconnecting);
		onRosterChange(false);
	}

	@Override public void xmppControllerDidConnect()
	{
		Log.v("XMPP","XMPPService.xmppControllerDidConnect");
		this.observing.connectionMode(XMPPConnectionMode.online);
		onRosterChange(true);
	}

	@Override public void xmppControllerDidDisconnect()
	{
		Log.v("XMPP","XMPPService.xmppControllerDidDisconnect");
		this.observing.connectionMode(XMPPConnectionMode.offline);
		onRosterChange(false);
	}

	@Override public void xmppControllerDidChangeOwnPresence(XMPPPresenceMode ownPresence)
	{
		Log.v("XMPP","XMPPService.xmppControllerDidChangeOwnPresence: mode="+ownPresence.name());
		this.observing.ownPresenceUpdate(ownPresence);
	}

	@Override public void xmppControllerDidChangeOwnStatus(String ownStatus)
	{
		if (ownStatus == null)
		{
			ownStatus = "";
		}
		Log.v("XMPP","XMPPService.xmppControllerDidChangeOwnStatus: status="+ownStatus);
		this.observing.ownStatusUpdate(ownStatus);
	}

	@Override public void xmppControllerDidChangeOwnAvatar()
	{
		Log.v("XMPP","XMPPService.xmppControllerDidChangeOwnAvatar");
		this.observing.ownAvatarUpdate();
		updateOwnAvatarInChats();
	}

	@Override public void xmppControllerDidRegister()
	{
		Log.v("XMPP","XMPPService.xmppControllerDidRegister");
	}
	
	@Override public void xmppControllerDidNotRegister(String errorMessage)
	{
		Log.v("XMPP","XMPPService.xmppControllerDidNotRegister");
	}

    @Override public void xmppControllerDidChangeSettings()
    {
		Log.v("XMPP","XMPPService.xmppControllerDidChangeSettings");
    	this.observing.changedSettings(xmppController.xmppSettings);
    	onRosterChange(false);
    }

	@Override public void xmppControllerDidAddUser(String address)
	{
		handleUpdate(address, false);
	}
	
	@Override public void xmppControllerDidRemoveUser(String address)
	{
		handleUpdate(address, true);
	}
	
	@Override public void xmppControllerDidChangeUserAvailability(String address)
	{
		handleUpdate(address, false);
	}
	
	@Override public void xmppControllerDidChangeUserInfo(String address)
	{
		handleUpdate(address, false);
	}

	@Override public void xmppControllerDidChangeUserAvatar(String jid)
	{
		this.observing.updateAvatar(jid);
		updateAvatarInChat(jid);
	}
	
	@Override public void xmppControllerDidReceiveError(Exception e)
	{
		this.observing.receivedError(e.getMessage());
	}
	
	private void onRosterChange(boolean lazyUpdate)
	{
		Log.v("XMPP",String.format("XMPPService.onRosterChange: lazyUpdate=%s",lazyUpdate));
		if (!lazyUpdate)
		{
			Roster roster = null;
			try
			{
				roster = new Roster(this);
			}
			catch (Exception e)
			{
			}
			this.observing.invalidateContacts(roster);
		}
		else
		{
			synchronized (lazyRosterInvalidateSemaphore)
			{
				if (lazyRosterUpdate != null)
				{
					lazyRosterUpdate.cancel();
				}
				lazyRosterUpdate = new LazyRosterInvalidate();
			}
		}
	}
	
    /** lazy execute the runner */
    private class LazyRosterInvalidate extends ChatUtils.LazyRunner
    {
    	public LazyRosterInvalidate()
		{
			super(3000);
			// run now
			run();
		}
		@Override protected void execute()
		{
			Roster roster = null;
			try
			{
				roster = new Roster(XMPPService.this);
			}
			catch (Exception e)
			{
			}
        	observing.invalidateContacts(roster);
        	cancelLazyRosterInvalidate();
		}
    }
   
    /** run a pending lazy update and return true, false if there is none */
	private boolean isLazyRosterUpdate()
	{
		synchronized (lazyRosterInvalidateSemaphore)
		{
			boolean result = false;
			if (lazyRosterUpdate != null)
			{
				lazyRosterUpdate.run();
				result = true;
			}
			return result;
		}
	}
	
    private void cancelLazyRosterInvalidate()
    {
		synchronized (lazyRosterInvalidateSemaphore)
		{
			if (lazyRosterUpdate != null)
			{
				lazyRosterUpdate.cancel();
			}
			lazyRosterUpdate = null;
		}
    }
    
    public Contact createContact(String address)
	{
    	return createContact(address,getRoster());
	}

    /** the current roster */
    public org.jivesoftware.smack.Roster getRoster()
    {
    	return this.xmppController.getRoster();
    }
    
    /** the current inviting users */
    public Set<String> getInvitingUsers()
    {
    	return this.xmppController.getInvitingUsers();
    }
    
    /** creates a contact from the given roster, null on empty address or error */
    public Contact createContact(String address, org.jivesoftware.smack.Roster roster)
	{
    	Contact result = null;
    	try
    	{
	    	if ( !ChatUtils.isNullOrEmpty(address) )
			{
				RosterEntry user = null;
				String bareJid = StringUtils.parseBareAddress(address);
				if (roster != null)
				{
					user = roster.getEntry(bareJid);
				}
				String displayName = user == null ? null : user.getName();
				result = new Contact( bareJid, ChatUtils.failover(displayName, bareJid) );
				if (user != null)
				{
					RosterPacket.ItemType ut = user.getType();
					result.to = ut == RosterPacket.ItemType.to || ut == RosterPacket.ItemType.both;
					result.from = ut == RosterPacket.ItemType.from || ut == RosterPacket.ItemType.both;
					result.remove = ut == RosterPacket.ItemType.remove;
					result.sentInvite = user.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING;
				}
				if (result.to && roster != null)
				{
		      		Presence presence = roster.getPresence(bareJid);
		      		if (!presence.isAvailable())
		      		{
		      			result.presence = XMPPPresenceMode.offline;
		      		}
		      		else
		      		{
			      		if ( presence.isAway() )
			      		{
			      			result.presence = XMPPPresenceMode.away;
			      		}
			      		else
			      		{
			      			result.presence = XMPPPresenceMode.available;
			      		}
		      		}
		      		if (result.presence != XMPPPresenceMode.offline)
		      		{
		      			result.status = presence.getStatus();
		      		}
				}
				else
				{
					result.presence = XMPPPresenceMode.offline;
					result.status = null;
				}
				Integer invitationStatus = this.xmppController.getInvitationStatus(address);
				int invitationStatusValue = invitationStatus != null ? invitationStatus : 0;
				result.receivedInvite = (invitationStatusValue & 0x1) != 0;
				// messages
				result.pendingMessages = this.getUnobservedMessages(bareJid);
			}
    	}
		catch (Exception e)
		{
			Log.e("XMPP","createContact",e);
			return null;
		}
		return result;
	}
	
	/** does something on Roster change */
	private void handleUpdate(String address, boolean removed)
	{
		Log.v("XMPP",String.format("XMPPService.handleUpdate: address=%s, removed=%s",address,removed));
		if ( !ChatUtils.equalsCaseInsensitiveBareAddress(address, this.getOwnJid()) && !isLazyRosterUpdate() )
    	{
			ChatUtils.Runner<ChatUtils.Pair<String,Boolean>> runner = new ChatUtils.Runner<ChatUtils.Pair<String,Boolean>>()
			{
				@Override public void execute(ChatUtils.Pair<String,Boolean> args)
				{
					try
					{
		    			Contact contact = createContact(args.key);
		    			if (contact != null)
		    			{
		    				Log.v("XMPP",String.format("XMPPService.handleUpdate.execute: removed=%s, contact=%s",args.value,contact));
		    				if (contact.receivedInvite)
		    				{
		    					// auto accept-invitations from users already invited or accepted
		    					if (contact.sentInvite || contact.to)
		    					{
		    						acceptBuddyRequest(args.key);
		    					}
		    				}
		    				observing.updateContact(contact, args.value);
		    				// send this also to the chat
		    				updatePresenceInChat(contact.bareJid,contact.presence,contact.status);
		    			}
					}
					catch (Exception e)
					{
						Log.e("XMPPService", "handleUpdate", e);
					}
				}
			};
			runner.run( new ChatUtils.Pair<String,Boolean>(address, removed) );
    	}
	}
	
	private void acceptBuddyRequest(final String jid)
	{
		ChatUtils.Runner<String> runner = new ChatUtils.Runner<String>()
		{
			@Override public void execute(String jid)
			{
				xmppController.acceptBuddyRequest(jid);
			}
		};
		runner.run(jid);;
	}
	
	private void rejectBuddyRequest(final String jid)
	{
		ChatUtils.Runner<String> runner = new ChatUtils.Runner<String>()
		{
			@Override public void execute(String jid)
			{
				xmppController.rejectBuddyRequest(jid);
			}
		};
		runner.run(jid);;
	}

	private void inviteBuddy(final String jid)
	{
		ChatUtils.Runner<String> runner = new ChatUtils.Runner<String>()
		{
			@Override public void execute(String jid)
			{
				xmppController.addBuddy(jid);
			}
		};
		runner.run(jid);;
	}
	
	private void removeBuddy(final String jid)
	{
		ChatUtils.Runner<String> runner = new ChatUtils.Runner<String>()
		{
			@Override public void execute(String jid)
			{
				xmppController.removeBuddy(jid);
			}
		};
		runner.run(jid);
	}
	
	/** to get the own bare id */
	public String getOwnJid()
	{
		return this.xmppController.getOwnJid();
	}

	// -------------------- connection settings

	private void setOwnPresence(XMPPPresenceMode presenceMode)
	{
		XMPPSettings xmppSettings = getAutoConnectSettings();
		xmppSettings.xmppPresence = presenceMode;
		saveAutoConnectSettings(xmppSettings);
		this.xmppController.setMyPresence(presenceMode);
	}

	private void setOwnStatus(String status)
	{
		XMPPSettings xmppSettings = getAutoConnectSettings();
		xmppSettings.xmppStatus = status;
		saveAutoConnectSettings(xmppSettings);
		this.xmppController.setMyStatus(status);
	}

	private void setOwnAvatar(Bitmap newAvatar)
	{
		this.xmppController.setMyAvatar(newAvatar);
	}

	// -------------------- connection info

	public XMPPConnectionMode getConnectionMode()
	{
		return this.xmppController.getMyConnection();
	}
	
	private XMPPPresenceMode getOwnPresence()
	{
		return this.xmppController.getMyPresence();
	}

	private String getOwnStatus()
	{
		return this.xmppController.getMyStatus();
	}

	// -------------------- messages

	private void setChatCallback(String otherJid,IXMPPServiceCallback callback)
	{
		XMPPChat chat = openChat(otherJid);
		chat.unregisterAll();
		chat.registerObserver(callback);
	}

	private void clearChatCallback(String otherJid)
	{
		XMPPChat chat = openChat(otherJid);
		chat.unregisterAll();
	}
	
	private List<XMPPChat.Message> getChatMessages(String otherJid,int startMessageNumber)
	{
		XMPPChat chat = openChat(otherJid);
		return chat.getMessages(startMessageNumber);
	}
	
	private void sendChatMessage(String otherJid,String message)
	{
		XMPPChat chat = openChat(otherJid);
		chat.sendMessage(message);
	}
	
	private void clearChatHistory(String otherJid)
	{
		XMPPChat chat = openChat(otherJid);
		chat.clearChatHistory();
	}

	/** opens a chat by creating a new one or by returning a previous one */
	private synchronized XMPPChat openChat(String otherJid)
	{
		String otherJidKey = XMPPController.getJidKey(otherJid);
		XMPPChat chat = this.chats.get(otherJidKey);
		if (chat == null)
		{
			chat = new XMPPChat(this, otherJid);
			this.chats.put(otherJidKey, chat);
		}
		return chat;
	}
	
	// -------------------- presence in chat
	
	/** opens a chat just to dispatch a message */
	public Chat openChat(XMPPChat chat)
	{
		return this.xmppController.createChat(chat.otherJid, null);
	}
	
	/** dispatches the given received message */
	@Override public void dispatchChatMessage(Message message)
	{
		Log.v("XMPP",message.toXML());
		openChat( message.getFrom() ).processMessage(null, message);
	}

    /** updates the presence and status in a created chat */
    private synchronized void updatePresenceInChat(String otherJid, XMPPPresenceMode presenceMode, String status)
    {
		String otherJidKey = XMPPController.getJidKey(otherJid);
		XMPPChat chat = this.chats.get(otherJidKey);
		if (chat != null)
		{
			chat.updatePresenceInChat(otherJid, presenceMode, status);
		}
    }

	/** updates the avatar of a buddy */
	private synchronized void updateAvatarInChat(String otherJid)
	{
		String otherJidKey = XMPPController.getJidKey(otherJid);
		XMPPChat chat = this.chats.get(otherJidKey);
		if (chat != null)
		{
			chat.updateAvatar(otherJid);
		}
	}
	
	/** updates the own avatar */
	private synchronized void updateOwnAvatarInChats()
	{
		String ownJid = getOwnJid();
		for (XMPPChat chat : chats.values() )
		{
			chat.updateAvatar(ownJid);
			chat.ownAvatarUpdate();
		}
	}
	
	// -------------------- pending messages in background
	
	/**
	 * sets the number of not-yet-observed messages of a chat, updates the contact and the notification
	 * and saves the counts persistently
	 */
	public void setUnobservedMessages(XMPPChat chat,int unobservedMessages,boolean notifyUser)
	{
		String otherJid = chat.otherJid;
		String key = XMPPController.getJidKey(otherJid);
		synchronized (this.unobservedMessages)
		{
			if ( !isUnobservedMessagesOwner(chat.ownKey) )
			{
				// this must be ignored!
				return;
			}
			Integer currentUnobservedMessages = this.unobservedMessages.get(key);
			if (currentUnobservedMessages != null)
			{
				this.unobservedMessagesTotal -= currentUnobservedMessages;
			}
			if (unobservedMessages == 0)
			{
				this.unobservedMessages.remove(key);
			}
			else
			{
				this.unobservedMessages.put(key,unobservedMessages);
			}
			this.unobservedMessagesTotal += unobservedMessages;
		}
		handleUpdate(chat.otherJid,false);
		if (notifyUser && unobservedMessages > 0)
		{
			notifyUserOnUnobservedMessages(chat.otherJid,chat.getLastForeignMessage());
		}
		else
		{
			refreshNotification();
		}
		// save persistently
		this.storage.saveUnobservedMessages(chat.ownJid, this.unobservedMessages);
	}

	/** from bare jid, get the unobserved messages */
	public int getUnobservedMessages(String jid)
	{
		Integer unobservedMessages = this.unobservedMessages.get( XMPPController.getJidKey(jid) );
		return unobservedMessages == null ? 0 : unobservedMessages;
	}
	
	/** load unobserved messages from storage */
	private void loadUnobservedMessages(String jid)
	{
		synchronized (this.unobservedMessages)
		{
			String unobservedMessagesOwner = XMPPController.getJidKey(jid);
			if ( !isUnobservedMessagesOwner(unobservedMessagesOwner) )
			{
				this.unobservedMessagesOwner = unobservedMessagesOwner;
				this.unobservedMessagesTotal = this.storage.loadUnobservedMessages(jid, this.unobservedMessages);
				refreshNotification();
			}
		}
	}
	
	/** check whether the given owner of unobserved messages is the same as the stored one */
	private boolean isUnobservedMessagesOwner(String unobservedMessagesOwner)
	{
		return unobservedMessagesOwner == null
				? this.unobservedMessagesOwner == null
				: unobservedMessagesOwner.equals(this.unobservedMessagesOwner);
	}
	
	/** verifies what is the contacts with pending messages and refresh the notification */
	public void refreshNotification()
	{
		Set<String> keys = unobservedMessages.keySet();
		if (keys.size() > 0)
		{
			String otherJid = keys.iterator().next();
			notifyUserOnUnobservedMessages(otherJid,null);
		}
		else
		{
			clearNotification();
		}
	}
	
	/**
	 * shows the pending messages notification; plays a sound when a ticker message is given
	 */
	private void notifyUserOnUnobservedMessages(String otherJid,String message)
	{
		int count = this.unobservedMessages.size();
		if (count > 0)
		{
			int titleResid = R.string.notification_pending_messages_title;
			String title = getString(titleResid,unobservedMessagesTotal);
			boolean multipleUsers = count > 1;
			int messageResid = multipleUsers
				? R.string.notification_pending_messages_multiple_users
				: R.string.notification_pending_messages_single_user;
			Contact contact = this.createContact(otherJid);
			String text = getString(messageResid, contact.displayName);
			Intent intent = ChatActivity.createChatIntent(getOwnJid(),contact);
			generateNotification(message,title, text,unobservedMessagesTotal,message != null,intent);
			Log.v("XMPP",String.format("XMPPService.notifyUserOnUnobservedMessages: otherJid=%s", otherJid));
		}
	}
	
	/** generate a notification bar on the top of the screen, old notification with the same ID will be replaced */
	private void generateNotification(String tickerText, String statusText, String messageText, int messageNumber,boolean sound, Intent intent)
	{
		int icon = R.drawable.notification;
		long when = System.currentTimeMillis();

		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(this).setSmallIcon(icon).setTicker(tickerText)
				.setWhen(when).setContentTitle(statusText).setContentText(messageText)
				.setContentIntent(pendingIntent).build();

		notification.number = messageNumber;

		final NotificationManager mNotify = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNotify.notify(PENDING_MESSAGES_NOTIFICATION_ID, notification);

		if (sound)
		{
			playNotificationSound();
		}
	}

	/** play a notification sound from the options */
	private void playNotificationSound()
	{
		Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		if (notificationUri != null)
		{
			Ringtone rt = RingtoneManager.getRingtone(this, notificationUri);
			if (rt != null)
			{
				rt.setStreamType(AudioManager.STREAM_NOTIFICATION);
				rt.play();
			}
		}
	}

	/** clear the notification with the given id */
	private void clearNotification()
	{
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(PENDING_MESSAGES_NOTIFICATION_ID);
	}

	@SuppressWarnings("unused")
	private enum Connect
    {
    	allowed,
    	notAllowed,
    	disconnect,
    	reconnect
    };
}
