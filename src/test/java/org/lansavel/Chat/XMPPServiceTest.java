/*
 * Integration tests that run XMPPService and XMPPDataSource against one prosody server started for
 * the whole class with six accounts. Each test binds a fresh service through connect, which also
 * registers a Recorder that puts every error callback into the shared errors list. Plain Smack
 * peers from Prosody act as the other users, and waitFor runs the main looper while polling.
 * Server-side rosters and stored history live for the whole class, so a test can see state that an
 * earlier test left behind. tearDown destroys the data sources first and then the services that
 * the test created.
 */
package org.lansavel.Chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.Chat.Prosody.jid;
import static org.lansavel.Chat.Prosody.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.Chat.XMPP.BootReceiver;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.IXMPPService;
import org.lansavel.Chat.XMPP.NetworkConnectivityReceiver;
import org.lansavel.Chat.XMPP.XMPPChat;
import org.lansavel.Chat.XMPP.XMPPStorage;
import org.lansavel.Chat.XMPP.IXMPPServiceCallback;
import org.lansavel.Chat.XMPP.IXMPPSettingsDelegate;
import org.lansavel.Chat.XMPP.Roster;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPDataSource;
import org.lansavel.Chat.XMPP.XMPPPresenceMode;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The chat service against prosody: XMPPService and XMPPController through XMPPDataSource. */
@RunWith(RobolectricTestRunner.class)
public class XMPPServiceTest {
	/**
	 * Static, so the one server process started in startServer serves every test method and is
	 * stopped once in stopServer.
	 */
	private static Prosody prosody;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit creates a new instance for each test method, so these lists start empty in every test.
	 */
	private final List<ServiceController<XMPPService>> services = new ArrayList<>();
	private final List<XMPPDataSource> dataSources = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	/**
	 * Binder of the most recently connected service; the messages test calls the service through
	 * it directly.
	 */
	private IBinder binder;

	@BeforeClass
	public static void startServer() throws Exception {
		prosody = Prosody.start("alice", "bob", "carol", "dave", "erin", "frank");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		prosody.stop();
	}

	@After
	public void tearDown() {
		for (XMPPDataSource dataSource : dataSources) {
			dataSource.onDestroy();
		}
		for (ServiceController<XMPPService> service : services) {
			service.destroy();
		}
	}

