/*
 * Drives the in-call screen end to end. Each test starts a call-control server, sets the phone's
 * call state through the shadow TelephonyManager, and works McmScreen through its buttons, dialogs
 * and pickers. Checks look at the rows the screen lists, the messages the server received, the
 * notification, the activities started and the call log. Most steps cross threads, so each
 * expectation is polled with waitFor, which then runs what the app posted to the main looper.
 */
package com.belmevik.mcmscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.manager.BroadsoftConfiguration;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.StorageHandler;
import org.lansavel.testsupport.Backend;
import org.lansavel.testsupport.TestUtil;
import org.lansavel.util.ApplicationContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.callcontrol.CallControlServer;

/**
 * The in-call menu against the call-control stand-in: call monitoring, the call list, call actions,
 * number sources, quick actions and incoming calls. McmPhoneStateListener and
 * ConcreteMcmMonitoringListener keep, as in a process, the context of the test that first loads
 * them: this class names an instrumented package no other test names, so it gets a sandbox of its
 * own, and the monitoring test, which looks at that context's notification and started screens,
 * runs first.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@Config(instrumentedPackages = "greendroid")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class McmScreenTest {

    /**
     * The pop-up and the request to close the screen both use this action; only EXTRA_FINISH tells
     * them apart.
     */
    private static final String ACTION_MCM = "com.belmevik.broadsoft.action.MCM";
    private static final String EXTRA_FINISH = "org.lansavel.broadsoft.EXTRA_FINISH";

    private CallControlServer server;
    /**
     * Every screen a test opens is kept here, so tearDown can take each one through its lifecycle
     * to destruction.
     */
    private final List<ActivityController<McmScreen>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        server = Backend.start();
        // The provider is registered under both the current and the legacy contacts authority, so
        // a lookup through either one reaches the same book.
        Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
        Robolectric.setupContentProvider(PhoneBook.class, "contacts");
    }

    @After
    public void tearDown() {
        // Going idle ends monitoring. Waiting until the server drops the registration keeps it
        // from leaking into the next test, whose registration checks would otherwise pass at once.
        callState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> !server.isRegistered(Backend.USER, "CallClient"));
        for (ActivityController<McmScreen> screen : screens) {
            screen.pause().stop().destroy();
        }
        Backend.stop();
    }

    @Test
    public void a_offHookRegistersNotifiesAndPopsUpTheScreenWhichIdleCloses() throws Exception {
        // the mid-call menu opens by itself; the app then starts over the stored configuration
        StorageHandler.getInstance().updateField(StorageHandler.COLUMN_AUTO_POPUP, "1");
        // onCreate runs again so the startup initializers read the auto pop-up flag just stored;
        // idling the main looper runs what they posted.
        app().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitFor(() -> server.isRegistered(Backend.USER, "CallClient"));

        NotificationManager nm = (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
        // The ongoing notification, id 10, appears asynchronously once monitoring has started.
        waitFor(() -> shadowOf(nm).getNotification(10) != null);
        Notification ongoing = shadowOf(nm).getNotification(10);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(ACTION_MCM, shadowOf(ongoing.contentIntent).getSavedIntent().getAction());
        // required of apps that target Android 12 or later
        assertTrue(shadowOf(ongoing.contentIntent).isImmutable());

        // nextStarted skips other started activities until one with the screen's action appears;
        // that one is the auto pop-up, opened here as a real screen.
        Intent popUp = nextStarted(ACTION_MCM);
        McmScreen screen = open(popUp);
        dial(screen, "5550101");
        waitForRows(screen, "5550101 Active");

        // The finish request reaches the running screen: one instance (singleTask), onNewIntent.
        ActivityInfo info = app().getPackageManager().getActivityInfo(
                new ComponentName(app(), McmScreen.class), 0);
        // Robolectric only records the started finish intent, so the test delivers it to the first
        // controller with newIntent. The singleTask launch mode checked here is what makes that
        // the path on a device.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
        callState(TelephonyManager.CALL_STATE_IDLE);
        Intent finish = nextStarted(ACTION_MCM);
        assertTrue(finish.getBooleanExtra(EXTRA_FINISH, false));
        screens.get(0).newIntent(finish);
        // The finish extra closes the screen; monitoring then unregisters, and the notification is
        // removed.
        assertTrue(screen.isFinishing());
        waitFor(() -> !server.isRegistered(Backend.USER, "CallClient"));
        assertEquals(null, shadowOf(nm).getNotification(10));
    }

    @Test
    public void b_screenListsEachCallWithNameAndState() {
        McmScreen screen = openScreen();
        dial(screen, "5550101");
        dial(screen, "5550142");
        // a number of the phone's contacts shows the contact's name; the first call is held
        waitForRows(screen, "5550101 On hold", "Dana Active");
        // With two calls, the two-call actions pane replaces the single-call one.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.two_calls_actions).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.one_call_actions).getVisibility());
    }

    @Test
    public void c_callActionsAreSentAndTheirResultShown() {
        McmScreen screen = openScreen();
        dial(screen, "5550101");
        waitForRows(screen, "5550101 Active");
        // sent needs one received message that holds all the parts, so the dial request must carry
        // the number itself.
        assertTrue(sent("actionType=\"Dial\"", "5550101"));

        // The same hold button toggles: the first tap holds the call and the second resumes it.
        click(screen, R.id.one_call_actions, R.id.hold);
        waitForRows(screen, "5550101 On hold");
        click(screen, R.id.one_call_actions, R.id.hold);
        waitForRows(screen, "5550101 Active");

        dial(screen, "5550102");
        waitForRows(screen, "5550101 On hold", "5550102 Active");
        click(screen, R.id.two_calls_actions, R.id.swap);
        waitForRows(screen, "5550101 Active", "5550102 On hold");
        click(screen, R.id.two_calls_actions, R.id.conference);
        waitForRows(screen, "5550101 Conference", "5550102 Conference");
        // Pane 0 searches the whole window for end_call. Ending the conference clears the list and
        // leaves the server with no calls.
        click(screen, 0, R.id.end_call);
        waitForRows(screen);
        assertEquals(0, server.calls(Backend.USER).size());

        dial(screen, "5550103");
        dial(screen, "5550104");
        waitForRows(screen, "5550103 On hold", "5550104 Active");
        // Blind transfer between the held and the active call ends both rows on the screen and
        // sends an XferConsult action.
        click(screen, R.id.two_calls_actions, R.id.blind_transfer);
        waitForRows(screen);
        assertTrue(sent("actionType=\"XferConsult\""));
    }

    @Test
    public void d_numberSourcesGiveTheNumberToCallOrTransferTo() {
        McmScreen screen = openScreen();
        ShadowActivity shadow = shadowOf(screen);

        // group directory: a person with two numbers, the second one picked
        click(screen, R.id.one_call_actions, R.id.new_call);
        // Source index 0 opens the group directory picker, whose result carries a Person instead
        // of a number.
        chooseSource(0);
        ShadowActivity.IntentForResult group = shadow.getNextStartedActivityForResult();
        assertEquals(InCallMenuActivity.ACTION_GROUP_DIRECTORY, group.intent.getAction());
        Person person = new Person("Erin", "5550110");
        person.setMobile("5550111");
        shadow.receiveResult(group.intent, Activity.RESULT_OK,
                new Intent().putExtra(InCallMenuActivity.EXTRA_PERSON, person));
        // The person's numbers are then offered as a list; index 1 is the mobile set above, which
        // gets dialled.
        chooseSource(1);
        waitForRows(screen, "5550111 Active");

        // call history: the call is transferred to the picked number once confirmed
        click(screen, R.id.one_call_actions, R.id.transfer);
        // Index 2 is call history, which returns a plain number in EXTRA_PHONE.
        chooseSource(2);
        ShadowActivity.IntentForResult history = shadow.getNextStartedActivityForResult();
        assertEquals(InCallMenuActivity.ACTION_CALL_HISTORY, history.intent.getAction());
        shadow.receiveResult(history.intent, Activity.RESULT_OK,
                new Intent().putExtra(InCallMenuActivity.EXTRA_PHONE, "5550120"));
        // Idling shows the confirmation. The transfer is sent only after the positive button, as
        // XferCC to the picked number.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Transfer the call with 5550111 to 5550120?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(screen);
        assertTrue(sent("actionType=\"XferCC\"", "5550120"));

        // a second transfer asks about its own call and number
        dial(screen, "5550130");
        waitForRows(screen, "5550130 Active");
        click(screen, R.id.one_call_actions, R.id.transfer);
        chooseSource(2);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(InCallMenuActivity.EXTRA_PHONE, "5550121"));
        shadowOf(Looper.getMainLooper()).idle();
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message must name the new call and number, not those of the first transfer.
        assertEquals("Transfer the call with 5550130 to 5550121?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(screen);

        // phone contacts: the picked phone's number is dialled
        click(screen, R.id.one_call_actions, R.id.new_call);
        // Index 3 is the device's contacts. The returned data uri is read through PhoneBook, which
        // answers any /data/ path with its one entry.
        chooseSource(3);
        ShadowActivity.IntentForResult contacts = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contacts.intent.getAction());
        shadow.receiveResult(contacts.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/7")));
        waitForRows(screen, "Dana Active");

        // personal directory
        click(screen, R.id.one_call_actions, R.id.new_call);
        // Index 1 is the personal directory; only the started action is checked.
        chooseSource(1);
        assertEquals(InCallMenuActivity.ACTION_PERSONAL_DIRECTORY,
                shadow.getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void e_quickActionsHoldOrEndTheTappedCall() {
        McmScreen screen = openScreen();
        dial(screen, "5550101");
        dial(screen, "5550102");
        waitForRows(screen, "5550101 On hold", "5550102 Active");

        // quickActions taps row 1, the active call, whose bar starts with Hold; tapping Hold puts
        // that call on hold too.
        ViewGroup bar = quickActions(screen, 1);
        assertEquals("Hold", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(0).performClick();
        waitForRows(screen, "5550101 On hold", "5550102 On hold");

        // On the held row the first item reads Resume and the second ends the call, which leaves
        // one call on the server.
        bar = quickActions(screen, 0);
        assertEquals("Resume", ((TextView) bar.getChildAt(0)).getText().toString());
        bar.getChildAt(1).performClick();
        waitForRows(screen, "5550102 On hold");
        assertEquals(1, server.calls(Backend.USER).size());
    }

    @Test
    public void f_incomingCallIsAnsweredOrIgnoredAndLogged() {
        McmScreen screen = openScreen();
        ShadowContentResolver log = shadowOf(app().getContentResolver());

        // incomingCall returns the server's id for the new call, and the answer request must carry
        // that id as element text.
        String first = server.incomingCall(Backend.USER, "5550177");
        waitFor(() -> incomingDialog("5550177") != null);
        // A missed-type row is logged while the call rings, before any choice is made.
        assertEquals(CallLog.Calls.MISSED_TYPE, lastLogType(log));
        incomingDialog("5550177").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(screen, "5550177 Active");
        assertTrue(sent("actionType=\"Answer\"", ">" + first + "<"));
        assertEquals(CallLog.Calls.INCOMING_TYPE, lastLogType(log));
        // Answering logs an incoming-type row and issues one delete on the call log.
        assertEquals(1, log.getDeleteStatements().size());

        // the caller gives up before an answer: the dialog closes and the row stays missed
        String gone = server.incomingCall(Backend.USER, "5550199");
        waitFor(() -> incomingDialog("5550199") != null);
        Dialog ringing = incomingDialog("5550199");
        // The caller releases before any answer: the dialog closes and the last logged row stays
        // missed.
        server.remoteRelease(Backend.USER, gone);
        waitFor(() -> !ringing.isShowing());
        assertEquals(CallLog.Calls.MISSED_TYPE, lastLogType(log));

        // a second incoming call gets its own dialog and log row
        String second = server.incomingCall(Backend.USER, "5550188");
        waitFor(() -> incomingDialog("5550188") != null);
        assertEquals(CallLog.Calls.MISSED_TYPE, lastLogType(log));
        // The negative button rejects the call with a Release for its own id, and the server keeps
        // only the answered call.
        incomingDialog("5550188").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> server.calls(Backend.USER).size() == 1);
        assertTrue(sent("actionType=\"Release\"", ">" + second + "<"));
        // The rejected call's last row is still incoming type, and the delete count reaches two.
        assertEquals(CallLog.Calls.INCOMING_TYPE, lastLogType(log));
        assertEquals(2, log.getDeleteStatements().size());
        waitForRows(screen, "5550177 Active");
    }

    @Test
    public void g_callEndedWhileMonitoringStillRegistersIsUnregistered() {
        // Monitoring starts without the pop-up. The count of messages received so far lets the
        // wait below look only at newer ones.
        startMcm(false);
        int before = server.received().size();
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        // The call ends right after it starts, while registration may still be under way;
        // monitoring must still send an unregister request.
        callState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> server.received().stream().skip(before)
                .anyMatch(d -> d.contains("unRegisterRequest")));
        waitFor(() -> !server.isRegistered(Backend.USER, "CallClient"));
        // A new call registers again, which shows the early end left monitoring usable.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitFor(() -> server.isRegistered(Backend.USER, "CallClient"));
    }

    // ------------------------------------------------------------------------------------------

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** As SplashScreen and MobileOffice start call monitoring from the stored configuration. */
    private static void startMcm(boolean autoPopUp) {
        // The call-control port is stored as text and parsed here; a non-numeric value throws.
        ConfigInterface config = ConfigInterface.getInstance();
        BroadsoftManager.getManager().setMcmAutoPopUp(autoPopUp);
        BroadsoftManager.getManager().startMcm(ApplicationContext.get(),
                new BroadsoftConfiguration(config.getCallControlUser(), config.getCallControlPwd(),
                        config.getCallControlServer(), Integer.parseInt(config.getCallControlPort())),
                new Handler());
        // Idling runs anything startMcm posted to the main looper before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void callState(int state) {
        TelephonyManager telephony = (TelephonyManager) app().getSystemService(Application.TELEPHONY_SERVICE);
        // Setting the shadow's state notifies the app's phone-state listeners; idling runs what
        // the change posted to the main looper.
        shadowOf(telephony).setCallState(state);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private McmScreen openScreen() {
        startMcm(false);
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        waitFor(() -> server.isRegistered(Backend.USER, "CallClient"));
        // The screen is opened directly with its action instead of waiting for a pop-up, because
        // monitoring started without one.
        return open(new Intent(ACTION_MCM));
    }

    private McmScreen open(Intent intent) {
        // setup takes the activity through create, start and resume, so its views are ready.
        ActivityController<McmScreen> controller = Robolectric.buildActivity(McmScreen.class, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    private static Intent nextStarted(String action) {
        // A one-element array lets the lambda store its match. Each poll drains the
        // started-activity queue until a match is found, and intents with other actions are
        // consumed and lost.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(app()).getNextStartedActivity()) != null) {
                if (action.equals(i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A new call to the number typed on the keypad. */
    private void dial(McmScreen screen, String number) {
        // new_call sits in whichever actions pane is visible, and with two calls only the two-call
        // pane is visible.
        int pane = screen.findViewById(R.id.two_calls_actions).getVisibility() == View.VISIBLE
                ? R.id.two_calls_actions : R.id.one_call_actions;
        click(screen, pane, R.id.new_call);
        // Source 4 is the keypad: a dialog whose view is the number field.
        chooseSource(4);
        AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(keypad).getView()).setText(number);
        keypad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dial counts as done only when the server holds a call to that number.
        waitFor(() -> server.calls(Backend.USER).stream().anyMatch(c -> number.equals(c.remoteNumber)));
    }

    private static void chooseSource(int index) {
        // Idling before the click lets the source chooser become the latest dialog; idling after
        // it runs the choice.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(McmScreen screen, int pane, int id) {
        // Pane 0 means the whole window, for buttons outside both action panes.
        View parent = pane == 0 ? screen.getWindow().getDecorView() : screen.findViewById(pane);
        parent.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row and returns the quick action bar's items. */
    private static ViewGroup quickActions(McmScreen screen, int row) {
        ListView list = screen.findViewById(R.id.active_calls);
        // The clock moves 100 ms so that work posted with up to that delay has run and the row
        // views exist before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.performItemClick(list.getChildAt(row), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        // The bar is the latest pop-up window, and it must be showing, or the tap missed.
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    private static List<String> rows(McmScreen screen) {
        ListView list = screen.findViewById(R.id.active_calls);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built afresh from the adapter, so the check does not depend on layout. A
            // row reads as name then state, for example 5550101 On hold.
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.contact_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.contact_state)).getText());
        }
        return rows;
    }

    private static void waitForRows(McmScreen screen, String... expected) {
        // With no expected rows, it waits for an empty list.
        waitFor(() -> rows(screen).equals(Arrays.asList(expected)));
    }

    private AlertDialog incomingDialog(String caller) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing alert titled for that caller counts, so a closed or earlier dialog yields
        // null and keeps waitFor polling.
        return dialog instanceof AlertDialog && dialog.isShowing()
                && ("Incoming call from " + caller).equals(String.valueOf(shadowOf(dialog).getTitle()))
                ? (AlertDialog) dialog : null;
    }

    private static int lastLogType(ShadowContentResolver log) {
        List<ShadowContentResolver.InsertStatement> inserts = log.getInsertStatements();
        // The last insert decides the type; with nothing inserted, the lookup fails with an index
        // error.
        ContentValues last = inserts.get(inserts.size() - 1).getContentValues();
        return last.getAsInteger(CallLog.Calls.TYPE);
    }

    private boolean sent(String... parts) {
        // One message must contain every part; parts spread over different messages do not match.
        return server.received().stream().anyMatch(d -> Arrays.stream(parts).allMatch(d::contains));
    }

    /** Waits for the condition, then runs what the app posted meanwhile. */
    private static void waitFor(BooleanSupplier condition) {
        TestUtil.waitFor(condition);
        // Idling after the condition holds runs the callbacks the app's threads posted, so the
        // views match the server before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The phone's address book (a stand-in for the device's contacts provider): Dana, 5550142. */
    public static class PhoneBook extends TestUtil.FakeProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A phone lookup by 5550142, or any /data/ uri, gets one row; every other query gets
            // an empty cursor with the requested columns.
            if ("5550142".equals(uri.getLastPathSegment()) || uri.getPath().startsWith("/data/")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Columns whose names contain "name" get the contact name and all others get
                    // the number, which serves both the phone lookup and the phone data
                    // projections.
                    row[i] = projection[i].contains("name") ? "Dana" : "5550142";
                }
                cursor.addRow(row);
            }
            return cursor;
        }
    }
}
