/*
 * Lets the remote office bean parse itself: an inner CheckableCommandParser built on this bean
 * does the work, parse and setListener are forwarded to it, and the remote office number is added
 * on top.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.RemoteOffice;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserRemoteOfficeParser extends RemoteOffice
                                    implements Parsable
{
    private static final String REMOTE_OFFICE_PHONE_NUMBER = "remoteOfficePhoneNumber";
    private final CommandParser mCommandParser = new CheckableCommandParser(this)
        {
            @Override
            public boolean text(String name, String text)
            {
                boolean processed = super.text(name, text);
                // Taken only when the parent left the element unclaimed; the text is stored as it
                // arrives, without trimming, and getRemoteOfficePhoneNumber returns it.
                if(!processed && REMOTE_OFFICE_PHONE_NUMBER.equals(name))
                {
                    mRemoteOfficePhoneNumber = text;
                    processed = true;
                }
                return processed;
            }
        };

    public String getRemoteOfficePhoneNumber()
    {
        return mRemoteOfficePhoneNumber;
    }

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
