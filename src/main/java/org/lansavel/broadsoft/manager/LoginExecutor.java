/*
 * Checks login credentials by opening a call-client session, running a login transaction on it,
 * and reporting the outcome to an optional SuccessListener. execute connects and starts the
 * transaction. The result arrives later in onTerminated, which reports error or success and then
 * disconnects, so the session lives only for the login.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.LoginTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

/**
 * Allows to perform login operations requires depending on configuration.
 */
public class LoginExecutor extends BsConnectingExecutor
        implements ITransactionListener, Callable<BsExecutor> {

    // Change this for debug
    private static final boolean LOCAL_LOGD = true;

    private final SuccessListener mListener;

    LoginExecutor(Context context, BroadsoftConfiguration configuration, SuccessListener listener) {
        super(configuration);
        mListener = listener;
        // The session is built from mUserId, so that field must already be set once
        // super(configuration) returns.
        mSession = new Session(mUserId, context, RegisterAuthentication.UserType.CALL_CLIENT);
    }

    @Override
    public Session execute() {
        super.execute();

        if (LOCAL_LOGD) {
            MmxLog.d("LoginExecutor: execute");
        }

        try {
            mSession.connect(mHostAddress, mPort, BroadsoftManager.getManager().isSecure());
            if (LOCAL_LOGD) {
                MmxLog.d("LoginExecutor: execute: connected");
            }
            LoginTransaction transaction = new LoginTransaction(this, mPassword);
            mSession.executeTransaction(transaction);
        } catch (IOException ioe) {
            MmxLog.w(ioe, "LoginExecutor: execute");
            setExecuting(false);

            if (mListener != null) {
                mListener.onError(new BSError("IO", "connection error"));
            }
        } catch (Exception e) {
            MmxLog.w(e, "LoginExecutor: execute");
            setExecuting(false);
            safeDisconnect();

            if (mListener != null) {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        // The session is never returned; the result comes only through the listener callbacks.
        return null;
    }

    @Override
    public void onTransactionStep(Transaction transaction) {
    }

    @Override
    public void onProcessing(Transaction transaction) {
    }

    @Override
    public void onTerminated(Transaction transaction) {
        if (LOCAL_LOGD) {
            MmxLog.d("LoginExecutor.onTerminated: " + transaction);
        }
        BSError error = transaction.getError();
        // The finally block disconnects even when the listener throws, and it runs for both
        // success and error.
        try {
            if (mListener != null) {
                if (error != null) {
                    mListener.onError(error);
                } else {
                    mListener.onSuccess();
                }
            }
        } finally {
            safeDisconnect();
        }
    }

    @Override
    public String toString() {
        return "LoginExecutor [mUserId=" + mUserId + ", mPassword=" + mPassword
                + ", mHostAddress=" + mHostAddress + ", mPort=" + mPort + "];"
                + super.toString();
    }
}
