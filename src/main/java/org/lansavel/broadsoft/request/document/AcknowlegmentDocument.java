/*
 * Wraps one Acknowlegment command in a CAP document; the first constructor argument fills the
 * template's version slot, and credentials are passed after userId.
 */
package org.lansavel.broadsoft.request.document;

import org.lansavel.broadsoft.request.command.Acknowlegment;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;

public class AcknowlegmentDocument extends BroadsoftDocumentCAP {

	public AcknowlegmentDocument(String mSessionId, RegisterAuthentication.UserType userType,
			String credentials, String userId) {
		super(mSessionId, new Acknowlegment(userType, userId, credentials));
	}

}
