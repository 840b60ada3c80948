/*
 * Holds one prefix rule as three strings: the prefix to catch, its replacement and text to append.
 * The class only stores these values and applies no rule itself.
 */
package org.lansavel.db;

public class CatchPrefixElm {
    private String prefix;
    private String replaceWith;
    private String append;
    
    public CatchPrefixElm() {
        // All three default to empty strings, so the getters return null only if a setter or the
        // three-argument constructor stores null.
        prefix = "";
        replaceWith = "";
        append = "";
    }
    
    public CatchPrefixElm(String prefix, String replaceWith, String append) {
        this.prefix = prefix;
        this.replaceWith = replaceWith;
        this.append = append;
    }
    
    public void setCatchPrefix(String prefix) {
        this.prefix = prefix;  
    }
    
    public void setReplaceWith(String replaceWith) {
      this.replaceWith = replaceWith;
    }
    
    public void setAppend(String append) {
        this.append = append; 
    }
    
    /**
     * Sets all three values together and always returns ERR_SUCCESS, whatever the input.
     */
    public int setCatchPrefixValues(String prefix, String replaceWith, String append) {
        this.prefix = prefix;
        this.replaceWith = replaceWith;
        this.append = append;
        return ErrorCodesInterface.ERR_SUCCESS;
    }
    
    /**
     * Writes the same field as setCatchPrefix, so the two setters have the same effect.
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
    
    /**
     * @return the catchPrefix
     */
    public String getCatchPrefix() {
        return prefix;
    }

    /**
     * @return the replaceWith
     */
    public String getReplaceWith() {
        return replaceWith;
    }
   
    /**
     * @return the append
     */ 
    public String getAppend() {
        return append;
    }
}
