/*
 * Drives an XmlPullParser through BroadsoftDocument messages and hands each command element to a
 * Parsable chosen from its echo or commandType attribute. A static table maps command names to
 * CommandId values, and newCommandParser picks the parser class for each id; names it cannot map
 * fall back to a skipping parser. Listeners are registered per key and grouped in a
 * ListenersAggregator, which fans each event out in registration order. parse reads until the
 * closing BroadsoftDocument tag, the end of input or a cancel. The version is reported once per
 * parser instance, and each parsed command is passed to its listeners through onCommand.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;
import org.lansavel.broadsoft.request.command.RegisterAuthentication;
import org.lansavel.util.MmxLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OCIParser {

    /**
     * Element and attribute names that parse matches exactly, except TYPE, which is compared
     * ignoring case; VERSION is also the key used to look up listeners for the version attribute.
     */
    private static final String BROADSOFT_DOCUMENT = "BroadsoftDocument";
    public static final String VERSION = "version";
    private static final String COMMAND = "command";
    private static final String TYPE = "type";
    private static final String COMMAND_TYPE = "commandType";
    private static final String ECHO = "echo";
    private static final String SKIP_COMMAND = "SkipCommand";

    /**
     * Only LOCAL_LOGD guards log calls here; with it true, the cancel and skipped-command debug
     * lines are written.
     */
    private static final boolean LOCAL_LOGV = false;
    private static final boolean LOCAL_LOGD = true;

    /**
     * Composite listener that is itself a list, so one map entry can serve many listeners, and
     * each callback is relayed to every element in insertion order. A listener added twice is
     * called twice.
     */
    private static class ListenersAggregator extends ArrayList<IOciEventListener> implements IOciEventListener {
        
        private static final long serialVersionUID = 6256221175722280496L;

        @Override
        public void onNonceReceived(String nonce) {
            for (int i = 0; i < size(); i++) {
                get(i).onNonceReceived(nonce);
            }
        }

        @Override
        public void onErrorReceived(BSError error) {
            for (int i = 0; i < size(); i++) {
                get(i).onErrorReceived(error);
            }
        }

        @Override
        public void onVersionReceived(String version) {
            for (int i = 0; i < size(); i++) {
                get(i).onVersionReceived(version);
            }
        }

        @Override
        public void onDocument() {
            for (int i = 0; i < size(); i++) {
                get(i).onDocument();
            }
        }

        /**
         * An InterruptedException from one listener ends the loop, so listeners after it do not
         * receive this command.
         */
        @Override
        public void onCommand(String tag, Parsable cp) throws InterruptedException {
            for (int i = 0; i < size(); i++) {
                get(i).onCommand(tag, cp);
            }
        }

        @Override
        public void onDocumentParsed(String tag) throws InterruptedException {
            for (int i = 0; i < size(); i++) {
                get(i).onDocumentParsed(tag);
            }
        }

        @Override
        public void onUserUidReceived(final String userUid) {
            for (int i = 0; i < size(); i++) {
                get(i).onUserUidReceived(userUid);
            }
        }
        
    }

    /**
     * Callbacks raised by parse; onVersionReceived, onCommand and onDocumentParsed are the ones
     * fired in this class, and onErrorReceived, onNonceReceived and onUserUidReceived are left to
     * the command parsers that receive the aggregator through setListener.
     */
    public static interface IOciEventListener {

        void onNonceReceived(final String nonce);

        void onErrorReceived(final BSError error);

        void onVersionReceived(final String version);

        void onDocument();

        /**
         * Called after the Parsable has consumed the command, with the echo or commandType value
         * as tag, which is null when the element had neither attribute.
         */
        void onCommand(final String tag, final Parsable cp) throws InterruptedException;

        void onDocumentParsed(final String tag) throws InterruptedException;

        void onUserUidReceived(final String userUid);

    }

    /**
     * Set after the first version attribute is delivered and never cleared in this class, so later
     * BroadsoftDocument start tags on the same instance skip version handling.
     */
    private boolean mIsVersionReceived;

    /**
     * Tag and command names; the ones placed in sCommandIds resolve to a CommandId, and ERROR is
     * also the listener key used for error responses.
     */
    public static final String ERROR = "Error";
    public static final String REGISTER_RESPONSE = "registerResponse";
    public static final String SESSION_UPDATE = "sessionUpdate";
    public static final String MONITORING_USERS_RESPONSE = "monitoringUsersResponse";
    public static final String PROFILE_UPDATE = "profileUpdate";
    public static final String CALL_UPDATE = "callUpdate";
    public static final String UNREGISTER = "unRegister";
    public static final String AUTHENTICATION_REQUEST = "AuthenticationRequest";
    public static final String RESPONSE_AUTHENTICATION = "responseAuthentication";
    public static final String LOGIN_REQUEST = "LoginRequest";
    public static final String LOGIN_REQUEST_14SP4 = "LoginRequest14sp4";

    public static final String USER_DO_NOT_DISTURB_GET_REQUEST = "UserDoNotDisturbGetRequest";
    public static final String USER_REMOTE_OFFICE_GET_REQUEST = "UserRemoteOfficeGetRequest";
    public static final String USER_CALL_FORWARDING_ALWAYS_GET_REQUEST = "UserCallForwardingAlwaysGetRequest";
    public static final String USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST = "UserSimultaneousRingPersonalGetRequest";
    public static final String USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST = "UserCallingLineIDDeliveryBlockingGetRequest";
    public static final String USER_CALL_FORWARDING_BUSY_GET_REQUEST = "UserCallForwardingBusyGetRequest";
    public static final String USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_13_MP_16 = "UserCallForwardingNoAnswerGetRequest13mp16";
    public static final String USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_13_MP_16 = "UserThirdPartyVoiceMailSupportGetRequest13mp16";

    public static final String USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST = "UserCallForwardingAlwaysModifyRequest";
    public static final String USER_PHONE_DIRECTORY_GET_LIST_REQUEST = "UserPhoneDirectoryGetListRequest";
    public static final String USER_PHONE_DIRECTORY_MODIFY_LIST_REQUEST = "UserPhoneDirectoryModifyListRequest";
    public static final String USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST = "UserPersonalPhoneListGetListRequest";
    public static final String USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST = "UserPersonalPhoneListAddListRequest";
    public static final String USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST = "UserPersonalPhoneListDeleteListRequest";
    public static final String USER_PERSONAL_PHONELIST_MODIFY_REQUEST = "UserPersonalPhoneListModifyRequest";

    public static final String USER_DO_NOT_DISTURB_MODIFY_REQUEST = "UserDoNotDisturbModifyRequest";
    public static final String USER_REMOTE_OFFICE_MODIFY_REQUEST = "UserRemoteOfficeModifyRequest";
    public static final String USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST = "UserSimultaneousRingPersonalModifyRequest";
    public static final String USER_CALLING_LINE_ID_DELIVERY_BLOCKING_MODIFY_REQUEST = "UserCallingLineIDDeliveryBlockingModifyRequest";
    public static final String USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST = "UserCallForwardingBusyModifyRequest";
    public static final String USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST = "UserCallForwardingNoAnswerModifyRequest";
    public static final String USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST = "UserThirdPartyVoiceMailSupportModifyRequest";

    public static final String INCOMING_CALLS_TRUE = "Ring for all Incoming Calls";
    public static final String INCOMING_CALLS_FALSE = "Do not Ring if on a Call";

    /**
     * Lookup from the command name on the wire to its CommandId; filled once when the class loads
     * and only read afterwards.
     */
    private static Map<String, CommandId> sCommandIds = new HashMap<String, OCIParser.CommandId>();
    static {
        sCommandIds.put(OCIParser.AUTHENTICATION_REQUEST, CommandId.AUTHENTICATION_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALL_FORWARDING_ALWAYS_GET_REQUEST, CommandId.USER_CALL_FORWARDING_ALWAYS_GET_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_DO_NOT_DISTURB_GET_REQUEST, CommandId.USER_DO_NOT_DISTURB_GET_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_REMOTE_OFFICE_GET_REQUEST, CommandId.USER_REMOTE_OFFICE_GET_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST, CommandId.USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST, CommandId.USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALL_FORWARDING_BUSY_GET_REQUEST, CommandId.USER_CALL_FORWARDING_BUSY_GET_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_13_MP_16, CommandId.USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_13_MP_16_ID);
        sCommandIds.put(OCIParser.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_13_MP_16, CommandId.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_13_MP_16_ID);
        sCommandIds.put(OCIParser.USER_PHONE_DIRECTORY_GET_LIST_REQUEST, CommandId.USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST, CommandId.USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID);
        sCommandIds.put(OCIParser.RESPONSE_AUTHENTICATION, CommandId.RESPONSE_AUTHENTICATION_ID);
        sCommandIds.put(OCIParser.LOGIN_REQUEST, CommandId.LOGIN_REQUEST_ID);
        sCommandIds.put(OCIParser.LOGIN_REQUEST_14SP4, CommandId.LOGIN_REQUEST_14SP4_ID);
        sCommandIds.put(OCIParser.SKIP_COMMAND, CommandId.SKIP_COMMAND_ID);
        sCommandIds.put(OCIParser.ERROR, CommandId.ERROR_ID);
        sCommandIds.put(OCIParser.REGISTER_RESPONSE, CommandId.REGISTER_RESPONSE_ID);
        sCommandIds.put(OCIParser.SESSION_UPDATE, CommandId.SESSION_UPDATE_ID);
        sCommandIds.put(OCIParser.PROFILE_UPDATE, CommandId.PROFILE_UPDATE_ID);
        sCommandIds.put(OCIParser.MONITORING_USERS_RESPONSE, CommandId.MONITORING_USERS_RESPONSE_ID);
        sCommandIds.put(OCIParser.CALL_UPDATE, CommandId.CALL_UPDATE_ID);
        sCommandIds.put(OCIParser.UNREGISTER, CommandId.UNREGISTER_ID);
        sCommandIds.put(OCIParser.USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST, CommandId.USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_DO_NOT_DISTURB_MODIFY_REQUEST, CommandId.USER_DO_NOT_DISTURB_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST, CommandId.USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALLING_LINE_ID_DELIVERY_BLOCKING_MODIFY_REQUEST, CommandId.USER_CALLING_LINE_ID_DELIVERY_BLOCKING_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST, CommandId.USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST, CommandId.USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST, CommandId.USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_PHONE_DIRECTORY_MODIFY_LIST_REQUEST, CommandId.USER_PHONE_DIRECTORY_MODIFY_LIST_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST, CommandId.USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST, CommandId.USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST_ID);
        sCommandIds.put(OCIParser.USER_PERSONAL_PHONELIST_MODIFY_REQUEST, CommandId.USER_PERSONAL_PHONELIST_MODIFY_REQUEST_ID);
    }

    /**
     * Unknown names resolve to SKIP_COMMAND_ID rather than null, so callers always get a usable
     * id. For example "Foo" logs an info line and returns SKIP_COMMAND_ID, while "row" or "entry"
     * return it without logging, since those names are expected and would otherwise flood the log.
     */
    public static CommandId getCommandId(final String tag) {
        CommandId cid = sCommandIds.get(tag);
        if (cid == null) {
            if (!"row".equals(tag) && !"entry".equals(tag)) {
                MmxLog.i("OCIParser: getCommandId: id not found for key [" + tag + "], skipping...");
            }
            cid = CommandId.SKIP_COMMAND_ID;    // skip
        }
        return cid;
    }

    /**
     * Switch keys for newCommandParser; ids with no case there produce a null parser, which parse
     * replaces with a SkipCommandParser.
     */
    public static enum CommandId {
        AUTHENTICATION_REQUEST_ID,
        USER_CALL_FORWARDING_ALWAYS_GET_REQUEST_ID,
        USER_DO_NOT_DISTURB_GET_REQUEST_ID,
        USER_REMOTE_OFFICE_GET_REQUEST_ID,
        USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST_ID,
        USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST_ID,
        USER_CALL_FORWARDING_BUSY_GET_REQUEST_ID,
        USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_13_MP_16_ID,
        USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_13_MP_16_ID,
        USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID,
        USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID,
        RESPONSE_AUTHENTICATION_ID,
        LOGIN_REQUEST_ID,
        LOGIN_REQUEST_14SP4_ID,
        SKIP_COMMAND_ID,
        ERROR_ID,
        REGISTER_RESPONSE_ID,
        SESSION_UPDATE_ID,
        PROFILE_UPDATE_ID,
        MONITORING_USERS_RESPONSE_ID,
        UNREGISTER_ID,
        CALL_UPDATE_ID,
        USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST_ID,
        USER_DO_NOT_DISTURB_MODIFY_REQUEST_ID,
        USER_REMOTE_OFFICE_MODIFY_REQUEST_ID,
        USER_SIMULTANEOUS_RING_PERSONAL_MODIFY_REQUEST_ID,
        USER_CALLING_LINE_ID_DELIVERY_BLOCKING_MODIFY_REQUEST_ID,
        USER_CALL_FORWARDING_BUSY_MODIFY_REQUEST_ID,
        USER_CALL_FORWARDING_NO_ANSWER_MODIFY_REQUEST_ID,
        USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_MODIFY_REQUEST_ID,
        USER_PHONE_DIRECTORY_MODIFY_LIST_REQUEST_ID,
        USER_PERSONAL_PHONELIST_ADD_LIST_REQUEST_ID,
        USER_PERSONAL_PHONELIST_DELETE_LIST_REQUEST_ID,
        USER_PERSONAL_PHONELIST_MODIFY_REQUEST_ID
    }

    /**
     * Written by cancel and read by the parse loop, which may run on different threads; volatile
     * makes the write visible to the loop.
     */
    private volatile boolean mStop;
    /**
     * Listener groups keyed by command name, by ERROR, by VERSION or by the BroadsoftDocument tag.
     * The plain HashMap is not synchronised, so registration and parsing are expected not to
     * overlap.
     */
    private final Map<String, ListenersAggregator> mEventListeners = new HashMap<String, ListenersAggregator>();
    /**
     * The aggregator resolved most recently by getEventListener, reused when a later key has no
     * registration of its own.
     */
    private ListenersAggregator mEventListener;

    /**
     * Fixed at construction; selects between the call-client and attendant-console variants of the
     * session and profile update parsers.
     */
    private final RegisterAuthentication.UserType mUserType;

    public OCIParser(final RegisterAuthentication.UserType userType) {
        mUserType = userType;
    }

    /**
     * Maps a command name to a fresh parser through getCommandId. Names that resolve to
     * SKIP_COMMAND_ID, LOGIN_REQUEST_ID or LOGIN_REQUEST_14SP4_ID get a SkipCommandParser, so
     * their content is consumed without results. Ids with no case, such as
     * USER_DO_NOT_DISTURB_MODIFY_REQUEST_ID, log a warning and return null.
     */
    private Parsable newCommandParser(final String tag) {
        Parsable cParser = null;
        
        CommandId commandId = getCommandId(tag);
        
        switch (commandId) {
            case AUTHENTICATION_REQUEST_ID:
                cParser = new AuthenticationResponseParser();
                break;
            case USER_CALL_FORWARDING_ALWAYS_GET_REQUEST_ID:
                cParser = new UserCallForwardingAlwaysParser();
                break;
            case USER_DO_NOT_DISTURB_GET_REQUEST_ID:
                cParser = new UserDoNotDisturbParser();
                break;
            case USER_REMOTE_OFFICE_GET_REQUEST_ID:
                cParser = new UserRemoteOfficeParser();
                break;
            case USER_SIMULTANEOUS_RING_PERSONAL_GET_REQUEST_ID:
                cParser = new UserSimultaneousRingPersonalParser();
                break;
            case USER_CALLING_LINE_ID_DELIVERY_BLOCKING_GET_REQUEST_ID:
                cParser = new UserCallingLineIDDeliveryBlockingParser();
                break;
            case USER_CALL_FORWARDING_BUSY_GET_REQUEST_ID:
                cParser = new UserCallForwardingBusyParser();
                break;
            case USER_CALL_FORWARDING_NO_ANSWER_GET_REQUEST_13_MP_16_ID:
                cParser = new UserCallForwardingNoAnswerParser();
                break;
            case USER_THIRD_PARTY_VOICE_MAIL_SUPPORT_GET_REQUEST_13_MP_16_ID:
                cParser = new UserThirdPartyVoiceMailSupportParser();
                break;
            case USER_PHONE_DIRECTORY_GET_LIST_REQUEST_ID:
                cParser = new UserPhoneDirectoryListParser();
                break;
            case USER_PERSONAL_PHONE_LIST_GET_LIST_REQUEST_ID:
                cParser = new UserPersonalPhoneListListParser();
                break;
            case SESSION_UPDATE_ID:
                // Any user type other than CALL_CLIENT gets the attendant-console parser.
                cParser = ((mUserType == RegisterAuthentication.UserType.CALL_CLIENT) ? new SessionUpdateCallClientParser() : new SessionUpdateAttendantConsoleParser());
                break;
            case PROFILE_UPDATE_ID:
                cParser = ((mUserType == RegisterAuthentication.UserType.CALL_CLIENT) ? new ProfileUpdateCallClientParser() : new ProfileUpdateAttendantConsoleParser());
                break;

            case RESPONSE_AUTHENTICATION_ID:
                cParser = new ResponseAuthenticationParser();
                break;
            case SKIP_COMMAND_ID:
                cParser = new SkipCommandParser();
                break;
            case LOGIN_REQUEST_ID:
                cParser = new SkipCommandParser();
                break;
            case LOGIN_REQUEST_14SP4_ID:
                cParser = new SkipCommandParser();
                break;
                
            case CALL_UPDATE_ID:
                cParser = new CallUpdateParser();
                break;
            case REGISTER_RESPONSE_ID:
                cParser = new RegisterResponseParser();
                break;
            case MONITORING_USERS_RESPONSE_ID:
                cParser = new MonitoringUsersResponseParser();
                break;
            case UNREGISTER_ID:
                cParser = new UnregisterParser();
                break;
            case ERROR_ID:
                cParser = new CommandErrorParser();
                break;

            default:
                MmxLog.w("OCIParser: newCommandParser: command parser not fround for [" + commandId + "]");
        }
        
        return cParser;
    }

    /**
     * Appends to the group for this key and creates the group on first use; the put also reinserts
     * an existing group, which changes nothing.
     */
    public void registerListener(final String command, IOciEventListener l) {
        ListenersAggregator aggr = mEventListeners.get(command);
        if (aggr == null) {
            aggr = new ListenersAggregator();
        }
        aggr.add(l);
        mEventListeners.put(command, aggr);
    }

    /**
     * Removes only the first matching entry when the group has several; with one entry left, the
     * whole key is dropped from the map.
     */
    public void unregisterListener(final String command, IOciEventListener l) {
        ListenersAggregator aggr = mEventListeners.get(command);
        if (aggr != null) {
            if (aggr.size() > 1) {
                aggr.remove(l);
            } else {
                mEventListeners.remove(command);
            }
        }
    }

    /**
     * Returns the group for tag, or else the previous group, and remembers the result. For
     * example, with listeners only under "registerResponse", a later "callUpdate" command is
     * handed the registerResponse group, and null is returned until some key has matched.
     */
    public ListenersAggregator getEventListener(final String tag) {
        ListenersAggregator aggr = mEventListeners.get(tag);
        if (aggr == null) {
            aggr = mEventListener;
        }
        mEventListener = aggr;
        return mEventListener;
    }

    /**
     * Only sets the flag; parse notices it at its next loop check, after the current command's
     * Parsable returns.
     */
    public void cancel() {
        if (LOCAL_LOGD) MmxLog.d("OCIParser: stop");
        mStop = true;
    }

    /**
     * Runs to completion on the calling thread and propagates pull-parser, I/O and listener
     * interruption exceptions to the caller.
     */
    public void parse(final XmlPullParser xpp) throws XmlPullParserException, IOException, InterruptedException {
        int eventType;
        // Clearing the flag here means a cancel issued before parse starts has no effect on this
        // run.
        mStop = false;
        // The first next call moves off the parser's initial position, so the START_DOCUMENT case
        // below only ignores such an event if it is seen.
        eventType = xpp.next();
        while ((eventType != XmlPullParser.END_DOCUMENT) && !mStop) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String tag = xpp.getName();
                    int attrCount = xpp.getAttributeCount();
                    // *** document start ***
                    if (!mIsVersionReceived && BROADSOFT_DOCUMENT.equals(tag)) {
                        // Clearing the cached group makes the version lookup use only listeners
                        // registered under VERSION, not a group left over from earlier input.
                        mEventListener = null;
                        for (int i = 0; i < attrCount; i++) {
                            String attributeName = xpp.getAttributeName(i);
                            if (VERSION.equals(attributeName)) {
                                ListenersAggregator listeners = getEventListener(attributeName);
                                if (listeners != null) {
                                    listeners.onVersionReceived(xpp.getAttributeValue(i));
                                    // The flag is set only when some listener received the
                                    // version, so a document parsed with no VERSION listener is
                                    // retried on the next BroadsoftDocument start.
                                    mIsVersionReceived = true;
                                }
                                break;
                            }
                        }
                    }
                    // *** command ***
                    else if (COMMAND.equals(tag)) {
                        Parsable cParser = null;
                        String commandType = null;
                        // Attribute order matters. With echo first and type="Error" after, the
                        // error parser replaces the command parser. With type="Error" first, the
                        // instanceof check below keeps the error parser when echo arrives.
                        // commandType takes the last echo or commandType value.
                        for (int i = 0; i < attrCount; i++) {
                            String attributeName = xpp.getAttributeName(i);
                            String attributeValue = xpp.getAttributeValue(i);
                            if (ECHO.equals(attributeName) || COMMAND_TYPE.equals(attributeName)) {
                                commandType = attributeValue;

                                if (!(cParser instanceof CommandErrorParser)) {
                                    cParser = newCommandParser(attributeValue);
                                }
                            } else if (TYPE.equalsIgnoreCase(attributeName) && ERROR.equals(attributeValue)) {
                                cParser = new CommandErrorParser();
                            }
                        }
                        // Reached when the element has no echo, commandType or error type
                        // attribute, or when newCommandParser returned null; the skipping parser
                        // still consumes the element so the loop can continue.
                        if (cParser == null) {
                            cParser = new SkipCommandParser();
                            if (LOCAL_LOGD) MmxLog.d("OCIParser: parse: skipipng [" + commandType + "]...");
                        }
                        // Error responses go to ERROR listeners whatever the command type; with no
                        // group under either key, the previously resolved group is used instead.
                        ListenersAggregator listeners = ( (cParser instanceof CommandErrorParser) ? getEventListener(ERROR) : getEventListener(commandType) );
                        cParser.setListener(listeners);
                        // The Parsable receives the listeners before parsing, so it can raise
                        // events such as errors or nonces while reading the command body.
                        cParser.parse(xpp);
                        // Listeners can be null only when no key has matched since the cache was
                        // last cleared.
                        if (listeners != null) {
                            listeners.onCommand(commandType, cParser);
                        }
                    }
                    break;
                // The closing BroadsoftDocument tag ends parsing; other end tags are passed over.
                case XmlPullParser.END_TAG:
                    tag = xpp.getName();
                    if (BROADSOFT_DOCUMENT.equals(tag)) {
                        ListenersAggregator listeners = getEventListener(tag);
                        if (listeners != null) {
                            listeners.onDocumentParsed(tag);
                        }
                        // Returning here skips the final log, which is reached only when input
                        // ends or cancel stops the loop.
                        return;
                    }
                    break;

                default:
                    break;
            }
            // Advancing after every event, including the ones that were ignored, keeps the loop
            // moving.
            eventType = xpp.next();
        }
        // Records why the loop stopped: the event name shows END_DOCUMENT or the event pending
        // when cancel was seen.
        MmxLog.d("OCIParser: parse: event=" + BSUtils.getXmlEventName(eventType) + ", stop=" + mStop);
    }

}
