/*
 * Adds no behaviour of its own: text handling passes straight to the parent parser.
 */
package org.lansavel.broadsoft.parser;

public class AuthenticationResponseParser extends ResponseAuthenticationParser {
    @Override
    public boolean text(String elementName, String text) {
        return super.text(elementName, text);
    }

}
