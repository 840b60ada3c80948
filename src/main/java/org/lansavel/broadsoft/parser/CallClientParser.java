/*
 * An empty base for call-client parsers; all behaviour comes from ApplicationIdParser.
 */
package org.lansavel.broadsoft.parser;

public abstract class CallClientParser extends ApplicationIdParser {
}
