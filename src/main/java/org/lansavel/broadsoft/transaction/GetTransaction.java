/*
 * Fetches the current settings of a chosen set of user services in a single get request, then
 * keeps the transaction alive until a terminate message is taken from the task queue. Callers pick
 * services with addRequest before execute runs. execute builds and sends the request with the
 * session id and user id, then enters loop, which reports each STEP message to the listener.
 * declareListeners lists the response tags this transaction asks to receive.
 */
package org.lansavel.broadsoft.transaction;

import java.io.IOException;
import java.util.EnumSet;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.request.document.GetRequestDocument;
import org.lansavel.util.MmxLog;

public class GetTransaction extends Transaction
{
	private static final boolean LOCAL_LOGD = true;
	private static final boolean LOCAL_LOGV = true;

	/**
	 * Null until the first addRequest call.
	 */
	private EnumSet<PbxGetListener.PbxService> mServices;

	public GetTransaction(ITransactionListener listener)
	{
		this(-1, listener);
	}

	public GetTransaction(int id, ITransactionListener listener)
	{
		super(id, listener);
	}

	/* (non-Javadoc)
	 * @see org.lansavel.broadsoft.transaction.Transaction#declareListeners()
	 */
	@Override
	protected void declareListeners()
	{
		saveTagForRegistration("Error");
		saveTagForRegistration("UserCallForwardingAlwaysGetRequest");
		saveTagForRegistration("UserCallForwardingBusyGetRequest");
		saveTagForRegistration("UserCallForwardingNoAnswerGetRequest13mp16");
		saveTagForRegistration("UserCallingLineIDDeliveryBlockingGetRequest");
		saveTagForRegistration("UserDoNotDisturbGetRequest");
		saveTagForRegistration("UserPersonalPhoneListGetListRequest");
		saveTagForRegistration("UserPhoneDirectoryGetListRequest");
		saveTagForRegistration("UserRemoteOfficeGetRequest");
		saveTagForRegistration("UserSimultaneousRingPersonalGetRequest");
		saveTagForRegistration("UserThirdPartyVoiceMailSupportGetRequest13mp16");
	}

	public void addRequest(PbxGetListener.PbxService service)
	{
		// Example: the first call creates a set already holding the service, so the add below does
		// nothing; a later call with the same service also leaves the set unchanged.
		if (mServices == null)
			mServices = EnumSet.of(service);
		mServices.add(service);
	}

	/* (non-Javadoc)
	 * @see org.lansavel.broadsoft.transaction.Transaction#execute()
	 */
	@Override
	void execute()
	{
		if (LOCAL_LOGD)
			MmxLog.d("GetTransaction: execute");
		super.execute();

		if (mListener != null)
			mListener.onProcessing(this);

		try
		{
			GetRequestDocument getDocument = new GetRequestDocument(mSession.getSesionId());
			// If addRequest was never called, the services are passed on as null.
			getDocument.setServices(mServices);
			getDocument.setUserId(mSession.getUserId());
			String req = getDocument.build();

			mSession.send(req);
			if (LOCAL_LOGD)
				MmxLog.d("GetTransaction: execute: sent GetRequest");

		}
		catch (IOException ioe)
		{
			MmxLog.w(ioe, "GetTransaction: execute");
			// loop below still runs after this and exits at once only if terminate has moved mStep
			// to TERMINATED.
			terminate(new BSError("IO", ioe.getMessage()));
		}

		loop();
	}

	private void loop()
	{
		// Blocks on the queue for each message; any message kind other than TERMINATE or STEP is
		// taken and ignored.
		while (mStep != TransactionStep.TERMINATED)
		{
			try
			{
				mExtra = mTaskQueue.take();
				if (LOCAL_LOGV)
					MmxLog.v("GetTransaction: loop: " + mExtra);

				TransactionWhat what = mExtra.getWhat();
				if (what == TransactionWhatType.TERMINATE)
				{
					BSError error = mExtra.getError();
					if (error == null)
						terminate();
					else
						terminate(error);
					break;
				}
				else if (what == TransactionWhatType.STEP)
				{
					if (mListener != null)
						mListener.onTransactionStep(this);
				}
			}
			catch (InterruptedException e)
			{
				MmxLog.w(e, "GetTransaction: loop");
				// An interrupt ends the transaction with no error attached.
				terminate();
			}
		}
	}

	@Override
	public String toString()
	{
		return "GetTransaction [mServices=" + mServices + "], " + super.toString();
	}

}
