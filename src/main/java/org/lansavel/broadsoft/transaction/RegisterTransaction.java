/*
 * Runs the register handshake for one session on the executor thread that calls execute().
 * execute() sends the first request and then blocks in loop(), which takes messages from
 * mTaskQueue. Parser callbacks feed that queue: onCommand queues the reply type, onDocumentParsed
 * queues a STEP, and onNonceReceived and onUserUidReceived store the values the later requests
 * need. Each reply moves mState one step (STARTED, REGISTER_REQUEST, ACKNOWLEGMENT), and each STEP
 * makes next() send the document for the current state. The handshake ends after the
 * acknowledgment is sent, or on a TERMINATE message.
 */
package org.lansavel.broadsoft.transaction;

import android.os.SystemClock;

import java.io.IOException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.parser.Parsable;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.document.AcknowlegmentDocument;
import org.lansavel.broadsoft.request.document.RegisterAuthenticationDocument;
import org.lansavel.broadsoft.request.document.RegisterRequestDocument;
import org.lansavel.util.MmxLog;

public class RegisterTransaction extends Transaction {
    private final static boolean LOCAL_LOGV = true;
    private final static boolean LOCAL_LOGD = true;

    private final String mPassword;
    private final RegisterAuthentication.UserType mUserType;
    /**
     * Written by next() and by loop() through switchStatesAndNotify; the loop thread is the only
     * writer.
     */
    private State mState;
    /**
     * Set by onNonceReceived; it must arrive before the REGISTER_REQUEST step, because that step
     * hashes the password with it.
     */
    private String mNonce;

    public RegisterTransaction(final ITransactionListener transListener, final String password,
            final RegisterAuthentication.UserType userType) {
        this(ID_NOT_SET, transListener, password, userType);
    }

    public RegisterTransaction(final int id, final ITransactionListener transListener, final String password,
            final RegisterAuthentication.UserType userType) {
        super(id, transListener);

        this.mPassword = password;
        mUserType = userType;

        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: [" + mUserType + "]");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.lansavel.broadsoft.transaction.Transaction#execute()
     */
    @Override
    void execute() {
        // Once the first request is sent, execute() does not return until loop() leaves.
        super.execute();
        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: execute");
        }

        if (mListener != null) {
            mListener.onProcessing(this);
        }

        mState = State.STARTED;
        next();

        loop();
    }

    /**
     * Sends the request matching the current state.
     */
    private void next() {
        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: next: state before: " + mState);
        }

        String data = null;
        try {

            switch (mState) {
                case STARTED:
                    // Opens the exchange with an empty first argument and the session's user id;
                    // the state stays STARTED until a responseAuthentication reply arrives.
                    data = new RegisterAuthenticationDocument("", mUserType, mSession.getUserId()).build();
                    mSession.send(data);

                    break;

                case REGISTER_REQUEST:
                    // The plain password is never sent; BSUtils.calcNonce combines it with the
                    // stored nonce and only that result goes into the request.
                    final String securePassword = BSUtils.calcNonce(mPassword, mNonce);
                    data = new RegisterRequestDocument(mSession.getVersion(),
                            mSession.getUserId(), securePassword, mUserType).build();
                    mSession.send(data);

                    break;

                case ACKNOWLEGMENT:
                    // The state is set to TERMINATED before sending, so a later STEP that reaches
                    // next() falls to the default branch and throws.
                    mState = State.TERMINATED;
                    data = new AcknowlegmentDocument(mSession.getVersion(), mUserType, mSession.getUserUid(),
                            mSession.getUserId()).build();

                    mSession.send(data);
                    try {
                        // Queuing TERMINATE_MESSAGE makes loop() call terminate() and exit after
                        // the acknowledgment has been written.
                        mTaskQueue.put(TERMINATE_MESSAGE);
                    } catch (InterruptedException ie) {
                        MmxLog.w(ie, "RegisterTransaction: next");
                        throw new RuntimeException(ie);
                    }

                    break;

                default:
                    throw new IllegalStateException("not processed state: " + mState);

            }

        } catch (IOException ioe) {
            // A failed send does not throw out of next(); it queues a TERMINATE carrying an IO
            // error, and loop() ends the transaction with terminate(error).
            MmxLog.w(ioe, "RegisterTransaction: next");
            BSError error = new BSError("IO", ioe.getMessage());
            try {
                mTaskQueue.put(new TransactionMessage(Transaction.TransactionWhatType.TERMINATE, error));
            } catch (InterruptedException ie) {
                MmxLog.w(ie, "RegisterTransaction: next");
                throw new RuntimeException(ie);
            }
        }

        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: next: state after: " + mState);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.lansavel.broadsoft.transaction.Transaction#onDocumentParsed(java.lang.String)
     */
    @Override
    public void onDocumentParsed(String command) throws InterruptedException {
        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: onDocumentParsed: [" + command + "]");
        }

