/*
 * Runs one request/response exchange with the server as a Runnable. run() calls execute(), which
 * registers this object with an OCIParser for the tags a subclass declares, starts a timeout timer
 * and moves the step from NEW to STARTED. Parser callbacks and the timer then put
 * TransactionMessage objects into a two-slot blocking queue: STEP for each matching command, and
 * TERMINATE for errors, end of document, an explicit request or a timeout. terminate() is the
 * single exit: it cancels the timer, unregisters the tags and notifies the listener at most once.
 * setSession and setParser must be called before execute(), and setTimeout before it if it is to
 * affect the first timer.
 */
package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.util.MmxLog;

public abstract class Transaction implements OCIParser.IOciEventListener, Runnable {

    /**
     * One item in the transaction's queue: the kind of event, plus a tag and parsed payload for a
     * command, or an error for a termination. The constructors chain, so any field not passed
     * stays null.
     */
    public static class TransactionMessage {
        final private TransactionWhat mWhat;
        private Parsable mParsable;
        private BSError mError;

        private String mTag;

        public TransactionMessage(TransactionWhat what) {
            mWhat = what;
        }

        public TransactionMessage(TransactionWhat what, String tag) {
            this(what);
            mTag = tag;
        }

        public TransactionMessage(TransactionWhat what, BSError error) {
            this(what);
            mError = error;
        }

        public TransactionMessage(TransactionWhat what, String tag, Parsable parsable) {
            this(what, tag);
            mParsable = parsable;
        }

        public TransactionWhat getWhat() {
            return mWhat;
        }

        public BSError getError() {
            return mError;
        }

        public Parsable getParsable() {
            return mParsable;
        }

        public String getTag() {
            return mTag;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("TransactionMessage [mWhat=").append(mWhat).append(", mError=")
                    .append(mError).append(", mTag=").append(mTag).append(", mParsable=")
                    .append(mParsable).append("]");
            return builder.toString();
        }

    }

    /**
     * Marker interface with no methods for the kind of a queued message; TransactionWhatType is
     * the implementation used by this class.
     */
    public static interface TransactionWhat {
    }

    public enum TransactionWhatType implements TransactionWhat {
        TERMINATE, STEP,
    }

    /**
     * Lifecycle of a transaction: NEW from construction, STARTED once execute() gets past its
     * checks and schedules the timer, and TERMINATED after terminate(); no method here moves the
     * step out of TERMINATED.
     */
    public enum TransactionStep {
        NEW, STARTED, TERMINATED
    }

    private static final boolean LOCAL_LOGD = true;
    private static final boolean LOCAL_LOGV = true;

    static final String ERROR_KEY = "ERROR_KEY";

    static final TransactionMessage STEP_MESSAGE = new TransactionMessage(TransactionWhatType.STEP);

    /**
     * Shared instance with no error attached; onDocumentParsed and putTerminate both enqueue it,
     * so a consumer sees a null error for those endings.
     */
    static final TransactionMessage TERMINATE_MESSAGE = new TransactionMessage(
            TransactionWhatType.TERMINATE);

    /**
     * Default id for transactions created without an identifier (the same value as SessionListener's).
     */
    public final static int ID_NOT_SET = SessionListener.ID_NOT_SET;

    /**
     * Default of 30 000 ms of inactivity before the transaction is ended with a timeout.
     */
    private final static int DEFAULT_TIMEOUT = 1000 * 30;

    /**
     * Holds at most two pending messages; put() in the callbacks and in the timeout task blocks
     * the calling thread while two are already waiting.
     */
    BlockingQueue<TransactionMessage> mTaskQueue;

    TransactionMessage mExtra;

    int mId;

    ITransactionListener mListener;

    Session mSession;

    TransactionStep mStep;
    /**
     * Elapsed-realtime of the last activity, set in execute() and on every onCommand; the timeout
     * task measures inactivity from this value, not from the start time.
     */
    long mLastChange;
    private long mStartedTime;

    private BSError mError;

    private OCIParser mParser;

    private Timer mTimer;

    private TimerTask mTtimoutTask;

    private long mTimeout;

    /**
     * Tag names this transaction listens for. Because it is a Set, declaring the same tag twice
     * registers it once. It stays null if no tag is ever declared.
     */
    private Set<String> mListenerKeys;

    public Transaction(int id, ITransactionListener listener) {
        mId = id;
        mListener = listener;
        mTaskQueue = new ArrayBlockingQueue<TransactionMessage>(2);
        // The timeout task is created once here and scheduled in execute(); a TimerTask can be
        // scheduled only once, so execute() must not run twice on the same object.
        mTtimoutTask = new TimeoutTask();
        mTimeout = DEFAULT_TIMEOUT;
        mStep = TransactionStep.NEW;
    }

    public Transaction(ITransactionListener listener) {
        this(-1, listener);
    }

