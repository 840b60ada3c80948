package org.lansavel.Chat.XMPP;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The Smack side of XMPPService: one connection for the current settings, the own presence and
 * status, the roster with subscriptions answered by the user, chats and vCard avatars. All network
 * work runs on one worker thread, in the order it was asked for; results go to the delegate.
 */
public class XMPPController implements IXMPPManager
{
	/** bit set in the invitation status of a user who asked to subscribe to our presence */
	private static final int INVITATION_RECEIVED = 0x1;

	/** current settings, null until known */
	public volatile XMPPSettings xmppSettings;

	private final Context context;
	private volatile IXMPPControllerDelegate delegate;
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final AvatarLoader avatarLoader;
	private volatile XMPPConnection connection;
	private volatile XMPPConnectionMode myConnection = XMPPConnectionMode.offline;
	private volatile XMPPPresenceMode myPresence = XMPPPresenceMode.available;
	private volatile String myStatus;
	/** pending invitations, [ jid key -> invitation status ] */
	private final HashMap<String,Integer> invitations = new HashMap<String,Integer>();

	static
	{
		// subscription requests are answered by the user (acceptBuddyRequest / rejectBuddyRequest)
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
	}

	public XMPPController(Context context)
	{
		this.context = context;
		onSettingsChanged(new XMPPStorage(context).loadAutoConnectSettings(), false);
		avatarLoader = new AvatarLoader(this, context);
		// a service started on boot or network change goes online with the stored settings
		if (isValidSettings(xmppSettings) && xmppSettings.xmppAutoLogin)
		{
			setMyPresence(null);
		}
	}

	public void setDelegate(IXMPPControllerDelegate delegate)
	{
		this.delegate = delegate;
	}

	public void onDestroy()
	{
		// the service is gone: nothing more is reported to it
		delegate = null;
		worker.execute(new Runnable()
		{
			public void run()
			{
				disconnect();
			}
		});
		worker.shutdown();
	}

	// -------------------- settings and identity

	/** key used to compare and store jids: the lower case bare address */
	public static String getJidKey(String jid)
	{
		return ChatUtils.caseInsensitiveBareAddress(jid);
	}

	public static boolean isValidSettings(XMPPSettings settings)
	{
		return settings != null
			&& !ChatUtils.isNullOrEmpty(settings.xmppHost)
			&& !ChatUtils.isNullOrEmpty(settings.xmppUsername)
			&& !ChatUtils.isNullOrEmpty(settings.xmppPassword)
			&& settings.xmppPort > 0 && settings.xmppPort < 65536
			&& settings.getBareJid() != null;
	}

	public String getOwnJid()
	{
		return xmppSettings == null ? null : xmppSettings.getBareJid();
	}

	@Override public String getMyJid()
	{
		return getOwnJid();
	}

	@Override public void onSettingsChanged(XMPPSettings settings)
	{
		onSettingsChanged(settings, true);
	}

	private void onSettingsChanged(XMPPSettings settings, boolean notify)
	{
		XMPPSettings oldSettings = xmppSettings;
		boolean accountChanged = !isSameAccount(oldSettings, settings);
		xmppSettings = settings;
		if (accountChanged && settings != null)
		{
			// presence and status follow the new account's settings
			myPresence = settings.xmppPresence;
			myStatus = settings.xmppStatus;
		}
		if (notify)
		{
			if (accountChanged)
			{
				worker.execute(new Runnable()
				{
					public void run()
					{
						// the stream of the old account is closed, the next connect uses the new one
						disconnect();
						connection = null;
						synchronized (invitations)
						{
							invitations.clear();
						}
						avatarLoader.reset(getOwnJid());
					}
				});
			}
			if (delegate != null)
			{
				delegate.xmppControllerDidChangeSettings();
			}
		}
	}

	private static boolean isSameAccount(XMPPSettings a, XMPPSettings b)
	{
		if (a == null || b == null)
		{
			return a == b;
		}
		return equals(a.xmppHost, b.xmppHost) && a.xmppPort == b.xmppPort
			&& equals(a.xmppUsername, b.xmppUsername) && equals(a.xmppPassword, b.xmppPassword);
	}

	private static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	// -------------------- connection

	public XMPPConnectionMode getMyConnection()
	{
		return myConnection;
	}

	@Override public boolean isAuthenticated()
	{
		XMPPConnection c = connection;
		return c != null && c.isAuthenticated();
	}

	/** closes the connection; connects again when asked to and the settings allow it */
	public void reconnect(final boolean connect)
	{
		worker.execute(new Runnable()
		{
			public void run()
			{
				disconnect();
				if (connect && isValidSettings(xmppSettings) && myPresence != XMPPPresenceMode.offline)
				{
					connectAndLogin();
				}
			}
		});
	}

