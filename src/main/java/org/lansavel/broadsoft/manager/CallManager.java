package org.lansavel.broadsoft.manager;

import android.content.Context;
import android.telephony.PhoneNumberUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.BroadsoftManager.RegistrationState;
import org.lansavel.broadsoft.manager.BsMessage.ServiceType;
import org.lansavel.broadsoft.manager.client.AbstractConnectedListener;
import org.lansavel.broadsoft.manager.client.AbstractSuccessListener;
import org.lansavel.broadsoft.manager.client.McmListener;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.broadsoft.transaction.UpdateEvent.CallUpdate;
import org.lansavel.broadsoft.transaction.UpdateEvent.ConferenceUpdate;
import org.lansavel.util.MmxLog;

/**
 * Provides actual implementation of API calls required for call monitoring.
 * Tracks call status and allows to execute commands.
 */
public class CallManager {
    // Note, change this for debug
    private static final boolean LOCAL_LOGD = true;
    private static final boolean LOCAL_LOGV = true;

    // Note, singleton instance
    private static final CallManager MANAGER = new CallManager();

    // Tracking of persistent, shared state
    private volatile RegistrationState mCallState =
            RegistrationState.NOT_REGISTERED;
    private volatile Session mCallSession;

    private final ExecutorService mExecutorService =
            Executors.newSingleThreadExecutor();

    private static volatile boolean sCanceled;

    /**
     * Returns manager for Call monitoring. Manager implements API features
     * for Call monitoring of BroadSoft user.
     *
     * @return  manager for Call monitoring API.
     */
    public static CallManager getManager() {
        return MANAGER;
    }

    /**
     * Makes call to specified number.
     * 
     * @param context Current context
     * @param configuration Configuration to be used for request
     * @param number number to be maid call to.
     * @param observer passed to listener to be notified about all call-related updates.
     * @return Call to be required to cancel call.
     */
    public Call call(Context context, BroadsoftConfiguration configuration,
            final String number, Observer observer) {

        if (LOCAL_LOGD) {
            MmxLog.d("CallManager: call: " + sCanceled);
        }
        // Reset before registering so that a cancel from an earlier call does not stop the dial
        // that onSuccess sends for this one.
        sCanceled = false;

        // This observer links updates for this number to the Call returned below, so that cancel
        // can later release the call by its id.
        addCallObserver(new Observer() {
            @Override
            public void update(Observable observable, Object object) {
                if (LOCAL_LOGD) {
                    MmxLog.d("CallManager.call: update: " + object);
                }

                if (object instanceof UpdateEvent.CallUpdate) {
                    UpdateEvent.CallUpdate call = (UpdateEvent.CallUpdate) object;
                    // Note, must have current observer registered
                    //

                    if (PhoneNumberUtils.compare(
                                number, call.getRemoteNumber())) {
                        // A matching update that arrives before registerForCall has assigned
                        // mCurrentCall ends in this exception.
                        if (mCurrentCall == null) {
                            throw new NullPointerException("mCurrentCall is not initialized");
                        }

                        mCurrentCall.setCall(call);

                        // IDLE or RELEASED ends the call and tears down the registration, which
                        // also removes every observer, this one included.
                        switch(call.getState()) {
                        case IDLE:
                        case RELEASED:
                            CallManager.getManager().unregisterFromCall();
                            break;
                        }
                    }
                }
            }
        });
        // The caller's observer gets the same CallUpdate objects from the shared listener, plus
        // updates for any other number.
        addCallObserver(observer);

        // If a registration is already REGISTERED or REGISTERING, the previous Call comes back and
        // both observers added above stay on the shared listener.
        mCurrentCall = registerForCall(context, configuration, number);
        return mCurrentCall;
    }
    /**
     * Handle of the latest call, read by the observer created in call().
     */
    private Call mCurrentCall;