    /**
     * Hook called by registerListeners just before registration; subclasses override it to call
     * saveTagForRegistration for each tag they handle. It is empty here, so a transaction that
     * does not override it registers nothing.
     */
    void declareListeners() {
    }

    void saveTagForRegistration(String tagName) {
        MmxLog.d("Transaction: saveTagForRegistration: [" + tagName + "]");
        if (null == mListenerKeys) {
            mListenerKeys = new HashSet<String>();
        }
        mListenerKeys.add(tagName);
    }

    /**
     * Runs only from execute(). If tags are declared and no parser was set, the first
     * registerListener call fails with a NullPointerException.
     */
    private void registerListeners(OCIParser parser) {
        MmxLog.d("Transaction: registerListeners: " + parser);
        assertNotTerminated();
        declareListeners();
        if (null == mListenerKeys || mListenerKeys.isEmpty()) {
            return;
        }
        for (String tagName : mListenerKeys) {
            parser.registerListener(tagName, this);
        }
    }

    /**
     * Called from terminate(); it reads the same set that registration used, so the set must not
     * change between execute() and terminate() or tags would be left registered.
     */
    private void unregisterListeners(OCIParser parser) {
        MmxLog.d("Transaction: unregisterListeners: " + parser);
        if (null == mListenerKeys || mListenerKeys.isEmpty()) {
            return;
        }
        for (String tagName : mListenerKeys) {
            parser.unregisterListener(tagName, this);
        }
    }

    void assertNotTerminated() {
        assertNotState(TransactionStep.TERMINATED);
    }

    /**
     * Throws IllegalStateException naming the current step when the step equals the one given;
     * assertState is the inverse check.
     */
    void assertNotState(TransactionStep step) {
        if (mStep == step) {
            throw new IllegalStateException("state=" + mStep);
        }
    }

    void assertState(TransactionStep step) {
        if (mStep != step) {
            throw new IllegalStateException("state=" + mStep);
        }
    }

    public BSError getError() {
        return mError;
    }

    TransactionStep getStep() {
        return mStep;
    }

    /**
     * Order matters here. Tags are registered before the session check, so a missing session
     * throws with listeners already in place, and cleanup relies on run() calling terminate(). The
     * step becomes STARTED only after the timer is scheduled, so a throw leaves it at NEW.
     * Subclasses call this first and then send their request.
     */
    void execute() {
        assertNotTerminated();
        registerListeners(mParser);
        if (null == mSession) {
            throw new IllegalStateException(
                    "Transaction can only be executed in the context of a session");
        }
        mStartedTime = SystemClock.elapsedRealtime();
        mLastChange = mStartedTime;
        mTimer = new Timer("timeout [" + getClass().getSimpleName() + "]");
        // Example: with the default 30 000 ms, the first check runs 30 s after this line; see
        // TimeoutTask for how later activity pushes that check back.
        mTimer.schedule(mTtimoutTask, mTimeout);
        MmxLog.d("Transaction: execute: timeout for ["
                + getClass().getSimpleName() + "] scheduled in " + mTimeout + " ms");
        mStep = TransactionStep.STARTED;
    }

