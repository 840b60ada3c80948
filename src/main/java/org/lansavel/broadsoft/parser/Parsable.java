package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface Parsable {
    /**
     * Parses the XML document obtained from the server, containing the
     * responses to all commands.
     * 
     * @param parser the <code>XmlPullParser</code> used to parse the XML
     *            response
     * @throws org.xmlpull.v1.XmlPullParserException if the XML response is
     *             corrupted
     * @throws IOException
     */
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException;

    /**
     * Set this before parse. Parsers check the listener at the moment an error element arrives, so
     * errors seen earlier are not reported.
     */
    public void setListener(OCIParser.IOciEventListener listener);
}
