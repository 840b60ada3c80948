/*
 * The base pair of callbacks: onSuccess when work completes, onError with a BSError when it does
 * not. It also holds a shared connection-error message.
 */
package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.BSError;

public interface SuccessListener {
    public final static String CONNECTION_ERROR = "connection error";

    public void onSuccess();

    public void onError(BSError error);

}
