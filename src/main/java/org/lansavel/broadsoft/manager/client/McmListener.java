/*
 * Callbacks for call updates, conference updates, an initial-update signal that carries no data,
 * and unregistration, on top of the connection callbacks.
 */
package org.lansavel.broadsoft.manager.client;

import org.lansavel.broadsoft.transaction.UpdateEvent;

public interface McmListener extends ConnectedListener {
    public void onCallUpdate(UpdateEvent.CallUpdate update);

    public void onConferenceUpdate(UpdateEvent.ConferenceUpdate update);

    public void onInitialUpdate();

    public void onUnregister();
}
