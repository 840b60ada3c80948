/*
 * Exercises MobileOffice's menu and the screens it opens, some tests with the server from Backend
 * and some without it. The account test chains three activities the way the system would: each
 * started intent builds the next activity with Robolectric, and results go back with
 * receiveResult, from MobileOffice to Account to Password and back again. The call history test
 * installs PhoneCallLog as the call log provider, and the menu test first stores a configuration
 * through storeConfiguration.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.testsupport.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.ixmera.gen_i.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.testsupport.Backend;
import org.lansavel.testsupport.TestUtil;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.callcontrol.CallControlServer;

/** The account, call history and log screens, and MobileOffice's menu items. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndMenuTest {

	@After
	public void tearDown() {
		// Runs after every test, including those that never started the backend.
		Backend.stop();
	}

	@Test
	public void accountChangesThePasswordAndMobileOfficeSyncsWithIt() {
		CallControlServer server = Backend.start();
		// Read before any change, so the Password screen's starting value can be compared with it.
		String oldPassword = server.password(Backend.USER);
		MobileOffice office = Robolectric.buildActivity(MobileOffice.class).setup().get();
		TextView lastSync = office.findViewById(R.id.LastSyncTextView);
		// The first sync sets the Last Sync text, so the menu is only used once that sync has
		// finished.
		waitFor(() -> lastSync.getText().toString().startsWith("Last Sync "));

		// Menu item 4 opens Account for a result; its intent is kept to return that result later.
		shadowOf(office).clickMenuItem(4);
		Intent accountIntent = shadowOf(office).getNextStartedActivityForResult().intent;
		Account account = Robolectric.buildActivity(Account.class, accountIntent).setup().get();
		ListView rows = account.getListView();
		// Row 0 shows the user name in its text2 view.
		View userRow = rows.getAdapter().getView(0, null, rows);
		assertEquals(Backend.USER, ((TextView) userRow.findViewById(android.R.id.text2)).getText().toString());

		// Row 1 opens Password for a result, passing the current password in the extra pwd.
		rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
		Intent passwordIntent = shadowOf(account).getNextStartedActivityForResult().intent;
		assertEquals(oldPassword, passwordIntent.getStringExtra("pwd"));
		Password password = Robolectric.buildActivity(Password.class, passwordIntent).setup().get();
		EditText field = password.findViewById(R.id.password);
		field.setText("  ");
		field.requestFocus();
		// Blank input followed by back is refused: the screen stays open, shows the invalid
		// password alert and puts the old value back.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(password.isFinishing());
		assertEquals(password.getString(R.string.INVALID_PASSWORD),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(oldPassword, field.getText().toString());
		field.setText("n3wSecret");
		field.requestFocus();
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A valid entry followed by back puts the new value in the result's pwd extra.
		assertEquals("n3wSecret", shadowOf(password).getResultIntent().getStringExtra("pwd"));

		// Returning the result to Account stores the new password in ConfigInterface before
		// anything else happens.
		shadowOf(account).receiveResult(passwordIntent, Activity.RESULT_OK, shadowOf(password).getResultIntent());
		assertEquals("n3wSecret", ConfigInterface.getInstance().getCallControlPwd());
		account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent accountResult = shadowOf(account).getResultIntent();
		// Back on Account reports syncInProc as the string 1 to MobileOffice.
		assertEquals("1", accountResult.getStringExtra("syncInProc"));

		// the stand-in still knows the old password, so a sync made with the new one is refused
		long logins = server.received().stream().filter(d -> d.contains("LoginRequest")).count();
		// The login count taken above lets the wait below tell a new login from earlier ones.
		shadowOf(office).receiveResult(accountIntent, Activity.RESULT_OK, accountResult);
		// Both a new LoginRequest and the error message Error 4962 must appear.
		waitFor(() -> server.received().stream().filter(d -> d.contains("LoginRequest")).count() > logins
				&& "Error 4962".equals(ParserPBXSettings.getInstance().getErrMessage()));
	}

	@Test
	public void callHistoryListsTheCallLogAndReturnsTheChosenNumber() {
		// Registers PhoneCallLog under the call log authority, so the history screen's queries get
		// its rows.
		Robolectric.buildContentProvider(PhoneCallLog.class).create(CallLog.AUTHORITY);

		// the in-call menu starts it through its action
		Intent byAction = new Intent("com.belmevik.broadsoft.action.CallHistoryActivity");
		// The action string must resolve to CallHistoryActivity through the manifest's intent
		// filter.
		assertEquals(CallHistoryActivity.class.getName(), ApplicationContext.get().getPackageManager()
				.resolveActivity(byAction, 0).activityInfo.name);
		CallHistoryActivity history = Robolectric.buildActivity(CallHistoryActivity.class, byAction).setup().get();
		ListView list = history.findViewById(R.id.lvHistory);
		// Row 1 is the entry whose number is -1, shown as Unknown.
		View hidden = list.getAdapter().getView(1, null, list);
		assertEquals("Unknown", ((TextView) hidden.findViewById(R.id.txtPhoneNumber)).getText().toString());
		View bob = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) bob.findViewById(R.id.txtContactName)).getText().toString());

		// scrolled through, each row with a name shows it, whichever row its view served before
		Set<String> named = new HashSet<>();
		// Each step scrolls a third of the list's height, so rows leave the screen and their views
		// are reused for other rows.
		for (int step = 0; step < 20; step++, list.scrollListBy(list.getHeight() / 3)) {
			for (int i = 0; i < list.getChildCount(); i++) {
				// Column 1 of the cursor is the cached name; rows with an empty name are not
				// checked.
				String name = ((Cursor) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getString(1);
				TextView shown = list.getChildAt(i).findViewById(R.id.txtContactName);
				if (!name.isEmpty()) {
					assertEquals(View.VISIBLE, shown.getVisibility());
					assertEquals(name, shown.getText().toString());
					named.add(name);
				}
			}
		}
		// Nine names: Bob, plus Caller i for each i from 3 to 24 that is divisible by 3, which
		// gives 3, 6, 9, 12, 15, 18, 21 and 24, eight more.
		assertEquals(9, named.size());

		// a withheld number gives no number to call
		list.performItemClick(hidden, 1, 2);
		assertEquals("", shadowOf(history).getResultIntent()
				.getCharSequenceExtra(CallHistoryActivity.EXTRA_PHONE).toString());
		// Clicking Bob finishes the screen with RESULT_OK and that row's number.
		list.performItemClick(bob, 0, 1);
		assertTrue(history.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
		assertEquals("5550123", shadowOf(history).getResultIntent()
				.getCharSequenceExtra(CallHistoryActivity.EXTRA_PHONE).toString());
	}

	@Test
	public void logReaderShowsTheAppsLogAndMailsIt() throws Exception {
		// A distinct marker line lets the check find this test's entry in the shown log.
		MmxLog.d("AccountAndMenuTest: log marker 4711");
		ShadowLog.stream.flush(); // the host's log file is buffered
		LogReader reader = Robolectric.buildActivity(LogReader.class).setup().get();
		String shown = ((TextView) reader.findViewById(R.id.textView1)).getText().toString();
		// The marker must appear as a whole line, ending in a newline.
		assertTrue(shown.contains("AccountAndMenuTest: log marker 4711\n"));

		// Menu item 200 starts a mail with the log attached.
		shadowOf(reader).clickMenuItem(200);
		Intent mail = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is read from the file path in the stream Uri and must equal the shown
		// text exactly.
		String attached = new String(Files.readAllBytes(new File(attachment.getPath()).toPath()), StandardCharsets.UTF_8);
		assertEquals(shown, attached);
	}

	@Test
	public void mobileOfficeMenuItems() throws Exception {
		// Gives two support numbers with option 1 as default, plus the serial and the server
		// domain that the menu items build their URIs from.
		storeConfiguration("<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration customerNumber=\"1\" version=\"3\">"
				+ "<general><serial>4711000002</serial><enbl>1</enbl><mainMode>0</mainMode><diversionMode>OFF</diversionMode>"
				+ "<serDom>http://127.0.0.1:1</serDom></general><globalSettings><globalSupportNumbers>"
				+ "<globalSupportNumber option=\"1\" default=\"true\">5550999</globalSupportNumber>"
				+ "<globalSupportNumber option=\"2\" default=\"false\">5550998</globalSupportNumber>"
				+ "</globalSupportNumbers></globalSettings></configuration>");
		MobileOffice office = Robolectric.buildActivity(MobileOffice.class).setup().get();

		// Item 8 dials the default support number, not the option 2 one.
		assertEquals(Uri.parse("tel:5550999"), started(office, 8).getData());
		// Item 9 builds its URL from serDom, a fixed path, and the serial as DLID.
		assertEquals(Uri.parse("http://127.0.0.1:1/mobilepages/update.aspx?DLID=4711000002"), started(office, 9).getData());
		assertEquals(Uri.parse(office.getString(R.string.gen_i_help_page_url)), started(office, 6).getData());
		assertEquals(AdvancedSettings.class.getName(), started(office, 10).getComponent().getClassName());
		assertEquals(LogReader.class.getName(), started(office, 12).getComponent().getClassName());

		shadowOf(office).clickMenuItem(7);
		// Item 7's alert message must end in -1.3.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("-1.3"));
		// synchronize while the application is off
		shadowOf(office).clickMenuItem(11);
		AlertDialog off = ShadowAlertDialog.getLatestAlertDialog();
		// Item 11 answers with sync_app_off instead of syncing.
		assertEquals(office.getString(R.string.sync_app_off), shadowOf(off).getMessage().toString());
	}

	/** The phone's call log, newest first. */
	public static class PhoneCallLog extends TestUtil.FakeProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Rows are listed newest first: the dates fall from each row to the next.
			MatrixCursor calls = new MatrixCursor(new String[] { CallLog.Calls._ID, CallLog.Calls.CACHED_NAME,
					CallLog.Calls.NUMBER, CallLog.Calls.DATE });
			calls.addRow(new Object[] { 1, "Bob", "5550123", 1700000100000L });
			// An empty name with number -1 is the row the test expects to see shown as Unknown.
			calls.addRow(new Object[] { 2, "", "-1", 1700000000000L });
			for (int i = 3; i <= 24; i++) { // a long log: callers with and without names
				// For ids 3 to 24, every third row gets a name such as Caller 3 and the rest an
				// empty name; numbers are 55501 followed by i, e.g. 555013, and each date is the
				// base date minus i.
				calls.addRow(new Object[] { i, i % 3 == 0 ? "Caller " + i : "", "55501" + i, 1700000000000L - i });
			}
			return calls;
		}
	}

	private static Intent started(Activity activity, int menuItem) {
		// Clicks the item and returns the intent it started, failing with the item number if it
		// started nothing.
		shadowOf(activity).clickMenuItem(menuItem);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull("menu item " + menuItem + " started nothing", intent);
		return intent;
	}

	/** Behind activation: the configuration an activation would have stored. */
	private static void storeConfiguration(String xml) throws Exception {
		TestUtil.forget(ConfigInterface.class, StorageHandler.class, AppState.class);
		ConfigInterface config = ConfigInterface.getInstance();
		config.setDBConfiguration(xml);
		config.initConfig();
	}
}
