/*
 * Unregisters a call-client session through UnregisterExecutor and reports each resulting
 * registration state to McmManager, the same place CallsRegisterExecutor reports to.
 */
package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.MmxLog;

/**
 * Performs operation of unregistration of any call-related resources.
 */
public class CallsUnregisterExecutor extends UnregisterExecutor {

    // Note, change this for debug
    private static final boolean LOCAL_LOGD = true;

    CallsUnregisterExecutor(Session session, SuccessListener listener) {
        super(session, listener, RegisterAuthentication.UserType.CALL_CLIENT);
    }

    @Override
    public Session execute() {
        if (LOCAL_LOGD) {
            MmxLog.d ("CallsUnregisterExecutor: execute");
        }
        return super.execute();
    }

    /**
     * CallUnregisterExecutor differs only in sending this state to CallManager. Picking the wrong
     * class leaves the other manager's recorded state unchanged.
     */
    @Override
    void setRegistrationState(BroadsoftManager.RegistrationState state) {
        McmManager.getManager().setMcmState(state);
    }
}
