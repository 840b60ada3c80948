/*
 * Sends an unregister transaction over an existing session and, when it terminates, disconnects
 * and reports the result to the SuccessListener. The state moves to UNREGISTERING on execute. It
 * moves to NOT_REGISTERED once disconnecting ends, whether the transaction succeeded, failed or
 * could not be sent. Subclasses decide where that state is stored.
 */
package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.broadsoft.transaction.UnRegisterTransaction;
import org.lansavel.util.MmxLog;

abstract class UnregisterExecutor extends BsExecutor implements ITransactionListener {
	private static final boolean LOCAL_LOGD = true;

	private final RegisterAuthentication.UserType mUserType;
	private final SuccessListener mListener;
	private static final int UNREGISTER_ID = 0;

	UnregisterExecutor(final Session session, final SuccessListener listener, final
			RegisterAuthentication.UserType type) {
		mListener = listener;
		mSession = session;
		mUserType = type;
	}

	@Override
	public Session execute() {
		if (LOCAL_LOGD) MmxLog.d("UnregisterExecutor: execute");

		setRegistrationState(BroadsoftManager.RegistrationState.UNREGISTERING);
		super.execute();

		try {
	  	final UnRegisterTransaction transaction = new UnRegisterTransaction(UNREGISTER_ID,
	  			this, mUserType);
	  	// If sending throws, the session is disconnected and the listener gets an UNKNOWN
	  	// connection error.
	  	mSession.executeTransaction(transaction);
	  } catch (Exception exc) {
	  	MmxLog.w(exc, "UnregisterExecutor: execute");
    	disconnectAndUpdateState();

    	if (mListener != null) {
    		mListener.onError(new BSError("UNKNOWN", "connection error"));
    	}
      }
		// Returns null in every case, while the register path returns its session.
		return null;
	}

  @Override
  public void onTransactionStep(Transaction transaction) {
  }

  @Override
  public void onTerminated(final Transaction transaction) {
  	if (LOCAL_LOGD) MmxLog.d("UnregisterExecutor.onTerminated: " + transaction);

    final BSError error = transaction.getError();
		switch (transaction.getId()) {
		case UNREGISTER_ID:
			// Disconnects on success as well as on error, before notifying the listener, so the
			// state is NOT_REGISTERED when onSuccess or onError arrives.
			disconnectAndUpdateState();
	  	if (mListener != null) {
	  		if (error != null) {
	  			mListener.onError(error);
	  		} else {
	  			mListener.onSuccess();
	  		}
	  	}
			break;
		default:
			break;
		}
  }

  @Override
  public void onProcessing(final Transaction transaction) {
  }

  /**
   * The finally block makes sure NOT_REGISTERED is stored even if safeDisconnect throws.
   */
  void disconnectAndUpdateState() {
  	if (LOCAL_LOGD) MmxLog.d("UnregisterExecutor: disconnectAndUpdateState");
		setRegistrationState(BroadsoftManager.RegistrationState.UNREGISTERING);
		try {
			safeDisconnect();
		} finally {
	  	setRegistrationState(BroadsoftManager.RegistrationState.NOT_REGISTERED);
		}
  }
	abstract void setRegistrationState(final BroadsoftManager.RegistrationState state);

	@Override
	public String toString() {
		return "UnregisterExecutor: mUserType=" + mUserType + "+ " + super.toString();
	}
}
