/*
 * Callbacks for a transaction starting to process, advancing a step, and terminating.
 */
package org.lansavel.broadsoft.transaction;

public interface ITransactionListener
{
	void onProcessing(Transaction transaction);

	void onTransactionStep(Transaction transaction);

	void onTerminated(Transaction transaction);
}