	@Override public void onBackground()
	{
		if (xmppSettings != null && !xmppSettings.xmppOnlineInBackground)
		{
			reconnect(false);
		}
	}

	/** runs on the worker */
	private void connectAndLogin()
	{
		if (isAuthenticated())
		{
			sendPresence();
			return;
		}
		XMPPSettings settings = xmppSettings;
		if (!isValidSettings(settings))
		{
			return;
		}
		myConnection = XMPPConnectionMode.reconnecting;
		if (delegate != null)
		{
			delegate.xmppControllerWillConnect();
		}
		try
		{
			if (connection == null)
			{
				ConnectionConfiguration config = new ConnectionConfiguration(settings.xmppHost, settings.xmppPort, StringUtils.parseServer(settings.getBareJid()));
				config.setSendPresence(false);
				config.setReconnectionAllowed(false);
				connection = new XMPPConnection(config);
				connection.addPacketListener(subscriptionListener, new PacketTypeFilter(Presence.class));
				connection.addPacketListener(messageListener, new PacketTypeFilter(Message.class));
				avatarLoader.registerListener(connection);
			}
			if (!connection.isConnected())
			{
				connection.connect();
				connection.addConnectionListener(connectionListener);
			}
			String resource = StringUtils.parseResource(settings.getJidWithResource());
			try
			{
				// after an abrupt close Smack's connect() has logged the connection in again
				if (!connection.isAuthenticated())
				{
					connection.login(settings.getUser(), settings.xmppPassword, resource);
				}
			}
			catch (XMPPException e)
			{
				// an account the server does not know yet is registered, then logged in
				if (!register(settings))
				{
					throw e;
				}
				connection.login(settings.getUser(), settings.xmppPassword, resource);
			}
			Roster roster = connection.getRoster();
			roster.removeRosterListener(rosterListener);
			roster.addRosterListener(rosterListener);
			myConnection = XMPPConnectionMode.online;
			sendPresence();
			if (delegate != null)
			{
				delegate.xmppControllerDidConnect();
				delegate.xmppControllerDidChangeOwnPresence(myPresence);
			}
			avatarLoader.reset(getOwnJid());
		}
		catch (Exception e)
		{
			Log.e("XMPP", "XMPPController.connectAndLogin", e);
			disconnect();
			if (delegate != null)
			{
				delegate.xmppControllerDidReceiveError(e);
			}
		}
	}

	/** registers the account of the settings on the server, true on success */
	private boolean register(XMPPSettings settings)
	{
		try
		{
			connection.getAccountManager().createAccount(StringUtils.parseName(settings.getBareJid()), settings.xmppPassword);
			if (delegate != null)
			{
				delegate.xmppControllerDidRegister();
			}
			return true;
		}
		catch (Exception e)
		{
			if (delegate != null)
			{
				delegate.xmppControllerDidNotRegister(e.getMessage());
			}
			return false;
		}
	}

	/** runs on the worker */
	private void disconnect()
	{
		XMPPConnection c = connection;
		boolean wasConnected = myConnection != XMPPConnectionMode.offline;
		myConnection = XMPPConnectionMode.offline;
		if (c != null && c.isConnected())
		{
			try
			{
				c.disconnect(new Presence(Presence.Type.unavailable));
			}
			catch (Exception e)
			{
				Log.e("XMPP", "XMPPController.disconnect", e);
			}
		}
		if (wasConnected && delegate != null)
		{
			delegate.xmppControllerDidDisconnect();
		}
	}

	private final ConnectionListener connectionListener = new ConnectionListener()
	{
		public void connectionClosed()
		{
		}

		public void connectionClosedOnError(Exception e)
		{
			Log.e("XMPP", "XMPPController.connectionClosedOnError", e);
			myConnection = XMPPConnectionMode.offline;
			if (delegate != null)
			{
				delegate.xmppControllerDidDisconnect();
				delegate.xmppControllerDidReceiveError(e);
			}
		}

		public void reconnectingIn(int seconds)
		{
		}

		public void reconnectionSuccessful()
		{
		}

		public void reconnectionFailed(Exception e)
		{
		}
	};

	// -------------------- own presence, status and avatar

	/**
	 * Sets the presence mode; null keeps the current one and sends it again. Offline closes the
	 * connection, any other mode connects first when needed.
	 */
	@Override public void setMyPresence(XMPPPresenceMode mode)
	{
		final boolean changed = mode != null && mode != myPresence;
		if (mode != null)
		{
			myPresence = mode;
			if (xmppSettings != null)
			{
				xmppSettings.xmppPresence = mode;
			}
		}
		worker.execute(new Runnable()
		{
			public void run()
			{
				if (myPresence == XMPPPresenceMode.offline)
				{
					disconnect();
				}
				else if (isAuthenticated())
				{
					sendPresence();
				}
				else
				{
					connectAndLogin();
				}
				if (changed && delegate != null)
				{
					delegate.xmppControllerDidChangeOwnPresence(myPresence);
				}
			}
		});
	}