	/** the service as the system runs it: created, then bound with the data source's intent */
	private XMPPDataSource connect(XMPPSettings settings) throws Exception {
		// The settings travel as intent extras, and the same intent is used both to create and to
		// bind the service.
		Intent intent = settings.putExtras(new Intent(app, XMPPService.class));
		ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class, intent).create();
		services.add(service);
		binder = service.get().onBind(intent);
		// Robolectric does not bind services by itself; registering the binder makes the data
		// source's bindService reach this exact service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), binder);
		// The delegate always returns the fixed settings and drops any save, so the data source
		// stays on this one account for the whole test.
		XMPPDataSource dataSource = new XMPPDataSource(new IXMPPSettingsDelegate() {
			public XMPPSettings getCurrentXMPPSettings(boolean reload) {
				return settings;
			}

			public void setCurrentXMPPSettings(XMPPSettings s) {
			}
		}, app);
		dataSources.add(dataSource);
		// Without this observer, receivedError messages would never reach errors, and
		// aWrongPasswordEndsInAnError could not finish.
		dataSource.registerObserver(new Recorder());
		return dataSource;
	}

	private XMPPDataSource connectOnline(String user) throws Exception {
		XMPPDataSource dataSource = connect(prosody.settings(user));
		waitFor(() -> dataSource.getConnectionMode() == XMPPConnectionMode.online && dataSource.isLive());
		return dataSource;
	}

	@Test
	public void logsInAndReachesOnline() throws Exception {
		XMPPDataSource dataSource = connectOnline("alice");
		assertEquals(jid("alice"), dataSource.getMyJid());
		assertEquals(XMPPPresenceMode.available, dataSource.getMyPresence());
		// No error callback may have arrived while logging in.
		assertTrue(errors.isEmpty());
	}

	@Test
	public void ownPresenceAndStatusAreSeenByAFriend() throws Exception {
		// Makes the subscription mutual on the server before bob logs in, so bob's roster already
		// lists carol when he connects.
		prosody.befriend("bob", "carol");
		XMPPConnection carol = prosody.peer("carol");
		carol.sendPacket(new Presence(Presence.Type.available));
		XMPPDataSource bob = connectOnline("bob");
		// A null contact throws a NullPointerException, which waitFor counts as not yet, so this
		// waits until the roster has loaded.
		waitFor(() -> bob.getContact(jid("carol")).presence == XMPPPresenceMode.available);

		bob.setMyStatus("At lunch");
		bob.setMyPresence(XMPPPresenceMode.dnd);
		// Carol's roster must show both the dnd mode and the status text, so the server relayed
		// both in bob's presence.
		waitFor(() -> {
			Presence seen = carol.getRoster().getPresence(jid("bob"));
			return seen.getMode() == Presence.Mode.dnd && "At lunch".equals(seen.getStatus());
		});
		assertEquals("At lunch", bob.getMyStatus());
		assertEquals(XMPPPresenceMode.dnd, bob.getMyPresence());
		carol.disconnect();
	}

	@Test
	public void invitesAcceptsAndRemovesBuddies() throws Exception {
		XMPPConnection erin = prosody.peer("erin");
		// Created before dave connects, so dave's subscribe presence cannot slip past the
		// collector.
		PacketCollector erinInvitations = erin.createPacketCollector(
				packet -> packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe);
		XMPPDataSource dave = connectOnline("dave");

		// dave invites erin, who agrees and asks back: dave's side accepts her request by itself
		dave.inviteBuddy(jid("erin"));
		waitFor(() -> dave.getContact(jid("erin")).sentInvite);
		// While dave's own invitation is unanswered, the first section heading reads pending.
		assertEquals("pending", dave.titleForHeaderInSection(0));
		// nextResult returns null after 5000 ms, which would end the test with a
		// NullPointerException here.
		assertEquals(jid("dave"), StringUtils.parseBareAddress(erinInvitations.nextResult(5000).getFrom()));
		answer(erin, jid("dave"), Presence.Type.subscribed);
		// Erin approves and then asks back; dave's side must grant her request without a call,
		// giving both the to and from flags.
		answer(erin, jid("dave"), Presence.Type.subscribe);
		waitFor(() -> dave.getContact(jid("erin")).to && dave.getContact(jid("erin")).from);
		waitFor(() -> erin.getRoster().getEntry(jid("dave")).getType() == RosterPacket.ItemType.both);

		// frank's invitation waits in dave's invitations until dave accepts it
		XMPPConnection frank = prosody.peer("frank");
		// With accept_all, frank approves dave's subscribe automatically, so accepting his request
		// is enough to reach both.
		frank.getRoster().setSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.accept_all);
		frank.getRoster().createEntry(jid("dave"), "dave", null);
		waitFor(() -> dave.getContact(jid("frank")).receivedInvite);
		// A received invitation that has not been answered moves the first section heading to
		// invitations.
		assertEquals("invitations", dave.titleForHeaderInSection(0));
		dave.acceptBuddyRequest(jid("frank"));
		waitFor(() -> frank.getRoster().getEntry(jid("dave")).getType() == RosterPacket.ItemType.both);
		waitFor(() -> !dave.getContact(jid("frank")).receivedInvite);

		dave.removeBuddy(jid("erin"));
		// Removing the buddy must clear dave's contact and also cancel the subscription on erin's
		// side, down to none.
		waitFor(() -> dave.getContact(jid("erin")) == null
				&& erin.getRoster().getEntry(jid("dave")).getType() == RosterPacket.ItemType.none);
		erin.disconnect();
		frank.disconnect();
	}

	@Test
	public void messagesGoBothWaysAndStayInTheHistory() throws Exception {
		XMPPConnection bob = prosody.peer("bob");
		// Bob connects before alice, so the collector can catch alice's reply.
		PacketCollector bobMessages = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		connectOnline("alice");
		IXMPPService service = IXMPPService.Stub.asInterface(binder);

		Message hello = new Message(jid("alice"), Message.Type.chat);
		hello.setBody("Hello Alice");
		bob.sendPacket(hello);
		// connectOnline is the only connect call in this test, so the first data source is
		// alice's.
		XMPPDataSource alice = dataSources.get(0);
		waitFor(() -> alice.getContact(jid("bob")).pendingMessages == 1);
		assertTrue(texts(service.getChatMessages(jid("bob"), 0)).contains("Hello Alice"));

		service.sendChatMessage(jid("bob"), "Hi Bob :-)");
		Message received = (Message) bobMessages.nextResult(5000);
		assertEquals("Hi Bob :-)", received.getBody());
		assertEquals(jid("alice"), StringUtils.parseBareAddress(received.getFrom()));

		// the history is stored after the message is handed on, so wait for it
		ArrayList<XMPPChat.Message> history = new ArrayList<XMPPChat.Message>();
		waitFor(() -> {
			history.clear();
			// Reloads the stored alice–bob history on each poll; clearing first keeps entries from
			// piling up between polls.
			new XMPPStorage(app).loadChatHistory(jid("alice"), jid("bob"), history);
			return texts(history).contains("Hi Bob :-)");
		});
		List<String> texts = texts(history);
		// indexOf finds first occurrences, so the received greeting must be stored before the
		// reply.
		assertTrue(texts.toString(), texts.indexOf("Hello Alice") >= 0 && texts.indexOf("Hello Alice") < texts.indexOf("Hi Bob :-)"));
		// isMine marks the sent message and not the received one.
		assertTrue(history.get(texts.indexOf("Hi Bob :-)")).isMine);
		assertTrue(!history.get(texts.indexOf("Hello Alice")).isMine);
		bob.disconnect();
	}

	/**
	 * Keeps the messages' order, so index positions match between texts and history.
	 */
	private static List<String> texts(List<XMPPChat.Message> messages) {
		List<String> texts = new ArrayList<String>();
		for (XMPPChat.Message message : messages) {
			texts.add(message.text);
		}
		return texts;
	}

	@Test
	public void ownAvatarReachesTheOtherUser() throws Exception {
		XMPPDataSource carol = connectOnline("carol");
		// A blank 120 by 80 ARGB bitmap is enough to check publishing.
		carol.setMyAvatar(Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888));
		waitFor(() -> new XMPPStorage(app).loadAvatar(jid("carol")) != null);

		XMPPConnection bob = prosody.peer("bob");
		// Bob reloads carol's vCard until it carries an avatar, which shows the avatar was
		// published to the server and not only stored locally.
		waitFor(() -> {
			VCard vcard = new VCard();
			vcard.load(bob, jid("carol"));
			return vcard.getAvatar() != null;
		});
		bob.disconnect();
	}

	@Test
	public void bootAndNetworkStartTheServiceWithStoredSettings() throws Exception {
		XMPPSettings settings = prosody.settings("frank");
		new XMPPStorage(app).saveAutoConnectSettings(settings);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		// With xmppOnlineInBackground false, as prosody.settings sets it, a boot broadcast starts
		// no service.
		assertNull("no start without online in background", shadowOf(app).getNextStartedService());

		settings.xmppOnlineInBackground = true;
		new XMPPStorage(app).saveAutoConnectSettings(settings);
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(XMPPService.class.getName(), start.getComponent().getClassName());
		// The service is created from the boot intent, then given a start command with flags 0 and
		// start id 1.
		ServiceController<XMPPService> service = Robolectric.buildService(XMPPService.class, start).create().startCommand(0, 1);
		services.add(service);
		waitFor(() -> service.get().getConnectionMode() == XMPPConnectionMode.online);
		// restarted by the system after it was killed, the service gets no intent
		service.get().onStartCommand(null, 0, 2);

		List<XMPPConnectionMode> modes = new ArrayList<XMPPConnectionMode>();
		// This Recorder subclass records each connection mode in order, while errors are still
		// collected through receivedError.
		IXMPPService.Stub.asInterface(service.get().onBind(new Intent())).registerCallback(new Recorder() {
			@Override public void connectionMode(XMPPConnectionMode mode) { modes.add(mode); }
		});
		Intent network = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		network.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		new NetworkConnectivityReceiver().onReceive(app, network);
		// The receiver starts the service twice here; the first start is skipped and the second
		// must carry EXTRA_RECONNECT.
		shadowOf(app).getNextStartedService();
		Intent reconnect = shadowOf(app).getNextStartedService();
		assertTrue(reconnect.getBooleanExtra(XMPPService.EXTRA_RECONNECT, false));
		service.withIntent(reconnect).startCommand(0, 2);
		// A reconnect passes through offline and must end online, so both conditions are checked
		// on the recorded modes.
		waitFor(() -> modes.contains(XMPPConnectionMode.offline) && modes.get(modes.size() - 1) == XMPPConnectionMode.online);

		// the connection drops; the first network change after it brings the chat back online
		prosody.drop("frank");
		// drop closes frank's session on the server side, and the service must notice this by
		// itself and report offline.
		waitFor(() -> service.get().getConnectionMode() == XMPPConnectionMode.offline);
		new NetworkConnectivityReceiver().onReceive(app, network);
		shadowOf(app).getNextStartedService();
		// As before, the second started intent is the reconnect request, here delivered with start
		// id 3.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
		waitFor(() -> service.get().getConnectionMode() == XMPPConnectionMode.online);
	}

	@Test
	public void aWrongPasswordEndsInAnError() throws Exception {
		XMPPSettings settings = prosody.settings("alice");
		settings.xmppPassword = "wrong";
		XMPPDataSource dataSource = connect(settings);
		waitFor(() -> !errors.isEmpty());
		// The first error must mention authentication, and the failed login must leave the
		// connection mode at offline.
		assertTrue(errors.get(0), errors.get(0).contains("authentication"));
		assertEquals(XMPPConnectionMode.offline, dataSource.getConnectionMode());
	}

	/**
	 * Sends a bare presence of the given type to a JID, used to answer or request a subscription
	 * from a peer's side.
	 */
	private static void answer(XMPPConnection from, String to, Presence.Type type) {
		Presence presence = new Presence(type);
		presence.setTo(to);
		from.sendPacket(presence);
	}

	/**
	 * Inner class, so receivedError writes into the errors list of the running test instance;
	 * every other callback is ignored.
	 */
	private class Recorder extends IXMPPServiceCallback.Stub {
		public void updateContact(Contact contact, boolean removed) {}
		public void invalidateContacts(Roster roster) {}
		public void updateAvatar(String jid) {}
		public void invalidateAvatars() {}
		public void update() {}
		public void invalidate() {}
		public void connectionMode(XMPPConnectionMode mode) {}
		public void ownStatusUpdate(String status) {}
		public void ownPresenceUpdate(XMPPPresenceMode presence) {}
		public void ownAvatarUpdate() {}
		public void receivedError(String message) { errors.add(message); }
		public void changedSettings(XMPPSettings settings) {}
	}
}
