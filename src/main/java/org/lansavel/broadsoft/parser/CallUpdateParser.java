/*
 * Gathers one call update while the document is parsed. Personality, state, remote number and call
 * type come from element text. The call id comes from the callId attribute of the call start tag,
 * because CommandParser hands over the parser before any hook runs. The getters return the
 * gathered values and give null for anything not seen.
 */
package org.lansavel.broadsoft.parser;

import org.lansavel.broadsoft.transaction.UpdateEvent;

public class CallUpdateParser extends CallClientParser {

    private static final String PERSONALITY = "personality";
    private static final String STATE = "state";
    private static final String CALL_ID = "callId";
    private static final String CALL = "call";
    private static final String REMOTE_NUMBER = "remoteNumber";
    private static final String CALL_TYPE = "callType";

    /**
     * These fields are written only by the hooks below and are read through the getters once
     * parsing is done.
     */
    private UpdateEvent.CallUpdate.Personality mPersonality;
    private UpdateEvent.CallUpdate.CallState mState;
    private String mRemoteNumber;
    private String mCallId;
    private UpdateEvent.CallUpdate.CallType mCallType;

    @Override
    public boolean text(String elementName, String text) {
        // The parent here is ApplicationIdParser, which returns false for all text. Every element
        // named below therefore reaches its branch.
        boolean procesed = super.text(elementName, text);
        if (!procesed) {
            if (!procesed && PERSONALITY.equals(elementName)) {
                // The text is converted through the nested enum's own parse method and stored as
                // returned.
                mPersonality = UpdateEvent.CallUpdate.Personality.parsePersonality(text);
                procesed = true;
            } else if (!procesed && STATE.equals(elementName)) {
                mState = UpdateEvent.CallUpdate.CallState.parserCallState(text);
                procesed = true;
            } else if (!procesed && REMOTE_NUMBER.equals(elementName)) {
                // The remote number is kept as the trimmed text, with no conversion.
                mRemoteNumber = text;
                procesed = true;
            } else if (!procesed && CALL_TYPE.equals(elementName)) {
                mCallType = UpdateEvent.CallUpdate.CallType.parsePersonality(text);
                procesed = true;
            }
        }
        return procesed;
    }

    @Override
    public boolean startTag(String elementName) {
        // Failure tags are handled by the parent. The value it returns is passed back unchanged,
        // because reading the call id does not mark the tag as processed.
        boolean processed = super.startTag(elementName);
        if (CALL.equals(elementName)) {
            // Attributes are read from the parser stored by CommandParser.parse. That parser is
            // still on this start tag while the hook runs.
            final int count = mParser.getAttributeCount();
            for (int i = 0; i < count; ++i) {
                String name = mParser.getAttributeName(i);
                if (CALL_ID.equals(name)) {
                    mCallId = mParser.getAttributeValue(i);
                }
            }
        }
        return processed;
    }

    public String getCallId() {
        return mCallId;
    }

    public UpdateEvent.CallUpdate.Personality getPersonality() {
        return mPersonality;
    }

    public UpdateEvent.CallUpdate.CallState getState() {
        return mState;
    }

    public String getRemoteNumber() {
        return mRemoteNumber;
    }

    public UpdateEvent.CallUpdate.CallType getCallType() {
        return mCallType;
    }
}
