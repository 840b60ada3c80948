/*
 * Lets the busy-forwarding bean parse itself by handing itself to a CallForwardingCommandParser
 * and delegating parse and setListener to it, with no extra elements of its own.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.CallForwardingBusy;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserCallForwardingBusyParser extends CallForwardingBusy implements Parsable
{
    private final CommandParser mCommandParser = new CallForwardingCommandParser(this);
    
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
