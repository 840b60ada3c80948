/*
 * Wraps one LoginRequest carrying userId and signedPassword in an OCI document for the given
 * session.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.LoginRequest;

public class LoginRequestDocument extends BroadsoftDocumentOCI {

	public LoginRequestDocument(String mSessionId, String userId, String signedPassword) {
		super(mSessionId, new LoginRequest(userId, signedPassword));
	}

}
