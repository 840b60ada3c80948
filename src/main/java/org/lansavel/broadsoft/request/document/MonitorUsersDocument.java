/*
 * Builds a CAP document around one MonitoringUsersRequest, for either a list of users or a single
 * user.
 */
package org.lansavel.broadsoft.request.document;

import java.util.List;

import org.lansavel.broadsoft.request.command.MonitoringUsersRequest;

public class MonitorUsersDocument extends BroadsoftDocumentCAP {

	/**
	 * Both constructors pass credentials before uuid to the command, the reverse of their own
	 * parameter order.
	 */
	public MonitorUsersDocument (String version,  
			String uuid, String credentials, List<String> users, MonitoringUsersRequest.MonType monType) {
		super (version, new MonitoringUsersRequest(credentials, uuid, users, monType));
	}
	
	public MonitorUsersDocument (String version,  
			String uuid, String credentials, String user, MonitoringUsersRequest.MonType monType) {
		super (version, new MonitoringUsersRequest(credentials, uuid, user, monType));
	}

}