	@Override public XMPPPresenceMode getMyPresence()
	{
		return myPresence;
	}

	@Override public void setMyStatus(String status)
	{
		myStatus = status;
		if (xmppSettings != null)
		{
			xmppSettings.xmppStatus = status;
		}
		worker.execute(new Runnable()
		{
			public void run()
			{
				if (isAuthenticated())
				{
					sendPresence();
				}
				if (delegate != null)
				{
					delegate.xmppControllerDidChangeOwnStatus(myStatus);
				}
			}
		});
	}

	@Override public String getMyStatus()
	{
		return myStatus;
	}

	/** sends the own presence with mode and status */
	private void sendPresence()
	{
		XMPPConnection c = connection;
		XMPPPresenceMode mode = myPresence;
		if (c != null && c.isAuthenticated() && mode != XMPPPresenceMode.offline)
		{
			Presence presence = new Presence(Presence.Type.available, myStatus, 0, mode.presence);
			try
			{
				c.sendPacket(presence);
			}
			catch (Exception e)
			{
				Log.e("XMPP", "XMPPController.sendPresence", e);
			}
		}
	}

	@Override public void setMyAvatar(final Bitmap avatar)
	{
		worker.execute(new Runnable()
		{
			public void run()
			{
				avatarLoader.setOwnAvatar(avatar);
			}
		});
	}

	/** requests the vCard of the given bare jid; the answer goes to the AvatarLoader */
	public void getAvatar(final String bareJid)
	{
		worker.execute(new Runnable()
		{
			public void run()
			{
				XMPPConnection c = connection;
				if (c != null && c.isAuthenticated())
				{
					VCard request = new VCard();
					request.setType(IQ.Type.GET);
					// the own vCard is asked of the own account, without an addressee
					if (!ChatUtils.equalsCaseInsensitiveBareAddress(bareJid, getOwnJid()))
					{
						request.setTo(bareJid);
					}
					try
					{
						c.sendPacket(request);
					}
					catch (Exception e)
					{
						Log.e("XMPP", "XMPPController.getAvatar", e);
					}
				}
			}
		});
	}

	/** stores the given vCard as the own one, true on success */
	public boolean saveVcard(VCard vcard)
	{
		try
		{
			// the vCard came as an answer addressed to us: the update goes to the own account
			vcard.setTo(null);
			vcard.save(connection);
			return true;
		}
		catch (Exception e)
		{
			Log.e("XMPP", "XMPPController.saveVcard", e);
			return false;
		}
	}

	/** an avatar has been stored by the AvatarLoader */
	public void updateAvatar(String jid)
	{
		if (delegate != null)
		{
			if (ChatUtils.equalsCaseInsensitiveBareAddress(jid, getOwnJid()))
			{
				delegate.xmppControllerDidChangeOwnAvatar();
			}
			else
			{
				delegate.xmppControllerDidChangeUserAvatar(jid);
			}
		}
	}

	// -------------------- roster and buddies

	/** the roster of the logged in account, null while not logged in */
	public Roster getRoster()
	{
		XMPPConnection c = connection;
		return c != null && c.isAuthenticated() ? c.getRoster() : null;
	}

	/** users whose invitation has been neither accepted nor rejected */
	public Set<String> getInvitingUsers()
	{
		synchronized (invitations)
		{
			return new HashSet<String>(invitations.keySet());
		}
	}

	public Integer getInvitationStatus(String jid)
	{
		synchronized (invitations)
		{
			return invitations.get(getJidKey(jid));
		}
	}

	public void addBuddy(String jid)
	{
		Roster roster = getRoster();
		if (roster != null)
		{
			try
			{
				roster.createEntry(StringUtils.parseBareAddress(jid), null, null);
			}
			catch (XMPPException e)
			{
				reportError("addBuddy", e);
			}
		}
	}

	public void removeBuddy(String jid)
	{
		Roster roster = getRoster();
		String bareJid = StringUtils.parseBareAddress(jid);
		removeInvitation(bareJid);
		if (roster != null)
		{
			RosterEntry entry = roster.getEntry(bareJid);
			try
			{
				if (entry != null)
				{
					roster.removeEntry(entry);
				}
				else
				{
					sendSubscription(bareJid, Presence.Type.unsubscribed);
				}
			}
			catch (XMPPException e)
			{
				reportError("removeBuddy", e);
			}
		}
		if (delegate != null)
		{
			delegate.xmppControllerDidRemoveUser(bareJid);
		}
	}

