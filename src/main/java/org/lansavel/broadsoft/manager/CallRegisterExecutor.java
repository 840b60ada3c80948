/*
 * Registers the call client through the inherited CallsRegisterExecutor flow, but reports
 * registration state changes to CallManager instead of McmManager.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import org.lansavel.broadsoft.manager.client.McmListener;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.MmxLog;

/**
 * Provides actual implementation for Call registration.
 */
public class CallRegisterExecutor extends CallsRegisterExecutor {
    // Note, change this for debug
    private static final boolean LOCAL_LOGD = true;

    CallRegisterExecutor(Context context, BroadsoftConfiguration configuration,
            McmListener listener) {
        super(context, configuration, listener);
    }

    @Override
    public Session execute() {
        if (LOCAL_LOGD) {
            MmxLog.d ("CallRegisterExecutor: execute");
        }
        return super.execute();
    }

    /**
     * This override is what lets CallManager.registerForCall and unregisterFromCall see this
     * session as REGISTERING or REGISTERED, so that their guards drop overlapping requests.
     */
    @Override
    void setRegistrationState(BroadsoftManager.RegistrationState state) {
        CallManager.getManager().setCallState(state);
    }
}
