package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.MmxLog;

/**
 * Unregisters the call client session and reports the state to the call manager.
 */
public class CallUnregisterExecutor extends UnregisterExecutor {
    // Note, change this for debug
    private static final boolean LOCAL_LOGD = true;

    CallUnregisterExecutor(Session session, SuccessListener listener) {
        super(session, listener, RegisterAuthentication.UserType.CALL_CLIENT);
    }

    @Override
    public Session execute() {
        if (LOCAL_LOGD) {
            MmxLog.d ("CallUnregisterExecutor: execute");
        }
        return super.execute();
    }

    @Override
    void setRegistrationState(BroadsoftManager.RegistrationState state) {
        CallManager.getManager().setCallState(state);
    }
}
