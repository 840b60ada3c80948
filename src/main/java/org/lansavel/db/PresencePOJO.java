/*
 * Plain holder for one presence account, with every setting, including port and flags, kept as the
 * raw text read from XML.
 */
package org.lansavel.db;

public class PresencePOJO {

    public String displyName;
    public String server;
    public String username;
    public String password;
    public String port;
    public String type;
    public String isSecure;
    public String isEnable;
    public String isAllow3G;
    public String isAllowBG;
    public String isAutoLogin;
    
}
