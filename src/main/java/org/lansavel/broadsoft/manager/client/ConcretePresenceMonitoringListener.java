/*
 * A single shared presence listener. Once connection succeeds, it starts presence monitoring
 * through PresenceManager. Each off-hook or do-not-disturb update for a monitored user then
 * becomes a "1" or "0" flag in that user's row of enterprise_table, written through
 * Directory.update. After each write it notifies its own observers with a SUCCESS message for the
 * presence service. Initial updates change nothing, and unregistering is handed straight to the
 * manager.
 */
package org.lansavel.broadsoft.manager.client;

import android.content.ContentValues;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.content.Directory;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.broadsoft.manager.PresenceManager;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.MmxLog;

final public class ConcretePresenceMonitoringListener extends AbstractConnectedListener implements
        PresenceListener {
    private static final boolean LOCAL_LOGD = true;

    /**
     * Created eagerly when the class loads. The constructor is private, so getListener is the only
     * way to reach this instance.
     */
    private final static ConcretePresenceMonitoringListener INSTANCE = new ConcretePresenceMonitoringListener();

    private ConcretePresenceMonitoringListener() {
        // The PRESENCE service type passed here is what mServiceType holds when the update
        // handlers build messages for observers.
        super(null, BsMessage.ServiceType.PRESENCE);
    }

    public final static ConcretePresenceMonitoringListener getListener() {
        return INSTANCE;
    }

    @Override
    public void onSuccess() {
        // The parent's success handling runs before monitoring starts.
        super.onSuccess();
        if (LOCAL_LOGD) {
            MmxLog.d("ConcretePresenceMonitoringListener: onSuccess:");
        }

        final PresenceManager manager = PresenceManager.getManager();
        // This observer only logs the data it receives. Directory rows are changed by the update
        // callbacks below, not here.
        manager.startMonitoringPresence(BsContext.getContext(), new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (LOCAL_LOGD) {
                    MmxLog.d("ConcretePresenceMonitoringListener: onSuccess: update: " + data);
                }
            }
        });
    }

    @Override
    public void onInitialUpdate(UpdateEvent.InitialUpdate update) {
    }

    @Override
    public void onOffHook(UpdateEvent.OffHookUpdate update) {
        final BsMessage message;

        if (LOCAL_LOGD) {
            MmxLog.d("ConcretePresenceMonitoringListener: onOffHook =" + update);
        }
        final String fkId = update.getMonitoredUserId();
        // The boolean is stored as a text flag, so an off-hook user gets "1" and an on-hook user
        // gets "0".
        final String offhook = update.isOffHook() ? "1" : "0";
        final ContentValues contentValues = new ContentValues(1);
        contentValues.put("offhook", offhook);
        // Only the offhook column is written, in the enterprise_table row keyed by the monitored
        // user's id.
        Directory.update(BsContext.getContext(), "enterprise_table", fkId,
                contentValues);
        if (LOCAL_LOGD) {
            MmxLog.d("ConcretePresenceMonitoringListener: onOffHook: notifying " + countObservers()
                    + " observers");
        }
        // The change flag is set and then observers are notified. The message carries only SUCCESS
        // and the service type, not the user or the value, so observers must read the directory to
        // learn what changed.
        setChanged();
        message = new BsMessage(BsMessage.MessageType.SUCCESS, mServiceType);
        notifyObservers(message);
    }

    @Override
    public void onDnd(UpdateEvent.DndUpdate update) {
        final BsMessage message;

        // Unlike the other log calls here, this one is not guarded by LOCAL_LOGD.
        MmxLog.d("ConcretePresenceMonitoringListener: onDnd = " + update);

        final String fkId = update.getMonitoredUserId();
        final ContentValues contentValues = new ContentValues(1);
        // Same mapping as off-hook: do-not-disturb on gives "1", and off gives "0".
        contentValues.put("dnd", update.isDnd() ? "1" : "0");
        Directory.update(BsContext.getContext(), "enterprise_table", fkId,
                contentValues);
        if (LOCAL_LOGD) {
            MmxLog.d("ConcretePresenceMonitoringListener: onDnd: notifying " + countObservers()
                    + " observers");
        }
        setChanged();
        message = new BsMessage(BsMessage.MessageType.SUCCESS, mServiceType);
        notifyObservers(message);
    }

    @Override
    public void onUnregister() {
        if (LOCAL_LOGD) {
            MmxLog.d("ConcretePresenceMonitoringListener: onUnregister");
        }
        final PresenceManager manager = PresenceManager.getManager();
        // Monitoring is stopped through the same shared manager that onSuccess used to start it.
        manager.unregisterFromPresence();
    }
}
