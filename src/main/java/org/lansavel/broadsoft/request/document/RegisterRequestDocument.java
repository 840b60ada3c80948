/*
 * Wraps one RegisterRequest carrying userId, securePassword and user type in a CAP document of the
 * given version.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.request.command.RegisterRequest;

public class RegisterRequestDocument extends BroadsoftDocumentCAP {

	public RegisterRequestDocument(String version, String userId,
			String securePassword, RegisterAuthentication.UserType userType) {
		super (version, new RegisterRequest(userId, securePassword, userType));
	}

}
