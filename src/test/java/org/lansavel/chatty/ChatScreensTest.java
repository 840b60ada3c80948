/*
 * Drives the chat's launcher MainActivity and the screens it opens, under Robolectric, against a
 * local prosody server that the class starts once with nine accounts and three friendships. Most
 * tests store a user's XMPPSettings in the default shared preferences, create XMPPService by hand
 * and register its binder so that the activities' bindService reaches it, then wait on the
 * activity's dataSource until it is online. Peer connections from prosody.peer act as the other
 * side, sending packets and collecting what arrives, and each test disconnects the peers it
 * opened. Controllers kept in activities and the service are torn down after every test.
 */
package org.lansavel.chatty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.Chat.Prosody.jid;
import static org.lansavel.Chat.Prosody.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.Chat.Prosody;
import org.lansavel.Chat.UIClasses.ActivationActivity;
import org.lansavel.Chat.UIClasses.ChatActivity;
import org.lansavel.Chat.UIClasses.ContactCell;
import org.lansavel.Chat.XMPP.Contact;
import org.lansavel.Chat.XMPP.XMPPChat;
import org.lansavel.Chat.XMPP.XMPPConnectionMode;
import org.lansavel.Chat.XMPP.XMPPService;
import org.lansavel.Chat.XMPP.XMPPSettings;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The chat's screens from its launcher MainActivity, against prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
	/**
	 * Started once per class, so every test runs against the same accounts and friendships.
	 */
	private static Prosody prosody;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every controller made by start, so tearDown can walk each activity back through its
	 * lifecycle.
	 */
	private final List<ActivityController<?>> activities = new ArrayList<>();
	/**
	 * Null until provideService runs; tearDown destroys it only when set.
	 */
	private ServiceController<XMPPService> service;

	@BeforeClass
	public static void startServer() throws Exception {
		// Accounts are spread over the tests: the two invitation tests send from different users,
		// and the presence test uses a pair befriended only for it.
		prosody = Prosody.start("gina", "hank", "ivan", "jack", "kate", "liam", "mia", "noah", "sven");
		// These two friendships give the contact-list test one contact that comes online through a
		// peer connection and one that stays offline.
		prosody.befriend("gina", "hank");
		prosody.befriend("gina", "ivan");
		prosody.befriend("kate", "liam");
	}

	@AfterClass
	public static void stopServer() throws Exception {
		prosody.stop();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> activity : activities) {
			// Pause, stop and destroy reverse what setup did, and they run before the service
			// itself is destroyed below.
			activity.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
	}

	/** XMPPService as the system would create it and hand out its binder */
	private void provideService(XMPPSettings settings) {
		Intent intent = new Intent(app, XMPPService.class);
		if (settings != null) {
			// With null settings the intent carries no extras, which is the first-start case with
			// no stored account.
			settings.putExtras(intent);
		}
		// Robolectric does not create services for bindService, so the service is built and
		// created here.
		service = Robolectric.buildService(XMPPService.class, intent).create();
		// Registering the binder from onBind under this component name makes every bind from the
		// activities receive this one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, XMPPService.class), service.get().onBind(intent));
	}

	private <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the returned activity is
		// already shown.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		activities.add(controller);
		return controller.get();
	}

	/** the launcher with the settings of the given user stored, once online */
	private MainActivity startOnline(String user) throws Exception {
		XMPPSettings settings = prosody.settings(user);
		// Stored before MainActivity starts, so the launcher finds an account as activation would
		// have left it.
		settings.writeToSharedPreferences(PreferenceManager.getDefaultSharedPreferences(app));
		provideService(settings);
		MainActivity main = start(MainActivity.class, null);
		// Being online is not enough on its own; isLive is also awaited before any test reads the
		// data source.
		waitFor(() -> main.dataSource.getConnectionMode() == XMPPConnectionMode.online && main.dataSource.isLive());
		return main;
	}

	@Test
	public void firstStartAsksForTheAccountThenConnects() throws Exception {
		// No settings: nothing is stored and the service gets no account.
		provideService(null);
		MainActivity main = start(MainActivity.class, null);
		// The launcher asks for the account with startActivityForResult; that same intent builds
		// ActivationActivity and later carries the result back.
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ActivationActivity.class.getName(), asked.getComponent().getClassName());

		ActivationActivity activation = start(ActivationActivity.class, asked);
		// A rejected value returns false, is not stored, and leaves a toast with the reason,
		// checked on the next line.
		assertFalse(change(activation, "xmppHost", "no host!"));
		assertEquals(app.getString(R.string.server_details_dialog_bad_host), ShadowToast.getTextOfLatestToast());
		assertFalse(change(activation, "xmppUsername", " "));
		assertEquals(app.getString(R.string.user_details_dialog_bad_username), ShadowToast.getTextOfLatestToast());
		// A name with letters is accepted where a blank one was refused; password, host and port
		// follow, the port taken from the running server.
		assertTrue(change(activation, "xmppUsername", "noah"));
		change(activation, "xmppPassword", Prosody.PASSWORD);
		assertTrue(change(activation, "xmppHost", Prosody.HOST));
		change(activation, "xmppPort", Integer.toString(prosody.port));

		// The result code is RESULT_CANCELED, yet the wait below still sees the launcher come
		// online with the stored account.
		shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
		waitFor(() -> main.dataSource.getConnectionMode() == XMPPConnectionMode.online);
		assertEquals(jid("noah"), main.dataSource.getMyJid());
	}

	/** a change as the preference's dialog makes it: checked, then stored when accepted */
	private static boolean change(ActivationActivity activation, String key, String value) {
		EditTextPreference preference = (EditTextPreference) activation.findPreference(key);
		Preference.OnPreferenceChangeListener check = preference.getOnPreferenceChangeListener();
		// With no listener any value is accepted; otherwise the listener decides, as the dialog
		// asks it before saving.
		boolean accepted = check == null || check.onPreferenceChange(preference, value);
		if (accepted) {
			// EditTextPreference.setText persists the value to the preference's shared
			// preferences.
			preference.setText(value);
		}
		return accepted;
	}

	@Test
	public void contactListShowsTheRosterInSectionsWithPresence() throws Exception {
		XMPPConnection hank = prosody.peer("hank");
		MainActivity main = startOnline("gina");
		ExpandableListView list = main.findViewById(1007);
		// The roster and presence arrive after login, so the test waits until both groups exist
		// and available is first.
		waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2
				&& "available".equals(list.getExpandableListAdapter().getGroup(0)));
		assertEquals("offline", list.getExpandableListAdapter().getGroup(1));
		ContactCell available = cell(list, 0, 0);
		assertEquals("hank", available.name.getText().toString());
		// getCreatedFromResId reports which drawable resource the presence icon was loaded from.
		assertEquals(R.drawable.presence_online, shadowOf(available.presence.getDrawable()).getCreatedFromResId());
		ContactCell offline = cell(list, 1, 0);
		assertEquals("ivan", offline.name.getText().toString());
		assertEquals(R.drawable.presence_offline, shadowOf(offline.presence.getDrawable()).getCreatedFromResId());

		// the sections change: an invitation arrives, then it is accepted
		XMPPConnection sven = prosody.peer("sven");
		// With accept_all the peer answers gina's subscription requests on its own, so accepting
		// the invite completes the friendship in both directions.
		sven.getRoster().setSubscriptionMode(org.jivesoftware.smack.Roster.SubscriptionMode.accept_all);
		// createEntry sends gina a subscription request, which shows up as receivedInvite on her
		// contact.
		sven.getRoster().createEntry(jid("gina"), "gina", null);
		waitFor(() -> main.dataSource.getContact(jid("sven")).receivedInvite);
		// With an invite pending, drawn gives three headers, each followed by its contacts:
		// invitations holds the sender's full jid, available holds hank, offline holds ivan.
		assertEquals(Arrays.asList("invitations", jid("sven"), "available", "hank", "offline", "ivan"), drawn(list));
		main.dataSource.acceptBuddyRequest(jid("sven"));
		// After acceptance the invitations section is gone, leaving 2 sections with 2 rows in
		// available.
		waitFor(() -> main.dataSource.numberOfSections() == 2 && main.dataSource.numberOfRowsInSection(0) == 2);
		// Within available, hank comes first, then the newly accepted contact.
		assertEquals(Arrays.asList("available", "hank", jid("sven"), "offline", "ivan"), drawn(list));
		hank.disconnect();
		sven.disconnect();
	}

	private static ContactCell cell(ExpandableListView list, int group, int child) {
		// A null convertView makes the adapter build a fresh cell for that group and child, so the
		// cell is read without scrolling the list.
		return (ContactCell) list.getExpandableListAdapter().getChildView(group, child, false, null, list);
	}

	/** the group headers and contact names as the list draws them, row by row */
	private static List<String> drawn(ExpandableListView list) {
		List<String> rows = new ArrayList<String>();
		// getAdapter on an ExpandableListView is the flat adapter over headers and the children of
		// expanded groups, so the count covers both kinds of row.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Contact rows are ContactCell; any other row is a group header, read from its text1
			// view.
			rows.add(row instanceof ContactCell ? ((ContactCell) row).name.getText().toString()
					: ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}

	@Test
	public void aTappedContactOpensTheChatWindow() throws Exception {
		XMPPConnection hank = prosody.peer("hank");
		PacketCollector hankMessages = hank.createPacketCollector(new PacketTypeFilter(Message.class));
		MainActivity main = startOnline("gina");
		ExpandableListView list = main.findViewById(1007);
		waitFor(() -> "available".equals(list.getExpandableListAdapter().getGroup(0)));
		// Converts group 0, child 0 to the flat position that performItemClick needs; the group's
		// own header row comes before it in the flat list.
		int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
		list.performItemClick(cell(list, 0, 0), position, list.getItemIdAtPosition(position));
		// A plain tap starts ChatActivity directly, with the chat action.
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.ACTION_CHAT, chat.getAction());
		// a long press offers "Chat" too, which opens the same window
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		// getNextStartedActivity hands out started intents in order, so this is the menu's intent,
		// the tap's having been taken above.
		Intent fromMenu = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.ACTION_CHAT, fromMenu.getAction());
		assertEquals(jid("hank"), fromMenu.getStringExtra(ChatActivity.EXTRA_OTHER_JID));

		// The tap's intent, not the menu's, builds the window; both carry the chat action.
		ChatActivity window = start(ChatActivity.class, chat);
		assertEquals(app.getString(R.string.chat_title, "hank"), window.getTitle().toString());
		ListView history = window.findViewById(1);
		// Waits for the history adapter and the view with id 2 before typing into it.
		waitFor(() -> history.getAdapter() != null && ((TextView) window.findViewById(2)) != null);
		((EditText) window.findViewById(2)).setText("Hello Hank");
		((Button) window.findViewById(3)).performClick();
		// Waits up to 5000 ms for the sent text to reach the peer's collector.
		Message received = (Message) hankMessages.nextResult(5000);
		assertEquals("Hello Hank", received.getBody());

		Message reply = new Message(jid("gina"), Message.Type.chat);
		reply.setBody("Hi Gina");
		hank.sendPacket(reply);
		// The reply arrives later, so the test waits for it and then checks that the sent message
		// is still in the same history.
		waitFor(() -> texts(history.getAdapter()).contains("Hi Gina"));
		assertTrue(texts(history.getAdapter()).contains("Hello Hank"));
		hank.disconnect();
	}

	private static List<String> texts(ListAdapter adapter) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each adapter item is an XMPPChat.Message; only its text is compared, not its sender
			// or position.
			texts.add(((XMPPChat.Message) adapter.getItem(i)).text);
		}
		return texts;
	}

	@Test
	public void addFriendSendsAnInvitation() throws Exception {
		XMPPConnection jack = prosody.peer("jack");
		// Collects only subscribe presences whose bare sender is mia, so presence from other
		// accounts and resources is ignored.
		PacketCollector invitations = jack.createPacketCollector(
				packet -> packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe
						&& jid("mia").equals(StringUtils.parseBareAddress(packet.getFrom())));
		MainActivity main = startOnline("mia");
		// Menu item 105 opens the dialog this test fills with a friend's address.
		shadowOf(main).clickMenuItem(105);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog's fields are found by walking its view tree; the second is prefilled with the
		// server host, and the first takes the user name.
		List<EditText> fields = editTexts(dialog.getWindow().getDecorView());
		assertEquals(Prosody.HOST, fields.get(1).getText().toString());
		fields.get(0).setText("not valid");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click, which is what shows the toast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.add_friend_dialog_bad_address), ShadowToast.getTextOfLatestToast());

		// The test goes on using the dialog, fields and button it found on the first opening.
		shadowOf(main).clickMenuItem(105);
		fields.get(0).setText("jack");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(invitations.nextResult(5000));
		// Beyond the packet reaching the peer, the local contact must be marked as invited.
		waitFor(() -> main.dataSource.getContact(jid("jack")).sentInvite);
		jack.disconnect();
	}

	private static List<EditText> editTexts(View view) {
		List<EditText> found = new ArrayList<EditText>();
		// Depth-first in child order, so the field indices follow the order of the views in the
		// layout.
		if (view instanceof EditText) {
			found.add((EditText) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found;
	}

	@Test
	public void ownPresenceAndStatusAreSetFromThePanel() throws Exception {
		XMPPConnection liam = prosody.peer("liam");
		MainActivity main = startOnline("kate");
		// The own presence icon opens a list of choices; the peer's check below shows that item 1
		// sets do-not-disturb.
		main.findViewById(1003).performClick();
		AlertDialog presence = (AlertDialog) ShadowDialog.getLatestDialog();
		presence.getListView().performItemClick(null, 1, 1);
		// Checked from the friend's roster, so the change must have gone through the server.
		waitFor(() -> liam.getRoster().getPresence(jid("kate")).getMode() == Presence.Mode.dnd);
		// The panel icon must switch to the dnd drawable as well.
		waitFor(() -> shadowOf(((ImageView) main.findViewById(1003)).getDrawable()).getCreatedFromResId() == R.drawable.presence_dnd);

		// on a touch screen the list holds no focus; here it does until another view takes it
		main.findViewById(1002).requestFocus();
		// Clicking the status text reveals the editable field whose visibility is checked next.
		main.findViewById(1004).performClick();
		EditText status = main.findViewById(1005);
		assertEquals(View.VISIBLE, status.getVisibility());
		status.setText("In a meeting");
		// onEditorAction with IME_NULL submits the text as an enter key would, and the friend then
		// sees the new status.
		status.onEditorAction(EditorInfo.IME_NULL);
		waitFor(() -> "In a meeting".equals(liam.getRoster().getPresence(jid("kate")).getStatus()));
		waitFor(() -> "In a meeting".equals(((TextView) main.findViewById(1004)).getText().toString()));
		liam.disconnect();
	}

	@Test
	public void myPictureFromTheAlbumReachesFriends() throws Exception {
		MainActivity main = startOnline("ivan");
		// Menu item 107 offers picture sources; item 1 starts an ACTION_GET_CONTENT request, as
		// asserted below.
		shadowOf(main).clickMenuItem(107);
		AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
		choices.getListView().performItemClick(null, 1, 1);
		Intent album = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		// The picked image comes back as a 64 by 64 ARGB_8888 bitmap in the data extra.
		Intent picked = new Intent().putExtra("data", Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		shadowOf(main).receiveResult(album, Activity.RESULT_OK, picked);
		// the own panel shows the new picture, not the placeholder
		waitFor(() -> shadowOf(((ImageView) main.findViewById(1002)).getDrawable()).getCreatedFromResId() != R.drawable.avatar);

		XMPPConnection gina = prosody.peer("gina");
		// Another account reloads the vCard until it has an avatar, which shows that the upload
		// reached the server.
		waitFor(() -> {
			VCard vcard = new VCard();
			vcard.load(gina, jid("ivan"));
			return vcard.getAvatar() != null;
		});
		gina.disconnect();
	}

	@Test
	public void searchListsTheMatchingContacts() throws Exception {
		MainActivity main = startOnline("gina");
		// Both contacts must be loaded first, or the search could find nothing to match.
		waitFor(() -> main.dataSource.getContact(jid("hank")) != null && main.dataSource.getContact(jid("ivan")) != null);
		// onNewIntent is called directly with the search action; the upper-case query still
		// matches exactly one contact.
		main.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "HAN"));
		AlertDialog results = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter adapter = results.getListView().getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals(jid("hank"), ((Contact) adapter.getItem(0)).bareJid);
		// Choosing the result starts a chat with that contact's jid.
		results.getListView().performItemClick(null, 0, 0);
		assertEquals(jid("hank"), shadowOf(main).getNextStartedActivity().getStringExtra(ChatActivity.EXTRA_OTHER_JID));
	}

	@Test
	public void sampleActivityInvitesABuddy() throws Exception {
		XMPPConnection jack = prosody.peer("jack");
		PacketCollector invitations = jack.createPacketCollector(
				packet -> packet instanceof Presence && ((Presence) packet).getType() == Presence.Type.subscribe
						&& jid("noah").equals(StringUtils.parseBareAddress(packet.getFrom())));
		// Only the service is provided here; SampleActivity binds to it without any launcher.
		provideService(prosody.settings("noah"));
		// Waits on the service itself, since this test has no launcher data source.
		waitFor(() -> service.get().getConnectionMode() == XMPPConnectionMode.online);
		SampleActivity sample = start(SampleActivity.class, null);
		List<EditText> fields = editTexts(sample.getWindow().getDecorView());
		fields.get(0).setText(jid("jack"));
		// The invite button is taken as the second child of the field's parent.
		Button invite = (Button) ((ViewGroup) fields.get(0).getParent()).getChildAt(1);
		// The click is repeated inside waitFor until the toast reads Buddy invitation sent.
		waitFor(() -> {
			invite.performClick();
			return "Buddy invitation sent".equals(ShadowToast.getTextOfLatestToast());
		});
		assertNotNull(invitations.nextResult(5000));
		jack.disconnect();
	}
}
