package org.lansavel.broadsoft.request.document;

import java.util.List;

import org.lansavel.broadsoft.request.command.OCICommand;

/**
 * Shared base for the get and modify documents. The constants 1 to 8 number the user services, and
 * the subclasses continue with 9 to 13.
 */
public abstract class PBXRequestDocument extends BroadsoftDocumentOCI {
	
	/**
	 * Constant defining Call Forwarding Always number
	 */
	public static final int CALL_FORWARDING_ALWAYS = 1;

	/**
	 * Constant defining Do Not Disturb number
	 */
	public static final int DO_NOT_DISTURB = 2;

	/**
	 * Constant defining Remote Office number
	 */
	public static final int REMOTE_OFFICE = 3;		
	
	/**
	 * Constant defining Simultaneous Ring Personal number
	 */
	public static final int SIMULTANEOUS_RING_PERSONAL = 4;
	
	/**
	 * Constant defining Calling Line ID Delivery Blocking number
	 */
	public static final int CALLING_LINE_ID_DELIVERY_BLOCKING = 5; 
	
	/**
	 * Constant defining Call Forwarding Busy number
	 */
	public static final int CALL_FORWARDING_BUSY = 6;
	
	/**
	 * Constant defining Call Forwarding No Answer number
	 */
	public static final int CALL_FORWARDING_NO_ANSWER = 7;
	
	/**
	 * Constant defining Third Party Voice Mail Support number
	 */
	public static final int THIRD_PARTY_VOICE_MAIL_SUPPORT = 8;
	
	/**
	 * Set by subclasses. GetRequestDocument requires it to be non-empty when it builds commands
	 * from its service set.
	 */
	protected String mUserId;
	
	public PBXRequestDocument(String mSessionId, List<OCICommand> commands) {
		super(mSessionId, commands);
	}
	
	public PBXRequestDocument(String mSessionId, OCICommand command) {
		super(mSessionId, command);
	}
	
	public PBXRequestDocument(String mSessionId) {
		super(mSessionId);
	}

}
