package org.lansavel.broadsoft.request.command;

import org.lansavel.broadsoft.request.BsContext;

/**
 * Base class for all OCI commands. OCICommand represents a single request
 * which is sent to the server.
 *
 * OCI commands are stored in raw resource files and are loaded at runtime.
 * Subclasses of this class should only override the {@link #build()} method responsible
 * for producing (loaded from the resource and formatted properly with subclass' arguments)
 * request string that will be sent to the server.
 *
 */
public abstract class OCICommand {

    /**
     * Registered user id.
     */
    protected String mUserId;

    /**
     * OCICommand constructor.
     *
     * @param userId registered user id
     */
    public OCICommand(String userId) {
        // May be null. CallAction sets it later through setUserId.
        mUserId = userId;
    }

    /**
     * Return registered user id.
     *
     * @return userId
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * This is not good idea to do the string formatting at runtime for such frequently created
     * objects like {@link OCICommand}, so all concrete implementations of this classes
     * sould override {@link #build()} method rather relaying on this implementation.
     */
    protected String format(String format, String... args) {
        final Object[] all = new Object[args.length + 1];
        all[0] = mUserId;
        System.arraycopy(args, 0, all, 1, args.length);
        return String.format(format, all);
    }

    protected String insertUserId(String format) {
        // A template with more than one placeholder throws MissingFormatArgumentException.
        return String.format(format, mUserId);
    }

    protected String buildSpecificCommand(int resId) {
        // A null text from a failed resource read makes String.format throw NullPointerException.
        final String command = getStringFromRes(resId);
        return String.format(command, mUserId);
    }

    String getStringFromRes(int resId) {
        // BsContext throws IllegalStateException if it has not been initialized yet.
        return BsContext.getStringFromRes(resId);
    }

    /**
     * Subclasses must override this method which is used to load the OCICommand string from the
     * resource and format it to valid OCICommand that will be sent to server.
     *
     * @return String representation of OCI command.
     */
    public abstract String build();
}
