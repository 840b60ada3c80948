/*
 * Unregisters the attendant console session that PresenceManager hands over. It stores each state
 * change in PresenceManager and resets the directory presence before the base class disconnects.
 */
package org.lansavel.broadsoft.manager;

import org.lansavel.broadsoft.content.Directories;
import org.lansavel.broadsoft.manager.client.SuccessListener;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.util.MmxLog;

public class PresenceUnregisterExecutor extends UnregisterExecutor {
	private static final boolean LOCAL_LOGD = true;

	PresenceUnregisterExecutor(final Session session, final SuccessListener listener) {
		super(session, listener, RegisterAuthentication.UserType.ATTENDANT_CONSOLE);
	}

	@Override
	public Session execute() {
		MmxLog.d("PresenceUnregisterExecutor: execute");
		return super.execute();
	}

	@Override
	void setRegistrationState(final BroadsoftManager.RegistrationState state) {
		// Storing the state here lets later PresenceManager calls see UNREGISTERING and then
		// NOT_REGISTERED.
		PresenceManager.getManager().setPresenceState(state);
	}

	@Override
	void disconnectAndUpdateState() {
		MmxLog.d("PresenceUnregisterExecutor: disconnectAndUpdateState");
		Directories.setPresence(-1);
		super.disconnectAndUpdateState();
	}

}
