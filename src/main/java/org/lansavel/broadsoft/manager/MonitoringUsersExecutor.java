/*
 * Runs on a session it is given rather than one it opens, and execute always returns null, so
 * results arrive only through the transaction callbacks. onTerminated clears the executing flag,
 * then either restarts the same request after a TIMEOUT or reports the error or success. The
 * listener may be null, and every report checks for that.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.MonitoringUsersRequest;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.MonitoringUsersTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

/**
 * Executes a {@link MonitoringUsersTransaction} on an existing {@link Session} and reports the
 * result to a {@link SuccessListener}. The transaction is re-issued when it times out.
 */
class MonitoringUsersExecutor extends BsExecutor implements ITransactionListener {

    private static final boolean LOCAL_LOGD = true;

    private final SuccessListener mListener;

    /* arguments */
    private final MonitoringUsersRequest.MonType mMonType;
    private final List<String> mMonUsers;

    MonitoringUsersExecutor(Context context, Session session, MonitoringUsersRequest.MonType monType,
            List<String> monUsers, SuccessListener listener) {

        mListener = listener;

        mSession = session;
        mMonType = monType;
        // Copied so that later changes to the caller's list cannot alter the users sent by a
        // repeated transaction.
        mMonUsers = new ArrayList<String>();
        mMonUsers.addAll(monUsers);
    }

    @Override
    public Session execute() {
        super.execute();

        if (LOCAL_LOGD) {
            MmxLog.d("MonitoringUsersExecutor: execute: mMonUsers=" + mMonUsers + ";"
                    + " mMonType=" + mMonType);
        }

        // A failure to start the transaction is reported as "UNKNOWN". No disconnect is attempted
        // on this session.
        try {
            mSession.executeTransaction(new MonitoringUsersTransaction(this, mMonUsers, mMonType));
        }
        catch (Exception e) {
            MmxLog.w(e, "MonitoringUsersExecutor: execute");
            setExecuting(false);
            if (mListener != null) {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        return null;
    }

    @Override
    public void onTransactionStep(Transaction transaction) {
    }

    @Override
    public void onTerminated(Transaction transaction) {

        if (LOCAL_LOGD) {
            MmxLog.d("MonitoringUsersExecutor.onTerminated: " + transaction);
        }

        // Cleared before a possible retry. The retry is a fresh transaction with the same users
        // and type, and there is no retry count: each TIMEOUT starts another. For example,
        // TIMEOUT, TIMEOUT, then success yields two retries and one onSuccess.
        setExecuting(false);
        BSError error = transaction.getError();
        if (error != null) {
            // Error kinds are matched by their string code.
            if ("TIMEOUT".equals(error.getError())) {
                MmxLog.i("MonitoringUsersExecutor: onTerminated: TIMEOUT");
                mSession.executeTransaction(new MonitoringUsersTransaction(this, mMonUsers,
                        mMonType));
            } else {
                if (mListener != null) {
                    mListener.onError(error);
                }
            }
        }
        else {
            if (mListener != null) {
                mListener.onSuccess();
            }
        }
    }

    @Override
    public void onProcessing(Transaction transaction) {
    }

    @Override
    public String toString() {
        return "MonitoringUsersExecutor [mListener=" + mListener + ", mMonType=" + mMonType
                + ", mMonUsers=" + mMonUsers + "]" + "+" + super.toString();
    }
}