        // Each parsed document triggers one next() call. The state change for that reply must
        // already be queued ahead of this STEP; otherwise next() resends the request for the old
        // state.
        mTaskQueue.put(STEP_MESSAGE);
    }

    @Override
    public void onNonceReceived(String nonce) {
        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: onNonceReceived: " + nonce);
        }
        mNonce = nonce;
    }

    @Override
    public void onUserUidReceived(String userUid) {
        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: onUserUidReceived [" + userUid + "]");
        }

        mSession.setUserUid(userUid);
    }

    @Override
    public void onCommand(final String command, final Parsable cp) throws InterruptedException {
        mLastChange = SystemClock.elapsedRealtime();
        if (LOCAL_LOGD) {
            MmxLog.d("RegisterTransaction: onCommand: [" + command + "], " + mLastChange);
        }

        // Any command other than the two handshake replies, including the registered "Error" tag,
        // ends the transaction.
        TransactionMessage msg = TERMINATE_MESSAGE;

        if (command.equals("responseAuthentication")) {
            msg = new TransactionMessage(RegisterWhatType.RESPONSE_AUTHENTICATION);
        } else if (command.equals("registerResponse")) {
            msg = new TransactionMessage(RegisterWhatType.REGISTER_RESPONSE);
        }
        mTaskQueue.put(msg);
    }

    private void switchStatesAndNotify(final State stateCur, final State stateNew) {
        if (LOCAL_LOGV) {
            MmxLog.v("RegisterTransaction: switchStatesAndNotify: if (" + mState + " == " + stateCur + ") mState = "
                    + stateNew);
        }
        // A change is applied only from the expected state. For example, a registerResponse that
        // arrives while the state is still STARTED leaves it STARTED. The listener is told about
        // the step either way.
        if (mState == stateCur) {
            mState = stateNew;
        }
        if (mListener != null) {
            mListener.onTransactionStep(this);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.lansavel.broadsoft.transaction.Transaction#declareListeners()
     */
    @Override
    protected void declareListeners() {
        // These tags are the commands that reach onCommand; "Error" is included so that a server
        // error ends the handshake.
        saveTagForRegistration("Error");
        saveTagForRegistration("responseAuthentication");
        saveTagForRegistration("registerResponse");
    }

    /**
     * Processes queued messages until the transaction is terminated.
     */
    private void loop() {
        // A TERMINATE message leaves through the break; the condition on mStep covers an end
        // signalled through the base class.
        while (mStep != Transaction.TransactionStep.TERMINATED) {
            try {
                mExtra = mTaskQueue.take();
                if (LOCAL_LOGD) {
                    MmxLog.d("RegisterTransaction: loop: " + mExtra);
                }

                final TransactionWhat what = mExtra.getWhat();
                if (what == Transaction.TransactionWhatType.TERMINATE) {
                    BSError error = mExtra.getError();
                    if (error == null) {
                        terminate();
                    } else {
                        terminate(error);
                    }
                    break;

                } else if (what == RegisterWhatType.RESPONSE_AUTHENTICATION) {
                    switchStatesAndNotify(State.STARTED, State.REGISTER_REQUEST);

                } else if (what == RegisterWhatType.REGISTER_RESPONSE) {
                    switchStatesAndNotify(State.REGISTER_REQUEST, State.ACKNOWLEGMENT);

                } else if (what == Transaction.TransactionWhatType.STEP) {
                    if (mListener != null) {
                        mListener.onTransactionStep(this);
                    }
                    next();
                }
            } catch (InterruptedException ie) {
                MmxLog.w(ie, "RegisterTransaction: loop");
                // An interrupt while waiting for a message calls terminate() without an error
                // object.
                terminate();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.lansavel.broadsoft.transaction.Transaction#toString()
     */
    @Override
    public String toString() {
        return "RegisterTransaction[mState=" + mState + ", mNonce=" + mNonce + ", mPassword="
                + (mPassword == null ? null : "****") + "]+ " + super.toString();
    }

    private enum State {
        STARTED, REGISTER_REQUEST, ACKNOWLEGMENT, TERMINATED;
    }

    private enum RegisterWhatType implements TransactionWhat {
        RESPONSE_AUTHENTICATION, REGISTER_RESPONSE;
    }

}
