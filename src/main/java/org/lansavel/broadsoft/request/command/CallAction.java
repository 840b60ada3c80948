/*
 * Builds call action OCI requests. Static factories pick an ActionType and store a call id, a
 * number or an array of call ids, and build renders those as actionParam elements inserted into
 * the call_action template. Every factory passes a null user id, so setUserId has to be called
 * before build, or String.format writes the text "null" in its place. Action types without a build
 * branch throw UnsupportedOperationException.
 */
package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import java.util.Arrays;

/**
 * Represents a call action OCI command.
 *
 */
public final class CallAction extends OCICommand {

    /**
     * Each array entry becomes its own CallId action parameter when built.
     */
    public static CallAction newXferConsult(final String[] activeConferences) {
        return new CallAction(null, ActionType.XFER_CONSULT, activeConferences);
    }

    public static CallAction newConfStart(final String[] calls) {
        return new CallAction(null, ActionType.CONF_START, calls);
    }

    /**
     * @param callId - call.callId
     */
    public static CallAction newRelease(String callId) {
        return new CallAction(null, ActionType.RELEASE, callId, null);
    }

    /**
     * @param callId - call.callId
     */
    public static CallAction newHold(String callId) {
        return new CallAction(null, ActionType.HOLD, callId, null);
    }

    /**
     * @param callId - call.callId
     */
    public static CallAction newUnhold(String callId) {
        // Unhold is sent as the Answer action on the given call id.
        return new CallAction(null, ActionType.ANSWER, callId, null);
    }

    /**
     * @param phoneNumber - phoneNumber to dial
     */
    public static CallAction newDial(String phoneNumber) {
        // Only the number is stored; mCallId stays null.
        return new CallAction(null, ActionType.DIAL, phoneNumber);
    }

    public static CallAction newConfRelease() {
        // Carries no action parameters, so the template's parameter slot is filled with an empty
        // string.
        return new CallAction(null, ActionType.CONF_RELEASE);
    }

    /**
     * @param callId - callId to release
     * @param phoneNumber - number to blind transfer call donated by callId param
     */
    public static CallAction newXferCc(String callId, String phoneNumber) {
        // build emits the CallId parameter, a newline, then the Number parameter.
        return new CallAction(null, ActionType.XFER_CC, callId, phoneNumber);
    }

    private static final String ACTION_PARAM_CALL_ID_TAG_START =
            "<actionParam actionParamName=\"CallId\">";

    private static final String ACTION_PARAM_NUMBER_TAG_START =
            "<actionParam actionParamName=\"Number\">";

    private static final String ACTION_PARAM_TAG_END = "</actionParam>";

    private String mNumber;

    private String mCallId;

    /**
     * Set only by newConfStart and newXferConsult; a null array passed there makes build throw
     * NullPointerException when it reads the array's length.
     */
    private String[] mActionParams;

    private final ActionType mActionType;

    private CallAction(String userId, ActionType type, String number) {
        super(userId);
        mActionType = type;
        mNumber = number;
    }

    private CallAction(String userId, ActionType type, String callId, String number) {
        super(userId);
        mActionType = type;
        mCallId = callId;
        mNumber = number;
    }

    private CallAction(String userId, ActionType type) {
        super(userId);
        mActionType = type;
    }

    private CallAction(String userId, ActionType type, String[] args) {
        super(userId);
        mActionType = type;
        mActionParams = args;
    }

    /**
     * Sets the user id that is inserted into the request when it is built.
     *
     * @param userId user id
     */
    public void setUserId(String userId) {
        // Must run before build for any factory-made instance, since all of them store a null user
        // id.
        mUserId = userId;
    }

    @Override
    public String build() {

        String result = getStringFromRes(R.raw.call_action);
        StringBuilder args = new StringBuilder();
        // Each branch appends the parameter XML for its type, and the template then receives the
        // user id, the action's wire value and that text as its three arguments. Example:
        // newHold("c1") yields <actionParam actionParamName="CallId">c1</actionParam>.
        switch (mActionType) {
        case HOLD:
        case RELEASE:
        case ANSWER: /* Unhold */
            args.append(ACTION_PARAM_CALL_ID_TAG_START);
            args.append(mCallId);
            args.append(ACTION_PARAM_TAG_END);
            break;
        // REDIAL has no parameter layout, and neither do CONF_HOLD and CONF_ANSWER, which reach
        // default; all three make build throw.
        case REDIAL:
            throw new UnsupportedOperationException("RELEASE is intentionally not supported");
        case DIAL:
            args.append(ACTION_PARAM_NUMBER_TAG_START);
            args.append(mNumber);
            args.append(ACTION_PARAM_TAG_END);
            break;
        case CONF_START:
        case XFER_CONSULT:
            // Appends one CallId element per entry in array order, with no separator between them;
            // an empty array adds nothing.
            for (int i = 0; i < mActionParams.length; i++) {
                args.append(ACTION_PARAM_CALL_ID_TAG_START);
                args.append(mActionParams[i]);
                args.append(ACTION_PARAM_TAG_END);
            }
            break;
        case CONF_RELEASE:
            break;
        case XFER_CC: // XferBlind / XferCC
            args.append(ACTION_PARAM_CALL_ID_TAG_START);
            args.append(mCallId);
            args.append(ACTION_PARAM_TAG_END);
            args.append('\n');
            args.append(ACTION_PARAM_NUMBER_TAG_START);
            args.append(mNumber);
            args.append(ACTION_PARAM_TAG_END);
            break;
        default:
            throw new UnsupportedOperationException("unknown action type: " + mActionType);

        }
        result = String.format(result, mUserId, mActionType.getValue(), args);

        return result;
    }

    @Override
    public String toString() {
        return "CallAction [mActionParams=" + Arrays.toString(mActionParams) + ", mActionType="
                + mActionType + ", mNumber=" + mNumber + ", mCallId=" + mCallId + "]";
    }

    /**
     * Represents call action type.
     *
     */
    public static enum ActionType {

        HOLD("Hold"),

        RELEASE("Release"),

        ANSWER("Answer"),

        REDIAL("Redial"),

        DIAL("Dial"),

        CONF_START("ConfStart"),

        XFER_CONSULT("XferConsult"),

        CONF_HOLD("ConfHold"),

        CONF_ANSWER("ConfAnswer"),

        CONF_RELEASE("ConfRelease"),

        XFER_CC("XferCC");

        private String mVal;

        ActionType(String val) {
            mVal = val;
        }

        /**
         * Returns the action name written into the request; for example, XFER_CC gives "XferCC".
         */
        public String getValue() {
            return mVal;
        }
    }

}
