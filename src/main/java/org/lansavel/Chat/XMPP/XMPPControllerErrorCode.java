/*
 * Declares six plain enum constants with no fields or methods.
 */
package org.lansavel.Chat.XMPP;

public enum XMPPControllerErrorCode {
    kXMPPStreamError,
    kXMPPStanzaError,
    kXMPPUnknownXMLElement,
    kXMPPAuthenticationError,
    kXMPPConnectError,
    kXMPPPasswordChangeError
}
