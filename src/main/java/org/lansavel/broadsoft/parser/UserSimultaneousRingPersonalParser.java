/*
 * Lets the personal simultaneous ring bean parse itself through an inner CheckableCommandParser
 * built on this bean, forwarding parse and setListener and adding the incoming-calls choice and
 * the list of ring numbers.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;
import java.util.ArrayList;

import org.lansavel.broadsoft.bean.SimultaneousRingPersonal;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserSimultaneousRingPersonalParser extends SimultaneousRingPersonal
                                                implements Parsable
{
    private static final String INCOMING_CALLS = "incomingCalls";
    private static final String SIM_RING_PHONE_NUMBER = "simRingPhoneNumber";
    
    private final CommandParser mCommandParser = new CheckableCommandParser(this)
    {
        @Override
        public boolean text(String name, String text)
        {
            boolean processed = super.text(name, text);
            if(!processed)
            {
                if(INCOMING_CALLS.equals(name))
                {
                    // Exact, case-sensitive match: only "Ring for all Incoming Calls" gives true,
                    // and any other wording gives false.
                    mIncomingCalls = text.equals("Ring for all Incoming Calls");
                    processed = true;
                }
                else if(SIM_RING_PHONE_NUMBER.equals(name))
                {
                    // The list is created on the first number, so it stays null when the response
                    // lists none; each further number is appended in document order.
                    if(mSimRingPhoneNumbers == null)
                        mSimRingPhoneNumbers = new ArrayList<String>();
                    mSimRingPhoneNumbers.add(text);
                    processed = true;
                }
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
