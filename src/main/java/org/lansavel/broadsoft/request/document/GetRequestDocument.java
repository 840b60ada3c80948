/*
 * Builds an OCI get document, either from commands given directly or, when none were given, from a
 * set of services plus a user id. On first build() each service becomes its per-user get command
 * and that list is installed as the document's commands. Later changes to the services or the user
 * id therefore have no effect.
 */
package org.lansavel.broadsoft.request.document;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.request.command.OCICommand;
import org.lansavel.broadsoft.request.command.UserCallForwardingAlwaysGetRequest;
import org.lansavel.broadsoft.request.command.UserCallForwardingBusyGetRequest;
import org.lansavel.broadsoft.request.command.UserCallForwardingNoAnswerGetRequest13mp16;
import org.lansavel.broadsoft.request.command.UserCallingLineIDDeliveryBlockingGetRequest;
import org.lansavel.broadsoft.request.command.UserDoNotDisturbGetRequest;
import org.lansavel.broadsoft.request.command.UserPersonalPhoneListGetListRequest;
import org.lansavel.broadsoft.request.command.UserPhoneDirectoryGetListRequest;
import org.lansavel.broadsoft.request.command.UserRemoteOfficeGetRequest;
import org.lansavel.broadsoft.request.command.UserSimultaneousRingPersonalGetRequest;
import org.lansavel.broadsoft.request.command.UserThirdPartyVoiceMailSupportGetRequest13mp16;
import org.lansavel.util.MmxLog;

public class GetRequestDocument extends PBXRequestDocument {

	/**
	 * Services to query, read only when no commands were supplied; it stays null until
	 * getServices() or setServices() assigns it.
	 */
	private EnumSet<PbxGetListener.PbxService> mServices;

	public GetRequestDocument(String mSessionId, List<OCICommand> commands) {
		super(mSessionId, commands);
	}

	public GetRequestDocument(String mSessionId, OCICommand command) {
		super(mSessionId, command);
	}

	/**
	 * Leaves mCommands null so that build() derives the commands from this user id and the
	 * services.
	 */
	public GetRequestDocument(String mSessionId, String userId) {
		super(mSessionId);
		mUserId = userId;
	}

	public GetRequestDocument(String mSessionId) {
		super(mSessionId);
	}

	@Override
	public String build() {
		// Only a document without commands derives them. The services must be non-null here, and
		// an empty set gives an empty list that the base build() rejects with
		// IllegalStateException.
		if (mCommands == null) {
			if (mUserId == null || mUserId.length() == 0)
				throw new IllegalStateException("user id is not set [" + mUserId
						+ "]");
			List<OCICommand> commands = createCommandsFromMask();
			setCommands(commands);
		}
		return super.build();
	}

	/**
	 * Constant defining Phone Directory GetList number
	 */
	public static final int PHONE_DIRECTORY_GET_LIST = 12;

	/**
	 * Constant defining Personal Phone List GetList number
	 */
	public static final int PERSONAL_PHONE_LIST_GET_LIST = 13;

	private List<OCICommand> createCommandsFromMask() {

		List<OCICommand> commands = new ArrayList<OCICommand>();

		// EnumSet iterates in the enum's declaration order, so commands follow that order whatever
		// order the services were added in.
		for (PbxGetListener.PbxService ociCommand : mServices) {

			switch (ociCommand) {
			case DO_NOT_DISTURB:
				commands.add(new UserDoNotDisturbGetRequest(mUserId));
				break;

			case SIMULTANEOUS_RING_PERSONAL:
				commands.add(new UserSimultaneousRingPersonalGetRequest(mUserId));
				break;

			case CALLING_LINE_ID_DELIVERY_BLOCKING:
				commands.add(new UserCallingLineIDDeliveryBlockingGetRequest(
						mUserId));
				break;

			case REMOTE_OFFICE:
				commands.add(new UserRemoteOfficeGetRequest(mUserId));
				break;

			case CALL_FORWARDING_ALWAYS:
				commands.add(new UserCallForwardingAlwaysGetRequest(mUserId));
				break;

			case CALL_FORWARDING_BUSY:
				commands.add(new UserCallForwardingBusyGetRequest(mUserId));
				break;

			case CALL_FORWARDING_NO_ANSWER:
				commands.add(new UserCallForwardingNoAnswerGetRequest13mp16(
						mUserId));
				break;

			case THIRD_PARTY_VOICE_MAIL_SUPPORT:
				commands.add(new UserThirdPartyVoiceMailSupportGetRequest13mp16(
						mUserId));
				break;

			case PHONE_DIRECTORY_GET_LIST:
				commands.add(new UserPhoneDirectoryGetListRequest(mUserId));
				break;

			case PERSONAL_PHONE_LIST_GET_LIST:
				commands
						.add(new UserPersonalPhoneListGetListRequest(mUserId));
				break;
				
			// Services with no case here are logged and left out, so the list can be shorter than
			// the set.
			default:
				MmxLog.i ("GetRequestDocument: createCommandsFromMask: unsupported command: " + ociCommand);
			}

		}

		return commands;
	}

	/**
	 * Creates an empty set on first use and returns the stored set itself, so callers add services
	 * to it directly.
	 */
	public EnumSet<PbxGetListener.PbxService> getServices() {
		if (mServices == null) {
			mServices = EnumSet.noneOf(PbxGetListener.PbxService.class);
		}
		return mServices;
	}
	
	/**
	 * Stores the given set without copying it; passing null makes the returned value a fresh empty
	 * set.
	 */
	public EnumSet<PbxGetListener.PbxService> setServices (EnumSet<PbxGetListener.PbxService> services) {
		mServices = services;
		return getServices();
	}

	/**
	 * Needed before build() when the document was created without commands or a user id.
	 */
	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

}
