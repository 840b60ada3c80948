/*
 * Sets a Checkable bean's active flag from the text of an isActive element.
 */
package org.lansavel.broadsoft.parser;

import org.lansavel.broadsoft.bean.Checkable;

public class CheckableCommandParser extends CommandParser {
    private static final String IS_ACTIVE = "isActive";
    private final Checkable mCheckable;

    public CheckableCommandParser(Checkable checkable) {
        mCheckable = checkable;
    }

    @Override
    public boolean text(String elementName, String text) {
        boolean procesed = false;
        if (IS_ACTIVE.equals(elementName)) {
            // Boolean.parseBoolean gives true only for "true" in any case. For example, "TRUE"
            // gives true, while "1", "yes" or empty text all give false.
            mCheckable.setActive(Boolean.parseBoolean(text));
            procesed = true;
        }
        return procesed;
    }
}
