package org.lansavel.broadsoft.request.document;

import com.belmevik.broadsoft.R;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.request.command.OCICommand;

/**
 * BroadsoftRequest class for the Communication Application Protocol interface of the BroadWorks Application Server
 *
 */
public class BroadsoftDocumentCAP extends BroadsoftDocument {
	
	
	/**
	 * CAP Protocol Version of this Broadsoft Document
	 */
	private final String mVersion;
	
	/**
	 * @param version - CAP protocol version
	 * @param command - CAP Command that will be added as a body of this BroadWorks Document
	 */
	public BroadsoftDocumentCAP (String version, OCICommand command) {
		this(version);
		mCommands = new ArrayList<OCICommand>();
		mCommands.add(command);
	}
	
	/**
	 * @param version - CAP protocol version
	 * @param commands - commands whose built output becomes the body
	 */
	public BroadsoftDocumentCAP (String version, List<OCICommand> commands) {
		this(version);
		mCommands = new ArrayList<OCICommand>(commands);
		StringBuffer body = new StringBuffer();
		
		for (OCICommand ociRequest : commands) {
			body.append(ociRequest.build());
		}
		
		mBody = body.toString();
	}
	
	/**
	 * Only sets the version. Commands must be supplied before build() is called.
	 */
	protected BroadsoftDocumentCAP (String version) {
		mVersion = version;
	}
	
	/**
	 * Fills the CAP document template from the raw resources with the version and the body
	 * inflated from the set {@link OCICommand OCI_Commands}.
	 * 
	 * @throws IllegalStateException if no commands are set
	 */
	@Override
	public String build() {
		
		// Checked first so that no CAP document is formatted with an empty body.
		if (mCommands == null || mCommands.isEmpty())
			throw new IllegalStateException("mCommands not set");
				
		// mBody is rebuilt from mCommands on every call, overwriting any earlier body.
		mBody = inflateBody (mCommands);
		String pattern = getStringFromRes(R.raw.broadsoft_document_cap);
		
		// The template's first placeholder receives the version and the second receives the body.
		String broadsoftDocument = String.format (pattern, 
				mVersion, mBody);
		
		return broadsoftDocument;
	}
	
}
