package org.lansavel.db;

/**
 * Holds the in-home and out-of-home diversion modes; both start at 7.
 */
public class AutoDiversionMode {

    
    private int inHomeLocation;
    private int outOfHomeLocation;
    
    public AutoDiversionMode() {
        inHomeLocation = 7;
        outOfHomeLocation = 7;
    }
    
    // Modes 1, 4 and 7 are all stored as 7; unknown modes leave the value unchanged.
    public void setInMode(int inMode) {
        switch (inMode) {
        case 1  :
        case 4  :
        case 7  :  inHomeLocation = 7; break;
        case 2  :  inHomeLocation = inMode; break;
        case 3  :  inHomeLocation = inMode; break;
        case 9  :  inHomeLocation = inMode; break;
        case 10 :  inHomeLocation = inMode; break;
        default : break;
        }
    }
    
    /**
     * Accepts only 1, 2, 3, 4 and 7; unlike setInMode, 9 and 10 are ignored here, though the
     * String overload can set them.
     */
    public void setOutMode(int outMode) {
        switch (outMode) {
        case 1  :
        case 4  :
        case 7  :  outOfHomeLocation = 7; break;
        case 2  :  outOfHomeLocation = outMode; break;
        case 3  :  outOfHomeLocation = outMode; break;
        default: break;
        }
    }

    /**
     * Names match case-insensitively. Any other name resets the mode to 7, unlike the int
     * overload, which keeps the old value. A null name throws NullPointerException.
     */
    public void setOutMode(String outMode) {
        if (outMode.equalsIgnoreCase("Callback")) {
            outOfHomeLocation = 2;
        } else if (outMode.equalsIgnoreCase("Callthrough")) {
            outOfHomeLocation = 3;
        } else if (outMode.equalsIgnoreCase("HttpCB")) {
            outOfHomeLocation = 9;
        } else if (outMode.equalsIgnoreCase("HttpCT")) {
            outOfHomeLocation = 10;
        } else {
            outOfHomeLocation = 7;
        }
    }
    
    /**
     * @return the inHomeLocation
     */
    public int getInHomeLocationMode() {
        return inHomeLocation;
    }
    
    /**
     * @return the outOfHomeLocation
     */
    public int getOutOfHomeLocation() {
        return outOfHomeLocation;
    }

}
