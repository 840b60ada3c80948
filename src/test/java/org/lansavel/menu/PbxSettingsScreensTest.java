/*
 * Drives the PBX settings screens under Robolectric against a backend started before and stopped
 * after each test. Each test opens MobileOffice as Login does after the first sync, clicks rows to
 * start child screens for a result, and edits them. Pressing back sends the change. The test then
 * checks the server's stored setting, the app's PbxSettings copy, and what the parent shows once
 * the child's result is handed back. The helpers idle the main looper after each UI step so queued
 * work runs before the next assertion; waitFor covers work that ends off the main thread.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.lansavel.testsupport.TestUtil.chooseMode;
import static org.lansavel.testsupport.TestUtil.clear;
import static org.lansavel.testsupport.TestUtil.latestMessage;
import static org.lansavel.testsupport.TestUtil.text;
import static org.lansavel.testsupport.TestUtil.waitFor;
import static org.lansavel.testsupport.TestUtil.watchesCalls;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.ixmera.gen_i.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.BSRequestBuilder;
import org.lansavel.broadsoft.ParserPBXSettings;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.McmManager;
import org.lansavel.db.ConfigInterface;
import org.lansavel.phoneListener.AddEditContact;
import org.lansavel.testsupport.Backend;
import org.lansavel.util.AlarmManagerUtil;
import org.lansavel.util.ApplicationContext;
import org.lansavel.util.Utils;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.callcontrol.CallControlServer;

/**
 * The PBX settings screens, each started from MobileOffice behind activation and login, changed on the
 * screen and sent through the app's managers to the call-control stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PbxSettingsScreensTest {
    /**
     * Account the backend serves: server settings are read and written under this name, and
     * MobileOffice shows it in its login line.
     */
    private static final String USER = Backend.USER;

    /**
     * Used to seed settings before a screen reads them and to read back what a screen sent.
     */
    private CallControlServer server;
    /**
     * The screen every test starts from; openSettings and syncIcon read it.
     */
    private MobileOffice office;

    @Before
    public void setUp() {
        server = Backend.start();
        // as Login opens it after the first sync: MobileOffice then starts the mid-call menu monitor
        Intent afterLogin = new Intent(ApplicationContext.get(), MobileOffice.class).putExtra(Login.SYNCHRONIZED, true);
        // setup() runs the activity through resume so its views exist before any click.
        office = Robolectric.buildActivity(MobileOffice.class, afterLogin).setup().get();
        // Tests start only once the screen shows a finished sync and no manager request is still
        // running, so they never race the work begun on opening.
        waitFor(() -> text(office, R.id.LastSyncTextView).startsWith("Last Sync ")
                && !BroadsoftManager.getManager().isExecuting());
    }

    @After
    public void tearDown() {
        // @After runs after failing tests too, so the server does not outlive its test.
        Backend.stop();
    }

    @Test
    public void mobileOfficeShowsStatusSwitchesModeAndSynchronizes() {
        assertEquals("Logged in as " + USER, text(office, R.id.LoginTextView));
        // Icons are compared by the drawable resource they were created from; the on icon goes
        // with the app mode being on.
        assertEquals(R.drawable.btn_check_buttonless_on, syncIcon());

        // The flag is changed on the server alone; the next steps check that clicking menu item 11
        // brings it into ParserPBXSettings and PbxSettings.
        server.setSetting(USER, "DoNotDisturb.isActive", "true");
        shadowOf(office).clickMenuItem(11);
        // That update completes off the main thread, so the test polls instead of asserting at
        // once.
        waitFor(() -> ParserPBXSettings.getInstance().isMDndActive());
        assertTrue(PbxSettings.getDoNotDisturb().isActive());

        assertTrue(watchesCalls());
        // Mode choice 1 turns the app off: the call watcher stops, the stored main mode becomes
        // false, and the screen switches to its turned-off text and off icon.
        chooseMode(office, 1);
        assertFalse(watchesCalls());
        assertFalse(ConfigInterface.getInstance().getGeneralMainMode());
        assertEquals("Off", text(office, R.id.ApplicationModeStateTextView));
        assertEquals(office.getString(R.string.turned_off), text(office, R.id.LoginTextView));
        assertEquals(R.drawable.btn_check_buttonless_off, syncIcon());
        // With the app off, the same menu item only yields the sync_app_off message.
        shadowOf(office).clickMenuItem(11);
        assertEquals(office.getString(R.string.sync_app_off), latestMessage());

        // Choice 0 turns it back on; the app registers AttendantConsole on the server again, and
        // the test waits for that and for the manager to go idle before checking the login line.
        chooseMode(office, 0);
        assertTrue(ConfigInterface.getInstance().getGeneralMainMode());
        waitFor(() -> server.isRegistered(USER, "AttendantConsole") && !BroadsoftManager.getManager().isExecuting());
        assertEquals("Logged in as " + USER, text(office, R.id.LoginTextView));
        assertTrue(watchesCalls());

        chooseMode(office, 1);
        // Turning off again unregisters it asynchronously, hence the wait.
        waitFor(() -> !server.isRegistered(USER, "AttendantConsole"));
    }

    @Test
    public void doNotDisturbChangeIsStoredAndShownOnTheSettingsScreen() {
        MobileOfficeSettings settings = openSettings();
        // Starting values come from the server's settings: do-not-disturb off, simultaneous ring
        // on.
        assertEquals("Off", text(settings, R.id.DoNotDisturbStateTextView));
        assertEquals("On", text(settings, R.id.SimultaneousRingStateTextView));

        // click returns the intent MobileOfficeSettings started for a result; building
        // DoNotDisturb from it stands in for the system launching it.
        Intent started = click(settings, R.id.DoNotDisturb);
        DoNotDisturb dnd = Robolectric.buildActivity(DoNotDisturb.class, started).setup().get();
        ListView list = dnd.getListView();
        assertFalse(list.isItemChecked(0));
        // Row 0 is the active flag, unchecked at first; checking it and pressing back sends the
        // change, and the screen finishes only after that, so waiting on isFinishing also waits
        // for the request.
        clickRow(list, 0);
        back(dnd);
        waitFor(dnd::isFinishing);

        assertEquals("true", server.setting(USER, "DoNotDisturb.isActive"));
        // ringSplash must stay false, since only row 0 was touched.
        assertEquals("false", server.setting(USER, "DoNotDisturb.ringSplash"));
        // The parent updates its state line only after the child's result code and intent are
        // delivered to it.
        returnResult(settings, started, dnd);
        assertEquals("On", text(settings, R.id.DoNotDisturbStateTextView));
        assertTrue(PbxSettings.getDoNotDisturb().isActive());
    }

    @Test
    public void simultaneousRingNumbersAreEditedThroughAddEditContact() {
        MobileOfficeSettings settings = openSettings();
        Intent started = click(settings, R.id.SimultaneousRing);
        SimultaneousRinging simRing = Robolectric.buildActivity(SimultaneousRinging.class, started).setup().get();
        ListView list = simRing.getListView();
        // The list starts with four rows.
        assertEquals(4, list.getAdapter().getCount());

        // a number the app takes but the stand-in refuses: the change fails and the screen stays
        clickRow(list, 2);
        // The dash lets the number through the app, but the server refuses it: back shows
        // sync_failed and the screen stays open.
        enterNumber(simRing, "555-0303");
        back(simRing);
        waitFor(() -> simRing.getString(R.string.sync_failed).equals(latestMessage()));
        assertFalse(simRing.isFinishing());
        // The server keeps its earlier single number, so the refused list was not stored.
        assertEquals("5550301", server.setting(USER, "SimultaneousRingPersonal.simRingPhoneNumber"));

        clickRow(list, 4);
        // Row 4 opens a choice dialog; item 0 leads to AddEditContact, where the second number is
        // typed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        enterNumber(simRing, "5550302");
        // Row 1 sets the incoming-calls rule that the server later holds as "Do not Ring if on a
        // Call".
        clickRow(list, 1);
        back(simRing);
        waitFor(simRing::isFinishing);

        // The server ends with two numbers joined by a comma, 5550301 and 5550302; the refused
        // 555-0303 is not among them.
        assertEquals("5550301,5550302", server.setting(USER, "SimultaneousRingPersonal.simRingPhoneNumber"));
        assertEquals("Do not Ring if on a Call", server.setting(USER, "SimultaneousRingPersonal.incomingCalls"));
        assertEquals("true", server.setting(USER, "SimultaneousRingPersonal.isActive"));
        returnResult(settings, started, simRing);
        assertEquals("On", text(settings, R.id.SimultaneousRingStateTextView));
    }

    @Test
    public void callForwardingAlwaysAndNoAnswerAreStored() {
        CallForward forward = open(openSettings(), R.id.CallForward, CallForward.class);
        assertEquals("Off", text(forward, R.id.CallForwardAlwaysStateTextView));
        assertEquals("On", text(forward, R.id.CallForwardBusyStateTextView));

        Intent started = click(forward, R.id.CallForwardAlways);
        CallForwardAlways always = Robolectric.buildActivity(CallForwardAlways.class, started).setup().get();
        // The stored forward number is shown although forwarding is off.
        assertEquals("5550999", text(always, R.id.ForwardingNumberEditText));
        always.findViewById(R.id.CallForward).performClick();
        // Item 0 of the CallForward dialog turns forwarding on, as the server's isActive becoming
        // true shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) always.findViewById(R.id.ForwardingNumberEditText)).setText("5550777");
        back(always);
        waitFor(always::isFinishing);
        assertEquals("true", server.setting(USER, "CallForwardingAlways.isActive"));
        assertEquals("5550777", server.setting(USER, "CallForwardingAlways.forwardToPhoneNumber"));
        returnResult(forward, started, always);
        assertEquals("On", text(forward, R.id.CallForwardAlwaysStateTextView));

        CallForwardNoAnswer noAnswer = open(forward, R.id.CallForwardNoAnswer, CallForwardNoAnswer.class);
        assertEquals("3", text(noAnswer, R.id.NumOfRingsToVoiceMailStateTextView));
        noAnswer.findViewById(R.id.NumOfRingsToVoiceMail).performClick();
        // Dialog items count rings from one: item 4 gives 5, which the server holds after the
        // save.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        // with the rings changed, the number still takes the screen's checks
        EditText number = noAnswer.findViewById(R.id.ForwardingNumberEditText);
        String stored = number.getText().toString();
        // "55a" fails the screen's own number check: the message appears at once, with no wait,
        // and the screen stays open.
        number.setText("55a");
        back(noAnswer);
        assertEquals(noAnswer.getString(R.string.FAILED_SAVE_NUMBER_MSG), latestMessage());
        assertFalse(noAnswer.isFinishing());
        // With the stored number restored, back saves, and the rings choice made before the failed
        // attempt is still sent.
        number.setText(stored);
        back(noAnswer);
        waitFor(noAnswer::isFinishing);
        assertEquals("5", server.setting(USER, "CallForwardingNoAnswer.numberOfRings"));
    }

    @Test
    public void numberRefusedByTheServerShowsWrongNumber() {
        CallForward forward = open(openSettings(), R.id.CallForward, CallForward.class);
        CallForwardBusy busy = open(forward, R.id.CallForwardBusy, CallForwardBusy.class);
        EditText number = busy.findViewById(R.id.ForwardingNumberEditText);
        // The busy screen shows the server's stored number.
        assertEquals("5550102", number.getText().toString());

        // This number passes the screen but the server refuses it; this screen reports
        // wrong_number, unlike the sync_failed of simultaneous ring, and the server keeps 5550102.
        number.setText("555-0777");
        back(busy);
        waitFor(() -> busy.getString(R.string.wrong_number).equals(latestMessage()));
        assertFalse(busy.isFinishing());
        assertEquals("5550102", server.setting(USER, "CallForwardingBusy.forwardToPhoneNumber"));

        number.setText("5550777");
        back(busy);
        waitFor(busy::isFinishing);
        assertEquals("5550777", server.setting(USER, "CallForwardingBusy.forwardToPhoneNumber"));
        // A successful save also updates the app's local PbxSettings copy.
        assertEquals("5550777", PbxSettings.getCallForwardingBusy().forwardToPhoneNumber());
    }

    @Test
    public void voiceMailRowsAndRingsAreStored() {
        VoiceMail voiceMail = open(openSettings(), R.id.VoiceMail, VoiceMail.class);
        // Starting values: all calls to voice mail No, busy Yes, 4 rings.
        assertEquals("No", text(voiceMail, R.id.AllToVoiceMailStateTextView));
        assertEquals("Yes", text(voiceMail, R.id.BusyToVoiceMailStateTextView));
        assertEquals("4", text(voiceMail, R.id.NumOfRingsToVoiceMailStateTextView));

        voiceMail.findViewById(R.id.AllToVoiceMail).performClick();
        // For the yes/no rows item 0 means Yes and item 1 No, as the server's stored booleans
        // show; for rings, item 5 gives 6.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        voiceMail.findViewById(R.id.BusyToVoiceMail).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        voiceMail.findViewById(R.id.NumOfRingsToVoiceMail).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        // The state line changes before anything is sent; the single back then sends all three
        // settings.
        assertEquals("6", text(voiceMail, R.id.NumOfRingsToVoiceMailStateTextView));
        back(voiceMail);
        waitFor(voiceMail::isFinishing);

        assertEquals("true", server.setting(USER, "ThirdPartyVoiceMailSupport.alwaysRedirectToVoiceMail"));
        assertEquals("false", server.setting(USER, "ThirdPartyVoiceMailSupport.busyRedirectToVoiceMail"));
        assertEquals("6", server.setting(USER, "ThirdPartyVoiceMailSupport.noAnswerNumberOfRings"));
    }

    @Test
    public void everyBitOfTheMaskGivesARequestAndEqualRequestsHashAlike() {
        // fromMask builds one request per set bit: two flags ORed together give two requests.
        assertEquals(2, ParserPBXSettings.getInstance().fromMask(BSRequestBuilder.USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST
                | BSRequestBuilder.USER_DO_NOT_DISTURB_MODIFY_REQUEST).size());
        // a disabled simultaneous ring without a number list equals one with an empty list, in a hash set too
        Set<SimultaneousRingPersonal> sent = new HashSet<>(Arrays.asList(SimultaneousRingPersonal.newDisable(false)));
        // HashSet.contains goes through hashCode and then equals, so both must treat a missing
        // list and an empty list alike.
        assertTrue(sent.contains(new SimultaneousRingPersonal(false, false, new ArrayList<String>())));
    }

    @Test
    public void midCallMenuChoiceIsStoredAndHandedToTheManager() {
        // Opened directly rather than from MobileOffice; setupActivity runs it through resume.
        AdvancedSettings advanced = Robolectric.setupActivity(AdvancedSettings.class);
        assertEquals(advanced.getString(R.string.manual_launch), text(advanced, R.id.MidCallMenuStateTextView));
        advanced.findViewById(R.id.MidCallMenu).performClick();
        // Item 1 switches to auto launch: the screen's text, the stored value 1 and McmManager's
        // flag all change.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals(advanced.getString(R.string.auto_launch), text(advanced, R.id.MidCallMenuStateTextView));
        assertEquals(1, ConfigInterface.getInstance().getAutoPopUp());
        assertTrue(McmManager.getManager().isMcmAutoPopUp());
    }

    @Test
    public void backgroundSyncWithTheServerStoppedKeepsTheLastSync() throws Exception {
        clear(AlarmManagerUtil.class, "sInstance");
        // the app started over the stored configuration sets the sync alarms
        RuntimeEnvironment.getApplication().onCreate();
        // A marker value: a successful sync would overwrite it, so finding it at the end shows the
        // failed sync left it alone.
        AppState.getInstance().setLastSyncDateTime("before");
        // The server stops before the alarm fires, so the sync cannot reach it.
        Backend.stop();
        AlarmManager alarms = (AlarmManager) ApplicationContext.get().getSystemService(Context.ALARM_SERVICE);
        ScheduledAlarm sync = null;
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // The sync alarm is picked by its 30-minute repeat interval.
            if (alarm.getIntervalMs() == 30 * Utils.MINUTE) {
                sync = alarm;
            }
        }
        // Sending the alarm's PendingIntent delivers its broadcast, and idling the main looper
        // runs the receiver.
        sync.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // the 30-minute sync runs on a thread of its own while the app is in the foreground
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("doIfOnForeground")) {
                // Joining each thread with that name waits for the sync to end before the state is
                // checked.
                t.join();
            }
        }
        waitFor(() -> !BroadsoftManager.getManager().isExecuting());
        assertEquals("before", AppState.getInstance().getLastSyncDateTime());
    }

    private MobileOfficeSettings openSettings() {
        return open(office, R.id.MOSettings, MobileOfficeSettings.class);
    }

    /**
     * Clicks a row on the parent and builds the screen the click started for a result, running it
     * through resume.
     */
    private static <T extends Activity> T open(Activity from, int row, Class<T> screen) {
        return Robolectric.buildActivity(screen, click(from, row)).setup().get();
    }

    /** Clicks a row and returns the screen it started for a result. */
    private static Intent click(Activity from, int row) {
        from.findViewById(row).performClick();
        // Each call takes the next recorded start, so repeated clicks each see their own intent.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        return started.intent;
    }

    private static void clickRow(ListView list, int position) {
        // performItemClick needs a row view, so one is built from the adapter for that position;
        // the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types a number into the AddEditContact that the list screen started, and hands its result back. */
    private static void enterNumber(SimultaneousRinging simRing, String number) {
        ShadowActivity.IntentForResult started = shadowOf(simRing).getNextStartedActivityForResult();
        AddEditContact edit = Robolectric.buildActivity(AddEditContact.class, started.intent).setup().get();
        // entry1 is hidden on this screen, so only entry2 takes the number.
        assertEquals(View.GONE, edit.findViewById(R.id.entry1).getVisibility());
        ((EditText) edit.findViewById(R.id.entry2)).setText(number);
        back(edit);
        // Back finishes AddEditContact at once; its result is then delivered to the list screen.
        assertTrue(edit.isFinishing());
        returnResult(simRing, started.intent, edit);
    }

    private static void returnResult(Activity to, Intent started, Activity from) {
        // Delivers the child's recorded result code and intent to the parent, as the system does
        // after the child finishes.
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(Activity activity) {
        // Calls onKeyDown directly with a back press, which these screens treat as save and close;
        // idling lets the work it queues start.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int syncIcon() {
        // Compares the sync icon by the resource id its drawable was created from, which is how
        // this test tells the on and off icons apart.
        return shadowOf(((ImageView) office.findViewById(R.id.SyncImageView)).getDrawable()).getCreatedFromResId();
    }
}
