/*
 * Checks how Caller handles outgoing calls. Each test first stores an XML configuration with a
 * diversion mode, prompt mode and serial. It then sends the ordered NEW_OUTGOING_CALL broadcast
 * and reads back the number Caller leaves to dial; null means Caller took the call over. The
 * outcome shows in the next activity started on the application: the choice menu, a direct dial, a
 * progress screen or an access-number dial. HTTP modes go to a ProviderServer whose
 * HttpCallHandler records each request, and awaitStatus with await keeps the test in step with
 * HttpCallManager's answers.
 */
package org.lansavel.phoneListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Contacts.People;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;
import java.util.Observer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.db.ConfigInterface;
import org.lansavel.db.MMXDbAdapter;
import org.lansavel.db.StorageHandler;
import org.lansavel.menu.AppState;
import org.lansavel.testsupport.TestUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import stubs.provider.HttpCallHandler;
import stubs.provider.ProviderServer;

/**
 * Outgoing calls as the ordered NEW_OUTGOING_CALL broadcast brings them to Caller, with the
 * configuration an activation would have stored. The provider's HTTP call server is the stand-in
 * on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerTest {

    /**
     * Serial the handler knows; a configuration with another serial makes HTTP calls fail.
     */
    private static final String SERIAL = "DL-4711";
    /**
     * Access number for call-through; dial strings are checked to start with it.
     */
    private static final String ACCESS = "18005550100";
    /**
     * Support number in the configuration; dialling it passes untouched.
     */
    private static final String SUPPORT = "18005550199";
    /**
     * Begins with 00, which the rule set replaces with +, so dial strings and requests carry
     * +493012345678.
     */
    private static final String NUMBER = "00493012345678";

    /**
     * Shared by all tests: started once on port 0, letting the system pick a free port, and
     * stopped after the class.
     */
    private static ProviderServer server;
    /**
     * Records every request; received() and placedCall are read to check what Caller sent.
     */
    private static HttpCallHandler calls;

    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        calls = new HttpCallHandler().addAccount(SERIAL);
        server = ProviderServer.start(0);
        server.handle(HttpCallHandler.PATH, calls);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new test is a new process: singletons an earlier test built are dropped.
        TestUtil.forget(ConfigInterface.class, StorageHandler.class, AppState.class, CallListener.class);
        // Caller's mode is set through a static setter, so a mode left by an earlier test would
        // carry over; each test starts from MODE_LISTENNING.
        Caller.setMode(Caller.DivertMode.MODE_LISTENNING);
        // The phone's contacts and call log know no one.
        shadowOf(app.getContentResolver()).setCursor(new BaseCursor() {
            public boolean moveToFirst() { return false; }
            public int getCount() { return 0; }
            public void close() {}
        });
    }

    private void configure(String diversionMode, int promptMode, String serial) {
        // serDom points HTTP calls at the test server. The rule set catches numbers of at least 7
        // digits starting with 00 and swaps that prefix for +, so 0012345 becomes +12345.
        String xml = "<configuration customerNumber=\"100\" version=\"1\"><general>"
                + "<providerName>Lansavel Test</providerName><mainMode>1</mainMode><enbl>1</enbl>"
                + "<serial>" + serial + "</serial>"
                + "<serDom>" + server.url() + "</serDom>"
                + "<homeLocationCode>310</homeLocationCode>"
                + "<diversionMode>" + diversionMode + "</diversionMode><promptMode>" + promptMode + "</promptMode>"
                + "<divertLocalCallsHome>true</divertLocalCallsHome><divertLocalCallsOutOfHome>true</divertLocalCallsOutOfHome>"
                + "<globalRuleSetOption>1</globalRuleSetOption><globalCTAccessNumberOption>1</globalCTAccessNumberOption>"
                + "<globalCTPatternOption>1</globalCTPatternOption><VOIPAutoConnectEn>0</VOIPAutoConnectEn>"
                + "<cliPrefixes><GSM_HIDE>#31#</GSM_HIDE><GSM_SHOW>*31#</GSM_SHOW>"
                + "<CDMA_HIDE>#31#</CDMA_HIDE><CDMA_SHOW>*31#</CDMA_SHOW></cliPrefixes>"
                + "</general><globalSettings>"
                + "<globalSupportNumbers><globalSupportNumber option=\"1\" default=\"true\">" + SUPPORT + "</globalSupportNumber></globalSupportNumbers>"
                + "<globalCTAccessNumbers><globalCTAccessNumber option=\"1\" default=\"true\">" + ACCESS + "</globalCTAccessNumber></globalCTAccessNumbers>"
                + "<globalCTPatternIDs><globalCTPatternID option=\"1\">1</globalCTPatternID></globalCTPatternIDs>"
                + "<globalRuleSetID option=\"1\">1</globalRuleSetID>"
                + "</globalSettings><patterns><pattern id=\"1\">D#</pattern></patterns>"
                + "<ruleSets><ruleSet id=\"1\"><minNumberLenToCatch>7</minNumberLenToCatch>"
                + "<catchPrefix><value>00</value><replaceWith>+</replaceWith></catchPrefix></ruleSet></ruleSets>"
                + "<locations></locations></configuration>";
        // The XML is stored first, then initConfig loads it; tests call configure again mid-test
        // to switch mode.
        ConfigInterface config = ConfigInterface.getInstance();
        config.setDBConfiguration(xml);
        config.initConfig();
    }

    /**
     * Sends the ordered broadcast the dialer sends and returns the number left to dial (null:
     * none), as Caller's result holds it (Robolectric calls no final receiver after an abort).
     */
    private String dial(String number) {
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
        intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // Caller is the first receiver registered for this action; keeping it lets the result be
        // read from its own pending result.
        BroadcastReceiver caller = shadowOf(app).getReceiversForIntent(intent).get(0);
        // The initial result data is the number itself, so a receiver that neither changes it nor
        // aborts leaves the number as the result.
        app.sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(caller).getOriginalPendingResult().getResultData();
    }

    private Intent nextStarted() {
        // Returns null when nothing was started, which tests use to show that a call passed
        // untouched.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The server answers 2 s after a request at the earliest; a first progress screen in this JVM
     * takes about that long to build, so one is built and closed before the call.
     */
    private void warmUpProgressScreen() {
        Robolectric.buildActivity(ProgressBar.class).setup().pause();
    }

    private CountDownLatch awaitStatus() {
        // A one-shot observer: it removes itself on the first update, so each latch counts only
        // the next status. Register it before dialling so a fast answer is not missed.
        final CountDownLatch latch = new CountDownLatch(1);
        HttpCallManager.getInstance().addObserver(new Observer() {
            public void update(java.util.Observable o, Object data) {
                o.deleteObserver(this);
                latch.countDown();
            }
        });
        return latch;
    }

    private void await(CountDownLatch latch) throws InterruptedException {
        // Waits at most 10 seconds, then idles the main looper so UI work posted with the answer
        // runs before the checks.
        assertTrue("no answer from the HTTP call server", latch.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String item(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    @Test
    public void promptModeOffersCallViaAndDirectCallsThatRedialAsChosen() {
        // Prompt mode 1 makes Caller abort the call and open CallByCallMenu instead of dialling.
        configure("Callthrough", 1, SERIAL);

        assertNull(dial(NUMBER));
        Intent menu = nextStarted();
        assertEquals(CallByCallMenu.class.getName(), menu.getComponent().getClassName());
        CallByCallMenu activity = Robolectric.buildActivity(CallByCallMenu.class, menu).setup().get();
        ListView list = activity.getListView();
        assertEquals("Call via Lansavel Test", item(list, 0));
        assertEquals("Call directly (hide my number)", item(list, 1));
        assertEquals("Call directly (show my number)", item(list, 2));

        // Direct call hiding the caller ID: the prefixed number is dialled and passes untouched.
        shadowOf(list).performItemClick(1);
        // Dial data is URL-encoded, %23 being '#', so this is #31# in front of the number.
        assertEquals("tel:%2331%23" + NUMBER, shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("#31#" + NUMBER, dial("#31#" + NUMBER));
        assertNull(nextStarted());

        // The menu's permission covered that re-dial only: the next call is prompted again.
        assertNull(dial("00441234567890"));
        menu = nextStarted();
        assertEquals(CallByCallMenu.class.getName(), menu.getComponent().getClassName());

        // Call via the provider: the number is re-dialled and then goes through the access number.
        activity = Robolectric.buildActivity(CallByCallMenu.class, menu).setup().get();
        shadowOf(activity.getListView()).performItemClick(0);
        // Row 0 re-dials the plain number, and Caller then routes it through the access number
        // without asking.
        assertEquals("tel:00441234567890", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(dial("00441234567890"));
        String ct = nextStarted().getDataString();
        assertTrue(ct, ct.startsWith("tel:" + ACCESS) && ct.contains("441234567890"));
    }

    @Test
    public void callThroughDialsAccessNumberWithDtmfAndCleansUpAfterTheCall() {
        // Prompt mode 0 diverts at once, with no menu.
        configure("Callthrough", 0, SERIAL);
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());

        assertNull(dial(NUMBER));
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        String data = call.getDataString();
        // %2C is ',' and %23 is '#': the access number, a comma, then the number with 00 turned
        // into +, ended by #.
        assertTrue(data, data.startsWith("tel:" + ACCESS + "%2C") && data.contains("+493012345678%23"));

        // A temporary contact names the access string, and the log shows the number dialled.
        ContentValues contact = null, logged = null;
        // Only the last insert for each URI is kept.
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            if (insert.getUri().equals(People.CONTENT_URI))
                contact = insert.getContentValues();
            if (insert.getUri().equals(CallLog.Calls.CONTENT_URI))
                logged = insert.getContentValues();
        }
        assertEquals(app.getString(org.lansavel.R.string.app_name), contact.getAsString(People.NAME));
        assertEquals(NUMBER, logged.getAsString(CallLog.Calls.NUMBER));
        // The log entry has duration 0.
        assertEquals(0, (int) logged.getAsInteger(CallLog.Calls.DURATION));

        // The call starts and ends: the contact is removed, then the access-number rows.
        int deletedBefore = resolver.getDeletedUris().size();
        // Call states are fed straight to the CallListener singleton; OFFHOOK then IDLE make one
        // whole call.
        CallListener.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, "");
        CallListener.getInstance().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "");
        // The first deletion after the call is a single contact row, a URI directly under
        // People.CONTENT_URI.
        assertTrue(resolver.getDeletedUris().get(deletedBefore).toString().startsWith(People.CONTENT_URI + "/"));
        // Two seconds of looper time let the delayed call-log delete run; its argument wraps the
        // access number in %, a pattern matching any number that contains it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ShadowContentResolver.DeleteStatement last =
                resolver.getDeleteStatements().get(resolver.getDeleteStatements().size() - 1);
        assertEquals(CallLog.Calls.CONTENT_URI, last.getUri());
        assertEquals("%" + ACCESS + "%", last.getSelectionArgs()[0]);
    }

    @Test
    public void httpCallBackAndCallThroughGoThroughTheProvidersServer() throws Exception {
        // Call-back: the server will call the phone back, so the progress screen closes.
        configure("HttpCB", 0, SERIAL);
        // Must run before the call so the progress screen is built before the server's answer.
        warmUpProgressScreen();
        CountDownLatch answered = awaitStatus();
        assertNull(dial(NUMBER));
        Intent progress = nextStarted();
        assertEquals(ProgressBar.class.getName(), progress.getComponent().getClassName());
        assertEquals(ProgressBar.PROGRESS_CB, progress.getIntExtra(ProgressBar.EXTRA_DIALOG_TYPE, -1));
        ProgressBar screen = Robolectric.buildActivity(ProgressBar.class, progress).setup().get();
        await(answered);
        assertTrue(screen.isFinishing());
        // The last request carries the serial as DLID, type CB, and the destination with + instead
        // of 00.
        Map<String, String> request = calls.received().get(calls.received().size() - 1);
        assertEquals(SERIAL, request.get("DLID"));
        assertEquals("CB", request.get("type"));
        assertEquals("+493012345678", request.get("dest"));

        // Call-through: the server takes the destination and the phone dials its access number.
        configure("HttpCT", 0, SERIAL);
        answered = awaitStatus();
        assertNull(dial(NUMBER));
        progress = nextStarted();
        assertEquals(ProgressBar.PROGRESS_CT, progress.getIntExtra(ProgressBar.EXTRA_DIALOG_TYPE, -1));
        ActivityController<ProgressBar> shown = Robolectric.buildActivity(ProgressBar.class, progress).setup();
        await(answered);
        // Unlike call-back, this screen stays up after the answer until the call screen takes
        // over.
        assertFalse(shown.get().isFinishing());
        assertEquals("CT", calls.placedCall(SERIAL).type);
        // Here only the bare access number is dialled; the server already holds the destination.
        assertEquals("tel:" + ACCESS, nextStarted().getDataString());
        // The call screen comes up and the progress screen closes.
        shown.pause();
        assertTrue(shown.get().isFinishing());
        // That dial of the access number itself is not diverted.
        assertEquals(ACCESS, dial(ACCESS));
    }

    @Test
    public void failedHttpCallFallsBackAndRefusedOneIsDialledThroughTheAccessNumber() throws Exception {
        // An account the server does not know: the call fails.
        configure("HttpCT", 0, "DL-0000");
        warmUpProgressScreen();
        CountDownLatch answered = awaitStatus();
        assertNull(dial(NUMBER));
        ProgressBar screen = Robolectric.buildActivity(ProgressBar.class, nextStarted()).setup().get();
        await(answered);
        // A failed HTTP call offers three choices in a list dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        assertEquals("Try again", item(options, 0));
        assertEquals("Dial directly", item(options, 1));
        assertEquals("Cancel", item(options, 2));

        // The count marks where the retry's request will land in the list.
        int requests = calls.received().size();
        answered = awaitStatus();
        // Try again sends a fresh CT request and the screen stays open; Cancel then closes it.
        shadowOf(options).performItemClick(0);
        await(answered);
        assertEquals("CT", calls.received().get(requests).get("type"));
        assertFalse(screen.isFinishing());
        shadowOf(options).performItemClick(2);
        assertTrue(screen.isFinishing());

        // A number the server will not call: it is dialled directly, through the access number.
        configure("HttpCB", 0, SERIAL);
        answered = awaitStatus();
        // 0012345 has exactly the rule set's minimum of 7 digits, so it is caught. After the
        // refusal the screen closes, the number is re-dialled as is, and Caller routes that dial
        // through the access number as +12345.
        assertNull(dial("0012345"));
        screen = Robolectric.buildActivity(ProgressBar.class, nextStarted()).setup().get();
        await(answered);
        assertTrue(screen.isFinishing());
        assertEquals("tel:0012345", nextStarted().getDataString());
        assertNull(dial("0012345"));
        String ct = nextStarted().getDataString();
        assertTrue(ct, ct.startsWith("tel:" + ACCESS + "%2C") && ct.contains("+12345"));
    }

    @Test
    public void whiteListSupportNumbersAndModeSevenPassUntouched() {
        configure("Callthrough", 0, SERIAL);
        // The white-list row is written with + and spaces, yet the dialled 0049307654321 is
        // expected to pass untouched.
        MMXDbAdapter db = new MMXDbAdapter().open();
        ContentValues row = new ContentValues();
        row.put(MMXDbAdapter.NAME, "Friend");
        row.put(MMXDbAdapter.NUMBER, "+49 30 7654321");
        db.createRow(MMXDbAdapter.WHITE_LIST_TABLE, row);
        db.close();

        assertEquals("0049307654321", dial("0049307654321"));
        // The support number also passes, and neither call starts any screen.
        assertEquals(SUPPORT, dial(SUPPORT));
        assertNull(nextStarted());

        // Diversion mode OFF leaves this number alone.
        configure("OFF", 0, SERIAL);
        assertEquals(NUMBER, dial(NUMBER));
        assertNull(nextStarted());
        // The same number is diverted when the mode allows it.
        configure("Callthrough", 0, SERIAL);
        assertNull(dial(NUMBER));
    }
}
