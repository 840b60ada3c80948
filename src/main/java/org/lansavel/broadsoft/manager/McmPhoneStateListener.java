/*
 * Singleton PhoneStateListener that turns device call-state changes into McmManager calls. Going
 * off-hook starts a registration with the configuration stored by startMcm. Going idle cancels the
 * ongoing notification, starts the MCM activity with a finish extra and requests unregistration.
 * Ringing is only logged. An IDLE that arrives as the very first callback is ignored.
 */
package org.lansavel.broadsoft.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.util.MmxLog;

/**
 * This class monitors changes of the device's call state.
 */
public final class McmPhoneStateListener extends PhoneStateListener {

    private static final boolean LOCAL_LOGD = true;

    /**
     * Id of the ongoing notification that is cancelled when the call goes idle.
     */
    public static final int ONGOING_NOTIFICATION_ID = 10;

    /**
     * Built when the class loads, so BsContext must already be initialized by then;
     * McmManager.startMcm does this.
     */
    private static final McmPhoneStateListener LISTENER = new McmPhoneStateListener();

    /**
     * Static and never reset, so only the first callback after the class loads can be skipped,
     * even across stop and start.
     */
    private static boolean sFirstRun = true;

    /**
     * Null until startMcm is called; passed unchanged to registerForMcm on each off-hook.
     */
    private static BroadsoftConfiguration sBroadsoftConfiguration;

    private final Context mContext;

    private McmPhoneStateListener() {
        mContext = BsContext.getContext();
    }

    public static void startMcm(BroadsoftConfiguration config) {
        MmxLog.i("McmPhoneStateListener: startMcm: " + config);
        sBroadsoftConfiguration = config;
    }

    public static McmPhoneStateListener getListener() {
        return LISTENER;
    }

    /**
     * Used only for log text. An unexpected value yields "UNKNOWN" and a warning.
     */
    private String stateName(int state) {
        String name = "UNKNOWN";
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                name = "CALL_STATE_IDLE";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                name = "CALL_STATE_RINGING";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                name = "CALL_STATE_OFFHOOK";
                break;
            default:
                MmxLog.w("McmPhoneStateListener: stateName: wrong state=" + state);
                break;
        }
        return name;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        if (LOCAL_LOGD) {
            MmxLog.d("McmPhoneStateListener: onCallStateChanged: state [" + stateName(state) + "];"
                    + " number [" + incomingNumber + "]");
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                // For example, if the first callback is IDLE, it is skipped. A later IDLE after an
                // OFFHOOK cancels, finishes and unregisters.
                if (sFirstRun) {
                    if (LOCAL_LOGD) {
                        MmxLog.d("McmPhoneStateListener: onCallStateChanged: first run - "
                                + "skippping...");
                    }
                    sFirstRun = false;
                    return;
                }
                // cancel notification
                McmManager.getManager().getUiHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager notificationManager = (NotificationManager) mContext
                                .getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(ONGOING_NOTIFICATION_ID);
                        if (LOCAL_LOGD) {
                            MmxLog.d("McmPhoneStateListener: onCallStateChanged: notification"
                                    + " cancelled");
                        }
                    }
                });

                // pop down observer view
                Intent intent = new Intent(BroadsoftManager.ACTION_MCM);
                intent.putExtra("org.lansavel.broadsoft.EXTRA_FINISH", true);
                // FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from a
                // non-activity context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                mContext.startActivity(intent);

                // Waits inside the manager for a registration still running; dropped if none was
                // made.
                McmManager.getManager().unregisterFromMcm();
                break;

            case TelephonyManager.CALL_STATE_RINGING:
                if (LOCAL_LOGD) {
                    MmxLog.d("McmPhoneStateListener: onCallStateChanged: ringing state is not "
                            + "processed");
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // connect to AS
                McmManager.getManager().registerForMcm(mContext, sBroadsoftConfiguration);
                break;
            default:
                MmxLog.w("McmPhoneStateListener: onCallStateChanged: wrong state=" + state);
                break;
        }
        // Cleared after any first callback, whatever its state, so only a leading IDLE is skipped.
        sFirstRun = false;
    }

}
