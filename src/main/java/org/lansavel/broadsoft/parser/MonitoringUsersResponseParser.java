package org.lansavel.broadsoft.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The <code>MonitoringUsersResponseParser</code> gets the status of a list of
 * monitored users in the phase of monitoring by the broadworks client
 */
public class MonitoringUsersResponseParser extends CommandFailureParser {
    private static final String ID = "id";
    private static final String FAILED_USER = "failedUser";
    private static final String FAILURE_REASON = "failureReason";
    private final static List<FailedUser> NO_FAILED_USERS = Collections
            .unmodifiableList(new ArrayList<FailedUser>());

    /**
     * Built only by this parser, from the attributes of a failedUser tag.
     */
    public static class FailedUser {
        private String mId;
        private String mFailureReason;

        private FailedUser() {
        }

        /**
         * Returns the failure reason for the failed monitoring user
         * 
         * @return the failureReason
         */
        public String getFailureReason() {
            return mFailureReason;
        }

        /**
         * Returns the id of the failed user.
         * 
         * @return the id
         */
        public String getId() {
            return mId;
        }
    }

    /**
     * Null until the first failedUser closes. getFailedUsers substitutes the shared empty list.
     */
    private List<FailedUser> mFailedUsers;
    private FailedUser mCurrentFailedUser;

    @Override
    public boolean startTag(String elementName) {
        boolean procesed = super.startTag(elementName);
        if (!procesed) {
            // Reads the id and failureReason attributes. A missing attribute leaves that field
            // null.
            if (FAILED_USER.equals(elementName)) {
                mCurrentFailedUser = new FailedUser();
                final int count = mParser.getAttributeCount();
                String name, value;
                for (int i = 0; i < count; ++i) {
                    name = mParser.getAttributeName(i);
                    if (FAILURE_REASON.equals(name)) {
                        value = mParser.getAttributeValue(i);
                        mCurrentFailedUser.mFailureReason = value;
                    } else if (ID.equals(name)) {
                        value = mParser.getAttributeValue(i);
                        mCurrentFailedUser.mId = value;
                    }
                }
                // Only the start tag is claimed. The end tag below returns the superclass result.
                procesed = true;
            }
        }
        return procesed;
    }

    @Override
    public boolean endTag(String elementName) {
        boolean procesed = super.endTag(elementName);
        if (!procesed) {
            if (FAILED_USER.equals(elementName)) {
                // Created lazily, so no list is allocated when every user succeeded.
                if (mFailedUsers == null) {
                    mFailedUsers = new ArrayList<FailedUser>();
                }
                // A user is added when its end tag arrives, so a failedUser that is never closed
                // is not listed.
                mFailedUsers.add(mCurrentFailedUser);
            }
        }

        return procesed;
    }

    /**
     * Returns the optional list of failed monitoring users.
     * 
     * @return the failedUsers never <code>null</code>
     */
    public List<FailedUser> getFailedUsers() {
        // The empty case is a shared unmodifiable list. A non-empty result is the parser's own
        // list, returned directly.
        return mFailedUsers == null ? NO_FAILED_USERS : mFailedUsers;
    }
}