    /**
     * Idempotent through the step check: a second call only logs a warning, so the listener's
     * onTerminated fires at most once. The timer is cancelled before the step changes, which stops
     * any further timeout checks.
     */
    void terminate() {
        MmxLog.d("Transaction: terminate: step=" + mStep);
        if (mStep != TransactionStep.TERMINATED) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mStep = TransactionStep.TERMINATED;
            unregisterListeners(mParser);
            if (mListener != null) {
                mListener.onTerminated(this);
            }
        } else {
            MmxLog.w("Transaction: terminate: transaction is already terminated");
        }
    }

    /**
     * The error is stored before terminate() runs, so the listener can already read it through
     * getError() inside onTerminated.
     */
    void terminate(BSError error) {
        MmxLog.d("Transaction: terminate: error: [" + error + "]");
        mError = error;
        terminate();
    }

    void setSession(Session session) {
        mSession = session;
    }

    void setParser(OCIParser parser) {
        mParser = parser;
    }

    public int getId() {
        return mId;
    }

    @Override
    public void onNonceReceived(String nonce) {
    }

    /**
     * Turns a parser error into a TERMINATE message that carries the error. An interrupt while
     * waiting for queue space is rethrown unchecked because this callback declares no checked
     * exception.
     */
    @Override
    public void onErrorReceived(BSError error) {
        try {
            MmxLog.d("Transaction: onErrorReceived: putting... [" + error
                    + "]");
            mTaskQueue.put(new TransactionMessage(TransactionWhatType.TERMINATE, error));
            MmxLog.d("Transaction: onErrorReceived: put.");
        } catch (InterruptedException e) {
            MmxLog.w(e, "Transaction: onErrorReceived");
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onVersionReceived(String version) {
    }

    @Override
    public void onDocument() {
    }

    /**
     * Timer check for inactivity. Example: timeout 30 000 ms, execute at t=0, a command at t=20
     * 000. The check at t=30 000 sees 10 000 ms since the last change and schedules a fresh task
     * for 20 000 ms. If nothing else arrives, the check at t=50 000 sees 30 000 ms and enqueues
     * TERMINATE with a TIMEOUT error.
     */
    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            if (mStep == TransactionStep.TERMINATED) {
                return;
            }
            // Cancelling and purging remove this finished task from the timer. A fresh TimeoutTask
            // is built for any reschedule because a task that has run cannot be scheduled again.
            cancel();
            mTimer.purge();
            final long timeSinceLastChange = SystemClock.elapsedRealtime() - mLastChange;
            MmxLog.v("Transaction.TimeoutTask: run: "
                    + SystemClock.elapsedRealtime() + " " + mLastChange);
            MmxLog.d("Transaction.TimeoutTask: run: timeSinceLastChange="
                    + timeSinceLastChange);
            if (timeSinceLastChange >= mTimeout) {
                try {
                    final BSError timeoutError = new BSError("TIMEOUT");
                    Transaction.this.mTaskQueue.put(new TransactionMessage(
                            TransactionWhatType.TERMINATE, timeoutError));
                } catch (InterruptedException e) {
                    MmxLog.w(e, "Transaction.TimeoutTask: run");
                    throw new RuntimeException(e);
                }
            } else {
                // activity happened since scheduling: wait for the remainder of the timeout
                MmxLog.d("Transaction.TimeoutTask: run: rescheduled for: "
                                + (mTimeout - timeSinceLastChange));
                mTtimoutTask = new TimeoutTask();
                mTimer.schedule(mTtimoutTask, mTimeout - timeSinceLastChange);
            }
        }
    }

    @Override
    public void onCommand(String tagName, Parsable parsable) throws InterruptedException {
        // mLastChange is updated before the put, so time spent blocked on a full queue still
        // counts as activity for the timeout.
        mLastChange = SystemClock.elapsedRealtime();
        MmxLog.v("Transaction: onCommand: [" + tagName + "], " + parsable
                + ", " + mLastChange);
        mTaskQueue.put(new TransactionMessage(TransactionWhatType.STEP, tagName, parsable));
    }

    @Override
    public void onDocumentParsed(String token) throws InterruptedException {
        MmxLog.d("Transaction: onDocumentParsed [" + token + "]");
        // The end of the parsed document ends the transaction without an error.
        mTaskQueue.put(TERMINATE_MESSAGE);
    }

    @Override
    public void onUserUidReceived(String userUid) {
    }

    public TransactionMessage getExtra() {
        return mExtra;
    }

    /**
     * Value in milliseconds. execute() reads it for the first schedule, and every timeout check
     * reads it afterwards.
     */
    public void setTimeout(long timeout) {
        MmxLog.d("Transaction: setTimeout: " + timeout);
        mTimeout = timeout;
    }

    /**
     * Lets other code end the transaction through the queue; it blocks if two messages are already
     * pending.
     */
    public void putTerminate() throws InterruptedException {
        MmxLog.d("Transaction: putTerminate");
        mTaskQueue.put(TERMINATE_MESSAGE);
    }

    /**
     * The finally block guarantees a single onTerminated(), even when execute() throws; a throw
     * ends the transaction with an UNKNOWN error, so it is not reported as a success. If
     * execute() already terminated, the step check skips a second notification.
     */
    @Override
    public void run() {
        // Names the thread after the concrete class and a token from BSUtils.getNextToken, so log
        // lines from concurrent transactions can be told apart; the name is marked as exited on
        // return.
        Thread.currentThread().setName(
                new StringBuilder(this.getClass().getSimpleName()).append(" {")
                        .append(BSUtils.getNextToken()).append("}").toString());
        try {
            execute();
        } catch (RuntimeException e) {
            MmxLog.w(e, "Transaction: run");
            // An error that is already set, for example by terminate(error) inside execute(), is
            // kept rather than replaced by the generic one.
            if (mError == null) {
                mError = new BSError(BSError.UNKNOWN, e.toString());
            }
        } finally {
            try {
                if (mStep != TransactionStep.TERMINATED) {
                    terminate();
                }
            } finally {
                if (Transaction.LOCAL_LOGD) {
                    MmxLog.d(Thread.currentThread().getName()
                            + ": run: returning from the thread.");
                }
                Thread.currentThread().setName(
                        Thread.currentThread().getName() + " (exited)");
            }
        }
    }

    @Override
    public String toString() {
        // The exists value is the time since execute() started; before execute() runs,
        // mStartedTime is still 0, so it shows the time since boot.
        return "Transaction ["
                + "step=" + mStep + ", "
                + "mSessionId=" + (mSession == null ? "<session not set>" : mSession.getSesionId())
                + ", " + "mId=" + mId + ", " + "mError=" + mError + ", "
                + "exists=" + (SystemClock.elapsedRealtime() - mStartedTime) + ", "
                + "mExtra=" + mExtra + "]";
    }

}
