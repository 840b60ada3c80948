package org.lansavel.broadsoft.request.document;

import java.util.List;

import org.lansavel.broadsoft.request.command.OCICommand;

/**
 * This class has no service set, so build() needs commands from a constructor or from setCommands.
 */
public class ModifyRequestDocument extends PBXRequestDocument {

	public ModifyRequestDocument(String mSessionId, List<OCICommand> commands) {
		super(mSessionId, commands);
	}

	public ModifyRequestDocument(String mSessionId, OCICommand command) {
		super(mSessionId, command);
	}

	/**
	 * Only records the user id. Commands must still be set before build() is called.
	 */
	public ModifyRequestDocument(String mSessionId, String userId) {
		super(mSessionId);
		mUserId = userId;
	}
	
	public ModifyRequestDocument(String mSessionId) {
		super(mSessionId);
	}
	
	/**
	 * Constant defining Personal Phone List Delete number
	 */
	public static final int PERSONAL_PHONELIST_DELETE_LIST = 9;

	/**
	 * Constant defining Personal Phone List AddList number
	 */
	public static final int PERSONAL_PHONE_LIST_ADD_LIST = 10;

	/**
	 * Constant defining Personal Phone List EditList number
	 */
	public static final int PERSONAL_PHONE_LIST_EDIT_LIST = 11;

}
