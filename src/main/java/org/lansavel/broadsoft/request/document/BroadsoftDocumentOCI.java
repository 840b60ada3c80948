package org.lansavel.broadsoft.request.document;

import com.belmevik.broadsoft.R;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.request.command.OCICommand;

/**
 * BroadsoftRequest class for the Open Client Interface (OCI Protocol) of the BroadWorks Application Server
 *
 */
public abstract class BroadsoftDocumentOCI extends BroadsoftDocument {
	
	/**
	 * OCI Protocol Session id of this Broadsoft Document
	 */
	private final String mSessionId;
	
	/**
	 * 
	 * @param sessionId - OCI session id
	 * @param command - OCI Command that will be added as a body of this BroadWorks Document
	 */
	public BroadsoftDocumentOCI (String sessionId, OCICommand command) {
		this(sessionId);
		mCommands = new ArrayList<OCICommand>();
		mCommands.add(command);
	}
	
	/**
	 * 
	 * @param sessionId - OCI session id
	 * @param commands - commands whose built output becomes the body
	 */
	public BroadsoftDocumentOCI (String sessionId, List<OCICommand> commands) {
		this(sessionId);
		StringBuffer body = new StringBuffer();
		
		for (OCICommand ociRequest : commands) {
			body.append(ociRequest.build());
		}
		
		mBody = body.toString();
		mCommands = new ArrayList<OCICommand>(commands);
	}
	
	/**
	 * Only sets the session id. Commands must be supplied before build() is called.
	 */
	protected BroadsoftDocumentOCI (String sessionId) {
		mSessionId = sessionId;
	}
	
	/**
	 * Fills the OCI document template from the raw resources with the session id and the body
	 * inflated from the set {@link OCICommand OCI_Commands}.
	 * 
	 * @throws IllegalStateException if no commands are set
	 */
	@Override
	public String build() {
				
		// Checked first so that no OCI document is formatted with an empty body.
		if (mCommands == null || mCommands.isEmpty())
			throw new IllegalStateException("mCommands not set");
				
		// mBody is rebuilt from mCommands on every call, overwriting any earlier body.
		mBody = inflateBody (mCommands);
		// The template's first placeholder receives the session id and the second receives the
		// body.
		String broadsoftDocument = String.format (getStringFromRes(R.raw.broadsoft_document_oci), 
				mSessionId, mBody);
		return broadsoftDocument;
	}
	
}
