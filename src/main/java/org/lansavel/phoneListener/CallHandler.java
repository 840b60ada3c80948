/*
 * Receives a dialed number and a caller number to process.
 */
package org.lansavel.phoneListener;

public interface CallHandler {
	void processCall(String dialedNumber, String callerNumber);
}
