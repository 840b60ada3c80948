/*
 * Base activity for a mid-call menu that turns call-list updates from a listener into a list of
 * calls, an incoming-call dialog and a progress dialog, and turns menu choices into call actions
 * sent through a shared manager. Menu choices go through handleSelectedOption: audio options act
 * on the AudioManager at once, call options go to the request wrapper, and NEW or TRANSFER are
 * remembered so that a number later picked from contacts, history, a directory or the keypad is
 * dialled or offered for transfer. Each request the wrapper sends shows a progress dialog that
 * closes on a changed update, a failed response or a timeout. onCreate builds the handler,
 * adapter, audio manager and request wrapper the other methods use, and subclasses draw the views
 * through updateUi and updateAudioIndications.
 */
package com.belmevik.mcmscreen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.text.InputType;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.Vector;

import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.ArgumentRunnable;
import org.lansavel.util.CallLogUtil;
import org.lansavel.util.CollectionUtils;
import org.lansavel.util.MmxLog;
import org.lansavel.util.contactsapi.ContactsApi;
import org.lansavel.util.contactsapi.Phone;

/**
 * In Call Menu activity.<br>
 * This is a base class for variety of in call menu activities with different API and views
 */
abstract class InCallMenuActivity extends Activity {

    /**
     * Progress dialog timeout in milliseconds.
     */
    static final int PROGRESS_DIALOG_TIMEOUT = 5000;

    /**
     * Used for selecting a contact from the contacts.<br>
     */
    static final int PICK_CONTACT_REQUEST_CODE = 1;

    /**
     * Used for selecting a phone number from the call history.<br>
     */
    static final int PICK_HISTORY_REQUEST_CODE = 2;

    /**
     * Used for selecting a phone number from BS directories.<br>
     */
    static final int DIRECTORY_REQUEST_CODE = 3;

    /**
     * Dialog ids are keys for the managed showDialog and onCreateDialog pair and must differ from
     * each other; sharing the value 1 with PICK_CONTACT_REQUEST_CODE does no harm because request
     * codes are a separate space.
     */
    static final int KEYPAD_DIALOG_ID = 1;

    /**
     * Set to true on the group and personal directory intents; the chosen entry comes back in
     * onActivityResult as EXTRA_PERSON.
     */
    public static final String EXTRA_GET_RESULT = "org.lansavel.EXTRA_GET_RESULT";

    /**
     * Extra read from the call history result to get the chosen phone number.
     */
    public static final String EXTRA_PHONE = "org.lansavel.EXTRA_PHONE";

    /**
     * For retrieving Person objects from Activities.<br>
     * Use with {@link Activity#startActivityForResult}.<br>
     */
    public static final String EXTRA_PERSON = "EXTRA_PERSON";

    /**
     * Action strings for the directory and history pickers; if no activity handles one,
     * startActivityForResultWrapper catches the failure and nothing is picked.
     */
    public static final String ACTION_GROUP_DIRECTORY = "com.belmevik.broadsoft.action.GroupDirectory";

    public static final String ACTION_PERSONAL_DIRECTORY = "com.belmevik.broadsoft.action.PersonalDirectory";

    public static final String ACTION_CALL_HISTORY = "com.belmevik.broadsoft.action.CallHistoryActivity";

    /**
     * The private dialog ids continue after KEYPAD_DIALOG_ID, so the six managed dialogs use ids 1
     * to 6.
     */
    private static final int INCOMING_CALL_DIALOG_ID = 2;

    private static final int SELECT_NUMBER_DIALOG_ID = 3;

    private static final int PROGRESS_DIALOG_ID = 4;

    private static final int MID_CALL_MENU_TERMINATION_DIALOG_ID = 5;

    private static final int TRANSFER_DIALOG_ID = 6;

