/*
 * Callbacks for presence events: unregistration, the initial update, and per-user off-hook and
 * do-not-disturb changes, on top of the connection callbacks.
 */
package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.transaction.UpdateEvent;

public interface PresenceListener extends ConnectedListener {
    public void onUnregister();

    public void onInitialUpdate(UpdateEvent.InitialUpdate update);

    public void onOffHook(UpdateEvent.OffHookUpdate update);

    public void onDnd(UpdateEvent.DndUpdate update);
}
