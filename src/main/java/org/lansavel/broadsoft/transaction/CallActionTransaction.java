/*
 * Sends a batch of call-action commands to the server in a single request and ends the transaction
 * as soon as the send succeeds, without waiting for a reply. Commands are collected through
 * addCommand or addCommands, and execute builds the document from whatever the list holds at that
 * moment, so commands must be added before execute runs. A send failure ends the transaction with
 * an "IO" error instead.
 */
package org.lansavel.broadsoft.transaction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.broadsoft.request.command.OCICommand;
import org.lansavel.broadsoft.request.document.BroadsoftDocumentCAP;
import org.lansavel.util.MmxLog;

public class CallActionTransaction extends Transaction
{
	private static final boolean LOCAL_LOGD = true;

	/**
	 * Keeps commands in insertion order; a command added twice is kept twice.
	 */
	private final List<OCICommand> mCommands = new ArrayList<>();

	public CallActionTransaction(ITransactionListener listener)
	{
		this(-1, listener);
	}

	public CallActionTransaction(int id, ITransactionListener listener)
	{
		super(id, listener);
		setTimeout(10000L); // 10 sec
	}

	/* (non-Javadoc)
	 * @see org.lansavel.broadsoft.transaction.Transaction#execute()
	 */
	@Override
	public void execute()
	{
		super.execute();
		if (LOCAL_LOGD)
			MmxLog.d("CallActionTransaction: execute");

		if (mListener != null)
			mListener.onProcessing(this);
		try
		{
			BroadsoftDocumentCAP modifyDocument =
					new BroadsoftDocumentCAP(mSession.getVersion(), mCommands);
			modifyDocument.setCommands(mCommands);
			String req = modifyDocument.build();
			mSession.send(req);
			// Ends the transaction right after the send; no reply is read here.
			terminate();

		}
		catch (IOException ioe)
		{
			MmxLog.w(ioe, "CallActionTransaction: execute");
			BSError error = new BSError("IO", ioe.getMessage());
			terminate(error);
		}
	}

	public void addCommand(CallAction command)
	{
		mCommands.add(command);
	}

	public void addCommands(List<CallAction> commands)
	{
		mCommands.addAll(commands);
	}

	@Override
	public String toString()
	{
		return "CallActionTransaction [mCommands=" + mCommands.size() + "]+ " + super.toString();
	}
}
