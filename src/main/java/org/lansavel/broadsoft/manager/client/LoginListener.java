/*
 * Declares the same connection and authentication callbacks as ConnectedListener, on top of the
 * success and error callbacks.
 */
package org.lansavel.broadsoft.manager.client;

public interface LoginListener extends SuccessListener {
    public void onConnected();

    public void onAuthenticated();
}
