/*
 * Only relays success and error messages tagged PRESENCE to the observer given at construction.
 * Both removal methods throw AssertionError, so that observer cannot be detached.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.Observer;

import org.lansavel.broadsoft.manager.BsMessage;

public class ConcretePresenceListener extends AbstractSuccessListener {

    public ConcretePresenceListener(Observer observer) {
        super(observer, BsMessage.ServiceType.PRESENCE);
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        throw new AssertionError("attempting to delete observer");
    }

    @Override
    public synchronized void deleteObservers() {
        throw new AssertionError("attempting to delete observers");
    }

}
