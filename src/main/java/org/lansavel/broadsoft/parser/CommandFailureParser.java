/*
 * Turns a failure start tag into a BSError sent to the listener. The error is set to the element
 * name, and the description comes from the failureCause attribute if there is one. Subclasses call
 * this first and skip their own start-tag handling when it returns true.
 */
package org.lansavel.broadsoft.parser;

import org.lansavel.broadsoft.BSError;

abstract public class CommandFailureParser extends CommandParser {
    private static final String FAILURE_CAUSE = "failureCause";
    private static final String FAILURE = "failure";

    @Override
    public boolean startTag(String elementName) {
        boolean processed = super.startTag(elementName);
        if (FAILURE.equals(elementName)) {
            BSError bserror = new BSError();
            // The error is set to the tag name itself, so every failure error carries "failure" as
            // its error value.
            bserror.setError(elementName);

            /* optional failureCause attribute */
            if (mListener != null) {
                final int count = mParser.getAttributeCount();
                for (int i = 0; i < count; ++i) {
                    String attrName = mParser.getAttributeName(i);
                    if (FAILURE_CAUSE.equals(attrName)) {
                        String value = mParser.getAttributeValue(i);
                        bserror.setDescription(value);
                        // Only the first failureCause attribute is used. If there is none, the
                        // description is left as the new BSError has it.
                        break;
                    }
                }
                mListener.onErrorReceived(bserror);
            }
            processed = true;
        }
        return processed;
    }

}
