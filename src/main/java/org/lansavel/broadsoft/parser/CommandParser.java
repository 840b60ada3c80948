/*
 * Drives an XmlPullParser through one command response and dispatches start tags, end tags and
 * text to hooks that subclasses override. It keeps the parser and listener in fields, so hooks can
 * read attributes of the current tag and report errors. The loop ends after the command end tag or
 * at the end of the document.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.util.MmxLog;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract public class CommandParser implements Parsable {
    private static final boolean LOCAL_LOGD = true;
    protected OCIParser.IOciEventListener mListener;
    protected XmlPullParser mParser;

    private static final String COMMAND = "command";

    @Override
    public void parse(final XmlPullParser parser) throws XmlPullParserException, IOException {
        String elementName = null;
        // Stored before any event is dispatched, so startTag overrides can read the attributes of
        // the tag being handled.
        mParser = parser;

        /* logs when the parser is already at the end of the document */
        int event = parser.getEventType();
        // Only logs. The loop below does not run when the parser is already at the end of the
        // document.
        if (event == XmlPullParser.END_DOCUMENT) {
            if (LOCAL_LOGD) {
                MmxLog.d("CommandParser: parse: [" + BSUtils.getXmlEventName(event) + "]");
            }
        }

        // Starts from the current event, not the next one, so a start tag the parser is already on
        // gets dispatched.
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
            case XmlPullParser.START_TAG:
                elementName = parser.getName();
                startTag(elementName);
                break;
            case XmlPullParser.END_TAG:
                elementName = parser.getName();
                endTag(elementName);
                // Returning right after the command end tag leaves the parser on that tag, so the
                // caller can go on to parse what follows.
                if (COMMAND.equals(elementName)) {
                    return;
                }
                break;
            case XmlPullParser.TEXT:
                // Text is trimmed, so whitespace between tags arrives as "". elementName holds the
                // name of the most recent start or end tag, so text after </isActive> arrives as
                // text("isActive", "").
                String text = parser.getText().trim();
                text(elementName, text);
                break;
            }
            // Any other event type, such as a comment, is skipped without a hook call.
            event = parser.next();
        }
    }

    /**
     * Each hook returns whether it handled the element. The parse loop ignores this value, but
     * subclasses use it to decide whether to run their own handling after calling super.
     */
    public boolean startTag(String elementName) {
        return false;
    }

    public boolean endTag(String elementName) {
        return false;
    }

    public boolean text(String elementName, String text) {
        return false;
    }

    @Override
    public void setListener(OCIParser.IOciEventListener listener) {
        // Must be set before parsing if errors are to be reported, because the failure and error
        // parsers skip reporting when this is null.
        mListener = listener;
    }
}
