/*
 * Holds the diversion mode for the in-home and out-of-home locations, both starting disabled. The
 * in-home setter keeps callback, call-through and both HTTP modes. The out-of-home int setter
 * keeps only callback and call-through. In both, auto and dial-around collapse to disabled.
 */
package org.lansavel.db;

public class AutoDiversionMode {

    
    private int inHomeLocation;
    private int outOfHomeLocation;
    
    public AutoDiversionMode() {
        inHomeLocation = DiversionModeConst.DIVERSION_MODE_DISABLED;
        outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_DISABLED;
    }
    
    // Modes 1, 4 and 7 are all stored as 7; unknown modes leave the value unchanged.
    public void setInMode(int inMode) {
        switch (inMode) {
        case DiversionModeConst.DIVERSION_MODE_AUTO :
        case DiversionModeConst.DIVERSION_MODE_DIALAROUND :
        case DiversionModeConst.DIVERSION_MODE_DISABLED :  inHomeLocation = DiversionModeConst.DIVERSION_MODE_DISABLED; break;
        case DiversionModeConst.DIVERSION_MODE_CALLBACK :  inHomeLocation = inMode; break;
        case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH :  inHomeLocation = inMode; break;
        case DiversionModeConst.DIVERSION_MODE_HTTP_CB :  inHomeLocation = inMode; break;
        case DiversionModeConst.DIVERSION_MODE_HTTP_CT :  inHomeLocation = inMode; break;
        default : break;
        }
    }
    
    /**
     * HTTP callback and HTTP call-through have no case here, so passing them leaves the
     * out-of-home mode unchanged, unlike the string overload.
     */
    public void setOutMode(int outMode) {
        switch (outMode) {
        case DiversionModeConst.DIVERSION_MODE_AUTO :
        case DiversionModeConst.DIVERSION_MODE_DIALAROUND :
        case DiversionModeConst.DIVERSION_MODE_DISABLED :  outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_DISABLED; break;
        case DiversionModeConst.DIVERSION_MODE_CALLBACK :  outOfHomeLocation = outMode; break;
        case DiversionModeConst.DIVERSION_MODE_CALLTHROUGH :  outOfHomeLocation = outMode; break;
        default: break;
        }
    }

    /**
     * Matches the names without regard to case and, unlike the int overload, turns any
     * unrecognized string into disabled; a null argument throws NullPointerException.
     */
    public void setOutMode(String outMode) {
        if (outMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_CALLBACK_STR)) {
            outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_CALLBACK;
        } else if (outMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_CALLTHROUGH_STR)) {
            outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_CALLTHROUGH;
        } else if (outMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_HTTP_CB_STR)) {
            outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_HTTP_CB;
        } else if (outMode.equalsIgnoreCase(DiversionModeConst.DIVERSION_MODE_HTTP_CT_STR)) {
            outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_HTTP_CT;
        } else {
            outOfHomeLocation = DiversionModeConst.DIVERSION_MODE_DISABLED;
        }
    }
    
    /**
     * @return the inHomeLocation
     */
    public int getInHomeLocationMode() {
        // Both getters return disabled until a setter stores another mode.
        return inHomeLocation;
    }
    
    /**
     * @return the outOfHomeLocation
     */
    public int getOutOfHomeLocation() {
        return outOfHomeLocation;
    }

}
