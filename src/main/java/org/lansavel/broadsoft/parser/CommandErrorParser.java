/*
 * Reports server error summaries. The text of a summary element is kept and, when a listener is
 * set, turned into a BSError and passed on.
 */
package org.lansavel.broadsoft.parser;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.BSUtils;

public class CommandErrorParser extends CommandParser {
    private static final String SUMMARY = "summary";
    private String mSummary;

    @Override
    public boolean text(String elementName, String text) {
        boolean processed = false;
        if (SUMMARY.equals(elementName)) {
            mSummary = text;
            // With no listener, the summary is still stored and the element still counts as
            // handled, but no error is reported.
            if (mListener != null) {
                // BSUtils.parseBSError receives the summary text together with a new BSError.
                BSError error = BSUtils.parseBSError(mSummary, new BSError());
                mListener.onErrorReceived(error);
            }
            processed = true;
        }
        return processed;
    }
}
