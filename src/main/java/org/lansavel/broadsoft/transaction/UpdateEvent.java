/*
 * Models update events, one subclass per kind. Each subclass carries its own fields and sets the
 * shared mType tag in its constructor, so a receiver can switch on getType() and then cast.
 * Call-related values arrive as numeric strings and are mapped to enums by parse and valueOf
 * helpers. For unknown codes, these helpers log a warning and fall back to a default. Conference
 * states are matched by name instead, and unknown text is rejected. A CallUpdate can also carry a
 * ConferenceState that is set after construction.
 */
package org.lansavel.broadsoft.transaction;

import java.util.List;

import org.lansavel.util.MmxLog;

public abstract class UpdateEvent {
    /**
     * One tag for each kind of update; UNREGISTER carries no payload.
     */
    public enum UpdateType {
        INITIAL_PROFILE, DND, OFF_HOOK, CONFERENCE, CALL, UNREGISTER
    }

    /**
     * A call's change of state: the call id, personality, remote number and call type are all
     * fixed at construction.
     */
    public static class CallUpdate extends UpdateEvent {
        public static enum CallState {
            IDLE, ALERTING, ACTIVE, HELD, REMOTE_HELD, RELEASED, DETACHED, CLIENT_ALERTING;

            /**
             * Explicit numeric codes keep the mapping independent of the order in which the
             * constants are declared.
             */
            private static final int IDLE_VALUE = 0;
            private static final int ALERTING_VALUE = 1;
            private static final int ACTIVE_VALUE = 2;
            private static final int HELD_VALUE = 3;
            private static final int REMOTE_HELD_VALUE = 4;
            private static final int RELEASED_VALUE = 5;
            private static final int DETACHED_VALUE = 6;
            private static final int CLIENT_ALERTING_VALUE = 7;

            /**
             * Overloads the enum's built-in valueOf(String) with a lookup by int. Example: 4 gives
             * REMOTE_HELD, while 9 or -1 logs a warning and returns IDLE, so callers never get
             * null.
             */
            public static CallState valueOf(int value) {
                CallState state = IDLE;
                switch (value) {
                case IDLE_VALUE:
                    state = IDLE;
                    break;
                case ALERTING_VALUE:
                    state = ALERTING;
                    break;
                case ACTIVE_VALUE:
                    state = ACTIVE;
                    break;
                case HELD_VALUE:
                    state = HELD;
                    break;
                case REMOTE_HELD_VALUE:
                    state = REMOTE_HELD;
                    break;
                case RELEASED_VALUE:
                    state = RELEASED;
                    break;
                case DETACHED_VALUE:
                    state = DETACHED;
                    break;
                case CLIENT_ALERTING_VALUE:
                    state = CLIENT_ALERTING;
                    break;
                default:
                    MmxLog.w("UpdateEvent.CallUpdate.CallState: valueOf: unsupported value [" + value + "] " + state + " returned");
                    break;
                }
                return state;
            }

            public static CallState parserCallState(String string) {
                // Integer.parseInt throws NumberFormatException for null or non-numeric text such
                // as "4 " before any mapping happens; "07" parses to 7 and gives CLIENT_ALERTING.
                int value = Integer.parseInt(string);
                return valueOf(value);
            }

        }

        public static enum Personality {
            BROADWORKS_ORIGINATOR, ORIGINATOR, TERMINATOR;

            private static final int BROADWORKS_ORIGINATOR_VALUE = 0;
            private static final int ORIGINATOR_VALUE = 1;
            private static final int TERMINATOR_VALUE = 2;

            public static Personality parsePersonality(String string) {
                int value = Integer.parseInt(string);
                return valueOf(value);
            }

            public static Personality valueOf(int value) {
                // Unknown codes fall back to ORIGINATOR rather than the first constant: 5 logs a
                // warning and yields ORIGINATOR.
                Personality personality = ORIGINATOR;
                switch (value) {
                case BROADWORKS_ORIGINATOR_VALUE:
                    personality = BROADWORKS_ORIGINATOR;
                    break;
                case ORIGINATOR_VALUE:
                    personality = ORIGINATOR;
                    break;
                case TERMINATOR_VALUE:
                    personality = TERMINATOR;
                    break;
                default:
                    MmxLog.w("UpdateEvent.CallUpdate.Personality: valueOf: unsupported value [" + value + "] " + personality + " returned");
                    break;
                }
                return personality;
            }

        }

