/*
 * Claims no text element at all: each text callback returns false.
 */
package org.lansavel.broadsoft.parser;

public class SkipCommandParser extends CommandParser
{

    @Override
    public boolean text(String name, String text)
    {
        return false;
    }

}
