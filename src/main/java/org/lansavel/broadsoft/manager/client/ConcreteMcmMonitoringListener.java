/*
 * Single shared tracker for the calls reported by the MCM service. On authentication it posts a
 * persistent notification and, if enabled, opens the MCM screen. Call updates then add, replace or
 * remove entries in one list keyed by call id. Conference updates stamp a conference state onto
 * matching entries. Each change hands the whole list to observers. The notification manager is
 * fetched by a task posted to the UI handler in the constructor, and the notify call in
 * onAuthenticated, also posted there, relies on that task having run.
 */
package org.lansavel.broadsoft.manager.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belmevik.broadsoft.R;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.manager.BroadsoftManager;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.McmManager;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.transaction.UpdateEvent.CallUpdate;
import org.lansavel.broadsoft.transaction.UpdateEvent.ConferenceUpdate;
import org.lansavel.broadsoft.transaction.UpdateEvent.ConferenceUpdate.ConferenceState;
import org.lansavel.util.MmxLog;

/**
 * There is one and only one instance.
 * 
 */
public final class ConcreteMcmMonitoringListener extends
        AbstractConnectedListener implements McmListener {
    private static final boolean LOCAL_LOGD = true;

    /**
     * Built eagerly when the class is first used, so BsContext and McmManager must already be
     * usable at that moment.
     */
    private static final ConcreteMcmMonitoringListener INSTANCE =
            new ConcreteMcmMonitoringListener();

    private final Context mContext;

    /**
     * Null until the task posted in the constructor runs on the UI thread.
     */
    private NotificationManager mNotificationManager;

    /**
     * Live calls in arrival order, with at most one entry per call id. The same list object is
     * handed to observers and returned by getUpdates.
     */
    private final List<CallUpdate> mUpdates;

    private ConcreteMcmMonitoringListener() {
        // Passes no observer, so observers must be attached later with addObserver.
        super(null, BsMessage.ServiceType.MCM);
        mContext = BsContext.getContext();
        // NOTE: NotificationManager has to be created in UI thread
        McmManager.getManager().getUiHandler().post(new Runnable() {
            public void run() {
                mNotificationManager =
                        (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
            }
        });
        mUpdates = new ArrayList<CallUpdate>();
    }

    public static ConcreteMcmMonitoringListener getListener() {
        return INSTANCE;
    }

    @Override
    public void onAuthenticated() {
        if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                + ": onAuthenticated");

        // The same intent backs both the notification tap and the optional direct launch. NEW_TASK
        // is needed to start an activity from a non-activity context.
        final Intent launchIntent =
                new Intent(BroadsoftManager.ACTION_MCM);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        final PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, launchIntent,
                PendingIntent.FLAG_IMMUTABLE);

        final Notification ongoingNotification = new Notification.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(mContext.getString(R.string.ongoing_call_notification_title))
                .setContentText(mContext.getString(R.string.ongoing_call_notification_text))
                .setContentIntent(pendingIntent)
                .build();
        // Assigning here replaces any flags the builder set. The result is a notification that
        // stays ongoing and survives clear-all.
        ongoingNotification.flags =
                Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // MUST be run in UI thread
        McmManager.getManager().getUiHandler().post(new Runnable() {
            public void run() {
                // The fixed id 10 makes a repeated authentication replace the existing
                // notification instead of adding a second one.
                mNotificationManager.notify(10,
                        ongoingNotification);
                if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                        + ": onSuccess: notification created");
            }
        });

        // checks if auto-pop up is required
        final boolean autoPopUp =
                McmManager.getManager().isMcmAutoPopUp();
        if (LOCAL_LOGD) MmxLog.d("InCallMenuNotificationManager"
                + ": onCallStarted: autoPopUp " + autoPopUp);
        if (autoPopUp) {
            mContext.startActivity(launchIntent);
        }
    }

    @Override
    public void onCallUpdate(final CallUpdate callUpdate) {
        if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                + ": onCallUpdate: " + callUpdate);
        // Example: the list holds call A as ACTIVE. An update for A in HELD replaces A but keeps
        // its conference state. An update for A in RELEASED removes A. An update for an unknown
        // call B in ALERTING appends B. An unknown B in RELEASED is only logged, and observers are
        // not notified.
        boolean active = false;
        for (int i = 0; i < mUpdates.size(); i++) {
            final CallUpdate activeCall = mUpdates.get(i);
            if (callUpdate.getCallId().equals(activeCall.getCallId())) {
                active = true;
                switch (callUpdate.getState()) {
                case IDLE:
                case ALERTING:
                case ACTIVE:
                case HELD:
                    // keeps conference state
                    callUpdate.setConferenceState(activeCall
                            .getConferenceState());
                    if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                            + ": onCallUpdate: set: " + callUpdate);
                    mUpdates.set(i, callUpdate);
                    setChanged();
                    break;
                case REMOTE_HELD:
                case RELEASED:
                case DETACHED:
                case CLIENT_ALERTING:
                    if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                            + ": onCallUpdate: delete");
                    // Removing inside the index loop is only sound because the break after the
                    // switch leaves the loop immediately.
                    mUpdates.remove(i);
                    setChanged();
                    break;
                default:
                    if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                            + ": onCallUpdate: ignore");
                    break;
                }
                // Stops at the first entry with a matching call id.
                break;
            }
        }
        if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                + ": onCallUpdate: active=" + active);
        if (!active) {
            switch (callUpdate.getState()) {
            case IDLE:
            case ALERTING:
            case ACTIVE:
            case HELD:
                if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                        + ": onCallUpdate: add");
                mUpdates.add(callUpdate);
                setChanged();
                break;
            default:
                // wrong state
                MmxLog.w("ConcreteMcmMonitoringListener"
                        + ": onCallUpdate: wrong state ["
                        + callUpdate.getState() + "]");
                break;
            }
        }
        // Observable delivers this only if setChanged ran during this call. The live list is
        // passed, not a copy.
        notifyObservers(mUpdates);
    }

    @Override
    public void onConferenceUpdate(ConferenceUpdate conferenceUpdate) {
        if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                + ": onConferenceUpdate: " + conferenceUpdate);
        final ConferenceState conferenceState =
                conferenceUpdate.getConferenceState();
        for (CallUpdate callUpdate : mUpdates) {
            for (String callId : conferenceUpdate.getCallInIds()) {
                if (callUpdate.getCallId().equals(callId)) {
                    if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                            + ": onConferenceUpdate: [" + conferenceState
                            + "] state for [" + callId + "]");
                    callUpdate.setConferenceState(conferenceState);
                    break;
                }
            }
        }
        // Marked changed unconditionally, so observers receive the list even when no call id
        // matched.
        setChanged();
        notifyObservers(mUpdates);
    }

    @Override
    public void onInitialUpdate() {
    }

    @Override
    public void onUnregister() {
        if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener"
                + ": onUnregister");
        // Only delegates the unregistration. The call list stays as it is until clear is called.
        McmManager.getManager().unregisterFromMcm();
    }

    public List<CallUpdate> getUpdates() {
        // Returns the live list, so callers see later changes, and any change they make alters
        // this listener's state.
        return mUpdates;
    }

    public void clear() {
        if (LOCAL_LOGD) MmxLog.d("ConcreteMcmMonitoringListener" + ": clear");
        // Empties the list without notifying observers.
        mUpdates.clear();
    }

}
