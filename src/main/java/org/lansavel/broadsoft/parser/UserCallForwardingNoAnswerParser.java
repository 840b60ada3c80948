/*
 * Makes the no-answer forwarding bean parse itself through an inner CallForwardingCommandParser
 * built on this bean, adding the ring count on top of the common forwarding elements.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.CallForwardingNoAnswer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserCallForwardingNoAnswerParser extends    CallForwardingNoAnswer
                                          implements  Parsable
{
    private static final String NUMBER_OF_RINGS = "numberOfRings";
    private final CommandParser mCommandParser = new CallForwardingCommandParser(this)
        {
            @Override
            public boolean text(String name, String text)
            {
                boolean processed = super.text(name, text);
                // numberOfRings is taken only when the parent left it unclaimed; text such as "3"
                // sets the count to 3, while empty or non-numeric text makes Integer.parseInt
                // throw NumberFormatException.
                if(!processed && NUMBER_OF_RINGS.equals(name))
                {
                    mNumberOfRings = Integer.parseInt(text);
                    processed = true;
                }
                return processed;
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
