/*
 * Default VoIP policy that Caller installs: VoIP is allowed and the override is always on.
 */
package org.lansavel.phoneListener;

public class DefaultVoIPCustomizable implements IVoIPCustomizable {

    @Override
    public boolean useVoIP() {
        return true;
    }

    @Override
    public boolean isVoIPOverride() {
        return true;
    }

}