    /**
     * Shared listener that dials the configured number once registered and forwards
     * call updates to all registered observers.
     */
    private static class ConcreteCallMonitoringListener extends AbstractConnectedListener
                                                 implements McmListener {
        /**
         * One instance is shared by all calls, so observers and the number persist across calls
         * until unregisterFromCall deletes the observers.
         */
        private final static ConcreteCallMonitoringListener INSTANCE
            = new ConcreteCallMonitoringListener();

        /**
         * Number dialed once registration succeeds; each registerForCall overwrites it.
         */
        private String mNumber;

        public void setNumber(String number) {
            mNumber = number;
            if (LOCAL_LOGD) {
                MmxLog.d("CallManager.ConcreteCallMonitoringListener: setNumber: [" + mNumber
                        + "]");
            }
        }

        /**
         * Returns instance of ConcreteCallMonitoringListener.
         * 
         * @return Instance of listener.
         */
        public static ConcreteCallMonitoringListener getListener() {
            return INSTANCE;
        }

        private ConcreteCallMonitoringListener() {
            super(null, ServiceType.MCM);
        }

        @Override
        public void onInitialUpdate() {
        }

        @Override
        public void onSuccess() {
            super.onSuccess();

            if (LOCAL_LOGD) {
                MmxLog.d("CallManager.ConcreteCallMonitoringListener: onSuccess: canceled="
                     + sCanceled);
            }

            // Dial only if cancel was not called between call() and registration success.
            if (!sCanceled) {
                CallAction action = CallAction.newDial(mNumber);
                CallManager.getManager().sendCallAction(action);
            }
        }

        @Override
        public void onCallUpdate(CallUpdate call) {
            if (LOCAL_LOGD) {
                MmxLog.d("CallManager.ConcreteCallMonitoringListener: onCallUpdate: " + call);
            }
            // Note, this will trigger update to all registered watchers or call
            //
            setChanged();
            // Without the preceding setChanged, java.util.Observable would drop this notification.
            notifyObservers(call);
        }

        @Override
        public void onConferenceUpdate(ConferenceUpdate conference) {
            // NA
        }

        @Override
        public void onUnregister() {
            // NA
        }
    }

    private void addCallObserver(Observer observer) {
        if (LOCAL_LOGD) {
            MmxLog.d("CallManager: addCallObserver");
        }
        ConcreteCallMonitoringListener listener = ConcreteCallMonitoringListener.getListener();
        listener.addObserver(observer);
    }

    private Call registerForCall(Context context, BroadsoftConfiguration configuration,
            String number) {

        if (LOCAL_LOGD) {
            MmxLog.d("CallManager: registerForCall: " + number);
        }
            // The state check and the move to REGISTERING share the class lock, so two concurrent
            // calls cannot both start a registration.
            synchronized (CallManager.class) {
                if (getCallState() == RegistrationState.REGISTERED
                        || getCallState() == RegistrationState.REGISTERING) {
                    // FIXME Add error propagation to caller
                    MmxLog.w("CallManager: registerForCall: dropped [" + getCallState() + "]");
                    return mCurrentCall;
                }
                setCallState(RegistrationState.REGISTERING);
            }

            // Set before execute, because onSuccess reads it to dial.
            ConcreteCallMonitoringListener.getListener().setNumber(number);

            BsExecutor execute = new CallRegisterExecutor(
                    context, configuration, ConcreteCallMonitoringListener.getListener());
            // Registration runs on the calling thread, while unregister and call actions go
            // through mExecutorService.
            mCallSession = execute.execute();
            // The Call keeps this executor and session so that cancel can release the call or
            // disconnect.
            return new Call(execute, mCallSession);
    }

    /**
     * Handle of a placed call. Used to cancel call.
     */
    static class Call implements Cancelable {
        private final BsExecutor mExecutor;
        private final Session mMcmSession;
        private CallUpdate mCallUpdate;

        Call(BsExecutor options, Session mcmSession) {
            mExecutor = options;
            mMcmSession = mcmSession;
        }

        @Override
        public void cancel() {
            if (LOCAL_LOGD) {
                MmxLog.d("Call: cancel: mCallUpdate: [" + mCallUpdate + "]; mcm state = "
                        + CallManager.getManager().getCallState());
            }

            // Note, set to be cancelled
            sCanceled = true;

            // sCanceled is set first so that a registration finishing now does not dial.
            if (mCallUpdate != null) {
                // Call has been made in transaction beyond of this Executor
                SuccessListener executeListener = new SuccessListener() {
                    @Override
                    public void onSuccess() {
                        CallManager.getManager().unregisterFromCall();
                    }

                    @Override
                    public void onError(BSError info) {
                        CallManager.getManager().unregisterFromCall();
                    }
                };

                CallAction action = CallAction.newRelease(
                        mCallUpdate.getCallId());
                // Uses the session captured at registration, not mCallSession, which
                // unregisterFromCall may already have cleared.
                BsExecutor execute = new CallActionExecutor(mMcmSession,
                        Arrays.asList(action), executeListener);
                execute.execute();
            } else if (CallManager.getManager().getCallState()
                    == RegistrationState.REGISTERED) {
                // Note, unregister from Call to make sure there are no weird
                // calls between cancellation and registration
                CallManager.getManager().unregisterFromCall();
                return;
            } else {
                // Note, get rid of this connection asap
                mExecutor.safeDisconnect();
            }
        }

