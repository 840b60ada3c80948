/*
 * Registers a call-client session with BroadSoft and turns session monitoring events into
 * McmListener callbacks. createListener builds a MonitoringCallsListener that watches call and
 * conference events. Its observer reads the latest event and dispatches on its type to the
 * listener kept in mListener, which the constructor only accepts as an McmListener, so the casts
 * hold. Registration state is reported to McmManager unless a subclass overrides
 * setRegistrationState, as CallRegisterExecutor does.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.McmListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.MonitoringCallsListener;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.SessionListener;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.MmxLog;

/**
 * Provides means for registering call-related device with BroadSoft.
 */
public class CallsRegisterExecutor extends RegisteredExecutor {
    // Note, change this for debug
    private static final boolean LOCAL_LOGD = true;
    private static final boolean LOCAL_LOGV = true;

    CallsRegisterExecutor(Context context, BroadsoftConfiguration configuration,
            McmListener listener) {
        super(context, configuration, RegisterAuthentication.UserType.CALL_CLIENT, listener);
    }

    @Override
    public Session execute() {
        MmxLog.v ("CallsRegisterExecutor: execute");
        return super.execute();
    }

    @Override
    SessionListener createListener() {
        MonitoringCallsListener listener = new MonitoringCallsListener(-1);
        // Only CALL and CONFERENCE are subscribed here, but the switch below also handles
        // INITIAL_PROFILE and UNREGISTER events, should they be delivered.
        listener.addMonitoredEvent(UpdateEvent.UpdateType.CALL);
        listener.addMonitoredEvent(UpdateEvent.UpdateType.CONFERENCE);
        listener.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object object) {
                if (LOCAL_LOGD) {
                    MmxLog.d("CallsRegisterExecutor.createListener: update: " + object);
                }
                // Notifications from the listener carry no event argument, so the event is read
                // back with getLastEvent; any other object type is ignored apart from BSError
                // logging.
                if (object instanceof MonitoringCallsListener) {
                    // TODO Change for generalized monitoring event
                    UpdateEvent event = ((MonitoringCallsListener) object).getLastEvent();
                    if (LOCAL_LOGD) {
                        MmxLog.d("CallsRegisterExecutor.update: " + event.getType());
                    }
                    // INITIAL_PROFILE is dropped, while CONFERENCE and CALL are forwarded and
                    // return at once. For example, a CALL event becomes onCallUpdate, which
                    // CallManager's shared listener passes on to its observers. Any type not
                    // listed reaches the wrong-type log.
                    switch (event.getType()) {
                    case INITIAL_PROFILE:
                        if (LOCAL_LOGD) {
                            MmxLog.d("CallsRegisterExecutor.update: skipped");
                        }
                        return;
                    case CONFERENCE:
                        ((McmListener) mListener).onConferenceUpdate(
                                (UpdateEvent.ConferenceUpdate) event);
                        return;
                    // This case uses break rather than return, so after onUnregister the
                    // wrong-type debug line is logged as well.
                    case UNREGISTER:
                        ((McmListener) mListener).onUnregister();
                        break;
                    case CALL:
                        ((McmListener) mListener).onCallUpdate((UpdateEvent.CallUpdate) event);
                        return;
                    }
                    if (LOCAL_LOGD) {
                        MmxLog.d("CallsRegisterExecutor.update: wrong type: "
                                + event.getType());
                    }
                } else if (object instanceof BSError) {
                    // Errors from the session are only logged here; nothing is forwarded to
                    // mListener.
                    if (LOCAL_LOGD) {
                        MmxLog.d("CallsRegisterExecutor: update: " + object);
                    }
                }
            }
        });
        return listener;
    }

    @Override
    void setRegistrationState(BroadsoftManager.RegistrationState state) {
        if (LOCAL_LOGV) {
            MmxLog.v ("CallsRegisterExecutor: setRegistrationState: " + state);
        }
        McmManager.getManager().setMcmState(state);
    }
}
