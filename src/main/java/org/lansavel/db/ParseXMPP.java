/*
 * The first loop moves through events until the presenceAccounts start tag, and the second loop
 * then runs a small state machine from that point to the end of the document. Each start tag that
 * is recognized sets isIn. Text events write their raw text into the matching field of the current
 * PresencePOJO, and each presence end tag appends that object to the result. If no
 * presenceAccounts tag is found, the first loop stops at END_DOCUMENT and an empty vector is
 * returned. Parse and I/O errors become RuntimeException, and the parser is closed on every path.
 */
package org.lansavel.db;

import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.Vector;

import org.lansavel.util.ApplicationContext;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads presence account settings from an XML resource, making one PresencePOJO per presence
 * element, and returns them in document order.
 */
public class ParseXMPP {
    /**
     * Records which element the parser last entered, so that a later text event knows which field
     * it fills.
     */
    private enum Tags {
                            // This Enumeration is used to maintain the Parser context.
        PRESENCE_ACCOUNTS,
        PRESENCE,
        DISPLY_NAME,
        SERVER,
        USERNAME,
        PASSWORD,
        PORT,
        TYPE,
        IS_SECURE,
        IS_ENABLE,
        IS_ALLOW_3G,
        IS_ALLOW_BG,
        IS_AUTO_LOGIN,
    }
    /**
     * Tag names are compared with equalsIgnoreCase, so "PORT" and "port" match the same element.
     */
    private static final String PRESENCE_ACCOUNTS="presenceAccounts";
    private static final String PRESENCE="presence";
    private static final String DISPLY_NAME="displyName";
    private static final String SERVER="server";
    private static final String USERNAME="username";
    private static final String PASSWORD="password";
    private static final String PORT="port";
    private static final String TYPE="type";
    private static final String IS_SECURE="isSecure";
    private static final String IS_ENABLE="isEnable";
    private static final String IS_ALLOW_3G="isAllow3G";
    private static final String IS_ALLOW_BG="isAllowBG";
    private static final String IS_AUTO_LOGIN="isAutoLogin";
    
    /**
     * id is an XML resource ID, resolved through the application context's resources.
     */
    public Vector<PresencePOJO> parse(int id) {
        XmlResourceParser parser = ApplicationContext.get().getResources().getXml(id);
        try {
            int eventType = parser.getEventType();
            // Skips everything before the accounts element; the loop breaks with eventType still
            // holding that START_TAG event.
            while ((eventType != XmlPullParser.END_DOCUMENT)) {
                if ((eventType == XmlPullParser.START_TAG)) {
                    if (PRESENCE_ACCOUNTS.equalsIgnoreCase(parser.getName())) {
                        break;
                    }
                }
                eventType = parser.next();
            }
            Vector<PresencePOJO> presence = new Vector<PresencePOJO>();
		// This Vector Holds the Presence[s] in PRESENCE_ACCOUNTS
            Tags isIn = null; // Variable isIn holds the Status of the Context in which
            // Parser is in. That means Enumeration value of PRESENCE means
		// Parser is parsing a PRESENCE tag, DISPLY_NAME a DISPLY_NAME tag etc.
            PresencePOJO presenceBean = null;
            // Starts from the presenceAccounts start tag itself, which matches no branch below and
            // is passed over.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // Text events carry their content in getText; other events use getName, which can
                // be null, and equalsIgnoreCase(null) simply returns false.
                String tag = (eventType == XmlPullParser.TEXT) ? parser.getText() : parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Each presence start tag begins a fresh object, so fields never carry
                        // over from one account to the next.
                        if (PRESENCE.equalsIgnoreCase(tag)) {
                            presenceBean = new PresencePOJO();
                            isIn = Tags.PRESENCE;
                        } else if (DISPLY_NAME.equalsIgnoreCase(tag)) {
                            isIn = Tags.DISPLY_NAME;
                        } else if (IS_ALLOW_3G.equalsIgnoreCase(tag)) {
                            isIn = Tags.IS_ALLOW_3G;
                        } else if (IS_ALLOW_BG.equalsIgnoreCase(tag)) {
                            isIn = Tags.IS_ALLOW_BG;
                        } 
                        else if (IS_AUTO_LOGIN.equalsIgnoreCase(tag)) {
                            isIn = Tags.IS_AUTO_LOGIN;
                        }else if (IS_ENABLE.equalsIgnoreCase(tag)) {
                            isIn = Tags.IS_ENABLE;
                        } else if (IS_SECURE.equalsIgnoreCase(tag)) {
                            isIn = Tags.IS_SECURE;
                        } else if (PASSWORD.equalsIgnoreCase(tag)) {
                            isIn = Tags.PASSWORD;
                        } else if (PORT.equalsIgnoreCase(tag)) {
                            isIn = Tags.PORT;
                        } else if (SERVER.equalsIgnoreCase(tag)) {
                            isIn = Tags.SERVER;
                        } else if (TYPE.equalsIgnoreCase(tag)) {
                            isIn = Tags.TYPE;
                        } else if (USERNAME.equalsIgnoreCase(tag)) {
                            isIn = Tags.USERNAME;
                        } 
                        
                        break;
                    // The object is added only when its presence element closes; fields that never
                    // appeared in the element stay null.
                    case XmlPullParser.END_TAG:
                        if (PRESENCE.equalsIgnoreCase(tag)) {
                            presence.add(presenceBean);
                        }
                        break;
                    // isIn is not cleared on end tags, so it keeps the last recognized element
                    // until another one starts. Unrecognized start tags leave it unchanged, and
                    // while it is null, text is ignored.
                    case XmlPullParser.TEXT:
                        if (isIn == Tags.DISPLY_NAME) {
                            presenceBean.displyName = tag;
                        } else if (isIn == Tags.IS_ALLOW_3G) {
                            presenceBean.isAllow3G = tag;
                        } else if (isIn == Tags.IS_ALLOW_BG) {
                            presenceBean.isAllowBG = tag;
                        }else if (isIn == Tags.IS_AUTO_LOGIN) {
                            presenceBean.isAutoLogin= tag;
                        }else if (isIn == Tags.IS_ENABLE) {
                            presenceBean.isEnable = tag;
                        } else if (isIn == Tags.IS_SECURE) {
                            presenceBean.isSecure = tag;
                        } else if (isIn == Tags.PASSWORD) {
                            presenceBean.password = tag;
                        } else if (isIn == Tags.PORT) {
                            // The value is stored unconverted, so port text "123" stays the String
                            // "123".
                            presenceBean.port = tag;
                        } else if (isIn == Tags.SERVER) {
                            presenceBean.server = tag;
                        } else if (isIn == Tags.TYPE) {
                            presenceBean.type = tag;
                        } else if (isIn == Tags.USERNAME) {
                            presenceBean.username = tag;
                        } 
                        break;
                }
                eventType = parser.next();
            }
            return presence;
        }
        catch (XmlPullParserException _e) {
            // Both exception types print their stack trace and are rethrown as the same unchecked
            // RuntimeException, so callers need not catch checked exceptions.
            _e.printStackTrace();
            throw new RuntimeException("Cannot parse XML");
        }
        catch (IOException _e) {
            _e.printStackTrace();
            throw new RuntimeException("Cannot parse XML");
        }
        finally {
            // Runs after the return and after either rethrow, so the resource parser is closed on
            // both normal and error paths.
            parser.close();
        }
    }

}
