/*
 * Binds the hooks of CallForwardBase to the always-forward status and number held in
 * ParserPBXSettings. It also supplies the title string, the layout, and the modify-request mask
 * for this type of forwarding.
 */
package org.lansavel.menu;

import android.os.Bundle;

import org.lansavel.broadsoft.BSRequestBuilder;
import org.ixmera.gen_i.R;

public class CallForwardAlways extends CallForwardBase {

    public CallForwardAlways() {
        super(R.string.callForwardAlways);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void updateStatus(boolean active) {
        resParser.setMCfaActive(active);
    }

    protected void updateNumber(String text) {
        resParser.setMCfaPhoneNumber(text);
    }

    protected boolean isCFActive() {
        return resParser.isMCfaActive();
    }
    
    protected String getCFPhoneNumber() {
        return resParser.getMCfaPhoneNumber();
    }

    @Override
    protected int getMask() {
        // This is the mask value that selects the always-forward modify request when syncing.
        return BSRequestBuilder.USER_CALL_FORWARDING_ALWAYS_MODIFY_REQUEST;
    }

    @Override
    protected int getLayout() {
        return R.layout.call_forward_type;
    }
}
