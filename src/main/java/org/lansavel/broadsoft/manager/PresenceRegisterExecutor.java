/*
 * Registers a Broadsoft session as an attendant console and, once registration succeeds, passes
 * presence events on to the PresenceListener it was built with. The base class connects and runs
 * the register transaction. On success it calls createListener here and installs the returned
 * MonitoringUsersListener on the session. That listener watches DND, off-hook and unregister
 * updates and forwards each one. A BSError from it disconnects the session. Every state change is
 * stored in PresenceManager's presence state, which its register, unregister and monitoring calls
 * check before acting.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.manager.client.PresenceListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.MonitoringUsersListener;
import org.lansavel.broadsoft.transaction.SessionListener;
import org.lansavel.broadsoft.transaction.UpdateEvent;
import org.lansavel.util.MmxLog;

public class PresenceRegisterExecutor extends RegisteredExecutor {
  private static final boolean LOCAL_LOGD = true;

  PresenceRegisterExecutor(final Context context, final BroadsoftConfiguration configuration,
      final PresenceListener listener) {
    super(context, configuration, RegisterAuthentication.UserType.ATTENDANT_CONSOLE, listener);
  }

  @Override
  SessionListener createListener() {
    final MonitoringUsersListener monitoringListener = new MonitoringUsersListener(-1);
    monitoringListener.addMonitoredEvent(UpdateEvent.UpdateType.DND);
    monitoringListener.addMonitoredEvent(UpdateEvent.UpdateType.OFF_HOOK);
    monitoringListener.addMonitoredEvent(UpdateEvent.UpdateType.UNREGISTER);

    monitoringListener.addObserver(new Observer() {
      @Override
      public void update(final Observable observable, final Object data) {
        if (LOCAL_LOGD) MmxLog.d("PresenceRegisterExecutor: update: [" + data + "]");
        // For user updates the observable passes itself as data, so the latest event is read back
        // from it.
        if (data instanceof MonitoringUsersListener) {
          final UpdateEvent updateEvent = ((MonitoringUsersListener)data).getLastUserUpdates();
          if (LOCAL_LOGD) MmxLog.d("PresenceRegisterExecutor: update: [" + updateEvent + "]");
          // DND and off-hook updates return after forwarding, while UNREGISTER falls through to
          // the ignoring log below, as does any other type.
          switch (updateEvent.getType()) {
            case DND:
              ((PresenceListener) mListener).onDnd((UpdateEvent.DndUpdate)updateEvent);
              return;
            case OFF_HOOK:
              ((PresenceListener) mListener).onOffHook((UpdateEvent.OffHookUpdate)updateEvent);
              return;
            case UNREGISTER:
              ((PresenceListener) mListener).onUnregister();
              break;
            default:
              break;
          }
          if (LOCAL_LOGD) MmxLog.d("PresenceRegisterExecutor: update: ignoring: " + updateEvent);
        } else if (data instanceof BSError) {
          // The finally block makes sure onError still reaches the listener even if disconnecting
          // throws.
          try {
            disconnectAndUpdateState();
          } finally {
            if (mListener != null) {
              mListener.onError((BSError) data);
            }
          }
        } else {
          MmxLog.i("PresenceRegisterExecutor: createListener: strange data: [" + data + "]");
        }
      }
    });
    return monitoringListener;
  }

  @Override
  void setRegistrationState(final BroadsoftManager.RegistrationState state) {
    PresenceManager.getManager().setPresenceState(state);
  }

  @Override
  void disconnectAndUpdateState() {
    MmxLog.d("PresenceRegisterExecutor: disconnectAndUpdateState");
    // Resets the directory presence before the base class drops the connection and moves the state
    // to NOT_REGISTERED.
    Directories.setPresence(-1);
    super.disconnectAndUpdateState();
  }
}
