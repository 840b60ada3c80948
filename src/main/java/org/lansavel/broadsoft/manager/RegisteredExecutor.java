/*
 * Connects a new Session to the configured host, registers it with the server, then reacts to the
 * outcome through the ITransactionListener callbacks. execute stores REGISTERING, runs the
 * superclass step, connects, notifies onConnected and sends a register transaction. The session
 * then calls onTerminated, which either retries, installs the listener from createListener and
 * reports success, or disconnects and reports an error. Subclasses decide which listener is
 * installed and where the registration state is stored.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.ConnectedListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.RegisterTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.SessionListener;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

abstract class RegisteredExecutor extends BsConnectingExecutor implements ITransactionListener {
	private static final boolean LOCAL_LOGD = true;
	private static final int REGISTER_TRANSACTION_ID = 0;

	private final RegisterAuthentication.UserType mUserType;
	private SessionListener mMonitoringListener;
	ConnectedListener mListener;

	RegisteredExecutor(final Context context, final BroadsoftConfiguration configuration,
			final RegisterAuthentication.UserType type, final ConnectedListener listener) {
		super(configuration);
		mUserType = type;
		mListener = listener;
		// The session is created up front with the superclass's mUserId, so it exists before
		// execute runs.
		mSession = new Session(mUserId, context, type);
	}

	@Override
	public Session execute() {
		if (LOCAL_LOGD) MmxLog.d("RegisteredExecutor: execute");

		// REGISTERING is stored before any network work, so PresenceManager drops a second
		// register call made in the meantime.
		setRegistrationState(BroadsoftManager.RegistrationState.REGISTERING);
		super.execute();

		try {
	  	mSession.connect(mHostAddress, mPort, BroadsoftManager.
	  			getManager().isSecure());

	  	if (LOCAL_LOGD) MmxLog.d("RegisteredExecutor: execute: connected");
			if (mListener != null) {
				mListener.onConnected();
			}

 	  	// The fixed id 0 is what onTerminated matches to recognise the register reply.
 	  	final RegisterTransaction transaction = new RegisterTransaction(REGISTER_TRANSACTION_ID,
 	  			this, mPassword, mUserType);

 	  	mSession.executeTransaction(transaction);
  	} catch (IOException exc) {
 	  	MmxLog.w(exc, "RegisteredExecutor: execute");
  	  disconnectAndUpdateState(new BSError("IO", "connection error"));
  	} catch (Exception exc) {
 	  	MmxLog.w(exc, "RegisteredExecutor: execute");
  	  disconnectAndUpdateState(new BSError("UNKNOWN", "connection error"));
   }

		// The session is returned even after a failed connect.
		return mSession;
	}

  @Override
  public void onTransactionStep(final Transaction transaction) {
  	if (LOCAL_LOGD) MmxLog.d("RegisteredExecutor: onTransactionStep: " + transaction);
  	transaction.getId();
  }

	/** Handles the end of the register transaction: retries on timeout,
	 * disconnects on other errors and installs the monitoring listener on success. */
  @Override
  public void onTerminated(final Transaction transaction) {
  	if (LOCAL_LOGD) MmxLog.d("RegisteredExecutor.onTerminated: " + transaction);

    final BSError error = transaction.getError();
    switch (transaction.getId()) {
    case REGISTER_TRANSACTION_ID:
    	if (error != null) {
    		final String errorStr = error.getError();
    		if ("TIMEOUT".equals(errorStr)) {
    			MmxLog.i("RegisteredExecutor: onTerminated: TIMEOUT");
    			// The retry reuses id 0, so its termination comes back to this same case,
    			// including any further timeout.
    			final RegisterTransaction newTransaction = new RegisterTransaction(REGISTER_TRANSACTION_ID,
	  	  			this, mPassword, mUserType);

   	  	  mSession.executeTransaction(newTransaction);
   	  	  break;
    		}
    		disconnectAndUpdateState(error);
	  	} else {
	  		// The monitoring listener is only installed after a successful registration.
	  		mMonitoringListener = createListener();
				mSession.registerListener(mMonitoringListener);

	  		// The state becomes REGISTERED before the callbacks run, so a listener that queries
	  		// PresenceManager already sees it.
	  		setRegistrationState(BroadsoftManager.RegistrationState.REGISTERED);
	  		setExecuting(false);
	  		if (mListener != null) {
	  	  	mListener.onAuthenticated();
	  			mListener.onSuccess();
	  		}
   	  }
    	break;
			default:
				break;
		}
  }

	@Override
  public void onProcessing(Transaction transaction) {
  }

	/**
	 * Disconnects first and reports afterwards, so onError observers see NOT_REGISTERED.
	 */
	void disconnectAndUpdateState(final BSError error) {
		MmxLog.d("RegisteredExecutor: disconnectAndUpdateState: " + error);

		disconnectAndUpdateState();

		if (mListener != null) {
 			mListener.onError(error);
		}
	}

	abstract SessionListener createListener();
	abstract void setRegistrationState(final BroadsoftManager.RegistrationState state);

	/**
	 * The finally block leaves the state at NOT_REGISTERED even if safeDisconnect throws. Until
	 * then, UNREGISTERING makes PresenceManager drop unregister and monitoring requests.
	 */
	void disconnectAndUpdateState() {
		if (LOCAL_LOGD) MmxLog.d("RegisteredExecutor: disconnectAndUpdateState");
		setRegistrationState(BroadsoftManager.RegistrationState.UNREGISTERING);
		try {
			safeDisconnect();
		} finally {
			setRegistrationState(BroadsoftManager.RegistrationState.NOT_REGISTERED);
		}
	}
}
