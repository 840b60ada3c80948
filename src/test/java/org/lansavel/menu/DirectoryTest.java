/*
 * Exercises the group and personal directory screens under Robolectric. Each is opened from the
 * MobileOffice activity that setUp builds once Backend.start has launched a CallControlServer and
 * the first sync has finished. Tests click rows and menu items through Robolectric shadows, hand
 * each started intent to a newly built activity, and feed results back with receiveResult. They
 * then check the server's personal list, the local Directory tables, the list rows and the latest
 * message. PhoneContacts acts as the phone's contacts provider: it returns one phone to pick and
 * records what is saved, in a static list that setUp clears. monitoringRequests counts presence
 * requests in the raw documents the server received.
 */
package org.lansavel.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.lansavel.testsupport.TestUtil.chooseMode;
import static org.lansavel.testsupport.TestUtil.latestMessage;
import static org.lansavel.testsupport.TestUtil.text;
import static org.lansavel.testsupport.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixmera.gen_i.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.phoneListener.NumbersActivity;
import org.lansavel.testsupport.Backend;
import org.lansavel.testsupport.TestUtil;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.callcontrol.CallControlServer;

/**
 * The group and personal directories, a person's call, SMS and save-to-contacts actions, and presence
 * monitoring, each opened from MobileOffice behind activation and login against the call-control stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    /**
     * The Backend user whose personal list and registration the server keeps.
     */
    private static final String USER = Backend.USER;
    /**
     * User id that the presence tests send in monitoring requests and whose settings and calls the
     * server changes.
     */
    private static final String BOB = "bob@pbx.test";
    private static final String CAROL = "carol@pbx.test";

    private CallControlServer server;
    private MobileOffice office;

    @Before
    public void setUp() {
        server = Backend.start();
        // inserted is static, so contacts saved by one test would otherwise still be there in the
        // next.
        PhoneContacts.inserted.clear();
        office = Robolectric.buildActivity(MobileOffice.class).setup().get();
        // MobileOffice syncs on start; waiting for the Last Sync label and an idle manager ensures
        // the local tables are filled before any directory opens.
        waitFor(() -> text(office, R.id.LastSyncTextView).startsWith("Last Sync ")
                && !BroadsoftManager.getManager().isExecuting());
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    @Test
    public void groupDirectoryIsSyncedListedFilteredAndOffersOptions() {
        // The controller is kept because pause followed by resume is how the test makes the screen
        // reload its list.
        ActivityController<GroupDirectory> controller = open(R.id.GroutDirectory, GroupDirectory.class);
        GroupDirectory dir = controller.get();
        // The rows come from the synced enterprise table, sorted by name.
        assertEquals(Arrays.asList("Alice Archer", "Bob Baker", "Carol Chen"), names(dir));

        // a stale local table is put right by the screen's own synchronize
        Directory table = new Directory(dir, "enterprise_table");
        table.open();
        table.deleteAll();
        table.close();
        // Resuming reloads the list from the table just emptied.
        controller.pause().resume();
        assertTrue(names(dir).isEmpty());
        // The menu item with id 11 starts ConnectionSplash and a new sync; the wait ends when the
        // manager is idle and the last entry is back in the table.
        shadowOf(dir).clickMenuItem(11);
        assertEquals(ConnectionSplash.class.getName(), shadowOf(dir).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> !BroadsoftManager.getManager().isExecuting()
                && Directory.selectByName(dir, "enterprise_table", "Carol Chen") != null);
        controller.pause().resume();
        assertEquals(Arrays.asList("Alice Archer", "Bob Baker", "Carol Chen"), names(dir));

        ((EditText) dir.findViewById(R.id.SearchEditText)).setText("Ba");
        assertEquals(Arrays.asList("Bob Baker"), names(dir));

        // clickRow returns the person the screen stored in currentPerson. getNumber gives the main
        // number, while the details screen shows extension and mobile in separate fields.
        Person bob = clickRow(dir, 0);
        assertEquals("05550102", bob.getNumber());
        GroupPersonDetails details = Robolectric.buildActivity(GroupPersonDetails.class,
                shadowOf(dir).getNextStartedActivity()).setup().get();
        assertEquals("Bob", text(details, R.id.NameStateTextView));
        assertEquals("Baker", text(details, R.id.SurnameStateTextView));
        assertEquals("102", text(details, R.id.ExtensionStateTextView));
        assertEquals("05550202", text(details, R.id.MobileStateTextView));

        // The options dialog is titled with the person's name. The later clicks rely on the item
        // order: 0 opens details, 3 copies to the personal directory, 5 adds or removes presence.
        AlertDialog options = longClickRow(dir, 0);
        assertEquals("Bob Baker", String.valueOf(shadowOf(options).getTitle()));
        assertEquals(Arrays.asList("Details", "Call", "SMS", "Copy to personal directory", "Save to contacts",
                "Add presence"), items(options));
        shadowOf(options).clickOnItem(0);
        assertEquals(GroupPersonDetails.class.getName(), shadowOf(dir).getNextStartedActivity().getComponent().getClassName());

        // copying to the personal directory stores the chosen number on the server and in the local table
        shadowOf(longClickRow(dir, 0)).clickOnItem(3);
        // Item 3 asks for a number through NumbersActivity for result; choosing row 0 and handing
        // its result back completes the copy.
        ShadowActivity.IntentForResult pick = shadowOf(dir).getNextStartedActivityForResult();
        NumbersActivity numbers = Robolectric.buildActivity(NumbersActivity.class, pick.intent).setup().get();
        numbers.getListView().performItemClick(null, 0, 0);
        shadowOf(dir).receiveResult(pick.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        waitFor(() -> dir.getString(R.string.contact_saved).equals(latestMessage()));
        // The personal entry is stored under the surname-first name with the chosen number.
        assertEquals("05550102", server.personalList(USER).get("Baker Bob"));
        assertNotNull(Directory.selectByName(dir, "personal_table", "Baker Bob"));
        // A second copy of the same person is refused with contact_already_exists at once, without
        // a number picker, since no wait is needed.
        shadowOf(longClickRow(dir, 0)).clickOnItem(3);
        assertEquals(dir.getString(R.string.contact_already_exists), latestMessage());

        // a person whose only number is the extension is copied with it, under the name the check looks up
        Person dan = new Person("Dan Doe", "");
        dan.setFirstName("Dan");
        dan.setLastName("Doe");
        dan.setExtension("104");
        // Inserted straight into the local enterprise table; resuming reloads it, and the search
        // then leaves this entry as the only row.
        Directory.insert(dir, "enterprise_table", dan);
        controller.pause().resume();
        ((EditText) dir.findViewById(R.id.SearchEditText)).setText("Do");
        // No number picker is handled here: the copy goes through with the extension as the
        // number.
        shadowOf(longClickRow(dir, 0)).clickOnItem(3);
        waitFor(() -> dir.getString(R.string.contact_saved).equals(latestMessage()));
        assertEquals("104", server.personalList(USER).get("Doe Dan"));
    }

    @Test
    public void personalDirectoryEntriesAreAddedEditedAndDeletedOnTheServer() {
        // Registering PhoneContacts under the contacts authority makes the pick result resolve to
        // its one phone row.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ActivityController<PersonalDirectory> controller = open(R.id.PersonalDirectory, PersonalDirectory.class);
        PersonalDirectory dir = controller.get();
        // The server starts with two personal entries for USER.
        assertEquals(Arrays.asList("Dentist", "Garage Müller"), names(dir));

        // add from the phone's contacts
        pickPhoneContact(dir);
        // Waits until the server holds the picked contact with its number and the manager is idle,
        // so the resume that follows shows the third row.
        waitFor(() -> "5557003".equals(server.personalList(USER).get("Plumber"))
                && !BroadsoftManager.getManager().isExecuting());
        controller.pause().resume();
        assertEquals(Arrays.asList("Dentist", "Garage Müller", "Plumber"), names(dir));

        // the same entry again is refused by the server
        pickPhoneContact(dir);
        waitFor(() -> dir.getString(R.string.ab_error_contact_already_in_personal).equals(latestMessage()));
        // The refused duplicate leaves the server's list at three entries.
        assertEquals(3, server.personalList(USER).size());

        // edit: an empty name or number is refused on the screen, a changed number is stored
        clickRow(dir, 2);
        Intent shown = shadowOf(dir).getNextStartedActivity();
        ActivityController<PersonalPersonDetails> detailsController =
                Robolectric.buildActivity(PersonalPersonDetails.class, shown).setup();
        PersonalPersonDetails details = detailsController.get();
        assertEquals("5557003", text(details, R.id.NumberStateTextView));
        // EDIT_MENU starts the edit screen for result; that result is passed back later so the
        // details screen shows the change.
        shadowOf(details).clickMenuItem(PersonalPersonDetails.EDIT_MENU);
        ShadowActivity.IntentForResult editIntent = shadowOf(details).getNextStartedActivityForResult();
        ActivityController<PersonalPersonEdit> editController =
                Robolectric.buildActivity(PersonalPersonEdit.class, editIntent.intent).setup();
        PersonalPersonEdit edit = editController.get();
        EditText name = edit.findViewById(R.id.NameStateEditText);
        EditText number = edit.findViewById(R.id.NumberStateEditText);
        // A name of a single space is refused like an empty one, before anything is sent.
        name.setText(" ");
        shadowOf(edit).clickMenuItem(0);
        assertEquals(edit.getString(R.string.empty_name), latestMessage());
        name.setText("Plumber");
        number.setText("");
        shadowOf(edit).clickMenuItem(0);
        assertEquals(edit.getString(R.string.empty_number), latestMessage());
        // a number the server refuses stays in the field when the screen resumes after the splash
        number.setText("555-7004");
        shadowOf(edit).clickMenuItem(0);
        waitFor(() -> edit.getString(R.string.general_error_msg).equals(latestMessage()));
        // Pause and resume stand for returning from the splash; the refused number must survive
        // it.
        editController.pause().resume();
        assertEquals("555-7004", number.getText().toString());
        // With a space instead of a dash the number is accepted and stored with the space removed,
        // as the next assertions show.
        number.setText("555 7004");
        shadowOf(edit).clickMenuItem(0);
        waitFor(edit::isFinishing);
        assertEquals("5557004", server.personalList(USER).get("Plumber"));
        // Handing the edit result back and resuming shows the new number and the changes_saved
        // message.
        shadowOf(details).receiveResult(editIntent.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        detailsController.pause().resume();
        assertEquals("5557004", text(details, R.id.NumberStateTextView));
        assertEquals(details.getString(R.string.changes_saved), latestMessage());
        controller.pause().resume();
        // The local personal table is updated too, not only the server.
        assertEquals("5557004", Directory.selectByName(dir, "personal_table", "Plumber").getNumber());

        // delete from the details screen
        shadowOf(details).clickMenuItem(7);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(details::isFinishing);
        assertFalse(server.personalList(USER).containsKey("Plumber"));
        controller.pause().resume();
        assertEquals(Arrays.asList("Dentist", "Garage Müller"), names(dir));
    }

    @Test
    public void callAndSmsChooseAmongThePersonsNumbers() {
        GroupPersonDetails bob = bobDetails();

        // With several numbers, CALL_MENU asks for one through NumbersActivity; its list has three
        // rows, and row 1 is the extension.
        shadowOf(bob).clickMenuItem(PersonBaseActivity.CALL_MENU);
        ShadowActivity.IntentForResult pick = shadowOf(bob).getNextStartedActivityForResult();
        assertEquals(NumbersActivity.class.getName(), pick.intent.getComponent().getClassName());
        NumbersActivity numbers = Robolectric.buildActivity(NumbersActivity.class, pick.intent).setup().get();
        ListView list = numbers.getListView();
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Extension", ((TextView) row.findViewById(R.id.TypeTextView)).getText().toString());
        assertEquals("102", ((TextView) row.findViewById(R.id.NumberTextView)).getText().toString());
        list.performItemClick(row, 1, 1);
        // Choosing a row finishes the picker; once its result is given back, the details screen
        // starts ACTION_CALL with a tel: URI of the chosen number.
        assertTrue(numbers.isFinishing());
        shadowOf(bob).receiveResult(pick.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        Intent call = shadowOf(bob).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:102", call.getDataString());

        shadowOf(bob).clickMenuItem(PersonBaseActivity.SMS_MENU);
        pick = shadowOf(bob).getNextStartedActivityForResult();
        numbers = Robolectric.buildActivity(NumbersActivity.class, pick.intent).setup().get();
        list = numbers.getListView();
        // For SMS, row 2 is chosen, which gives an ACTION_SENDTO intent with an smsto: URI of the
        // mobile number.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        shadowOf(bob).receiveResult(pick.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        Intent sms = shadowOf(bob).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:05550202", sms.getDataString());

        // a person with one number is called at once
        ActivityController<PersonalDirectory> personal = open(R.id.PersonalDirectory, PersonalDirectory.class);
        clickRow(personal.get(), 0);
        PersonalPersonDetails dentist = Robolectric.buildActivity(PersonalPersonDetails.class,
                shadowOf(personal.get()).getNextStartedActivity()).setup().get();
        shadowOf(dentist).clickMenuItem(PersonBaseActivity.CALL_MENU);
        // No picker is started here: the call intent goes out directly with the single number.
        assertEquals("tel:5557001", shadowOf(dentist).getNextStartedActivity().getDataString());
    }

    @Test
    public void personIsSavedToThePhonesContacts() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        GroupPersonDetails bob = bobDetails();

        // The name dialog is prefilled surname first. Confirming inserts one name row, then one
        // phone row per number with its phone type, in the order asserted below.
        shadowOf(bob).clickMenuItem(PersonBaseActivity.TO_CONTACTS_MENU);
        AlertDialog enterName = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = enterName.findViewById(R.id.username_edit);
        assertEquals("Baker Bob", name.getText().toString());
        enterName.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bob.getString(R.string.contact_saved), latestMessage());
        assertEquals(Arrays.asList("Baker Bob", "05550202/" + CommonDataKinds.Phone.TYPE_MOBILE,
                "102/" + CommonDataKinds.Phone.TYPE_WORK, "05550102/" + CommonDataKinds.Phone.TYPE_MAIN),
                PhoneContacts.saved());

        // the same name again asks first
        shadowOf(bob).clickMenuItem(PersonBaseActivity.TO_CONTACTS_MENU);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The provider's lookup finds the name already saved, so a question naming it appears; the
        // negative button cancels, leaving the four rows from the first save.
        assertEquals(String.format(bob.getString(R.string.contact_already_exists_people), "Baker Bob"), latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(4, PhoneContacts.saved().size());
    }

    @Test
    public void presenceMonitoringShowsTheMonitoredUsersState() {
        // Mode 0 makes the app register USER as AttendantConsole on the server; the test waits for
        // that and for an idle manager before monitoring.
        chooseMode(office, 0);
        waitFor(() -> server.isRegistered(USER, "AttendantConsole") && !BroadsoftManager.getManager().isExecuting());
        GroupDirectory dir = open(R.id.GroutDirectory, GroupDirectory.class).get();
        // Row 1 shows no presence icon before monitoring starts.
        assertNull(icon(dir, 1));

        // bob is added while the request for another user is still under way
        AlertDialog options = longClickRow(dir, 1);
        assertEquals("Add presence", items(options).get(5));
        // A request for CAROL is started directly just before the click, so the added person's
        // request overlaps one already under way.
        BroadsoftManager.getManager().startMonitoringPresence(dir, CAROL, null);
        shadowOf(options).clickOnItem(5);
        // Monitored persons are listed first, so the person taken from row 1 is now at row 0,
        // showing the DND icon.
        waitFor(() -> Integer.valueOf(R.drawable.ic_person_dnd).equals(icon(dir, 0)));
        // the details of a person whose DND is on show the icon on opening
        clickRow(dir, 0);
        ImageView dnd = Robolectric.buildActivity(GroupPersonDetails.class,
                shadowOf(dir).getNextStartedActivity()).setup().get().findViewById(R.id.status);
        assertEquals(View.VISIBLE, dnd.getVisibility());
        assertEquals(R.drawable.ic_person_dnd, shadowOf(dnd.getDrawable()).getCreatedFromResId());
        // Each add reached the server exactly once.
        waitFor(() -> monitoringRequests("Add", CAROL) == 1);
        assertEquals(1, monitoringRequests("Add", BOB));

        // Changing the server's setting, then an incoming call, moves the icon to on-hook and then
        // to off-hook through monitoring events.
        server.setSetting(BOB, "DoNotDisturb.isActive", "false");
        waitFor(() -> Integer.valueOf(R.drawable.ic_person_onhook).equals(icon(dir, 0)));
        server.incomingCall(BOB, "5550101");
        waitFor(() -> Integer.valueOf(R.drawable.ic_person_offhook).equals(icon(dir, 0)));
        clickRow(dir, 0);
        GroupPersonDetails details = Robolectric.buildActivity(GroupPersonDetails.class,
                shadowOf(dir).getNextStartedActivity()).setup().get();
        ImageView status = details.findViewById(R.id.status);
        // A details screen opened now shows the off-hook state.
        assertEquals(R.drawable.ic_person_offhook, shadowOf(status.getDrawable()).getCreatedFromResId());

        // registering again asks for the users already monitored
        chooseMode(office, 1);
        waitFor(() -> !server.isRegistered(USER, "AttendantConsole"));
        chooseMode(office, 0);
        // After registering again, the server receives a second Add for BOB.
        waitFor(() -> monitoringRequests("Add", BOB) == 2);

        options = longClickRow(dir, 0);
        // The same item now reads Remove presence and sends a Delete. The removed person falls
        // back into name order with no icon, while CAROL stays monitored at the top.
        assertEquals("Remove presence", items(options).get(5));
        shadowOf(options).clickOnItem(5);
        waitFor(() -> monitoringRequests("Delete", BOB) == 1);
        assertEquals(Arrays.asList("Carol Chen", "Alice Archer", "Bob Baker"), names(dir));
        assertNull(icon(dir, 2));
    }

    @Test
    public void afterARestartAddPresenceShowsTheUsersState() {
        // the app started over the stored configuration registers for presence
        RuntimeEnvironment.getApplication().onCreate();
        waitFor(() -> server.isRegistered(USER, "AttendantConsole") && !BroadsoftManager.getManager().isExecuting());
        GroupDirectory dir = open(R.id.GroutDirectory, GroupDirectory.class).get();
        // Item 5 on row 1 adds presence after the restart; the DND icon on row 0 shows the state
        // arrived.
        shadowOf(longClickRow(dir, 1)).clickOnItem(5);
        waitFor(() -> Integer.valueOf(R.drawable.ic_person_dnd).equals(icon(dir, 0)));
    }

    /** A stand-in for the phone's contacts provider: one phone to pick, and the contacts saved. */
    public static class PhoneContacts extends TestUtil.FakeProvider {
        /**
         * Every ContentValues passed to insert, in call order; it is static, so the provider
         * instance that the app uses and the test see the same list.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        /**
         * Turns the inserted values into strings, the display name for name rows and number/type
         * for phone rows; other mime types are skipped.
         */
        static List<String> saved() {
            List<String> saved = new ArrayList<>();
            for (ContentValues v : inserted) {
                if (CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype"))) {
                    saved.add(v.getAsString(CommonDataKinds.StructuredName.DISPLAY_NAME));
                } else if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype"))) {
                    saved.add(v.getAsString(CommonDataKinds.Phone.NUMBER) + "/" + v.getAsString(CommonDataKinds.Phone.TYPE));
                }
            }
            return saved;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Phone URIs, including the picked one, get one row; it is filled by position, so it
            // fits only a projection asking for number then name.
            if (uri.toString().startsWith(CommonDataKinds.Phone.CONTENT_URI.toString())) {
                MatrixCursor c = new MatrixCursor(projection);
                c.addRow(new Object[] { "5557003", "Plumber" });
                return c;
            }
            // Any other query is taken as a name lookup: one _ID row per saved entry equal to
            // args[0], which therefore must be present.
            MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
            for (String name : saved()) {
                if (name.equals(args[0])) {
                    c.addRow(new Object[] { 1 });
                }
            }
            return c;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids start at 1 and count the inserts made so far.
            return ContentUris.withAppendedId(uri, inserted.size());
        }
    }

    /**
     * Opens the group directory and the details of the person in row 1.
     */
    private GroupPersonDetails bobDetails() {
        GroupDirectory dir = open(R.id.GroutDirectory, GroupDirectory.class).get();
        clickRow(dir, 1);
        return Robolectric.buildActivity(GroupPersonDetails.class, shadowOf(dir).getNextStartedActivity()).setup().get();
    }

    private static void pickPhoneContact(PersonalDirectory dir) {
        // The menu item with id 2 starts ACTION_PICK; the result points at phone id 1, which
        // PhoneContacts.query answers with its one row.
        shadowOf(dir).clickMenuItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(dir).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(dir).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(CommonDataKinds.Phone.CONTENT_URI, 1)));
    }

    /**
     * Counts by substring: a document counts when it is a monitoringUsersRequest with both the
     * given type and the given user.
     */
    private int monitoringRequests(String type, String user) {
        int count = 0;
        for (String doc : server.received()) {
            if (doc.contains("monitoringUsersRequest") && doc.contains("<monitoringType>" + type + "</monitoringType>")
                    && doc.contains("<monUser>" + user + "</monUser>")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes the next activity that office started for result, asserts its class, and builds that
     * screen from the same intent.
     */
    private <T extends Activity> ActivityController<T> open(int row, Class<T> screen) {
        office.findViewById(row).performClick();
        Intent started = shadowOf(office).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /**
     * Builds a fresh view for each adapter position, so the names reflect the adapter's data
     * rather than what is laid out on screen.
     */
    private static List<String> names(GroupDirectory dir) {
        ListView list = dir.findViewById(R.id.CallLogListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(list.getAdapter().getView(i, null, list), R.id.NameTextView));
        }
        return names;
    }

    /** The presence icon of a row, or null when it shows none. */
    private static Integer icon(GroupDirectory dir, int position) {
        ListView list = dir.findViewById(R.id.CallLogListView);
        ImageView picture = list.getAdapter().getView(position, null, list).findViewById(R.id.PictureView);
        // getCreatedFromResId gives the drawable's resource id, so callers compare it with
        // R.drawable values.
        return picture.getDrawable() == null ? null : shadowOf(picture.getDrawable()).getCreatedFromResId();
    }

    /** Taps a row and returns the person the screen took from it. */
    private static Person clickRow(GroupDirectory dir, int position) {
        ListView list = dir.findViewById(R.id.CallLogListView);
        // Idling the main looper lets the click's posted work finish before currentPerson is read.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return dir.currentPerson;
    }

    private static AlertDialog longClickRow(GroupDirectory dir, int position) {
        ListView list = dir.findViewById(R.id.CallLogListView);
        // The long-click listener is called directly with a fresh row view; after idling, the
        // latest dialog is the options dialog it showed.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list),
                position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : shadowOf(dialog).getItems()) {
            items.add(item.toString());
        }
        return items;
    }
}
