/*
 * Fills a third-party voice mail settings bean from an OCI XML response by extending the bean
 * itself, so parsed values land directly in the inherited fields. parse and setListener both
 * delegate to one CheckableCommandParser instance, which walks the XmlPullParser and hands each
 * element's name and text to the overridden text callback.
 */
package org.lansavel.broadsoft.parser;

import java.io.IOException;

import org.lansavel.broadsoft.bean.ThirdPartyVoiceMailSupport;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserThirdPartyVoiceMailSupportParser extends ThirdPartyVoiceMailSupport implements Parsable {

    private static final String BUSY_REDIRECT_TO_VOICE_MAIL = "busyRedirectToVoiceMail";

    private static final String NO_ANSWER_REDIRECT_TO_VOICEMAIL = "noAnswerRedirectToVoiceMail";

    private static final String SERVER_SELECTION = "serverSelection";

    private static final String MAILBOX_ID_TYPE = "mailboxIdType";

    private static final String NO_ANSWER_NUMBER_OF_RINGS = "noAnswerNumberOfRings";

    private static final String ALWAYS_REDIRECT_TO_VOICE_MAIL = "alwaysRedirectToVoiceMail";


    /**
     * The anonymous subclass's text lets the checkable base handle the element first. Only when
     * the base reports false are the six voice mail element names tried, and a name that matches
     * none of them still returns false.
     */
    private final CommandParser mCommandParser = new CheckableCommandParser(this) {
        @Override
        public boolean text(String command, String text) {
            boolean success = super.text(command, text);
            if (!success) {
                if (BUSY_REDIRECT_TO_VOICE_MAIL.equals(command)) {
                    // Boolean.parseBoolean yields true only for "true" in any letter case; any
                    // other text, including null, gives false.
                    mBusyRedirectToVoiceMail = Boolean.parseBoolean(text);
                    success = true;
                } else if (NO_ANSWER_REDIRECT_TO_VOICEMAIL.equals(command)) {
                    mNoAnswerRedirectToVoiceMail = Boolean.parseBoolean(text);
                    success = true;
                } else if (SERVER_SELECTION.equals(command)) {
                    mServerSelection = text;
                    success = true;
                } else if (MAILBOX_ID_TYPE.equals(command)) {
                    mMailboxIdType = text;
                    success = true;
                } else if (NO_ANSWER_NUMBER_OF_RINGS.equals(command)) {
                    // Integer.parseInt throws NumberFormatException for empty or non-numeric text,
                    // and that exception propagates out of text.
                    mNoAnswerNumberOfRings = Integer.parseInt(text);
                    success = true;
                } else if (ALWAYS_REDIRECT_TO_VOICE_MAIL.equals(command)) {
                    mAlwaysRedirectToVoiceMail = Boolean.parseBoolean(text);
                    success = true;
                }
            }

            return success;
        }
    };

    public UserThirdPartyVoiceMailSupportParser() {
    }

    @Override
    public void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        mCommandParser.parse(parser);
    }

    @Override
    public void setListener(OCIParser.IOciEventListener listener) {
        mCommandParser.setListener(listener);
    }
}