        public static enum CallType {
            UNKNOWN, INTRA_GROUP, ENTERPRISE, NETWORK, NETWORK_URL, EMERGENCY, REPAIR, ERROR, CITY_WIDE_CENTREX, PRIVATE_DIAL_PLAN;

            private static final int UNKNOWN_VALUE = 0;
            private static final int INTRA_GROUP_VALUE = 1;
            private static final int ENTERPRISE_VALUE = 2;
            private static final int NETWORK_VALUE = 3;
            private static final int NETWORK_URL_VALUE = 4;
            private static final int EMERGENCY_VALUE = 5;
            private static final int REPAIR_VALUE = 6;
            private static final int ERROR_VALUE = 7;
            private static final int CITY_WIDE_CENTREX_VALUE = 8;
            private static final int PRIVATE_DIAL_PLAN_VALUE = 9;

            /**
             * Parses a decimal code string into a CallType: "3" yields NETWORK, and non-numeric
             * text throws NumberFormatException.
             */
            public static CallType parsePersonality(String string) {
                int value = Integer.parseInt(string);
                return valueOf(value);
            }

            public static CallType valueOf(int value) {
                // Unknown codes such as 10 log a warning and return UNKNOWN.
                CallType type = UNKNOWN;
                switch (value) {
                case UNKNOWN_VALUE:
                    type = UNKNOWN;
                    break;
                case INTRA_GROUP_VALUE:
                    type = INTRA_GROUP;
                    break;
                case ENTERPRISE_VALUE:
                    type = ENTERPRISE;
                    break;
                case NETWORK_VALUE:
                    type = NETWORK;
                    break;
                case NETWORK_URL_VALUE:
                    type = NETWORK_URL;
                    break;
                case EMERGENCY_VALUE:
                    type = EMERGENCY;
                    break;
                case REPAIR_VALUE:
                    type = REPAIR;
                    break;
                case ERROR_VALUE:
                    type = ERROR;
                    break;
                case CITY_WIDE_CENTREX_VALUE:
                    type = CITY_WIDE_CENTREX;
                    break;
                case PRIVATE_DIAL_PLAN_VALUE:
                    type = PRIVATE_DIAL_PLAN;
                    break;
                default:
                    MmxLog.w("UpdateEvent.CallUpdate.CallType: valueOf: unsupported value [" + value + "] " + type + " returned");
                    break;
                }
                return type;
            }
        }

        private final String mCallId;

        private final Personality mPersonality;

        private final String mRemoteNumber;

        private final CallType mCallType;

        private final CallState mState;

        /**
         * The only mutable field: it stays null until setConferenceState is called after
         * construction.
         */
        private ConferenceUpdate.ConferenceState mConferenceState;

        public CallUpdate(CallState state, String callId, Personality personality,
                String remoteNumber, CallType callType) {
            mState = state;
            mCallId = callId;
            mPersonality = personality;
            mRemoteNumber = remoteNumber;
            mCallType = callType;
            // Fixes the type tag to CALL; the parameters are stored as given, with no null checks.
            mType = UpdateType.CALL;
        }

        public String getCallId() {
            return mCallId;
        }

        public Personality getPersonality() {
            return mPersonality;
        }

        public String getRemoteNumber() {
            return mRemoteNumber;
        }

        public CallType getCallType() {
            return mCallType;
        }

        public CallState getState() {
            return mState;
        }

        public ConferenceUpdate.ConferenceState getConferenceState() {
            return mConferenceState;
        }

        public void setConferenceState(ConferenceUpdate.ConferenceState conferenceState) {
            mConferenceState = conferenceState;
        }

        @Override
        public String toString() {
            return "CallUpdate [mState=" + mState + ", mCallId=" + mCallId + ", mPersonality="
                    + mPersonality + ", mRemoteNumber=" + mRemoteNumber + ", mCallType=" + mCallType + ", mConferenceState="
                    + mConferenceState + "]";
        }

    }

    public static class ConferenceUpdate extends UpdateEvent {
        public static enum ConferenceState {
            /**
             * Each constant carries the text that it is matched against when parsing.
             */
            ACTIVE("Active"), RELEASED("Released"), HELD("Held");

            private String mName;

            ConferenceState(String name) {
                mName = name;
            }

            public String getName() {
                return mName;
            }

