/*
 * A failure-aware parser whose text handler claims no element. Subclasses that call super.text
 * always get false and must handle every element themselves.
 */
package org.lansavel.broadsoft.parser;

abstract public class ApplicationIdParser extends CommandFailureParser {
    @Override
    public boolean text(String elementName, String text) {
        return false;
    }
}
