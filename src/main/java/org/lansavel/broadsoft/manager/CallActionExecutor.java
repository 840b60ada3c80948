/*
 * Sends a batch of call actions over an existing session as one transaction and reports the
 * outcome to an optional SuccessListener. execute starts the transaction and returns at once. The
 * session later calls onTerminated, which clears the executing flag, waking the call() thread
 * waiting in BsExecutor, and then reports either the transaction's error or success. A failure
 * while starting is reported as a generic connection error instead.
 */
package org.lansavel.broadsoft.manager;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.transaction.CallActionTransaction;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

class CallActionExecutor extends BsExecutor implements ITransactionListener
{
	private static final boolean LOCAL_LOGD = true;
	private final SuccessListener mListener;
	private final List<CallAction> mCallActions;
    
    CallActionExecutor(Session session, List<CallAction> callActions,
                      SuccessListener listener)
    {
        
        mListener = listener;
        mSession = session;
        // Copies the list so later changes to the caller's list do not alter the batch. The
        // CallAction objects themselves are shared, and execute sets their user id.
        mCallActions = new ArrayList<CallAction>();
        mCallActions.addAll(callActions);
    }
    
    @Override
    public Session execute()
    {
        super.execute();
        MmxLog.d("CallActionExecutor: execute: " + mCallActions);
        try {
            
            CallActionTransaction mcmTransaction =
                new CallActionTransaction(this);
            
            for (CallAction callAction : mCallActions) {
                // Each action gets the session's user id before it is added, overwriting any id
                // the caller set.
                callAction.setUserId(mSession.getUserId());
                mcmTransaction.addCommand(callAction);    
            }
            
            mSession.executeTransaction(mcmTransaction);
            
        } catch (Exception e) {
            MmxLog.w(e, "CallActionExecutor: execute");
            // Clearing the flag before reporting lets the waiting call() thread return; without it
            // that thread could wait forever, since no onTerminated may follow.
            setExecuting(false);
            if (mListener != null)
            {
                mListener.onError(new BSError("UNKNOWN", "connection error"));
            }
        }
        return null;
    }

    @Override
    public void onTransactionStep(Transaction transaction)
    {
    }

    @Override
    public void onTerminated(Transaction transaction)
    {
        MmxLog.d("CallActionExecutor.onTerminated: " + transaction);
        setExecuting(false);
        BSError error = transaction.getError();
        if (error != null)
        {
            if (mListener != null)
            {
                mListener.onError(error);
            }
        } else {
            if (mListener != null)
            {
                mListener.onSuccess();
            }
        }
    }

    @Override
    public void onProcessing(Transaction transaction)
    {
    }

	@Override
	public String toString()
	{
		return "CallActionExecutor: mCallActions.size=" + mCallActions.size() + "; " + super.toString(); 
	}

	

}
