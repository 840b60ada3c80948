/*
 * Wraps one LoginRequest14sp4 carrying userId and signedPassword in an OCI document for the given
 * session.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.LoginRequest14sp4;

public class LoginRequest14sp4Document extends BroadsoftDocumentOCI {

	public LoginRequest14sp4Document(String mSessionId, String userId, String signedPassword) {
		super(mSessionId, new LoginRequest14sp4(userId, signedPassword));
	}

}
