/*
 * Adds the off-hook state to attendant console session update parsing, letting the parent handle
 * each element first.
 */
package org.lansavel.broadsoft.parser;

public class SessionUpdateAttendantConsoleParser extends AttendantConsoleParser
{
    private static final String OFF_HOOK = "offHook";
    private boolean mOffHook;

    public SessionUpdateAttendantConsoleParser(){}

    @Override
    public boolean text(String name, String text)
    {
        boolean processed = super.text(name, text);
        if(OFF_HOOK.equals(name))
        {
            // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or an empty
            // text leave mOffHook false.
            mOffHook = Boolean.parseBoolean(text);
            processed = true;
        }
        return processed;
    }

    public boolean isOffHook()
    {
        return mOffHook;
    }
}
