/*
 * Adds nothing to ApplicationIdParser; unregister responses get their own parser type.
 */
package org.lansavel.broadsoft.parser;

public class UnregisterParser extends ApplicationIdParser
{

}
