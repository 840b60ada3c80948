/*
 * Sends a one-shot unregister request for the given user type and ends as soon as the request is
 * written, without waiting for a reply; if the write fails, it ends with an IO error instead.
 */
package org.lansavel.broadsoft.transaction;

import java.io.IOException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.document.UnRegisterRequestDocument;
import org.lansavel.util.MmxLog;

public class UnRegisterTransaction extends Transaction {

    private static final boolean LOCAL_LOGD = true;

    private final RegisterAuthentication.UserType mUserType;

    public UnRegisterTransaction(ITransactionListener listener, RegisterAuthentication.UserType userType) {
        this(-1, listener, userType);
    }

    public UnRegisterTransaction(int id, ITransactionListener listener,
            RegisterAuthentication.UserType userType) {
        super(id, listener);
        mUserType = userType;
        // A shorter 10 000 ms timeout; it is set in the constructor, before execute(), so the
        // first timer already uses it.
        setTimeout(1000 * 10);
    }

    @Override
    public void execute() {
        // Appends the user type to the thread name that run() set, so the log shows it.
        Thread.currentThread().setName(Thread.currentThread().getName() + ' ' + mUserType);
        // The base execute() checks the step and the session and starts the timer; it must come
        // first so that mSession is known to be non-null below.
        super.execute();
        MmxLog.d("UnRegisterTransaction: execute");
        if (mListener != null) {
            mListener.onProcessing(this);
        }
        try {
            final String unRegisterRequest = new UnRegisterRequestDocument(mSession.getVersion(),
                    mSession.getUserId(), mUserType).build();
            mSession.send(unRegisterRequest);
            // Ending here cancels the timer and notifies the listener; run() then finds TERMINATED
            // and skips its own terminate().
            terminate();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            final BSError error = new BSError("IO", ioe.getMessage());
            terminate(error);
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("UnRegisterTransaction: [" + "mUserType=" + mUserType + "]+")
                .append(super.toString()).toString();
    }

}