            /**
             * Matches case-insensitively on the names: "held" or "HELD" gives HELD. Null throws
             * NullPointerException and any other text throws IllegalArgumentException.
             */
            private static ConferenceState parseConferenceState(String name) {
                if (null == name) {
                    throw new NullPointerException();
                }
                final ConferenceState conferenceState;
                if (ACTIVE.getName().equalsIgnoreCase(name)) {
                    conferenceState = ACTIVE;
                } else if (RELEASED.getName().equalsIgnoreCase(name)) {
                    conferenceState = RELEASED;
                } else if (HELD.getName().equalsIgnoreCase(name)) {
                    conferenceState = HELD;
                } else {
                    throw new IllegalArgumentException(name);
                }
                return conferenceState;
            }
        }

        private final ConferenceState mConferenceState;

        private final List<String> mCallInIds;

        ConferenceUpdate(String conferenceState, List<String> callInIds) {
            // The list is stored by reference, so later changes made by the caller show through
            // getCallInIds. The state is parsed here, and a bad value throws out of the
            // constructor, so no ConferenceUpdate with an unknown state exists.
            mCallInIds = callInIds;
            mConferenceState = ConferenceState.parseConferenceState(conferenceState);
            mType = UpdateType.CONFERENCE;
        }

        public List<String> getCallInIds() {
            return mCallInIds;
        }

        public ConferenceState getConferenceState() {
            return mConferenceState;
        }

        @Override
        public String toString() {
            // Appends the base form, which adds the CONFERENCE type tag.
            return "ConferenceUpdate [mConferenceState=" + mConferenceState + ", mCallInIds=" + mCallInIds + "]+ " + super.toString();
        }

    }

    /**
     * Do-not-disturb flag for one monitored user; the constructor tags it DND.
     */
    public static class DndUpdate extends UpdateEvent {
        private final String mMonitoredUserId;

        private final boolean mDnd;

        DndUpdate(String monitoredUserId, boolean isDnd) {
            mMonitoredUserId = monitoredUserId;
            mDnd = isDnd;
            mType = UpdateType.DND;
        }

        public String getMonitoredUserId() {
            return mMonitoredUserId;
        }

        public boolean isDnd() {
            return mDnd;
        }

        @Override
        public String toString() {
            return "DndUpdate [mDnd=" + mDnd + ", mMonitoredUserId=" + mMonitoredUserId + "]";
        }
    }

    public static class InitialUpdate extends UpdateEvent {
        private final String mMonitoredUserId;

        InitialUpdate() {
            // This form sets neither the user id nor mType, so getType() returns null for an
            // instance built this way; the one-argument form tags it INITIAL_PROFILE.
            mMonitoredUserId = null;
        }

        InitialUpdate(String monitoredUserId) {
            mMonitoredUserId = monitoredUserId;
            mType = UpdateType.INITIAL_PROFILE;
        }

        public String getMonitoredUserId() {
            return mMonitoredUserId;
        }

    }

    /**
     * Off-hook flag for one monitored user; the constructor tags it OFF_HOOK.
     */
    public static class OffHookUpdate extends UpdateEvent {
        private final String mMonitoredUserId;

        private final boolean mOffHook;

        OffHookUpdate(String monitoredUserId, boolean isOffHook) {
            mMonitoredUserId = monitoredUserId;
            mOffHook = isOffHook;
            mType = UpdateType.OFF_HOOK;
        }

        public boolean isOffHook() {
            return mOffHook;
        }

        public String getMonitoredUserId() {
            return mMonitoredUserId;
        }

        @Override
        public String toString() {
            return "OffHookUpdate [mMonitoredUserId=" + mMonitoredUserId + ", mOffHook=" + mOffHook + "]";
        }

    }

    public static class Unregister extends UpdateEvent {
        /**
         * Carries no data; the type tag alone signals an unregister.
         */
        Unregister() {
            mType = UpdateType.UNREGISTER;
        }
    }

    private static final boolean LOCAL_LOGD = true;

    /**
     * Set by each subclass constructor and null until then.
     */
    UpdateType mType;

    public UpdateType getType() {
        return mType;
    }

    @Override
    public String toString() {
        // CallUpdate, DndUpdate and OffHookUpdate replace this text, ConferenceUpdate appends it,
        // and InitialUpdate and Unregister use it as it is.
        return "UpdateEvent [mType=" + mType + "]";
    }

}
