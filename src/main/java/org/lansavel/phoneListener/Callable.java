/*
 * Abstract backend for placing a diverted call, held by Caller. Subclasses must start and cancel
 * the HTTP call. The defaults prefix the pause marker to a number, allow call-log writes, and
 * report no override mode, so Caller keeps the diversion mode it resolved.
 */
package org.lansavel.phoneListener;

import android.content.Context;

import org.lansavel.db.DiversionModeConst;
import org.lansavel.db.GeneralVerifications;

public abstract class Callable
{
    protected int           mOverRideMode;
    public abstract void    httpCall(final Context context, final String convertedNum, final String dialedNumber, final int callDiversionMode) ;
    public abstract void    cancelHTTPAction();
    public String           addPauses(final String number, final int phoneType)      { return GeneralVerifications.ENCODE_PAUSE + number; }
    /**
     * Caller writes an outgoing call-log row only when this returns true.
     */
    public boolean          updataDeviceLog()                                        { return true; }
    public boolean          deleteAccNumFromDeviceLog()                              { return true; }
    // 8 means no override diversion mode is set
    public int              getOverRideMode()                                        { return DiversionModeConst.DIVERSION_MODE_NA; }
    public void             setOverRideMode(int mode)                                { return ; }
}
