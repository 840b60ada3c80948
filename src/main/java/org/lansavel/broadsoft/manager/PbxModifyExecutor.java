/*
 * Carries out one batch of modify requests against the PBX as a task on the manager's worker
 * thread. execute connects the inherited session and starts a login transaction. When the login
 * ends without error, onTerminated starts a single modify transaction containing every request.
 * When the modify ends, onTerminated reports success or the error and disconnects. While the
 * modify runs, onTransactionStep matches each server echo to an outstanding request and reports
 * contact-list changes. Echoes consume mUnanswered, while mServices stays complete so the settings
 * can be stored after success.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.Person;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.bean.PersonalPhoneListAdd;
import org.lansavel.broadsoft.bean.PersonalPhoneListDelete;
import org.lansavel.broadsoft.bean.PersonalPhoneListEdit;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;
import org.lansavel.broadsoft.manager.client.PbxModifyListener;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.broadsoft.transaction.ITransactionListener;
import org.lansavel.broadsoft.transaction.LoginTransaction;
import org.lansavel.broadsoft.transaction.ModifyTransaction;
import org.lansavel.broadsoft.transaction.Session;
import org.lansavel.broadsoft.transaction.Transaction;
import org.lansavel.util.MmxLog;

public class PbxModifyExecutor extends BsConnectingExecutor implements
		ITransactionListener, Callable<BsExecutor> {
	private final static boolean LOCAL_LOGV = true;
	private final static boolean LOCAL_LOGD = true;

	/**
	 * These ids let the shared callbacks tell the login transaction apart from the modify
	 * transaction.
	 */
	private static final int LOGIN_ID = 0;
	private static final int MODIFY_ID = 1;

	/**
	 * All requests in the caller's order. They are sent together and later written to the
	 * settings.
	 */
	private final List<ModifyRequest> mServices;
	/**
	 * Requests not yet matched to an echo. The list shrinks by one for each phone-list echo
	 * handled.
	 */
	private final List<ModifyRequest> mUnanswered = new ArrayList<ModifyRequest>();
	private final PbxModifyListener mListener;

	PbxModifyExecutor(Context context, final BroadsoftConfiguration config,
			List<ModifyRequest> services, PbxModifyListener listener) {
		super(config);

		mListener = listener;
		// Both lists are copies, so later changes to the caller's list do not reach this executor.
		mServices = new ArrayList<ModifyRequest>();
		mServices.addAll(services);
		mUnanswered.addAll(services);

		// The session uses the inherited user id and identifies itself as a call client.
		mSession = new Session(mUserId, context,
				RegisterAuthentication.UserType.CALL_CLIENT);
	}

	@Override
	public Session execute() {
		super.execute();

		if (LOCAL_LOGD)
			MmxLog.d("PbxModifyExecutor: execute");

		try {
			// Host, port and credentials are inherited fields; whether the connection is secure
			// comes from BroadsoftManager.
			mSession.connect(mHostAddress, mPort,
					BroadsoftManager.getManager().isSecure());

			if (LOCAL_LOGD)
				MmxLog.d("PbxModifyExecutor: execute: connected");

			if (mListener != null)
				mListener.onConnected();

			// Only the login starts here. The modify transaction is started later from
			// onTerminated, once the login ends without error.
			LoginTransaction loginTrans = new LoginTransaction(LOGIN_ID, this,
					mPassword);

			mSession.executeTransaction(loginTrans);
		} catch (IOException ioe) {
			MmxLog.w(ioe, "PbxModifyExecutor: execute");

			safeDisconnect();
			setExecuting(false);

			if (mListener != null)
				mListener.onError(new BSError("IO", "connection error"));
		} catch (Exception e) {
			MmxLog.w(e, "PbxModifyExecutor: execute");

			safeDisconnect();
			setExecuting(false);

			if (mListener != null)
				mListener.onError(new BSError("UNKNOWN", "connection error"));
		}

		// Results reach the caller only through the listener; the return value is always null.
		return null;
	}

	/**
	 * Returns and takes out the first not yet answered request of the given type, so each echo maps
	 * to the next request of that type. Throws AssertionError if none of that type is left.
	 */
	private ModifyRequest findRequestForType(ModifyRequest.ModifyRequestType type) {
		for (int i = 0; i < mUnanswered.size(); i++)
			if (mUnanswered.get(i).getRequestType() == type)
				return mUnanswered.remove(i);
		throw new AssertionError("impossible echo received for type: " + type);
	}

	@Override
	public void onTransactionStep(Transaction transaction) {
		if (LOCAL_LOGD)
			MmxLog.d("PbxModifyExecutor: onTransactionStep: " + transaction);

		// Login steps are ignored, because only modify steps carry echoes to match.
		int id = transaction.getId();
		switch (id) {
		case LOGIN_ID:
			break;
		case MODIFY_ID:
			ModifyTransaction modTransaction = (ModifyTransaction) transaction;
			String lastEcho = modTransaction.getLastEcho();

			OCIParser.CommandId commandId = OCIParser.getCommandId(lastEcho);
			switch (commandId) {
			// With requests [add A, delete B, add C], the first add echo takes A and the second
			// takes C, because findRequestForType removes the first match each time.
			case USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST_ID: {
				ModifyRequest request = findRequestForType(ModifyRequest.ModifyRequestType.PERSONAL_PHONE_LIST_ADD_LIST);
				String name = ((PersonalPhoneListAdd) request).getEntryName();
				String num = ((PersonalPhoneListAdd) request).getPhoneNumber();

				mListener.onContactAdded(new Person(name, num));
				break;
			}

			case USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST_ID: {
				ModifyRequest request = findRequestForType(ModifyRequest.ModifyRequestType.PERSONAL_PHONE_LIST_DELETE_LIST);
				String name = ((PersonalPhoneListDelete) request)
						.getEntryName();

				mListener.onContactDeleted(name);
				break;
			}

			case USER_PERSONAL_PHONELIST_MODIFY_REQUEST_ID: {
				ModifyRequest request = findRequestForType(ModifyRequest.ModifyRequestType.PERSONAL_PHONE_LIST_EDIT_LIST);
				String oldName = ((PersonalPhoneListEdit) request)
						.getEntryName();
				String newName = ((PersonalPhoneListEdit) request)
						.getNewEntryName();
				String num = ((PersonalPhoneListEdit) request).getPhoneNumber();

				mListener.onContactModified(oldName, newName, num);
				break;
			}

			// Echoes with any other command id are only logged and leave mUnanswered unchanged.
			default:
				MmxLog.w("PbxModifyExecutor: onTransactionStep: operation ["
						+ commandId + "] is not supported");
				break;
			}
			break;
		}
	}

	/**
	 * The server took every request of the batch, so the held settings take the sent values; a
	 * later UIStatus.fromPbxSettings then shows them instead of those from before the change.
	 */
	private void storeInPbxSettings() {
		// Only the eight setting types are stored. Phone-list requests fall to the default branch
		// and are skipped. Each cast depends on the request type matching the request's class.
		for (ModifyRequest request : mServices) {
			switch (request.getRequestType()) {
			case CALL_FORWARDING_ALWAYS:
				PbxSettings.setCallForwardingAlways((CallForwardingAlways) request);
				break;
			case CALL_FORWARDING_BUSY:
				PbxSettings.setCallForwardingBusy((CallForwardingBusy) request);
				break;
			case CALL_FORWARDING_NO_ANSWER:
				PbxSettings.setCallForwardingNoAnswer((CallForwardingNoAnswer) request);
				break;
			case DO_NOT_DISTURB:
				PbxSettings.setDoNotDisturb((DoNotDisturb) request);
				break;
			case CALLING_LINE_ID_DELIVERY_BLOCKING:
				PbxSettings.setCallingLineIDDeliveryBlocking((CallingLineIDDeliveryBlocking) request);
				break;
			case SIMULTANEOUS_RING_PERSONAL:
				PbxSettings.setSimultaneousRingPersonal((SimultaneousRingPersonal) request);
				break;
			case THIRD_PARTY_VOICE_MAIL_SUPPORT:
				PbxSettings.setThirdPartyVoiceMailSupport((ThirdPartyVoiceMailSupport) request);
				break;
			case REMOTE_OFFICE:
				PbxSettings.setRemoteOffice((RemoteOffice) request);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Intermediate processing notices need no action here.
	 */
	@Override
	public void onProcessing(Transaction transaction) {
	}

	@Override
	public void onTerminated(Transaction transaction) {
		if (LOCAL_LOGD)
			MmxLog.d("PbxModifyExecutor.onTerminated: " + transaction);

		BSError error = transaction.getError();

		int id = transaction.getId();
		switch (id) {
		case LOGIN_ID:
			// A failed login reports its error and disconnects even if the listener throws, and
			// the modify transaction is never started.
			if (error != null) {
				try {
					if (mListener != null)
						mListener.onError(error);
				} finally {
					safeDisconnect();
				}
			} else {
				ModifyTransaction modTransaction = new ModifyTransaction(
						MODIFY_ID, this);
				// Every request goes into one modify transaction on the already logged-in session.
				modTransaction.setCommands(mServices);
				mSession.executeTransaction(modTransaction);
			}
			break;
		case MODIFY_ID:
			try {
				// Settings are stored only inside the listener check, so a successful batch with
				// no listener leaves the settings untouched.
				if (mListener != null) {
					if (error != null)
						mListener.onError(error);
					else {
						if (LOCAL_LOGV) { 
							MmxLog.v("PbxModifyExecutor.onTerminated: get success: "
									+ transaction);
						}
						storeInPbxSettings();
						mListener.onSuccess();
					}
				}
			} finally {
				// The session closes after the modify ends, whether it succeeded, failed or the
				// listener threw.
				safeDisconnect();
			}
			break;
		default:
			break;
		}
	}
}
