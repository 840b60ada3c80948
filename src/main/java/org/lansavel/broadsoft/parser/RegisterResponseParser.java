/*
 * Pulls the user identifier out of a register response and passes it to the listener, whether it
 * arrives as the text of a user element or as its userUid attribute.
 */
package org.lansavel.broadsoft.parser;

public class RegisterResponseParser extends CommandFailureParser
{
    private static final String USER = "user";
    private static final String USER_UID = "userUid";

    @Override
    public boolean text(String name, String text)
    {
        boolean processed = false;
        if(USER.equals(name))
        {
            if(mListener != null)
                mListener.onUserUidReceived(text);
            processed = true;
        }
        return processed;
    }

    @Override
    public boolean startTag(String name)
    {
        boolean processed = super.startTag(name);
        // Attributes are scanned only when the parent did not claim the tag; the loop stops at the
        // first userUid, and processed stays as the parent left it, which is false in this branch.
        if(!processed && USER.equals(name))
        {
            for(int j = 0, count = mParser.getAttributeCount();
                    j < count; j++)
            {
                String attrName = mParser.getAttributeName(j);
                if(USER_UID.equals(attrName))
                {
                    if(mListener != null)
                        mListener.onUserUidReceived(mParser.getAttributeValue(j));
                    break;
                }
            }
        }
        return processed;
    }
}
