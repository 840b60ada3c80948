/*
 * Wraps one RegisterAuthentication for the user type and userId in a CAP document of the given
 * version.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.RegisterAuthentication;

public class RegisterAuthenticationDocument extends BroadsoftDocumentCAP {

	public RegisterAuthenticationDocument (String version, RegisterAuthentication.UserType userType, String userId) {
		super (version, new RegisterAuthentication(userType, userId));
	}

}
