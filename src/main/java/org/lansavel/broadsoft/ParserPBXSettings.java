/*
 * Holds one process-wide copy of the user's call-service settings, together with a status code for
 * each mode and the last error text. fromPbxSettings snapshots the values from PbxSettings, and
 * the setters change them in place. fromMask turns the settings chosen by an update bitmask into
 * ModifyRequest beans. errCodeFromMessage maps a BsMessage to a PBXParserErrCode value, which
 * callers store with setErroCode, and BSRequestBuilder.notifyObservers then reports getErrCode for
 * its mode. Only instance creation is synchronized; reads and writes of the fields are not.
 */
package org.lansavel.broadsoft;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.PbxSettings;
import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.bean.RemoteOffice;
import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;
import org.lansavel.broadsoft.manager.BsMessage;
import org.lansavel.db.Contact;
import org.lansavel.util.MmxLog;

/**
 * this class  holds the PBX settings kept by the application .
 */
public class ParserPBXSettings {

	/**
	 * Value 0 is the _errCode slot that fromPbxSettings writes directly; the field is not final,
	 * so it can be reassigned.
	 */
	public static int MODE_PBX = 0;

	/**
	 * Volatile so that the double-checked getInstance never hands out a reference to a partly
	 * constructed object.
	 */
	private static volatile ParserPBXSettings instance;

	// Call Forwarding Always.
	private boolean _cfaActive = false;
	/**
	 * Starts as "" so the getter returns an empty string rather than null before any load;
	 * fromPbxSettings later stores whatever PbxSettings returns.
	 */
	private String _cfaPhoneNumber = "";
	private boolean _cfaIsRingActive = false;

	// Call Forwarding Busy.
	private boolean _cfBusyActive = false;
	private String _cfBusyPhoneNumber = "";

	// Call Forwarding No Answer.
	private boolean _cfNoAnswerActive = false;
	private String _cfNoAnswerPhoneNumber = "";
	/**
	 * Defaults to 0 until fromPbxSettings or setCFNoAnswerNumRings sets it; fromMask passes it as
	 * the first CallForwardingNoAnswer argument.
	 */
	private int _cfNoAnswerRings;

	// Do Not Disturb.
	private boolean _dndActive = false;
	private boolean _dndRingSplash = false;

	// Remote Office.
	private boolean _roActive = false;
	private String _roPhoneNumber = "";
	/**
	 * Set only through setActiveRoContact; fromPbxSettings leaves it untouched, so it stays null
	 * until a caller sets it.
	 */
	private Contact _activeRoContact = null;

	// Simultaneous Ring Personal.
	private boolean _simRingActive = false;
	private boolean _simRingIncomingCalls = false;
	/**
	 * Only each contact's number is used by fromMask. fromPbxSettings builds these contacts with
	 * an empty name.
	 */
	private ArrayList<Contact> _simRingPhoneNumbers = new ArrayList<Contact>();

	// Third Party Voice Mail Support.
	private boolean _voiceMailActive = false;
	private boolean _voiceMailBusy = false;
	private boolean _voiceMailNoAns = false;
	private boolean _voiceMailAlways = false;
	/**
	 * Kept as text but always written from an int (the default "0", setVMRings, fromPbxSettings),
	 * so the Integer.parseInt in fromMask sees a numeric string on those paths.
	 */
	private String _voiceMailRings = "0";

	// Calling Line ID Delivery Blocking .
	private boolean _blockCallerId = false;

	/**
	 * Three slots indexed by mode; a mode outside 0..2 makes setErroCode or getErrCode throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int _errCode[] = new int[3];
	
	/**
	 * Last error text, written on ERROR messages by errCodeFromMessage and fromPbxSettings and
	 * never cleared on success.
	 */
	private String errMessage;

	private ParserPBXSettings() {

	}

	/**
	 * 
	 * return the instance of the {@link ParserPBXSettings} always same reference 
	 * parse of this class  return the status for the interested methods.
	 * 
	 * @return ParserPBXSettings
	 */
	public static ParserPBXSettings getInstance() {
		// The first check avoids locking once the instance exists; the second stops two threads
		// that both saw null from each creating one.
		if (instance == null) // 1st Check
		{
			synchronized (ParserPBXSettings.class) {
				if (instance == null) // 2nd Check
				{
					instance = new ParserPBXSettings();
				}
			}
		}

		return instance;

	}

