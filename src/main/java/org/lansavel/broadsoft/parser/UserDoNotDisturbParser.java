/*
 * Lets the do-not-disturb bean parse itself through an inner CheckableCommandParser built on this
 * bean, forwarding parse and setListener and adding the ring-splash element.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.DoNotDisturb;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserDoNotDisturbParser extends DoNotDisturb
                                    implements Parsable
{
    private static final String RING_SPLASH = "ringSplash";
    private final CommandParser mCommandParser = new CheckableCommandParser(this)
    {
        @Override
        public boolean text(String name, String text)
        {
            boolean processed = super.text(name, text);
            // ringSplash is read only when the parent left it unclaimed and is applied through
            // setRingSplash; "true" in any case turns it on, and any other text turns it off.
            if(!processed && RING_SPLASH.equals(name))
            {
                setRingSplash(Boolean.parseBoolean(text));
                processed = true;
            }
            return processed;
        }};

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
