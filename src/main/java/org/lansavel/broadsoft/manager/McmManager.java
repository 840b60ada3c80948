/*
 * Singleton that ties the device's call state to a monitoring session on the server. startMcm
 * stores the UI handler, initializes BsContext, gives the configuration to McmPhoneStateListener
 * and subscribes that listener to call-state changes on the handler's thread. That listener then
 * calls registerForMcm, unregisterFromMcm and, through other callers, the call-action methods.
 * Each of these submits an executor to one single-thread executor, so the tasks run one at a time
 * in submission order. mMcmState is checked and changed inside blocks synchronized on the class
 * object, and the session comes from the Future of the last registration. startMcm must run before
 * stopMcm, because both post to the handler it stores.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.AbstractSuccessListener;
import org.lansavel.broadsoft.manager.client.ConcreteMcmMonitoringListener;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.MmxLog;

public class McmManager {

    /**
     * Compile-time switches for verbose and debug logging; the guarded log calls are skipped
     * entirely when false.
     */
    private static final boolean LOCAL_LOGV = true;
    private static final boolean LOCAL_LOGD = true;

    /**
     * Created eagerly when the class loads; the private constructor leaves getManager as the only
     * way to reach an instance.
     */
    private static final McmManager MANAGER = new McmManager();

    /**
     * Volatile so the handler stored by startMcm is visible to threads that later call
     * getUiHandler; it is null until startMcm runs.
     */
    private volatile Handler mUiHandler;

    /**
     * Starts NOT_REGISTERED; registerForMcm moves it to REGISTERING and unregisterFromMcm to
     * UNREGISTERING, each as a check-and-set under the class lock.
     */
    private volatile BroadsoftManager.RegistrationState mMcmState = BroadsoftManager.RegistrationState.NOT_REGISTERED;
    private volatile boolean mMcmAutoPopUp;

    /**
     * One worker thread, so a queued unregistration or call action always runs after every task
     * submitted before it.
     */
    private final ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Null until the first registration and again once an unregistration is submitted;
     * fetchSession reads the session from it.
     */
    private Future<BsExecutor> mLastExecutor;

    public static McmManager getManager() {
        return MANAGER;
    }

    private McmManager() {
        // does nothing
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    BroadsoftManager.RegistrationState getMcmState() {
        return mMcmState;
    }

    void setMcmState(BroadsoftManager.RegistrationState state) {
        mMcmState = state;
        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: setMcmState: " + state);
        }
    }

    /**
     * The handler is stored first because the final step posts to it.
     */
    public void startMcm(Context context, BroadsoftConfiguration config, Handler handler) {
        MmxLog.i("McmManager: startMcm: " + config);
        mUiHandler = handler;
        // BsContext has to be initialized before McmPhoneStateListener is first touched: that
        // class builds its singleton when it loads, and the constructor captures
        // BsContext.getContext().
        BsContext.initialize(context);
        McmPhoneStateListener.startMcm(config);
        // The subscription runs on the handler's thread, not on the caller's.
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                TelephonyManager telephony = (TelephonyManager) BsContext.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                telephony.listen(McmPhoneStateListener.getListener(),
                        PhoneStateListener.LISTEN_CALL_STATE);
            }
        });
    }

    public void stopMcm() {
        MmxLog.i("McmManager: stopMcm");
        getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                TelephonyManager telephony = (TelephonyManager) BsContext.getContext()
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // LISTEN_NONE removes every subscription of this listener, not just the call-state
                // one.
                telephony.listen(McmPhoneStateListener.getListener(),
                        PhoneStateListener.LISTEN_NONE);
            }
        });
    }

    public boolean isMcmAutoPopUp() {
        return mMcmAutoPopUp;
    }

    public void setMcmAutoPopUp(boolean mcmAutoPopUp) {
        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: setMcmAutoPopUp: " + mcmAutoPopUp);
        }
        mMcmAutoPopUp = mcmAutoPopUp;
    }

    /**
     * The updates collected so far are replayed to the new observer synchronously before it is
     * added, so it does not miss earlier events. An empty list causes no initial call.
     */
    public void addMcmObserver(Observer observer) {
        ConcreteMcmMonitoringListener listener = ConcreteMcmMonitoringListener.getListener();
        final List<UpdateEvent.CallUpdate> updates = listener.getUpdates();
        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: addMcmObserver: " + updates.size() + " updates");
        }
        if (!updates.isEmpty()) {
            observer.update(listener, updates);
        }
        listener.addObserver(observer);
    }

    public void removeMcmObserver(Observer observer) {
        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: removeMcmObserver: observers="
                    + ConcreteMcmMonitoringListener.getListener().countObservers());
        }
        ConcreteMcmMonitoringListener.getListener().deleteObserver(observer);
    }

    /**
     * The check and the state change are one synchronized step, so two quick off-hook callbacks
     * cannot both start a registration. For example, a second call while the state is REGISTERING
     * logs "dropped [REGISTERING]" and returns.
     */
    void registerForMcm(Context context, BroadsoftConfiguration config) {

        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: registerForMcm: " + config);
        }

        synchronized (McmManager.class) {
            if (getMcmState() == BroadsoftManager.RegistrationState.REGISTERED
                    || getMcmState() == BroadsoftManager.RegistrationState.REGISTERING) {
                MmxLog.w("McmManager: registerForMcm: dropped [" + getMcmState() + "]");
                return;
            }
            setMcmState(BroadsoftManager.RegistrationState.REGISTERING);
        }

        ConcreteMcmMonitoringListener listener = ConcreteMcmMonitoringListener.getListener();
        listener.clear();

        // The executor's Future is kept in mLastExecutor so that fetchSession and
        // unregisterFromMcm can later find its session.
        CallsRegisterExecutor executor = new CallsRegisterExecutor(context, config, listener);

        /**
         * submits the Callable task for execution and returns a Future representing that task.
         */
        mLastExecutor = mExecutorService.submit(executor);
    }

    /**
     * A zero timeout never blocks. Returns null when no registration was submitted, it is still
     * running (TimeoutException), it failed, or the thread was interrupted. Call actions are
     * therefore dropped while registration is in progress.
     */
    private Session fetchSession() {
        Session session = null;
        if (mLastExecutor != null) {
            try {
                // With a zero timeout this returns only if the task has finished. getSession is
                // then called on the executor that the task returned.
                session = mLastExecutor.get(0, TimeUnit.MILLISECONDS).getSession();
            }
            catch (InterruptedException e) {
                MmxLog.w(e, "McmManager: fetchSession");
            }
            catch (ExecutionException e) {
                MmxLog.w(e, "McmManager: fetchSession");
            }
            catch (TimeoutException e) {
                if (LOCAL_LOGV) {
                    MmxLog.v("McmManager: fetchSession: " + e.getMessage());
                }
            }
        }
        return session;
    }

    /**
     * If the last registration has not finished, this call cannot get a session yet. A retry is
     * queued behind it instead of being dropped.
     */
    public void unregisterFromMcm() {

        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: unregisterFromMcm");
        }

        final Future<BsExecutor> pending = mLastExecutor;
        if (pending != null && !pending.isDone()) {
            // Registration is still running: unregister once it has completed on the same executor.
            mExecutorService.submit(new Runnable() {
                @Override
                public void run() {
                    // The retry runs only if no newer registration has replaced the Future and no
                    // unregistration has cleared it. Otherwise this unregistration is stale and
                    // does nothing. On re-entry the Future is done, so the retry proceeds past the
                    // pending check.
                    if (mLastExecutor == pending) {
                        unregisterFromMcm();
                    }
                }
            });
            return;
        }

        // The Future is done here, so this returns the registered session or null if the
        // registration failed.
        final Session mcmSession = fetchSession();

        synchronized (McmManager.class) {
            if (mcmSession == null
                    || getMcmState() == BroadsoftManager.RegistrationState.NOT_REGISTERED
                    || getMcmState() == BroadsoftManager.RegistrationState.UNREGISTERING) {
                MmxLog.w("McmManager: unregisterFromMcm: dropped [" + getMcmState() + "]; "
                        + mcmSession);
                return;
            }
            setMcmState(BroadsoftManager.RegistrationState.UNREGISTERING);
        }

        ConcreteMcmMonitoringListener listener = ConcreteMcmMonitoringListener.getListener();
        listener.clear();

        /** just sends the message */
        AbstractSuccessListener mcmListener = new AbstractSuccessListener(null, BsMessage.ServiceType.MCM) {
        };
        BsExecutor executor = new CallsUnregisterExecutor(mcmSession, mcmListener);
        // Cleared before submitting, so later fetchSession calls return null and call actions are
        // dropped. Any deferred retry still queued finds a mismatch and stops.
        mLastExecutor = null;
        mExecutorService.submit(executor);
    }

    public void sendCallAction(CallAction action) {
        sendCallActions(Arrays.asList(action));
    }

    /**
     * A dropped request is not silent: the monitoring listener gets a BSError "IO". That includes
     * actions sent while the registration is still running, because fetchSession then returns
     * null.
     */
    public void sendCallActions(List<CallAction> actions) {
        if (LOCAL_LOGD) {
            MmxLog.d("McmManager: sendCallAction[" + actions.size() + "]: " + actions);
        }

        final Session mcmSession = fetchSession();

        synchronized (McmManager.class) {
            if (mcmSession == null || !mcmSession.isConnected()
                    || getMcmState() == BroadsoftManager.RegistrationState.NOT_REGISTERED
                    || getMcmState() == BroadsoftManager.RegistrationState.UNREGISTERING) {
                MmxLog.w("McmManager: sendCallAction: dropped [" + getMcmState() + "]; "
                        + mcmSession);
                ConcreteMcmMonitoringListener.getListener().onError(new BSError("IO"));
                return;
            }
        }

        /* run executor */
        /** just sends the message */
        BsExecutor executor = new CallActionExecutor(mcmSession, actions,
                ConcreteMcmMonitoringListener.getListener());
        // Queued behind any pending registration or unregistration on the single worker thread.
        mExecutorService.submit(executor);
    }

}