    /**
     * Properly handles {@link UpdateEvent.CallUpdate.CallState} <—>
     * {@link UpdateEvent.CallUpdate.Personality} pair as an {@link InCallMenuCallState}.
     * 
     * @param o
     *            the object to handle.
     * @return the state described by the pair.
     */
    public InCallMenuCallState callUpdate2CallState(UpdateEvent.CallUpdate o) {
        InCallMenuCallState result = null;
        // ACTIVE is the fallback: an IDLE call with any other personality, and an ACTIVE call
        // whose conference state is not ACTIVE, keep this value.
        result = InCallMenuCallState.ACTIVE;
        switch (o.getState()) {
        case IDLE:
            // In IDLE, TERMINATOR maps to INCOMING and ORIGINATOR to CALLING; for example an IDLE
            // update with ORIGINATOR is shown as CALLING.
            if (o.getPersonality() == UpdateEvent.CallUpdate.Personality.TERMINATOR)
                result = InCallMenuCallState.INCOMING;
            else if (o.getPersonality() == UpdateEvent.CallUpdate.Personality.ORIGINATOR)
                result = InCallMenuCallState.CALLING;
            break;
        case ALERTING:
            // Unlike IDLE, an ALERTING call with a personality not listed here throws
            // AssertionError instead of falling back to ACTIVE; both originator kinds map to
            // CALLING.
            switch (o.getPersonality()) {
            case BROADWORKS_ORIGINATOR:
                result = InCallMenuCallState.CALLING;
                break;
            case ORIGINATOR:
                result = InCallMenuCallState.CALLING;
                break;
            case TERMINATOR:
                result = InCallMenuCallState.INCOMING;
                break;
            default:
                throw new AssertionError("wrong personality: " + o.getPersonality());
            }
            break;
        case ACTIVE:
            // An active leg that is part of an active conference is shown as CONFERENCE.
            if (o.getConferenceState() == UpdateEvent.ConferenceUpdate.ConferenceState.ACTIVE)
                result = InCallMenuCallState.CONFERENCE;
            break;
        case HELD:
            // A held leg is CONFERENCE_HOLD only when the conference is held as well; otherwise it
            // is a plain ON_HOLD call.
            if (o.getConferenceState() == UpdateEvent.ConferenceUpdate.ConferenceState.HELD)
                result = InCallMenuCallState.CONFERENCE_HOLD;
            else
                result = InCallMenuCallState.ON_HOLD;
            break;
        default:
            // Any state not handled above throws, so a new state in UpdateEvent needs a case here
            // before an update carrying it can be mapped.
            throw new AssertionError("wrong state: " + o.getState());
        }
        MmxLog.d("InCallMenuActivity: callUpdate2CallState: [" + o + "] to " + result);
        return result;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmxLog.d("InCallMenuActivity: onCreate:");

        // The update listener is created before the finish check, so it is set even when the
        // activity ends at once.
        mUpdateListener = new InCallMenuUpdateListenerImpl();

        // On a finish intent the method stops here, leaving the audio manager, adapter, request
        // wrapper and handler null; onDestroy checks the handler for that reason.
        if (checkForFinishIntent(getIntent())) {
            return;
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mCallListAdapter = new InCallMenuListAdapter();

        mRequestProvider = new InCallMenuRequestManagerWrapper();

        // Created on the main thread, so the progress timeout and the delayed first-update toast
        // run on the UI thread.
        mUiHandler = new Handler();
    }

    protected void onDestroy() {
        super.onDestroy();
        MmxLog.d("InCallMenuActivity: onDestroy:");

        // Drops a pending progress timeout so it cannot fire after the activity is destroyed.
        if (mUiHandler != null) {
            mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
        }
    }

    protected void onResume() {
        super.onResume();
        MmxLog.i("InCallMenuActivity: onResume: ");

        // Speaker and mute state are read again on each resume so the indications match the
        // AudioManager.
        updateAudioIndications();
    }

    protected void onPause() {
        super.onPause();
        MmxLog.d("InCallMenuActivity: onPause: ");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        MmxLog.d("InCallMenuActivity: onBackPressed:");

        // After the default back handling, the task is sent to the background; with nonRoot false
        // this takes effect only when this activity is the root of its task.
        moveTaskToBack(false);
    }


    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MmxLog.d("InCallMenuActivity: onActivityResult: requestCode " + requestCode + " resultCode " + resultCode);
        String phone = null;

        // Cancelled or failed pickers are ignored; only RESULT_OK results are routed to a call
        // action.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case PICK_CONTACT_REQUEST_CODE:
                // The contact picker returns a phone Uri, which is resolved to a number through
                // ContactsApi.
                phone = obtainContactPhoneResult(data);
                break;
            case PICK_HISTORY_REQUEST_CODE:
                // The history picker returns the number directly in EXTRA_PHONE; a missing extra
                // gives null.
                phone = data.getStringExtra(EXTRA_PHONE);
                break;
            case DIRECTORY_REQUEST_CODE:
                // A person with no non-empty number leaves phone null, and nothing is dialled or
                // transferred.
                createPhoneStringsFromPerson((Person) data.getSerializableExtra(EXTRA_PERSON));
                // Exactly one number is used without asking; for example a Person with only a
                // mobile set dials or transfers that mobile with no selection dialog.
                if (mCurrentPersonNumbersResult.length == 1) {
                    phone = mCurrentPersonNumbersResult[0];
                } else if (mCurrentPersonNumbersResult.length > 1) {
                    // let the user pick one of the numbers
                    showDialog(SELECT_NUMBER_DIALOG_ID);
                    return;
                } else {
                    return;
                }
                break;
            }// switch(requestCode)
            MmxLog.d("InCallMenuActivity: onActivityResult: phoneNum: " + phone);
            // The number goes where the last NEW or TRANSFER choice points: NEW dials it at once,
            // TRANSFER buffers it and asks for confirmation first.
            switch (mLastSelectedSubMenu) {
            case NEW:
                mRequestProvider.sendNewRequest(phone);
                break;
            case TRANSFER:
                mEnteredNumber = phone;
                showDialog(TRANSFER_DIALOG_ID);
                break;
            }
        }// if (resultCode == Activity.RESULT_OK)

        // Passed to the base class for every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MmxLog.d("InCallMenuActivity: onNewIntent: " + intent);
        // A finish intent arriving while the activity runs is handled as at creation; the return
        // value is not needed because the helpers already exist.
        checkForFinishIntent(intent);
    }

    protected Dialog onCreateDialog(int id) {
        MmxLog.d("InCallMenuActivity: onCreateDialog: " + id);
        Dialog dialog = null;
        // Managed dialogs are built once per id and reused by later showDialog calls until
        // removeDialog; the select-number and transfer dialogs remove themselves on dismiss.
        switch (id) {
        case KEYPAD_DIALOG_ID:
            dialog = createKeypadDialog();
            break;
        case INCOMING_CALL_DIALOG_ID:
            // The incoming dialog is also kept in a field so onUpdate can tell whether there is
            // one to close.
            mIncomingDialog = createIncomingCallDialog();
            dialog = mIncomingDialog;
            break;
        case SELECT_NUMBER_DIALOG_ID:
            dialog = createSelectNumberDialog();
            break;
        case PROGRESS_DIALOG_ID:
            dialog = createProgressDialog();
            break;
        case MID_CALL_MENU_TERMINATION_DIALOG_ID:
            dialog = createTerminationDialog();
            break;
        case TRANSFER_DIALOG_ID:
            dialog = createTransferDialog();
            break;
        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    protected void onPrepareDialog(int id, Dialog dialog) {
        MmxLog.d("InCallMenuActivity: onPrepareDialog: " + id);
        if (id == KEYPAD_DIALOG_ID) {
            // The keypad dialog is reused between showings, so its text is cleared before each
            // one.
            mKeypadDialogEditText.setText("");
        }
        super.onPrepareDialog(id, dialog);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        MmxLog.i("InCallMenuActivity: onConfigurationChanged: " + newConfig.toString());
        super.onConfigurationChanged(newConfig);
    }

    void handleSelectedOption(InCallMenuCallOption selectedOption) {
        MmxLog.d("InCallMenuActivity: handleSelectedOption: " + selectedOption);
        switch (selectedOption) {
        case SPEAKER:
            // Audio options act locally on the AudioManager with no server round trip, and the
            // indications are refreshed right after.
            mAudioManager.setSpeakerphoneOn(true);
            updateAudioIndications();
            break;
        case SPEAKER_OFF:
            mAudioManager.setSpeakerphoneOn(false);
            updateAudioIndications();
            break;
        case MUTE:
            mAudioManager.setMicrophoneMute(true);
            updateAudioIndications();
            break;
        case UNMUTE:
            mAudioManager.setMicrophoneMute(false);
            updateAudioIndications();
            break;
        case END:
        case HOLD:
        case RESUME:
        case BREAK_CONFERENCE:
            // These options act on the call the user selected, so mCurrentSelectedItem must be set
            // before they are chosen.
            mRequestProvider.sendRequest(mCurrentSelectedItem.getId(), selectedOption);
            break;
        case NEW:
        case TRANSFER:
            // NEW and TRANSFER only open a submenu; the choice is stored so the later number pick
            // knows whether to dial or transfer.
            mLastSelectedSubMenu = selectedOption;
            break;
        case SWAP:
            // resume whichever of the two calls is on hold
            if (mCurrentSelectedItem.getCallState() == InCallMenuCallState.ON_HOLD) {
                mRequestProvider.sendRequest(mCurrentSelectedItem.getId(), InCallMenuCallOption.RESUME);
            }
            else {
                // If the selected call is not on hold, its secondary call is resumed when that one
                // is held; when neither is on hold nothing is sent.
                if (mCurrentSelectedItem.getSecondaryCallState() == InCallMenuCallState.ON_HOLD) {
                    mRequestProvider.sendRequest(mCurrentSelectedItem.getSecondaryCallInfo().getId(), InCallMenuCallOption.RESUME);
                }
            }
            break;
        case BIND_TRANSFER:
            // Bind transfer and conference join the first two calls of the latest accepted update,
            // so that list must hold at least two calls, in the order the update delivered them.
            mRequestProvider.sendBindTransferRequest(mLastUpdate.get(0).getId(), mLastUpdate.get(1).getId());
            break;
        case CONFERENCE:
            mRequestProvider.sendConferenceRequest(mLastUpdate.get(0).getId(), mLastUpdate.get(1).getId());
            break;
        case SUBMENU_NEW_PHONEBOOK:
            // Each SUBMENU_NEW option either starts a picker whose result comes back in
            // onActivityResult under the matching request code, or opens the keypad dialog.
            startPhoneContacts(PICK_CONTACT_REQUEST_CODE);
            break;
        case SUBMENU_NEW_GROUPDIR:
            startGroupDirectory(DIRECTORY_REQUEST_CODE);
            break;
        case SUBMENU_NEW_PERSONALDIR:
            startPersonalDirectory(DIRECTORY_REQUEST_CODE);
            break;
        case SUBMENU_NEW_CALLHISTORY:
            startPhoneHistory(PICK_HISTORY_REQUEST_CODE);
            break;
        case SUBMENU_NEW_KEYPAD:
            showDialog(KEYPAD_DIALOG_ID);
            break;
        }
    }

    abstract void updateAudioIndications();

    abstract void updateUi();


    private void addAudioMenuOptions(Menu menu) {
        MmxLog.d("InCallMenuActivity: addAudioMenuOptions:");
    }

    private void populateMenuOptions(Menu menu, ArrayList<InCallMenuCallOption> menuOptions) {
        MmxLog.d("InCallMenuActivity: populateMenuOptions:");
        Menu submenu = null;
        // Order matters: each SUBITEM is added to the most recent SUBMENU before it, and a SUBITEM
        // that comes before any SUBMENU is only logged.
        for (InCallMenuCallOption menuOption : menuOptions) {
            switch (menuOption.getType()) {
            case NORMAL:
                addMenuOption(menu, menuOption);
                break;
            case SUBMENU:
                // Item ids are the option ordinals, so a selected menu id maps back to its
                // InCallMenuCallOption by ordinal.
                submenu = menu.addSubMenu(Menu.NONE, menuOption.ordinal(), Menu.NONE,
                        menuOption.getDisplayString(this));
                break;
            case SUBITEM:
                if (submenu != null) {
                    addMenuOption(submenu, menuOption);
                }
                else {
                    MmxLog.e("InCallMenuActivity: onCreateContextMenu: No submenu available for item!");
                }
                break;
            }
        }
    }


    /**
     * Set while a progress dialog opened through showProgressDialog may be up;
     * dismissProgressDialog uses it so it never calls dismissDialog for an id that showDialog has
     * not created.
     */
    private boolean hasProgressBarBeenShown = false;

    void showProgressDialog(int timeout) {
        MmxLog.d("InCallMenuActivity: showProgressDialog: " + timeout);
        showDialog(PROGRESS_DIALOG_ID);
        hasProgressBarBeenShown = true;
        // Any earlier timeout is cancelled first, so repeated calls restart the clock: calls at 0
        // ms and 3000 ms with a 5000 ms timeout close the dialog at 8000 ms.
        mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
        // A timeout of zero or less leaves the dialog up until dismissProgressDialog closes it.
        if (timeout > 0) {
            mUiHandler.postDelayed(mProgressDialogFinishRunnable, timeout);
        }
    }

    private void dismissProgressDialog() {
        MmxLog.d("InCallMenuActivity: dismissProgressDialog:");
        if (hasProgressBarBeenShown) {
            dismissDialog(PROGRESS_DIALOG_ID);
            mUiHandler.removeCallbacks(mProgressDialogFinishRunnable);
            hasProgressBarBeenShown = false;
        }
    }

    private Dialog createKeypadDialog() {
        MmxLog.d("InCallMenuActivity: createKeypadDialog:");
        // The edit field is kept in a field so onPrepareDialog can clear it and the Ok handler can
        // read it.
        mKeypadDialogEditText = new EditText(this);
        mKeypadDialogEditText.setInputType(InputType.TYPE_CLASS_PHONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.in_call_menu_keypad_title);
        builder.setView(mKeypadDialogEditText);

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // An empty entry is passed on as is: for NEW it still sends a dial request but
                // adds no call-log entry.
                String phone = mKeypadDialogEditText.getText().toString();
                MmxLog.d("InCallMenuActivity.onCreateDialog: onClick: phone: " + phone);
                // Same routing as onActivityResult and the select-number dialog: NEW dials,
                // TRANSFER buffers the number and asks for confirmation.
                switch (mLastSelectedSubMenu) {
                case NEW:
                    mRequestProvider.sendNewRequest(phone);
                    break;
                case TRANSFER:
                    mEnteredNumber = phone;
                    showDialog(TRANSFER_DIALOG_ID);
                    break;
                }
            }
        });
        Dialog dlg = builder.create();

        // ensures that the "on-screen-keyboard" is shown when dialog is
        // shown.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return dlg;
    }

    private Dialog createTransferDialog() {
        MmxLog.d("InCallMenuActivity: createTransferDialog:");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = getString(R.string.in_call_menu_transfer_call);
        builder.setTitle(title);

        // Create the message
        String message = String.format(getString(R.string.transfer_question),
                mCurrentSelectedItem.getNumber(), mEnteredNumber);
        builder.setMessage(message);

        // add the action buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Transfers the selected call to the buffered number; the dialog then closes and
                // its dismiss listener removes it.
                mRequestProvider.sendTransferRequest(mCurrentSelectedItem.getId(), mEnteredNumber);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing fires the dismiss listener below, which removes the dialog as well.
                dismissDialog(TRANSFER_DIALOG_ID);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Removing the dialog makes the next transfer rebuild it with the new call and number.
                removeDialog(TRANSFER_DIALOG_ID);
            }
        });
        return dialog;
    }

    private Dialog createIncomingCallDialog() {
        MmxLog.d("InCallMenuActivity: createIncomingCallDialog:");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The title is resolved once per built dialog from mCurrentIncomingCall, which onUpdate
        // sets before calling showDialog.
        String title = String.format(getString(R.string.in_call_menu_incoming_call),
                mCurrentIncomingCall.resolveCallerName(this));
        builder.setTitle(title);

        builder.setPositiveButton(R.string.in_call_menu_answer, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ANSWER is sent by the request wrapper as an unhold action on the incoming call.
                mRequestProvider.sendRequest(mCurrentIncomingCall.getId(), InCallMenuCallOption.ANSWER);
                // We must update the record on the database with the correct phone number
                if (mLastInsertUri == null) {
                    // If no missed entry was recorded, a new incoming entry is added instead of
                    // updating one.
                    CallLogUtil.addNumberToLog(getApplicationContext(), mCurrentIncomingCall.getNumber(),
                            CallLog.Calls.INCOMING_TYPE);
                }
                else {
                    String callId = mLastInsertUri.toString(); 
                    // The row id is the last path segment of the inserted Uri; for example a Uri
                    // ending in /42 gives 42, which is passed with INCOMING_TYPE to
                    // updateNumberInLog.
                    int index = callId.lastIndexOf("/");
                    if (index > -1) { 
                        callId = callId.substring(index + 1);
                       
                        CallLogUtil.updateNumberInLog(getApplicationContext(), callId, mCurrentIncomingCall.getNumber(),
                                CallLog.Calls.INCOMING_TYPE);
                    }
                }
                // Once cleared, a later answer or ignore on the same reused dialog adds a new
                // incoming entry rather than updating this one.
                mLastInsertUri = null;
            }
        });
        builder.setNegativeButton(R.string.in_call_menu_ignore, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Ignore sends DECLINE, which the request wrapper turns into a release of the
                // incoming call.
                mRequestProvider.sendRequest(mCurrentIncomingCall.getId(), InCallMenuCallOption.DECLINE);
                 // We must update the record on the database with the correct phone number
                 if (mLastInsertUri == null) {
                     CallLogUtil.addNumberToLog(getApplicationContext(), mCurrentIncomingCall.getNumber(),
                             CallLog.Calls.INCOMING_TYPE);
                 }
                 else {
                     String callId = mLastInsertUri.toString(); 
                     int index = callId.lastIndexOf("/");
                     if (index > -1) { 
                         callId = callId.substring(index + 1);
                         CallLogUtil.updateNumberInLog(getApplicationContext(), callId, mCurrentIncomingCall.getNumber(),
                                 CallLog.Calls.INCOMING_TYPE);
                     }
                 }
                 mLastInsertUri = null;
            }
        });
        // logged as missed until the user answers or ignores the call
        mLastInsertUri = CallLogUtil.addNumberToLog(getApplicationContext(), mCurrentIncomingCall.getNumber(), CallLog.Calls.MISSED_TYPE);
        return builder.create();
    }


    /**
     * Select a BSFT directory contact number from the list.<br>
     * The numbers list must be initiated with {@link InCallMenuActivity#createPhoneStringsFromPerson(Person)}.<br>
     * 
     * @return the number selection dialog.
     */
    private Dialog createSelectNumberDialog() {
        MmxLog.d("InCallMenuActivity: createSelectNumberDialog:");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.in_call_menu_select_number);
        // Labels and results share indexes because createPhoneStringsFromPerson fills both arrays
        // in the same order, so the clicked index selects the matching number.
        builder.setItems(mCurrentPersonNumbersDisplayable, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                String num = mCurrentPersonNumbersResult[which];

                switch (mLastSelectedSubMenu) {
                case NEW:
                    mRequestProvider.sendNewRequest(num);
                    break;
                case TRANSFER:
                    mEnteredNumber = num;
                    showDialog(TRANSFER_DIALOG_ID);
                    break;
                }
            }

        });

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            public void onDismiss(DialogInterface dialog) {
                // Removing on dismiss makes the next directory pick rebuild the list from the new
                // arrays instead of showing the previous person's numbers.
                removeDialog(SELECT_NUMBER_DIALOG_ID);
            }
        });
        return dialog;
    }

    private Dialog createProgressDialog() {
        MmxLog.d("InCallMenuActivity: createProgressDialog:");
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setMessage(getString(R.string.in_call_menu_progress_dialog));
        // The user cannot cancel it, so it closes only through dismissProgressDialog or the
        // timeout runnable.
        dlg.setCancelable(false);
        return dlg;
    }

    private Dialog createTerminationDialog() {
        MmxLog.d("InCallMenuActivity: createTerminationDialog:");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.in_call_menu_termination)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Ok cancels the dialog, and any cancel, including the back key, ends the
                        // activity through the listener below.
                        dialog.cancel();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });

        return builder.create();
    }

    /**
     * Built in onCreate; the menu actions in this class reach the server through it.
     */
    private InCallMenuRequestManager mRequestProvider;

    /**
     * For selecting an address chosen from the "select number" BSFT dialog.
     * 
     * @see {@link InCallMenuActivity#createSelectNumberDialog()}.
     */
    private String[] mCurrentPersonNumbersResult;

    /**
     * The names of the addresses (values of {@link InCallMenuActivity#mCurrentPersonNumbersResult} as fields - mobile, number etc) to be displayed in "select number"
     * dialog.
     * 
     * @see {@link InCallMenuActivity#createSelectNumberDialog()}.
     */
    private String[] mCurrentPersonNumbersDisplayable;

    /**
     * Buffers the number chosen as the transfer target.
     */
    private String mEnteredNumber;

    // --------------------------------------------------------------------------------------------------------

    private void createPhoneStringsFromPerson(Person p) {
        MmxLog.d("InCallMenuActivity: createPhoneStringsFromPerson:");
        Vector<String> itemsVector = new Vector<String>();
        Vector<String> displayableVector = new Vector<String>();

        // Each non-null, non-empty field adds one choice, in the order number, extension, mobile;
        // p itself must not be null.
        if ((p.getNumber() != null) && !p.getNumber().equals("")) {
            itemsVector.add(p.getNumber());
            displayableVector.add(p.getNumber() + " (Number)");
        }

        if ((p.getExtension() != null) && !p.getExtension().equals("")) {
            itemsVector.add(p.getExtension());
            displayableVector.add(p.getExtension() + " (Extension)");
        }

        if ((p.getMobile() != null) && !p.getMobile().equals("")) {
            itemsVector.add(p.getMobile());
            displayableVector.add(p.getMobile() + " (Mobile)");
        }
        // For example number 100, an empty extension and mobile 200 give results {100, 200} and
        // labels {100 (Number), 200 (Mobile)}, so onActivityResult shows the select dialog.
        mCurrentPersonNumbersResult = new String[itemsVector.size()];
        mCurrentPersonNumbersDisplayable = new String[displayableVector.size()];

        itemsVector.toArray(mCurrentPersonNumbersResult);
        displayableVector.toArray(mCurrentPersonNumbersDisplayable);

    }

    private String obtainContactPhoneResult(Intent data) {
        MmxLog.d("InCallMenuActivity: obtainContactPhoneResult: " + data);
        // The picked data Uri is looked up as a phone through ContactsApi, and that phone's number
        // is returned.
        Phone phone = ContactsApi.getApi().getPhoneFromPhoneUri(data.getData());
        return phone.getNumber();
    }

    private void addMenuOption(Menu menu, InCallMenuCallOption menuOption) {
        MmxLog.d("InCallMenuActivity: addMenuOption: " + menuOption);
        menu.add(Menu.NONE, menuOption.ordinal(), Menu.NONE, menuOption.getDisplayString(this));
    }

    void startGroupDirectory(int requestCode) {
        MmxLog.d("InCallMenuActivity: startGroupDirectory:");
        Intent pickContacts = new Intent(ACTION_GROUP_DIRECTORY);
        // Started with EXTRA_GET_RESULT true; the chosen entry is read as EXTRA_PERSON in
        // onActivityResult under DIRECTORY_REQUEST_CODE.
        pickContacts.putExtra(EXTRA_GET_RESULT, true);
        startActivityForResultWrapper(pickContacts, requestCode);
    }

    void startPersonalDirectory(int requestCode) {
        MmxLog.d("InCallMenuActivity: startPersonalDirectory:");
        Intent pickContacts = new Intent(ACTION_PERSONAL_DIRECTORY);
        pickContacts.putExtra(EXTRA_GET_RESULT, true);
        startActivityForResultWrapper(pickContacts, requestCode);
    }

    void startPhoneContacts(int requestCode) {
        // Uses the phone-number picker intent supplied by ContactsApi; its result is a phone Uri.
        startActivityForResultWrapper(ContactsApi.getApi().getPhoneNumbersIntent(), requestCode);
    }

    void startPhoneHistory(int requestCode) {
        startActivityForResultWrapper(new Intent(ACTION_CALL_HISTORY), requestCode);
    }

    private void startActivityForResultWrapper(Intent intent, int requestCode) {
        MmxLog.d("InCallMenuActivity: startActivityForResultWrapper: [" + intent + "] " + requestCode);
        try {
            startActivityForResult(intent, requestCode);
            // The request code is recorded only after a successful launch, so checkForFinishIntent
            // closes the last picker actually started.
            mLastActivityRequestCode = requestCode;
        }
        catch (ActivityNotFoundException anfe) {
            // With no matching activity the pick does not happen and no result arrives in
            // onActivityResult.
            anfe.printStackTrace();
        }
    }

    /**
     * Zero until a picker has been started.
     */
    private int mLastActivityRequestCode = 0;

    boolean checkForFinishIntent(Intent intent) {
        boolean res = false;
        // A finish description takes priority: the termination dialog is shown and the activity
        // ends only when the user closes it, so the result stays false.
        if (intent.getStringExtra("org.lansavel.broadsoft.EXTRA_FINISH_DESCRIPTION") != null) {
            showDialog(MID_CALL_MENU_TERMINATION_DIALOG_ID);
        }
        else if (intent.getBooleanExtra("org.lansavel.broadsoft.EXTRA_FINISH", false)) {
            // A plain finish flag ends this activity and the last picker it started, and returns
            // true so onCreate stops before building its helpers.
            finish();
            finishActivity(mLastActivityRequestCode);
            res = true;
        }
        MmxLog.d("InCallMenuActivity: checkForFinishIntent: " + res);
        return res;
    }

    void sendCallAction(CallAction callAction) {
        MmxLog.d("InCallMenuActivity: sendCallAction: " + callAction);
        // A single action goes out as a one-element list through the same manager call.
        sendCallActions(Arrays.asList(callAction));
    }

    void sendCallActions(List<CallAction> callActions) {
        MmxLog.d("InCallMenuActivity: sendCallActions: " + callActions);
        mBsManager.sendCallActions(callActions);
    }

    /**
     * Posted by showProgressDialog; closes the progress dialog when the timeout passes without a
     * changed update or a failure response.
     */
    private Runnable mProgressDialogFinishRunnable = new Runnable() {
        public void run() {
            dismissDialog(PROGRESS_DIALOG_ID);
        }
    };

    InCallMenuListAdapter mCallListAdapter;

    /**
     * Call the user picked in the list; END, HOLD, RESUME, BREAK_CONFERENCE, SWAP and transfer act
     * on it.
     */
    InCallMenuCallInfo mCurrentSelectedItem;



    AudioManager mAudioManager;

    private Handler mUiHandler;

    /**
     * Uri of the MISSED_TYPE entry written when the incoming dialog was built; null when no entry
     * is waiting to be settled.
     */
    Uri mLastInsertUri;

    /**
     * Last NEW or TRANSFER choice; it decides whether a picked or typed number is dialled or
     * transferred.
     */
    InCallMenuCallOption mLastSelectedSubMenu;

    /**
     * Taken from BroadsoftManager.getManager() when the activity object is constructed.
     */
    BroadsoftManager mBsManager = BroadsoftManager.getManager();

    Observer mBsObserver;

    InCallMenuUpdateListener mUpdateListener;

    /**
     * Id of the incoming call whose dialog was last shown; ids that start with it are treated as
     * the same call.
     */
    private String mAlreadyShowedIncomingCallId = null;

    /**
     * Latest call list accepted by onUpdate, incoming calls included; null until the first update.
     */
    private ArrayList<InCallMenuCallInfo> mLastUpdate;

    Dialog mIncomingDialog;

    private InCallMenuCallInfo mCurrentIncomingCall;

    private EditText mKeypadDialogEditText;

    private class InCallMenuRequestManagerWrapper implements InCallMenuRequestManager {

        public void setUpdateListener(InCallMenuUpdateListener listener) {
        }

        public void sendRequest(String callId, InCallMenuCallOption requestType) {
            MmxLog.d("InCallMenuActivity.InCallMenuRequestManagerWrapper: sendRequest: [" + callId + ", "
                    + requestType + "]");
            CallAction action = null;
            // Options with no case here leave action null, so nothing is sent and no progress
            // dialog is shown; conference release takes no call id.
            switch (requestType) {
            case END:
            case DECLINE:
                action = CallAction.newRelease(callId);
                break;
            case HOLD:
                action = CallAction.newHold(callId);
                break;
            case RESUME:
            case ANSWER:
                action = CallAction.newUnhold(callId);
                break;
            case BREAK_CONFERENCE:
                action = CallAction.newConfRelease();
                break;
            }
            MmxLog.d("InCallMenuActivity.InCallMenuRequestManagerWrapper: sendRequest: action=" + action);
            if (action != null) {
                sendCallAction(action);
                // Each sent action shows the progress dialog for up to PROGRESS_DIALOG_TIMEOUT,
                // 5000 ms, unless a changed update or a failure response closes it first.
                showProgressDialog(PROGRESS_DIALOG_TIMEOUT);
            }
        }

        public void sendTransferRequest(String callId, String phonenum) {
            MmxLog.d("InCallMenuActivity.InCallMenuRequestManagerWrapper: sendTransferRequest: [" + callId + ", "
                    + phonenum + "]");
            CallAction action = CallAction.newXferCc(callId, phonenum);
            sendCallAction(action);
            showProgressDialog(PROGRESS_DIALOG_TIMEOUT);
        }

        public void sendNewRequest(String phonenum) {
            MmxLog.d("InCallMenuActivity.InCallMenuRequestManagerWrapper: sendNewRequest: [" + phonenum + "]");
            // The dial is sent even for a null or empty number; only a non-empty number is added
            // to the call log as outgoing.
            CallAction action = CallAction.newDial(phonenum);
            sendCallAction(action);
            if ((phonenum != null) && (phonenum.length() > 0))
                CallLogUtil.addNumberToLog(getApplicationContext(), phonenum, CallLog.Calls.OUTGOING_TYPE);
            showProgressDialog(PROGRESS_DIALOG_TIMEOUT);
        }

        public void sendConferenceRequest(String callId1, String callId2) {
            MmxLog.d("InCallMenuActivity.InCallMenuRequestManagerWrapper: sendConferenceRequest: [" + callId1
                    + ", " + callId2 + "]");
            // Both call ids go into one list in the order given, the same way as for bind transfer
            // below.
            String[] list = { callId1, callId2 };
            CallAction action = CallAction.newConfStart(list);
            sendCallAction(action);
            showProgressDialog(PROGRESS_DIALOG_TIMEOUT);
        }

        public void sendBindTransferRequest(String callId1, String callId2) {
            MmxLog.d("InCallMenuActivity.InCallMenuRequestManagerWrapper: sendBindTransferRequest: [" + callId1
                    + ", " + callId2 + "]");
            String[] list = { callId1, callId2 };
            CallAction action = CallAction.newXferConsult(list);
            sendCallAction(action);
            showProgressDialog(PROGRESS_DIALOG_TIMEOUT);
        }
    }


    private class InCallMenuUpdateListenerImpl implements InCallMenuUpdateListener {

        public void onServerResponse(final boolean success, final InCallMenuCallOption requestedAction) {
            MmxLog.d("InCallMenuActivity.InCallMenuUpdateListenerImpl: onServerResponse: [" + success + ", "
                    + requestedAction + "]");

            // The arguments are packed into an array for the runnable; runOnUiThread runs it
            // directly when already on the UI thread and posts it otherwise.
            runOnUiThread(new ArgumentRunnable<Object[]>(new Object[] { success, requestedAction }) {
                @Override
                protected void run(Object[] args) {
                    boolean successArg = (Boolean) args[0];
                    InCallMenuCallOption requestedActionArg = (InCallMenuCallOption) args[1];
                    if (!successArg) {
                        int errorRes;
                        // The message depends on the action: for example a failed TRANSFER shows
                        // the transfer error, and options without their own string fall back to
                        // the generic one.
                        switch (requestedActionArg) {
                        case NEW:
                            errorRes = R.string.in_call_menu_request_error_new;
                            break;
                        case TRANSFER:
                            errorRes = R.string.in_call_menu_request_error_transfer;
                            break;
                        case CONFERENCE:
                            errorRes = R.string.in_call_menu_request_error_conf;
                            break;
                        default:
                            errorRes = R.string.in_call_menu_request_error;
                            break;
                        }
                        Toast.makeText(InCallMenuActivity.this, errorRes, Toast.LENGTH_SHORT).show();
                    }
                    // On success nothing is done here; the progress dialog waits for a changed
                    // update or its timeout.
                    if (!successArg) {
                        dismissProgressDialog();
                        updateUi();
                    }
                }
            });
        }

        public void onUpdate(final ArrayList<InCallMenuCallInfo> calls) {

            // A null list signals a polling failure and leads to the termination dialog, which
            // finishes the activity when closed.
            if (calls == null) {
                MmxLog.e("InCallMenuActivity.InCallMenuUpdateListenerImpl: onUpdate: polling error, terminating mid-call menu");
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(MID_CALL_MENU_TERMINATION_DIALOG_ID);
                    }
                });
            } else {
                MmxLog.d("InCallMenuActivity.InCallMenuUpdateListenerImpl: onUpdate: " + calls.size());

                // An update equal to the last accepted one is dropped entirely, so the progress
                // dialog stays up until a change, a failure response or the timeout.
                if ((mLastUpdate == null) || !CollectionUtils.collectionEquals(calls, mLastUpdate)) {
                    if (mLastUpdate == null) {
                        // On the very first update the same toast is shown at once and again 2000
                        // ms later through the UI handler.
                        Runnable toastRunnable = new Runnable() {
                            public void run() {
                                Toast.makeText(InCallMenuActivity.this, R.string.in_call_menu_first_toast,
                                        Toast.LENGTH_LONG).show();
                            }
                        };

                        runOnUiThread(toastRunnable);
                        mUiHandler.postDelayed(toastRunnable, 2000);
                    }

                    // The progress dismissal and the mLastUpdate assignment run on the calling
                    // thread, before the UI runnable below.
                    dismissProgressDialog();
                    // From here BIND_TRANSFER and CONFERENCE read this new list.
                    mLastUpdate = calls;

                    runOnUiThread(new ArgumentRunnable<ArrayList<InCallMenuCallInfo>>(calls) {
                        public void run(ArrayList<InCallMenuCallInfo> callsArg) {

                            MmxLog.d(" -----------------------------------------------------------------------");
                            // Builds a debug dump with one line per call giving its index, id and
                            // state.
                            String x = "";

                            for (int i = 0; i < callsArg.size(); i++) {
                                InCallMenuCallInfo info = callsArg.get(i);
                                x += i + " Callid= " + info.getId() + " state="
                                        + info.getCallState().getDisplayString(getApplicationContext()) + "\n";
                            }
                            MmxLog.d(x);
                            MmxLog.d(" -----------------------------------------------------------------------");

                            // The adapter is rebuilt from scratch on each change; incoming calls
                            // never go into it and are shown only through the dialog.
                            mCallListAdapter.clear();

                            boolean incomingCall = false;
                            for (InCallMenuCallInfo info : callsArg) {
                                if (info.getCallState() == InCallMenuCallState.INCOMING) {
                                    incomingCall = true;
                                    String curentCallId = info.getId();
                                    // the dialog for this incoming call is already showing
                                    if ((mAlreadyShowedIncomingCallId != null)
                                            && curentCallId.startsWith(mAlreadyShowedIncomingCallId))
                                        continue;
                                    // A new incoming call becomes the current one before
                                    // showDialog; a dialog already built is reused until
                                    // removeDialog, so its title stays that of the call it was
                                    // built for.
                                    mAlreadyShowedIncomingCallId = info.getId();
                                    mCurrentIncomingCall = info;
                                    showDialog(INCOMING_CALL_DIALOG_ID);
                                } else {
                                    mCallListAdapter.add(info);
                                }
                            }
                            // Closes the incoming dialog once no INCOMING call is left in the
                            // update, and drops it so the next incoming call builds its own.
                            if (!incomingCall && (mIncomingDialog != null)) {
                                try {
                                	dismissDialog(INCOMING_CALL_DIALOG_ID);
                                	removeDialog(INCOMING_CALL_DIALOG_ID);
                                }
                                catch (Exception e) {
                                    // the dialog may no longer be attached
                                }
                                mIncomingDialog = null;
                            }
                            // Subclasses redraw from the refreshed adapter after the list and
                            // dialogs are settled.
                            updateUi();
                        }
                    });

                }
            }
        }
    }
}