	/** allows the user to see our presence, and asks to see theirs if we do not yet */
	public void acceptBuddyRequest(String jid)
	{
		String bareJid = StringUtils.parseBareAddress(jid);
		removeInvitation(bareJid);
		sendSubscription(bareJid, Presence.Type.subscribed);
		Roster roster = getRoster();
		if (roster != null)
		{
			RosterEntry entry = roster.getEntry(bareJid);
			boolean to = entry != null && (entry.getType() == RosterPacket.ItemType.to || entry.getType() == RosterPacket.ItemType.both);
			boolean pending = entry != null && entry.getStatus() == RosterPacket.ItemStatus.SUBSCRIPTION_PENDING;
			if (!to && !pending)
			{
				addBuddy(bareJid);
			}
		}
		if (delegate != null)
		{
			delegate.xmppControllerDidChangeUserInfo(bareJid);
		}
	}

	public void rejectBuddyRequest(String jid)
	{
		String bareJid = StringUtils.parseBareAddress(jid);
		removeInvitation(bareJid);
		sendSubscription(bareJid, Presence.Type.unsubscribed);
		if (delegate != null)
		{
			delegate.xmppControllerDidRemoveUser(bareJid);
		}
	}

	private void sendSubscription(String bareJid, Presence.Type type)
	{
		XMPPConnection c = connection;
		if (c != null && c.isAuthenticated())
		{
			Presence presence = new Presence(type);
			presence.setTo(bareJid);
			c.sendPacket(presence);
		}
	}

	private void removeInvitation(String jid)
	{
		synchronized (invitations)
		{
			invitations.remove(getJidKey(jid));
		}
	}

	private void reportError(String methodName, Exception e)
	{
		Log.e("XMPP", "XMPPController." + methodName, e);
		if (delegate != null)
		{
			delegate.xmppControllerDidReceiveError(e);
		}
	}

	/** keeps the subscription requests until the user answers them */
	private final PacketListener subscriptionListener = new PacketListener()
	{
		public void processPacket(Packet packet)
		{
			Presence presence = (Presence) packet;
			String from = StringUtils.parseBareAddress(presence.getFrom());
			if (ChatUtils.isNullOrEmpty(from))
			{
				return;
			}
			if (presence.getType() == Presence.Type.subscribe)
			{
				synchronized (invitations)
				{
					Integer status = invitations.get(getJidKey(from));
					invitations.put(getJidKey(from), (status == null ? 0 : status) | INVITATION_RECEIVED);
				}
				if (delegate != null)
				{
					delegate.xmppControllerDidAddUser(from);
				}
			}
			else if (presence.getType() == Presence.Type.unsubscribe && getInvitationStatus(from) != null)
			{
				// the user took the invitation back
				removeInvitation(from);
				if (delegate != null)
				{
					delegate.xmppControllerDidRemoveUser(from);
				}
			}
		}
	};

	private final RosterListener rosterListener = new RosterListener()
	{
		public void entriesAdded(Collection<String> addresses)
		{
			for (String address : addresses)
			{
				if (delegate != null)
				{
					delegate.xmppControllerDidAddUser(address);
				}
			}
		}

		public void entriesUpdated(Collection<String> addresses)
		{
			for (String address : addresses)
			{
				if (delegate != null)
				{
					delegate.xmppControllerDidChangeUserInfo(address);
				}
			}
		}

		public void entriesDeleted(Collection<String> addresses)
		{
			for (String address : addresses)
			{
				if (delegate != null)
				{
					delegate.xmppControllerDidRemoveUser(address);
				}
			}
		}

		public void presenceChanged(Presence presence)
		{
			if (delegate != null)
			{
				delegate.xmppControllerDidChangeUserAvailability(presence.getFrom());
			}
		}
	};

	// -------------------- chats

	/** opens a chat with the given user on the current connection */
	public Chat createChat(String otherJid, MessageListener listener)
	{
		XMPPConnection c = connection;
		if (c == null)
		{
			throw new IllegalStateException("Not connected to server.");
		}
		return c.getChatManager().createChat(otherJid, listener);
	}

	/** hands each received chat message with a body or an error to the delegate */
	private final PacketListener messageListener = new PacketListener()
	{
		public void processPacket(Packet packet)
		{
			Message message = (Message) packet;
			boolean chatType = message.getType() == Message.Type.chat || message.getType() == Message.Type.normal || message.getType() == Message.Type.error;
			if (chatType && (message.getBody() != null || message.getError() != null) && delegate != null)
			{
				delegate.dispatchChatMessage(message);
			}
		}
	};
}
