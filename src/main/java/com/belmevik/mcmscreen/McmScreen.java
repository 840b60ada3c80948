/*
 * Shows the in-call screen for one or more calls: a list of current calls above either a one-call
 * or a two-call action pane. Button taps and quick-action taps on list rows become CallAction
 * requests, which go out through the inherited send methods behind a progress dialog. An Observer
 * is registered with mBsManager in onCreate and removed in onDestroy. It turns incoming call
 * updates into InCallMenuCallInfo lists and server replies into a success flag, and hands both to
 * mUpdateListener. updateUi recomputes which pane shows and which controls are enabled from the
 * adapter contents each time it runs.
 */
package com.belmevik.mcmscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ToggleButton;

import greendroid.widget.QuickAction;
import greendroid.widget.QuickActionBar;
import greendroid.widget.QuickActionWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.MmxLog;

public class McmScreen extends InCallMenuActivity {
    
    /**
     * Passed to Vibrator.vibrate, which takes milliseconds, so every button tap gives a 50 ms
     * buzz.
     */
    private static final int VIBRATION_DURATION = 50;
    /**
     * These positions must match the order in which quick actions are added in onCreate: the hold
     * or resume action first, the end action second.
     */
    private static final int HOLD_ACTION_POSITION = 0;
    private static final int END_ACTION_POSITION = 1;
    /**
     * IDs given to showDialog and resolved in onCreateDialog; any other ID falls through to the
     * superclass.
     */
    private static final int NEW_CALL_DIALOG_ID = 10;
    private static final int TRANSFER_DIALOG_ID = 11;
    private ListView mCallListView;
    private ViewGroup mOneCallActions;
    private ViewGroup mTwoCallsActions;
    private View mEndCall;
    private ImageButton mConference;
    private ToggleButton mHold;
    private Vibrator mVibrator;
    private QuickActionWidget mBar;
    private QuickActionWidget mBarResume;
    /**
     * Both quick-action bars share this listener, and it acts on mCurrentSelectedItem, which
     * onItemClick sets before showing a bar. Position 0 works for both the hold bar and the resume
     * bar because holdResume chooses hold or unhold from the call's current state.
     */
    private QuickActionWidget.OnQuickActionClickListener mActionListener = new QuickActionWidget.OnQuickActionClickListener() {
        public void onQuickActionClicked(QuickActionWidget widget, int position) {
            MmxLog.d("McmScreen: onQuickActionClicked: position = " + position);
            switch (position) {
                case HOLD_ACTION_POSITION:
                    holdResume(mCurrentSelectedItem);
                    break;
                case END_ACTION_POSITION:
                    endCall(mCurrentSelectedItem);
                    break;
                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MmxLog.d("McmScreen: onCreate:");
        
        Intent intent = getIntent();
        // When the intent asks the screen to finish, the layout, the list and the observer are not
        // set up at all.
        boolean finishing = checkForFinishIntent(intent);
        
        if (!finishing) {
            setContentView(R.layout.call_screen);
            mCallListView = (ListView)findViewById(R.id.active_calls);
            mCallListView.setAdapter(mCallListAdapter);   
            registerForContextMenu(mCallListView);
            mCallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {
                    MmxLog.d("McmScreen.onCreate: onItemClick: " + position);
                    // The tapped row is stored so the quick-action listener knows which call to
                    // act on once the user picks an action.
                    mCurrentSelectedItem = mCallListAdapter.getItem(position);
                    if (isOnHold(mCurrentSelectedItem)) {
                        mBarResume.show(v);
                    }
                    else {
                        mBar.show(v);
                    }
                }
            });
            mCallListView.setFocusable(true);
            mCallListView.setFocusableInTouchMode(true);
            
            mOneCallActions = (ViewGroup)findViewById(R.id.one_call_actions);
            mTwoCallsActions = (ViewGroup)findViewById(R.id.two_calls_actions);
            mEndCall = findViewById(R.id.end_call);
            mHold = (ToggleButton)findViewById(R.id.hold);
            mConference = (ImageButton)findViewById(R.id.conference);
            // mBar is shown for calls that are not held and is labelled hold. mBarResume is shown
            // for ON_HOLD or CONFERENCE_HOLD calls and is labelled resume, with end call second in
            // both.
            mBar = new QuickActionBar(this);
            mBar.addQuickAction(new QuickAction(this, R.drawable.hold_quick_action, R.string.hold));
            mBar.addQuickAction(new QuickAction(this, R.drawable.end_quick_action, R.string.end_call));
            mBar.setOnQuickActionClickListener(mActionListener);
            mBarResume = new QuickActionBar(this);
            mBarResume.addQuickAction(new QuickAction(this, R.drawable.hold_quick_action, R.string.resume));
            mBarResume.addQuickAction(new QuickAction(this, R.drawable.end_quick_action, R.string.end_call));
            mBarResume.setOnQuickActionClickListener(mActionListener);
            mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            
            // The observer gets either a list of call updates, which replaces the call list, or a
            // BsMessage, which reports whether the last request succeeded; any other data is
            // ignored.
            mBsObserver = new Observer() {
                
                @Override
                public void update(Observable observable, Object data) {
                    // Update UI according to message
                    MmxLog.d("InCallMenuActivity.onCreate: Observer.update: " + data);
                    if (data instanceof List) {
                        // Unchecked cast: the list's elements are assumed to be CallUpdate, so any
                        // other element type fails with a ClassCastException inside the loop
                        // below.
                        List<UpdateEvent.CallUpdate> updates = (List<UpdateEvent.CallUpdate>)data;
                        // Every call built here gets an empty caller name; only the state, the
                        // remote number and the call id come from the update.
                        String callerName = "";
                        ArrayList<InCallMenuCallInfo> calls = new ArrayList<InCallMenuCallInfo>();
                        for (UpdateEvent.CallUpdate callUpdate : updates) {
                            InCallMenuCallState state = callUpdate2CallState(callUpdate);
                            String number = callUpdate.getRemoteNumber();
                            String id = callUpdate.getCallId();
                            InCallMenuCallInfo callInfo = new InCallMenuCallInfo(callerName, state, number, id);
                            calls.add(callInfo);
                        }
                        MmxLog.d("InCallMenuActivity.onCreate: Observer.update: " + calls.size() + " calls");
                        mUpdateListener.onUpdate(calls);
                    }
                    else if (data instanceof BsMessage) {
                        BsMessage message = (BsMessage)data;
                        // Only a SUCCESS message type counts as success, and the option is always
                        // NONE, so the listener cannot tell which action the reply belongs to.
                        boolean success = (message.getMessageType() == BsMessage.MessageType.SUCCESS);
                        InCallMenuCallOption callOption = InCallMenuCallOption.NONE;
                        mUpdateListener.onServerResponse(success, callOption);
                    }
                }
            };
            // Paired with removeMcmObserver in onDestroy; without it the manager would keep this
            // activity's observer after the activity is destroyed.
            mBsManager.addMcmObserver(mBsObserver);
            
            
            
            // For debugging only

            InCallMenuCallInfo callActive = new InCallMenuCallInfo("Dana", InCallMenuCallState.ACTIVE, "979", "id1");
            InCallMenuCallInfo callOnConfHold = new InCallMenuCallInfo("Dana2", InCallMenuCallState.CONFERENCE_HOLD, "979", "id2");
            InCallMenuCallInfo callOnConf = new InCallMenuCallInfo("Dana", InCallMenuCallState.CONFERENCE, "979", "id3");
            InCallMenuCallInfo callOnHold = new InCallMenuCallInfo("Dana2", InCallMenuCallState.ON_HOLD, "979", "id4");
            InCallMenuCallInfo callCalling = new InCallMenuCallInfo("Dana2", InCallMenuCallState.CALLING, "979", "id4");
            ArrayList<InCallMenuCallInfo> calls = new ArrayList<InCallMenuCallInfo>();
            calls.add(callActive);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBsManager.removeMcmObserver(mBsObserver);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        MmxLog.d("McmScreen: onNewIntent:");
        
        // The return value is ignored here because the views were already created in onCreate.
        checkForFinishIntent(intent);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        MmxLog.d("McmScreen: onResume:");
        // Recomputing on every resume makes the panes and the speaker toggle match the adapter and
        // audio manager state whenever the screen comes back.
        updateUi();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MmxLog.d("McmScreen: onPause:");
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        
        String title;
        switch (id) {
            case NEW_CALL_DIALOG_ID:
                title = getString(R.string.in_call_menu_new_call);
                break;
            case TRANSFER_DIALOG_ID:
                title = getString(R.string.in_call_menu_transfer_call);
                break;
            default:
                return super.onCreateDialog(id);
        }
        
        final AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(title);
        // The choice indexes 0 to 4 follow the order of entries in R.array.number_source: group
        // directory, personal directory, phone history, phone contacts, keypad. Reordering that
        // array changes which picker each entry opens.
        ab.setItems(getResources().getStringArray(R.array.number_source), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface d, int choice) {
                switch (choice) {
                    case 0:
                        startGroupDirectory(DIRECTORY_REQUEST_CODE);
                        break;
                    case 1:
                        startPersonalDirectory(DIRECTORY_REQUEST_CODE);
                        break;
                    case 2:
                        startPhoneHistory(PICK_HISTORY_REQUEST_CODE);
                        break;
                    case 3:
                        startPhoneContacts(PICK_CONTACT_REQUEST_CODE);
                        break;
                    case 4:
                        showDialog(KEYPAD_DIALOG_ID);
                        break;
                    default:
                        break;
                }
            }
        });
        return ab.create();
    }
    
    @Override
    void updateUi() {
        // Posting to the UI thread lets updateUi be called from any thread, since the view updates
        // inside must run on the UI thread.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                updateCallActions();
                updateAudioIndications();
            }
        });
    }
    
    private View getCallActionsPane() {
        // For example, with 2 or more calls in the adapter the two-call pane is returned; with 1
        // or 0 calls the one-call pane is returned.
        return (mCallListAdapter.getCount() > 1) ? mTwoCallsActions : mOneCallActions;
    }

    @Override
    void updateAudioIndications() {
        // The speaker toggle is looked up inside whichever pane is current, so each pane layout
        // needs its own R.id.speaker ToggleButton.
        View callActionsPane = getCallActionsPane();
        ToggleButton speaker = (ToggleButton)callActionsPane.findViewById(R.id.speaker);
        speaker.setChecked(mAudioManager.isSpeakerphoneOn());
    }

    private void updateCallActions() {
        MmxLog.d("McmScreen: updateCallActions: " + mCallListAdapter.getCount());
        
        // Disable buttons if we empty the list
        ViewGroup parent = (ViewGroup)getCallActionsPane();
        // Walks two levels deep, enabling or disabling every grandchild of the pane. Each direct
        // child of the pane must therefore be a ViewGroup, or the cast throws.
        for (int i=0; i<parent.getChildCount(); i++) {
            ViewGroup child = (ViewGroup)parent.getChildAt(i);
            for (int j=0; j<child.getChildCount(); j++) {
                View grandChhild = child.getChildAt(j);
                grandChhild.setEnabled(!mCallListAdapter.isEmpty());
            }
        }
        mEndCall.setEnabled(!mCallListAdapter.isEmpty());
        
        // Show the correct pane
        if (mCallListAdapter.getCount() > 1) {
            mOneCallActions.setVisibility(View.GONE);
            mTwoCallsActions.setVisibility(View.VISIBLE);
            
            // Only the first call's conference flag decides whether merge is offered.
            if (mCallListAdapter.getItem(0).isInConference()) {
                mConference.setEnabled(false);
            }
            else {
                mConference.setImageResource(R.drawable.merge);
                mConference.setEnabled(true);
            }
        }
        else if (mCallListAdapter.getCount() == 1) {
            InCallMenuCallInfo callInfo = mCallListAdapter.getItem(0);
            // The hold toggle mirrors the single call's state: checked for ON_HOLD or
            // CONFERENCE_HOLD, unchecked otherwise.
            if (isOnHold(callInfo)) {
                mHold.setChecked(true);
            }
            else {
                mHold.setChecked(false);
            }
            if (callInfo.getCallState() == InCallMenuCallState.CALLING) {
                mOneCallActions.setVisibility(View.GONE);
            }
            else {
                mOneCallActions.setVisibility(View.VISIBLE);
            }
            mTwoCallsActions.setVisibility(View.GONE);
        }
        else {
            mOneCallActions.setVisibility(View.VISIBLE);
            mTwoCallsActions.setVisibility(View.GONE);
        }
    }
    
    public void onEndCallClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        // Prepare a call action
        List<CallAction> callActions = new ArrayList<CallAction>();
        // One release action is built per call in the list, so with an empty adapter an empty list
        // is sent.
        for (InCallMenuCallInfo call : mCallListAdapter.getItems()) {
            callActions.add(CallAction.newRelease(call.getId()));
        }
        
        // Launch action
        MmxLog.d("McmScreen: onEndCallClick: " + callActions);
        showProgressDialog(5000);

        sendCallActions(callActions);
    }
    
    public void onConferenceClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        // Prepare a call action
        String[] list = new String[2];
        list[0] = mCallListAdapter.getItem(0).getId();
        list[1] = mCallListAdapter.getItem(1).getId();
        CallAction callAction = CallAction.newConfStart(list);
        // Merge is disabled right away, before the server replies; updateCallActions enables it
        // again only when the first call is not in a conference.
        mConference.setEnabled(false);
        
        // Launch action
        MmxLog.d("McmScreen: onConferenceClick: " + callAction);
        showProgressDialog(5000);
        sendCallAction(callAction);
    }

    public void onTransferClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        // A transfer always applies to the first call in the list, not to a row the user tapped.
        mCurrentSelectedItem = mCallListAdapter.getItem(0);
        MmxLog.d("McmScreen: onTransferClick");
        
        // Show a dialog to choose a number to transfer the call to
        mLastSelectedSubMenu = InCallMenuCallOption.TRANSFER;
        showDialog(TRANSFER_DIALOG_ID);
    }
    
    public void onBlindTransferClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        // Prepare a call action
        String[] list = new String[2];
        list[0] = mCallListAdapter.getItem(0).getId();
        list[1] = mCallListAdapter.getItem(1).getId();
        CallAction callAction = CallAction.newXferConsult(list);
        
        // Launch action
        MmxLog.d("McmScreen: onBlindTransferClick: " + callAction);
        showProgressDialog(5000);
        sendCallAction(callAction);
    }
    
    public void onNewCallClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        MmxLog.d("McmScreen: onNewCallClick:");
        
        // Show a dialog to choose a number to call to
        mLastSelectedSubMenu = InCallMenuCallOption.NEW;
        showDialog(NEW_CALL_DIALOG_ID);
    }
    
    public void onHideClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        MmxLog.d("McmScreen: onHideClick:");
        // With false, moveTaskToBack only moves the task when this activity is the root of its
        // task, so the calls stay up while the screen is hidden.
        this.moveTaskToBack(false);
    }
    
    public void onHoldClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        // The hold button acts on the first call only, matching the one-call pane where it is
        // shown.
        InCallMenuCallInfo callInfo = mCallListAdapter.getItem(0);
        MmxLog.d("McmScreen: onHoldClick: " + callInfo);
        holdResume(callInfo);
    }
    
    public void onSpeakerClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        MmxLog.d("McmScreen: onSpeakerClick: " + mAudioManager.isSpeakerphoneOn());
        // Flips speakerphone on the audio manager. The toggle's checked state is not set here;
        // updateAudioIndications sets it from the audio manager when updateUi runs.
        if (mAudioManager.isSpeakerphoneOn()) {
            mAudioManager.setSpeakerphoneOn(false);
        }
        else {
            mAudioManager.setSpeakerphoneOn(true);
        }
    }
    
    public void onMuteClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        MmxLog.d("McmScreen: onMuteClick: " + mAudioManager.isMicrophoneMute());
        if (mAudioManager.isMicrophoneMute()) {
            mAudioManager.setMicrophoneMute(false);
        }
        else {
            mAudioManager.setMicrophoneMute(true);
        }
    }
    
    public void onSwapClick(View v) {
        mVibrator.vibrate(VIBRATION_DURATION);
        
        // Resumes the first held or conference-held call found and stops there. If no call is
        // held, no action is sent and nothing else happens.
        for (InCallMenuCallInfo callInfo : mCallListAdapter.getItems()) {
            switch (callInfo.getCallState()) {
                case ON_HOLD:
                case CONFERENCE_HOLD:
                    CallAction callAction = CallAction.newUnhold(callInfo.getId());
                    MmxLog.d("McmScreen: onHoldClick: " + callAction);
                    showProgressDialog(5000);
                    sendCallAction(callAction);
                    return;
                default:
                    continue;
            }
        }
        
        MmxLog.d("McmScreen: onHoldClick:");
    }
    
    /**
     * ON_HOLD and CONFERENCE_HOLD both count as held. This choice drives which quick-action bar
     * shows, the hold toggle, and whether holdResume sends hold or unhold.
     */
    private boolean isOnHold(InCallMenuCallInfo callInfo) {
        boolean isOnHold = false;
        switch (callInfo.getCallState()) {
            case ON_HOLD:
            case CONFERENCE_HOLD:
                isOnHold = true;
                break;
            default:
                break;
        }
        MmxLog.d("McmScreen: isOnHold: " + isOnHold);
        return isOnHold;
    }
    
    /**
     * The action is picked from the call's current state, so one button or bar position works both
     * ways: a held call is unheld and any other call is held.
     */
    private void holdResume(InCallMenuCallInfo callInfo) {
        CallAction callAction;
        if (isOnHold(callInfo)) {
            callAction = CallAction.newUnhold(callInfo.getId());
        }
        else {
            callAction = CallAction.newHold(callInfo.getId());
        }
        MmxLog.d("McmScreen: holdResume: " + callAction);
        showProgressDialog(5000);
        sendCallAction(callAction);
    }
    
    /**
     * Releases just the given call, unlike onEndCallClick, which releases every call in the list.
     */
    private void endCall(InCallMenuCallInfo callInfo) {
        CallAction callAction = CallAction.newRelease(callInfo.getId());
        MmxLog.d("McmScreen: endCall: " + callAction);
        showProgressDialog(5000);
        sendCallAction(callAction);
    }
}
