/*
 * Makes the always-forwarding bean parse itself: the bean passes itself to an inner
 * CallForwardingCommandParser and routes parse and setListener to it, adding the ring-splash flag
 * on top.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.CallForwardingAlways;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserCallForwardingAlwaysParser extends    CallForwardingAlways
                                          implements  Parsable
{
    private static final String IS_RING_SPLASH_ACTIVE = "isRingSplashActive";
    /**
     * The override runs after the parent's text handling and takes isRingSplashActive only when
     * the parent left it unclaimed; parseBoolean turns anything but "true" in any case into false.
     */
    private final CommandParser mCommandParser = new CallForwardingCommandParser(this)
        {
            @Override
            public boolean text(String name, String text)
            {
                boolean procesed = super.text(name, text);
                if(!procesed && IS_RING_SPLASH_ACTIVE.equals(name))
                {
                    mIsRingSplashActive = Boolean.parseBoolean(text);
                    procesed = true;
                }
                return procesed;
            }
        };
 
    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        mCommandParser.parse(parser);
    }

    @Override
    public void setListener(OCIParser.IOciEventListener listener)
    {
        mCommandParser.setListener(listener);
    }
}
