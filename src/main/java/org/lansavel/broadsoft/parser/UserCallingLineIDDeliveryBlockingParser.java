/*
 * Lets the calling line ID delivery blocking bean parse itself: it passes itself to a
 * CheckableCommandParser and forwards parse and setListener to it unchanged, reading no elements
 * of its own.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.CallingLineIDDeliveryBlocking;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserCallingLineIDDeliveryBlockingParser extends CallingLineIDDeliveryBlocking
    implements Parsable
{
    private final CommandParser mCommandParser = new CheckableCommandParser(this);
    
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