        void setCall(CallUpdate call) {
            mCallUpdate = call;
        }
    }

    /**
     * Repeated calls are dropped once the session is gone or the state is UNREGISTERING or
     * NOT_REGISTERED. Session and observers are cleared at once; the server unregister runs later
     * on the worker thread.
     */
    void unregisterFromCall() {
        if (LOCAL_LOGD) {
            MmxLog.d("CallManager: unregisterFromCall");
        }
        // TODO Add unregister retry, add error propagation to caller
        //
        synchronized (CallManager.class) {
            if (mCallSession == null
                    || getCallState() == RegistrationState.NOT_REGISTERED
                    || getCallState() == RegistrationState.UNREGISTERING) {
                // FIXME Add error propagation to caller
                MmxLog.w("CallManager: unregisterFromCall: dropped [" + getCallState() + "]"
                        + "; " + mCallSession);
                return;
            }
            setCallState(RegistrationState.UNREGISTERING);
        }

        BsExecutor execute = new CallUnregisterExecutor(
                mCallSession, new AbstractSuccessListener(null, ServiceType.MCM) {
        });
        // Cleared before the unregister runs, so call actions requested in the meantime are
        // dropped.
        mCallSession = null;

        if (LOCAL_LOGD) {
            MmxLog.d("CallManager: unregisterFromCall: unregistering "
                    + ConcreteCallMonitoringListener.getListener().countObservers()
                    + " observers");
        }
        // Removes the observers of every caller, not only those of the current call.
        ConcreteCallMonitoringListener.getListener().deleteObservers();

        // The single-thread executor keeps this unregister after any call actions already queued.
        mExecutorService.submit(execute);
    }

    private CallManager() {
    }

    private RegistrationState getCallState() {
        return mCallState;
    }

    /**
     * Propagates event of registration state change.
     * 
     * @param state new registration state
     */
    void setCallState(RegistrationState state) {
        // Also driven by CallRegisterExecutor and CallUnregisterExecutor as their requests
        // progress.
        mCallState = state;
        if (LOCAL_LOGV) {
            MmxLog.d("CallManager: setCallState: " + state);
        }
    }

    private void sendCallAction(CallAction action) {
        sendCallActions(Arrays.asList(action));
    }

    private void sendCallActions(List<CallAction> actions) {
        if (LOCAL_LOGD) {
            MmxLog.d("CallManager: sendCallAction[" + actions.size() + "]: " + actions);
        }

        synchronized (CallManager.class) {
            if (mCallSession == null
                    || getCallState() == RegistrationState.NOT_REGISTERED
                    || getCallState() == RegistrationState.UNREGISTERING) {
                // FIXME Add error propagation to caller
                MmxLog.w("CallManager: sendCallAction: dropped [" + getCallState() + "]; "
                        + mCallSession);
                // A dropped action is reported as an IO error on the shared listener instead of
                // being sent.
                ConcreteCallMonitoringListener.getListener().onError(new BSError("IO"));
                return;
            }
        }

        SuccessListener executeListener = new SuccessListener() {
            @Override
            public void onSuccess() {
                if (LOCAL_LOGV) {
                    MmxLog.v("CallManager: onSuccess");
                }
            }

            @Override
            public void onError(BSError info) {
                if (LOCAL_LOGV) {
                    MmxLog.v("CallManager: onError");
                }
                ConcreteCallMonitoringListener.getListener().onError(info);
                CallManager.getManager().unregisterFromCall();
            }
        };

        BsExecutor execute = new CallActionExecutor(mCallSession, actions, executeListener);
        // Actions run one at a time in submission order; a failure is reported on the shared
        // listener and ends the registration.
        mExecutorService.submit(execute);
    }
}
