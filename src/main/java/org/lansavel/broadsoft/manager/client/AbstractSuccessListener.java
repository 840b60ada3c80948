/*
 * Bridges service callbacks to java.util.Observable. The constructor registers at most one
 * observer and records the service type. Each success or error callback marks the object changed
 * and pushes a BsMessage carrying that type, so a shared observer can tell which service reported.
 */
package org.lansavel.broadsoft.manager.client;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.util.MmxLog;

public abstract class AbstractSuccessListener extends Observable implements
        SuccessListener {
    private static final boolean LOCAL_LOGD = true;

    BsMessage.ServiceType mServiceType;

    public AbstractSuccessListener(Observer observer, BsMessage.ServiceType serviceType) {
        // A null observer is skipped, which leaves the listener with no observers until
        // addObserver is called elsewhere.
        if (observer != null) {
            addObserver(observer);
        }
        mServiceType = serviceType;
    }

    @Override
    public void onError(BSError error) {
        if (LOCAL_LOGD) MmxLog.d("AbstractSuccessListener"
                + ": onError: notifying " + countObservers() + " observers");
        // Without setChanged the notification below would be dropped.
        setChanged();
        notifyObservers(new BsMessage(error, mServiceType));
    }

    @Override
    public void onSuccess() {
        if (LOCAL_LOGD) MmxLog.d("AbstractSuccessListener"
                + ": onSuccess: notifying " + countObservers() + " observers");
        setChanged();
        notifyObservers(new BsMessage(BsMessage.MessageType.SUCCESS, mServiceType));
    }

}
