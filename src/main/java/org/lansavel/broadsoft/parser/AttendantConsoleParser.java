/*
 * Base for attendant-console parsers. It keeps the text of a monitoredUserId element and reports
 * that element as handled. Start tags still get failure handling from the parent.
 */
package org.lansavel.broadsoft.parser;

public abstract class AttendantConsoleParser extends CommandFailureParser {
    private static final String MONITORED_USER_ID = "monitoredUserId";
    private String mMonitoredUserId;

    @Override
    public boolean text(String elementName, String text) {
        boolean processed = false;
        if (MONITORED_USER_ID.equals(elementName)) {
            // Stays null until the element is seen. If the element appears again, the later text
            // replaces the earlier.
            mMonitoredUserId = text;
            processed = true;
        }
        return processed;
    }

    public String getMonitoredUserId() {
        return mMonitoredUserId;
    }
}
