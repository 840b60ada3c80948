package org.lansavel.broadsoft;

import java.util.Observable;
import java.util.Random;

import org.lansavel.db.ConfigInterface;

/**
 * Base class for requests to the BroadSoft PBX server. Results reach observers through
 * notifyObservers. Each instance reads the user and password from ConfigInterface when it is
 * created.
 */
public abstract class BSRequestBuilder extends Observable {
	
	protected static final String HTTP_STRING = "http://";
	protected static final String HTTPS_STRING = "https://";

	protected int mOpMode;
	/**
	 * Static, so it is shared by every builder: setting or OR-ing the mask on one instance changes
	 * it for all instances.
	 */
	protected static int updateMask; 

	/**
	 * save the contact entry name , for add contact to the server, for delete contact 
	 */
	protected String _entryName = "";
	
	/**
	 * save the contact entry number , for add contact to the server 
	 */
	protected String _entryNumber = "";
	
	/**
	 * save the contact new entry name , for modify contact
	 */
	protected String _newEntryName = "";

	protected String password;

	protected ConfigInterface m_config;

	protected boolean ssl;

	protected String m_user;

	protected String m_sessionIdSuffix = "";


	protected boolean m_stop;

	protected ParserPBXSettings _ociSettings;
	
	/**
	 * Default that each constructor copies into ssl. setSecureAll affects only builders created
	 * afterwards; setSecure changes a single instance.
	 */
	private static boolean secure = false;
	
	protected boolean getGroupDirectory;
	
	protected boolean getPersonalDirectory;
	
	protected boolean synchronizing;
	
	/**
	 * Each flag is a separate bit, so flags can be OR-ed into updateMask.
	 * ParserPBXSettings.fromMask tests these bits.
	 */
	public static final int USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST              = 0x0001;
	public static final int USER_DO_NOT_DISTURB_MODIFY_REQUEST                      = 0x0002;
	public static final int USER_REMOTE_OFFICE_MODIFY_REQUEST                       = 0x0004;
	public static final int USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST    = 0x0008;		
	public static final int USER_CALLING_LINE_ID_DELIVERY_BLOCKING_MODIFY_REQUEST   = 0x0010;
	public static final int USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST                = 0x0020;
	public static final int USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST           = 0x0040;
	public static final int USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST      = 0x0080;
	public static final int USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST             = 0x0100;
	public static final int USER_PERSONAL_PHONE_LIST_ADD_LIST_REQUEST               = 0x0200;
	public static final int USER_PERSONAL_PHONE_LIST_EDIT_LIST_REQUEST              = 0x0400;


	
	public BSRequestBuilder() {
		// Random value in [0, 50000), for example "31742", stored as text. Each builder draws its
		// own.
		m_sessionIdSuffix = String.valueOf((new Random()).nextInt(50000));
		m_config = ConfigInterface.getInstance();
		m_user = m_config.getCallControlUser();
		_ociSettings = ParserPBXSettings.getInstance();
		setSecure(secure);
		// Captured once at construction. A later change in the config does not reach this builder;
		// setPassword replaces the value for this instance only.
		password = m_config.getCallControlPwd();
		
	}

	/**
	 * set update mask for modify request
	 * @param mask  mask 
	 */
	public void setUpdateMask(int mask){
		// Replaces the whole shared mask, clearing any bits set earlier through orUpdateMask.
		updateMask = mask;
	}
	
	public int getUpdateMask(){
		return updateMask;
	}
	
	/** 
	 * turns on the given bits of the update mask used by sendModifyRequest.
	 *
	 * @param val  modification flag 
	 */
	public void orUpdateMask(int val){
		updateMask |= val;
	}
	 
	/**
	 * set user password 
	 * @param password - user entered password 
	 */
	public void setPassword(String password) {
		this.password = password ;		
	}
	

	/**
	 * send GET request to the broadsoft(PBX) server and notify success 
	 * when message got / failed when failure to get the message .
	 */
	public abstract void sendGetRequest();

	/**
	 * send modify  request to the broadsoft(PBX) server and notify success 
	 * when message got / failed when failure to get the message .
	 */
	public abstract void sendModifyRequest();
	
	/**
	 * mark the request as stopped
	 */
	public void interrupt() {
		// Only sets the flag. Subclasses must check m_stop themselves for the request to actually
		// stop.
		m_stop = true;
	}
	
	/**
	 * set the parser 
	 * @param parser  - {@link ParserPBXSettings}return from PBX server 
	 */
	public void setParser(ParserPBXSettings parser){
		_ociSettings = parser;
	}
	
	@Override
    public void notifyObservers(Object data) {
		
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag afterwards, so setChanged is needed on every call.
		setChanged();
		super.notifyObservers(data);
	}
	
	@Override
    public void notifyObservers() {

		setChanged();
		// Sends the error code the parser stored for mOpMode. mOpMode must be 0..2, the size of
		// the parser's code array.
		super.notifyObservers(_ociSettings.getErrCode(mOpMode));
	}
	
	/**
	 * Secure request ON/OFF 
	 * @param secure - true to secure request 
	 */
	public void setSecure(boolean secure) {
		ssl = secure;
	}
	
	/**
	 * secure setting applied to every builder created afterwards - false by default.
	 * @param secure - true request to be secure
	 */
	public static void setSecureAll(boolean secure) {
		BSRequestBuilder.secure = secure;
	}

	/**
	 * check the type of directory needed - group and / or  personal 
	 * @param getGroupDirectory - true for group directory retrieve
	 * @param getPersonalDirectory  - true for personal directory  retrieve
	 */
	public void setGetDirectories(boolean getGroupDirectory,
			boolean getPersonalDirectory) {
		this.getGroupDirectory = getGroupDirectory;
		this.getPersonalDirectory = getPersonalDirectory;
	}

	public boolean isGetGroupDirectory() {
		return getGroupDirectory;
	}

	public boolean isGetPersonalDirectory() {
		return getPersonalDirectory;
	}
	
	/**
	 * return the contact entry name for action
	 * @return - contact name
	 */
	public String getEntryName() {
		return _entryName;
	}
	
	/**
	 * return the new contact entry name for modify actions
	 * @return - new contact name
	 */
	public String getNewEntryName() {
		return _newEntryName;
	}
	
	/**
	 * return the contact entry number for modify & add actions
	 * @return - contact Number
	 */
	public String getEntryNumber() {
		return _entryNumber;
	}
	
	/**
	 * set the contact entry name for action
	 * @param entry - contact name  
	 */
	public void setEntryName(String entry) {
		_entryName = entry;
	}

	/**
	 * set the new contact entry name for modify actions
	 * @param entry - contact name 
	 */
	public void setNewEntryName(String entry) {
		_newEntryName = entry;
	}

	/**
	 * set the contact entry number for modify & add actions
	 * @param entry - contact number  
	 */
	public void setEntryNumber(String entry) {
		_entryNumber = entry;
	}
	/**
	 * calling to destinationPhoneNumber 
	 * @param destinationPhoneNumber - number to dial
	 * 
	 * @return result code of the call attempt
	 */
	public abstract int call( String destinationPhoneNumber);

	
	/**
	 * cancel active call if exist 
	 * @return - true if succeeded  false in failure
	 */
	public  abstract boolean cancelCall();
	
	/**
	 * whether to fetch PBX when initiating modify 
	 * request.
	 * 
	 * @param b - fetch flag
	 */
	public abstract void  setFetchPBX(boolean b);
	
	/**
	 * whether to fetch PBX when initiating modify 
	 * request.
	 * 
	 * @param val - fetch value
	 */
	public abstract void setFetchPBX(int val);

}