	/**
	 * return the error status as defined in {@link PBXParserErrCode} from {@link BsMessage}
	 * 
	 * @param message
	 * @return errCode
	 * 		
	 * 
	 */
	public int errCodeFromMessage (BsMessage message ) {
		// Default result, which a successful PBX_GET leaves unchanged. This method only returns
		// the code; callers must store it themselves with setErroCode.
		int errCode = PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS;
		MmxLog.d("ParserPBXSettings: errCodeFromMessage" + ": " + message);
		
		// Type and service pick the code. For example, ERROR with PBX_MODIFY gives
		// ERR_UPDATE_SERVER_FAILED (2), CONNECTED with any other service gives
		// ERR_OPEN_CONNECTION_GET_OK (6), and any type other than SUCCESS, ERROR or CONNECTED
		// gives ERR_WRONG_CREDENTIALS (8).
		if (message.getMessageType() == BsMessage.MessageType.SUCCESS) {
			if (message.getServiceType() == BsMessage.ServiceType.PBX_GET) {
				// keeps ERR_UPDATE_FROM_SERVER_SUCCESS
			} else if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY) {
				errCode = PBXParserErrCode.ERR_UPDATE_SERVER_SUCCESS;
			} else {
				errCode = PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK;
			}
		} else if (message.getMessageType() == BsMessage.MessageType.ERROR){
			// ERROR messages must carry a non-null BSError, or this line throws
			// NullPointerException before a code is chosen.
			setErrMessage(message.getError().getError());
			if (message.getServiceType() == BsMessage.ServiceType.PBX_GET) {
				errCode = PBXParserErrCode.ERR_UPDATE_FROM_SERVER_FAILED;
			} else if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY) {
				errCode = PBXParserErrCode.ERR_UPDATE_SERVER_FAILED;
			} else {
				errCode = PBXParserErrCode.ERR_OPEN_CONNECTION_FAILED;
			}
			
		} else if (message.getMessageType() == BsMessage.MessageType.CONNECTED){
			if (message.getServiceType() == BsMessage.ServiceType.PBX_GET) {
				errCode = PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK;
			} else if (message.getServiceType() == BsMessage.ServiceType.PBX_MODIFY) {
				errCode = PBXParserErrCode.ERR_OPEN_CONNECTION_SET_OK;
			} else {
				errCode = PBXParserErrCode.ERR_OPEN_CONNECTION_GET_OK;
			}
		} else {
			errCode = PBXParserErrCode.ERR_WRONG_CREDENTIALS;
		}
		
		
		return errCode;

	}
	
	/**
	 * Builds one request for each matching bit, in the order below. For example, mask 0x0003 yields
	 * CallForwardingAlways and DoNotDisturb. A mask of 0, or one with only the phone-list bits
	 * 0x0100 to 0x0400, gives an empty list.
	 */
	public List<ModifyRequest> fromMask(int mask) {
		
		// A new list on each call, so callers may change it without affecting later calls.
		List<ModifyRequest> result = new ArrayList<ModifyRequest>();
		
		if ((mask & BSRequestBuilder.USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST) > 0) {
			result.add(new CallForwardingAlways(_cfaIsRingActive, _cfaActive, _cfaPhoneNumber));
		}
		
		if ((mask & BSRequestBuilder.USER_DO_NOT_DISTURB_MODIFY_REQUEST) > 0  ) {
			result.add(new DoNotDisturb(_dndActive, _dndRingSplash));
		}
		
		if ((mask & BSRequestBuilder.USER_REMOTE_OFFICE_MODIFY_REQUEST) > 0) {
			result.add(new RemoteOffice(_roActive, _roPhoneNumber));
		}
		
		if ((mask & BSRequestBuilder.USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST ) > 0) {
			// Copies only the numbers; contact names are not sent.
			ArrayList<String> numbers = new ArrayList<String>();
			for (Contact contact: _simRingPhoneNumbers) {
				numbers.add(contact.getNumber());
			}
			result.add(new SimultaneousRingPersonal(_simRingIncomingCalls, _simRingActive, numbers));
		}
		
		
		if ((mask & BSRequestBuilder.USER_CALLING_LINE_ID_DELIVERY_BLOCKING_MODIFY_REQUEST) > 0   ) {
			result.add(new CallingLineIDDeliveryBlocking(_blockCallerId));
		} 
		
		if ((mask & BSRequestBuilder.USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST) > 0) {
			result.add(new CallForwardingBusy(_cfBusyActive, _cfBusyPhoneNumber));
		}
		
		if ((mask & BSRequestBuilder.USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST) > 0) {
			result.add(new CallForwardingNoAnswer(_cfNoAnswerRings, _cfNoAnswerActive, _cfNoAnswerPhoneNumber));
		}
		
		if ((mask & BSRequestBuilder.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST) > 0) {
			// Converts the stored text back to an int here, while getVMRings falls back to 0 on
			// bad text.
			result.add(new ThirdPartyVoiceMailSupport(_voiceMailActive, _voiceMailBusy, _voiceMailNoAns, Integer.parseInt(_voiceMailRings), _voiceMailAlways));
		}
		
		return result;
	}

	/**
	 * fill all fields from {@link PbxSettings} 
	 * @param message - message whose error text is kept when it is an error
	 */
	public void fromPbxSettings (BsMessage message) {
		MmxLog.d("ParserPBXSettings: fromPbxSettings");
		// Each service getter on PbxSettings is read field by field into this object, which then
		// keeps a snapshot that does not follow later changes to PbxSettings.
		_cfaActive = PbxSettings.getCallForwardingAlways().isActive();
		_cfaPhoneNumber = PbxSettings.getCallForwardingAlways().forwardToPhoneNumber();
		_cfaIsRingActive = PbxSettings.getCallForwardingAlways().isRingSplashActive();
		
		_cfBusyActive = PbxSettings.getCallForwardingBusy().isActive();
		_cfBusyPhoneNumber = PbxSettings.getCallForwardingBusy().forwardToPhoneNumber();
		
		
		_cfNoAnswerActive = PbxSettings.getCallForwardingNoAnswer().isActive();
		_cfNoAnswerPhoneNumber = PbxSettings.getCallForwardingNoAnswer().forwardToPhoneNumber();
		_cfNoAnswerRings = PbxSettings.getCallForwardingNoAnswer().numberOfRings();
		
		_dndActive = PbxSettings.getDoNotDisturb().isActive();
		_dndRingSplash = PbxSettings.getDoNotDisturb().ringSplash();
	
		_roActive = PbxSettings.getRemoteOffice().isActive();
		_roPhoneNumber = PbxSettings.getRemoteOffice().remoteOfficePhoneNumber();
	
		_simRingActive = PbxSettings.getSimultaneousRingPersonal().isActive();
		_simRingIncomingCalls = PbxSettings.getSimultaneousRingPersonal().incomingCalls();
		// Replaces the list reference rather than clearing it, so a list got earlier from
		// getMSimRingPhoneNumbers keeps the old numbers.
		_simRingPhoneNumbers = new ArrayList<Contact>();
		for (String number: PbxSettings.getSimultaneousRingPersonal().simRingPhoneNumbers()) {
			_simRingPhoneNumbers.add(new Contact("", number));
		}
	
		_voiceMailActive = PbxSettings.getThirdPartyVoiceMailSupport().isActive();
		_voiceMailBusy = PbxSettings.getThirdPartyVoiceMailSupport().isBusyRedirectToVoiceMail();
		_voiceMailNoAns = PbxSettings.getThirdPartyVoiceMailSupport().isNoAnswerRedirectToVoiceMail();
		_voiceMailAlways = PbxSettings.getThirdPartyVoiceMailSupport().isAlwaysRedirectToVoiceMail();
		_voiceMailRings = String.valueOf(PbxSettings.getThirdPartyVoiceMailSupport().noAnswerNumberOfRings());
		
		_blockCallerId = PbxSettings.getCallingLineIDDeliveryBlocking().isActive();
		
		// Sets slot 0 to success whatever the message type; the error text is copied only for
		// ERROR messages.
		_errCode[0] = PBXParserErrCode.ERR_UPDATE_FROM_SERVER_SUCCESS; 
		if (message.getMessageType() == BsMessage.MessageType.ERROR) {
			errMessage = message.getError().getError();
		}
		
	 }
	

	public String getOnOff(boolean val) {
		return val ? "On" : "Off";
	}

	private boolean toBoolean(String s) {
		return Boolean.parseBoolean(s);
	}

	public boolean getCFAState() {
		return _cfaActive;
	}

	public boolean getDNDState() {
		return _dndActive;
	}
	
	public boolean isMRoActive() {
		return _roActive;
	}
	
	public boolean isCFBusyActive() {
		return _cfBusyActive;
	}

	public String getCFBusyPhoneNumber() {
		return _cfBusyPhoneNumber;
	}

	public boolean isCFNoAnswerActive() {
		return _cfNoAnswerActive;
	}

	public String getCFNoAnswerPhoneNumber() {
		return _cfNoAnswerPhoneNumber;
	}

	public int getCFNoAnswerRings() {
		return _cfNoAnswerRings;
	}

	public boolean getVMActiveState() {
		return _voiceMailActive;
	}

	public boolean getVMBusyState() {
		return _voiceMailBusy;
	}

	public boolean getVMNoAnswerState() {
		return _voiceMailNoAns;
	}

	public boolean getVMAlwaysState() {
		return _voiceMailAlways;
	}

	/**
	 * Returns 0 when the stored text does not parse as an int.
	 */
	public int getVMRings() {
		int val = 0;
		try {
			 val = Integer.valueOf(_voiceMailRings);
		} catch (Exception e) {
		}
		return val;
	}

	public void setRoActive(boolean roStatus) {
		_roActive = roStatus;
	}

	public void setRoPhoneNumber(String roNum) {
		_roPhoneNumber = roNum;
	}

	public String getRoPhoneNumber() {
		return _roPhoneNumber;
	}

	public Contact getActiveRoContact() {
		return _activeRoContact;
	}

	public void setActiveRoContact(Contact defaultRoContact) {
		_activeRoContact = defaultRoContact;
	}

	public boolean isMDndActive() {
		return _dndActive;
	}

	public boolean isMDndRingActive() {
		return _dndRingSplash;
	}

	public String getMCfaPhoneNumber() {
		return _cfaPhoneNumber;
	}

	/**
	 * Returns the live list, so a caller's changes alter what fromMask sends next.
	 */
	public ArrayList<Contact> getMSimRingPhoneNumbers() {
		return _simRingPhoneNumbers;
	}

	public boolean isMCfaRingActive() {
		return _cfaIsRingActive;
	}

	public void setMDndActive(boolean dndActive) {
		_dndActive   = dndActive;
	}

	public void setMDndRingActive(boolean dndRingActive) {
		_dndRingSplash   = dndRingActive;
	}

	public boolean isMCfaActive() {
		return _cfaActive;
	}

	public boolean isMSimRingActive() {
		return _simRingActive;
	}

	public boolean isMSimRingWhenOnCall() {
		return _simRingIncomingCalls;
	}

	public boolean isMBlockCallerId() {
		return _blockCallerId;
	}

	public void setMBlockCallerId(boolean blockCallerId) {
		_blockCallerId = blockCallerId;
	}

	public void setMCfaActive(boolean cfaActive) {
		_cfaActive = cfaActive;
	}

	/**
	 * Sets the flag that fromMask passes as the first CallForwardingAlways argument.
	 */
	public void setMCfaAReminder(boolean cfaReminder) {
		_cfaIsRingActive = cfaReminder;
	}

	public void setMCfaPhoneNumber(String cfaPhoneNumber) {
		_cfaPhoneNumber = cfaPhoneNumber;
	}

	public void setMSimRingActive(boolean simRingActive) {
		_simRingActive = simRingActive;
	}

	public void setMSimRingWhenOnCall(boolean simRingWhenOnCall) {
		_simRingIncomingCalls = simRingWhenOnCall;;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up in
	 * fromMask.
	 */
	public void setMSimRingPhoneNumbers(ArrayList<Contact> simRingPhoneNumbers) {
		_simRingPhoneNumbers = simRingPhoneNumbers;
	}

	


	public void setCFBusyActive(boolean cfBusyActive) {
		_cfBusyActive = cfBusyActive;
	}

	public void setCFBusyPhoneNumber(String cfBusyPhoneNumber) {
		_cfBusyPhoneNumber = cfBusyPhoneNumber;
	}

	public void setCFNoAnswerActive(boolean cfNoAnswerActive) {
		_cfNoAnswerActive = cfNoAnswerActive;
	}

	public void setCFNoAnswerPhoneNumber(String cfNoAnswerPhoneNumber) {
		_cfNoAnswerPhoneNumber = cfNoAnswerPhoneNumber;
	}

	public void setCFNoAnswerNumRings(int cfNoAnswerNumRings) {
		_cfNoAnswerRings = cfNoAnswerNumRings;
	}

	public void setVMIsActive(boolean voiceMailActive) {
		_voiceMailActive = voiceMailActive;
	}

	public void setVMBusy(boolean voiceMailBusy) {
		_voiceMailBusy = voiceMailBusy;
	}

	public void setVMNoAnswer(boolean voiceMailNoAns) {
		_voiceMailNoAns = voiceMailNoAns;
	}

	public void setVMAlways(boolean voiceMailAlways) {
		_voiceMailAlways = voiceMailAlways;
	}

	public void setVMRings(int voiceMailRings) {
		_voiceMailRings = String.valueOf(voiceMailRings);
	}
	
	/**
	 * Keeps the error message that errCodeFromMessage stored, so callers can still read it.
	 */
	public void setErroCode(int mode, int err) {
		// Overwrites the slot for this mode; the code persists until the next write for that mode
		// or until fromPbxSettings resets slot 0.
		MmxLog.d("ParserPBXSettings: setErroCode" + ": " + err);
		_errCode[mode] = err;
	}

	/**
	 * Read by BSRequestBuilder.notifyObservers with its mOpMode to report the status to observers.
	 */
	public int getErrCode(int mode) {
		return _errCode[mode];
	}

	public void setErrMessage (String message) {
		errMessage = message;
	}
	
	public String getErrMessage () {
		return errMessage;
	}
}
