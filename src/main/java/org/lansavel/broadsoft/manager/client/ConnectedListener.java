/*
 * Adds connection and authentication callbacks to the success and error callbacks it inherits.
 */
package org.lansavel.broadsoft.manager.client;

public interface ConnectedListener extends SuccessListener {
    public void onConnected();

    public void onAuthenticated();
}
