/*
 * Wraps one UnRegisterRequest for userId and user type in a CAP document of the given version.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.command.UnRegisterRequest;

public class UnRegisterRequestDocument extends BroadsoftDocumentCAP {

	public UnRegisterRequestDocument (String version, String userId, RegisterAuthentication.UserType userType) {
		super (version, new UnRegisterRequest(userId, userType));
	}
	
}
