/*
 * Adds an mIsActive flag to OCICommand for requests that switch a service on or off. The flag
 * stays false with the one-argument constructor, and build here returns null, so subclasses supply
 * their own build.
 */
package org.lansavel.broadsoft.request.command;

public class OCICommandCheckable extends OCICommand {

    protected boolean mIsActive;

    public OCICommandCheckable(String userId) {
        super(userId);
    }

    public OCICommandCheckable(String userId, boolean isActive) {
        super(userId);
        mIsActive = isActive;
    }

    @Override
    public String build() {
        return null;
    }

}
