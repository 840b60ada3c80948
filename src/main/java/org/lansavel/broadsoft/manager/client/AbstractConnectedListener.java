/*
 * Adds a connected callback to the success/error listener: it broadcasts a CONNECTED message
 * tagged with this listener's service type to every registered observer. Authentication does
 * nothing here unless a subclass overrides it.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.Observer;

import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.util.MmxLog;

public abstract class AbstractConnectedListener extends AbstractSuccessListener
        implements ConnectedListener {
    private static final boolean LOCAL_LOGD = true;

    public AbstractConnectedListener(Observer observer,
            BsMessage.ServiceType serviceType) {
        super(observer, serviceType);
    }

    @Override
    public void onConnected() {
        if (LOCAL_LOGD) MmxLog.d("AbstractConnectedListener"
                + ": onConnected: notifying " + countObservers() + " observers");
        // Observable ignores notifyObservers unless setChanged has been called first, so removing
        // this line would silence the CONNECTED message.
        setChanged();
        notifyObservers(new BsMessage(BsMessage.MessageType.CONNECTED, mServiceType));
    }

    /**
     * Does nothing. 
     */
    @Override
    public void onAuthenticated() {
    }

}
