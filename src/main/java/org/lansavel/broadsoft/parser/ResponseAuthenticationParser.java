/*
 * Captures the nonce from an authentication response, keeps it for getNonce and forwards it to the
 * listener when one is set; no other text element is claimed.
 */
package org.lansavel.broadsoft.parser;

public class ResponseAuthenticationParser extends CommandParser
{
    private static final String NONCE = "nonce";
    private String mNonce;
    
    @Override
    public boolean text(String name, String text)
    {
        boolean processed = false;
        if(NONCE.equals(name))
        {
            mNonce = text;
            if(mListener != null)
                mListener.onNonceReceived(text);
            processed = true;
        }
        return processed;
    }
    
    public String getNonce()
    {
        return mNonce;
    }
}
