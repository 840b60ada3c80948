package org.lansavel.broadsoft.request.document;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.OCICommand;

/**
 * Base class of the BroadWorks documents, whose body is built from a list of {@link OCICommand OCI_Commands}.
 */
public abstract class BroadsoftDocument {

	/**
	 * List of OCI_Command, that will be used by the 
	 * {@link BroadsoftDocument#inflateBody(List)} method to build the Body 
	 * of the request.
	 */
	protected List<OCICommand> mCommands;
	
	/**
	 * Sets the commands that will be inflated in the Body of this {@link BroadsoftDocument}
	 * @param commands to set 
	 */
	public void setCommands (List<OCICommand> commands) {
		// Stores the caller's list reference as given. build() rejects a null or empty list.
		mCommands = commands;
	}
	
	/**
	 * sets the command that will be inflated in the Body of this {@link BroadsoftDocument}
	 * @param command to set
	 */
	public void setCommands (OCICommand command) {
		// Replaces any previously set commands with a new single-element list.
		mCommands = new ArrayList<OCICommand>();
		mCommands.add(command);
	}
	
	/**
	 * Protocol body of the request
	 */
	protected String mBody;
	
	/**
	 * @return - the formatted document
	 */
	public abstract String build();

	/**
	 * Convenience wrapper of {@link BsContext#getStringFromRes(int)} method, provided 
	 * for simpler syntax and shorter calls
	 * @param res from which the String will be extracted
	 * @return String extracted from res 
	 */
	String getStringFromRes (int res) {
		return BsContext.getStringFromRes(res);
	}
	
	/**
	 * Concatenates the built {@link OCICommand OCI_Commands} into a body
	 * @param commands - list of the OCI_command objects that will be inflated
	 * @return formatted body of the BroadWorks Document
	 */
	protected String inflateBody (List<OCICommand> commands) {
		
		// Commands are appended in list order with no separator, so an empty list yields an empty
		// body.
		StringBuffer body = new StringBuffer();
		
		for (OCICommand ociRequest : commands) {
			body.append(ociRequest.build());
		}
		
		return body.toString();
	}
	
}
