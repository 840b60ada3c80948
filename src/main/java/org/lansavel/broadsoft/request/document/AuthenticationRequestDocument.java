/*
 * Wraps one AuthenticationRequest for userId in an OCI document that build() formats with the
 * session id.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.AuthenticationRequest;

public class AuthenticationRequestDocument extends BroadsoftDocumentOCI {

	public AuthenticationRequestDocument(String mSessionId, String userId) {
		super(mSessionId, new AuthenticationRequest(userId));
	}

}
