package org.lansavel.broadsoft.manager;

/**
 * Interface is to be implemented in order to cancel call related operation.
 * Used to cancel call.
 */
public interface Cancelable {
    /**
     * Method cancel operation.
     */
    void cancel();
}
