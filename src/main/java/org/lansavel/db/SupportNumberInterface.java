/*
 * Declares three distinct integer codes, 1 to 3, shared by implementing classes.
 */
package org.lansavel.db;

public interface SupportNumberInterface {
    
    public static final int ACCESS_NUMBER = 1;
    public static final int SUPPORT_NUMBER_SUB_ELEMENT = 2;
    public static final int GENERAL_ELEMENT = 3;
    
}
