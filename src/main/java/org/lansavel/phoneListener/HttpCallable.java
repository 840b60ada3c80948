package org.lansavel.phoneListener;

import android.content.Context;

import org.lansavel.db.DiversionModeConst;

/**
 * The Callable the app's start installs in Caller: HTTP call-back and call-through go to
 * HttpCallManager, and a diversion mode set for the next call (ProgressBar's forced direct call)
 * is kept until Caller has used it.
 */
public class HttpCallable extends Callable
{
    public HttpCallable()
    {
        mOverRideMode = DiversionModeConst.DIVERSION_MODE_NA;
    }

    @Override
    public void httpCall(Context context, String convertedNum, String dialedNumber, int callDiversionMode)
    {
        HttpCallManager.getInstance().httpCall(context, convertedNum, dialedNumber, callDiversionMode);
    }

    @Override
    public void cancelHTTPAction()
    {
        HttpCallManager.getInstance().cancelHTTPAction();
    }

    @Override
    public int getOverRideMode()
    {
        return mOverRideMode;
    }

    @Override
    public void setOverRideMode(int mode)
    {
        mOverRideMode = mode;
    }
}
