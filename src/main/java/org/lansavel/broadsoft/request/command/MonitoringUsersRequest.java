package org.lansavel.broadsoft.request.command;

import com.belmevik.broadsoft.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents MonitoringUsersRequest OCI command.
 *
 */
public class MonitoringUsersRequest extends OCICommand {

    private List<String> mMonUsers;

    private final MonType mMonType;

    private final String mUserUId;

    /**
     * Shared by both public constructors, which fill mMonUsers themselves.
     */
    private MonitoringUsersRequest(String userid, String userUId, MonType monType) {
        super(userid);
        mUserUId = userUId;
        mMonType = monType;
    }

    /**
     * Constructs new MonitoringUsersRequest with user which will be
     * added/removed/replaced.
     *
     * @param userId userId
     * @param userUid userUId
     * @param monUserUid monUserUid
     * @param monType instance of MonType
     */
    public MonitoringUsersRequest(String userId, String userUid, String monUserUid, MonType monType) {
        this(userId, userUid, monType);
        mMonUsers = new ArrayList<String>();
        mMonUsers.add(monUserUid);
    }

    /**
     * Constructs MonitoringUsersRequest with list of users which will be
     * added/removed/replaced.
     *
     * @param userId userId
     * @param userUid userUId
     * @param monUserUids list of users
     * @param monType instance of MonType
     */
    public MonitoringUsersRequest(String userId, String userUid, List<String> monUserUids,
            MonType monType) {

        this(userId, userUid, monType);
        // The list is kept by reference, so changes the caller makes before build appear in the
        // request.
        mMonUsers = monUserUids;
    }

    private final static String MON_USER_OPEN = "<monUser>";

    private final static String MON_USER_CLOSE = "</monUser>";

    /**
     * Only sets the initial builder capacity per user. For example, 3 users reserve 90 chars, and
     * longer entries still fit because the builder grows.
     */
    private static final int MON_USER_RECORD_LENGTH = 30;


    @Override
    public String build() {
        int len = mMonUsers.size();
        // An empty list throws here. A null list has already thrown NullPointerException at size()
        // above.
        if (mMonUsers.size() < 1) {
            throw new IllegalStateException("users list is empy - no one to monitor");
        }



        final String command = getStringFromRes(R.raw.monitoring_users_request);
        StringBuilder monUsersSection = new StringBuilder(mMonUsers.size() * MON_USER_RECORD_LENGTH);

        for (int i = 0; i < len; i++) {
            monUsersSection.append(MON_USER_OPEN);
            monUsersSection.append(mMonUsers.get(i));
            monUsersSection.append(MON_USER_CLOSE);
            monUsersSection.append('\n');
        }

        // Arguments in order: user id, user UId, Add/Delete/Replace, then one monUser line per
        // user.
        return String.format(command, mUserId, mUserUId, mMonType.getValue(), monUsersSection.toString());
    }

    public static enum MonType {

        ADD("Add"),

        DELETE("Delete"),

        REPLACE("Replace");

        private String mVal;

        MonType(String val) {
            mVal = val;
        }

        public String getValue() {
            return mVal;
        }
    }
}
