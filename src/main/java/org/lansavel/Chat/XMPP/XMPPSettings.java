/*
 * Holds the settings for an XMPP account and moves them between three carriers: Intent extras,
 * SharedPreferences and a Parcel. Each carrier has a private constructor that reads it and a
 * public method that writes it. The two static getSettings factories return null unless the
 * carrier has an "xmppPort" entry, which acts as the marker that settings were stored. The readers
 * fall back to port 5222, presence available and true for both booleans when a value is missing or
 * cannot be parsed. getBareJid builds a user@server JID from username and host, and
 * getJidWithResource and getUser build on it.
 */
package org.lansavel.Chat.XMPP;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smack.util.StringUtils;

public class XMPPSettings implements Parcelable
{
    public  static final String                 RESOURCE_IDENTIFIER = "mmx.andr.";
    /**
     * Parcelable needs this creator; it hands each Parcel to the private Parcel constructor, which
     * reads fields in writeToParcel order.
     */
    public static final Parcelable.Creator<XMPPSettings> CREATOR = new Parcelable.Creator<XMPPSettings>() {
        @Override
        public XMPPSettings          createFromParcel    (Parcel in) {
            return new XMPPSettings(in);
        }

        @Override
        public XMPPSettings[]        newArray            (int size) {
            return new XMPPSettings[size];
        }
    };
	public  String						 activationKey;
    public  String                       xmppUsername;
    public  String                       xmppPassword;
    public  String                       xmppHost;
    /**
     * 5222 is also the fallback port in the Intent and SharedPreferences readers.
     */
    public  int                          xmppPort        = 5222;
    public  String                       mobile;
    public  String                       xmppStatus;
    /**
     * Every carrier stores the presence by enum name, and each reader turns it back with valueOf.
     */
    public  XMPPPresenceMode             xmppPresence    = XMPPPresenceMode.available;
    public  boolean                      xmppAutoLogin   = true;
    public  boolean                      xmppOnlineInBackground = true;
    
    /**
     * Leaves every String null and keeps the field defaults above.
     */
    public XMPPSettings                  ()                                  {
    }
    /**
     * Keys must match those written by putExtras; an absent string extra reads as null, and absent
     * port or booleans take the defaults given here.
     */
    private XMPPSettings                 (Intent intent)                            {
		activationKey	= intent.getStringExtra         ("activationKey");
        xmppUsername    = intent.getStringExtra         ("xmppUsername");
        xmppPassword    = intent.getStringExtra         ("xmppPassword");
        xmppHost        = intent.getStringExtra         ("xmppHost");
        xmppStatus      = intent.getStringExtra         ("xmppStatus");
        mobile      = intent.getStringExtra         ("mobile");
        xmppPort        = intent.getIntExtra            ("xmppPort", 5222);
        xmppAutoLogin	= intent.getBooleanExtra        ("xmppAutoLogin", true);
        xmppOnlineInBackground = intent.getBooleanExtra ("xmppOnlineInBackground", true);
        try {
            // A missing extra passes null, so valueOf throws NullPointerException; an unknown name
            // throws IllegalArgumentException; both fall back to available.
            xmppPresence    = XMPPPresenceMode.valueOf(intent.getStringExtra("xmppPresence"));
        }
        catch (Exception ex) {
            xmppPresence    = XMPPPresenceMode.available;
        }
    }
    private XMPPSettings                 (SharedPreferences prefs)                 {
		activationKey	= prefs.getString          ("activationKey", null);
        xmppUsername    = prefs.getString           ("xmppUsername", null);
        xmppPassword    = prefs.getString           ("xmppPassword", null);
        xmppHost        = prefs.getString           ("xmppHost", null);
        xmppStatus      = prefs.getString           ("xmppStatus", null);
        mobile      = prefs.getString           ("mobile", null);
        try {
            // The port is stored as a String, so it is parsed here; a missing key gives null and a
            // value like "abc" fails to parse, and both cases end at 5222.
            xmppPort        = Integer.parseInt(prefs.getString("xmppPort", null), 10);
        }
        catch (Exception ex) {
            xmppPort = 5222;
        }
        xmppAutoLogin   = prefs.getBoolean          ("xmppAutoLogin", true);
        xmppOnlineInBackground = prefs.getBoolean   ("xmppOnlineInBackground", true);
        try {
            xmppPresence    = XMPPPresenceMode.valueOf(prefs.getString("xmppPresence", null));
        }
        catch (Exception ex) {
            xmppPresence    = XMPPPresenceMode.available;
        }
    }
    /**
     * Reads must follow the exact order of writeToParcel, or every later field is misread; each
     * boolean comes back as a byte, with any nonzero value meaning true.
     */
    private XMPPSettings                 (Parcel in)                            {
		activationKey	= in.readString             ();
        xmppUsername    = in.readString             ();
        xmppPassword    = in.readString             ();
        xmppHost        = in.readString             ();
        xmppStatus      = in.readString             ();
        mobile      = in.readString             ();
        xmppPort        = in.readInt                ();
        xmppAutoLogin   = in.readByte()         != 0;
        xmppOnlineInBackground = in.readByte()  != 0;
        try {
            xmppPresence= XMPPPresenceMode.valueOf(in.readString());
        }
        catch (Exception ex) {
            xmppPresence    = XMPPPresenceMode.available;
        }
    }
    
    /**
     * Writes the presence as its enum name so the Intent constructor can parse it back; the same
     * Intent is returned so calls can be chained.
     */
    public  Intent                       putExtras           (Intent intent) {
		intent.putExtra("activationKey", activationKey);
        intent.putExtra("xmppUsername", xmppUsername);
        intent.putExtra("xmppPassword", xmppPassword);
        intent.putExtra("xmppHost", xmppHost);
        intent.putExtra("xmppStatus", xmppStatus);
        intent.putExtra("mobile", mobile);
        intent.putExtra("xmppPort", xmppPort);
        intent.putExtra("xmppAutoLogin", xmppAutoLogin);
        intent.putExtra("xmppOnlineInBackground", xmppOnlineInBackground);
        intent.putExtra("xmppPresence", xmppPresence.name());
        return intent;
    }

    /**
     * An Intent that has other setting extras but no "xmppPort" still yields null.
     */
    public  static  XMPPSettings getSettings        (Intent intent) {
        return
            (intent != null)
            ?
                (intent.hasExtra("xmppPort"))
                ?
                new XMPPSettings(intent)
                :
                null
            :
            null;
    }

    @Override
    public  int          describeContents    () {
        return 0;
    }
    @Override
    public  void         writeToParcel       (Parcel dest, int flags) {
		dest.writeString            (activationKey);
        dest.writeString            (xmppUsername);
        dest.writeString            (xmppPassword);
        dest.writeString            (xmppHost);
        dest.writeString            (xmppStatus);
        dest.writeString            (mobile);
        dest.writeInt               (xmppPort);
        dest.writeByte              ((byte)(xmppAutoLogin ? 1 : 0));
        dest.writeByte              ((byte)(xmppOnlineInBackground ? 1 : 0));
        dest.writeString            (xmppPresence.name());
    }
    
    /**
     * The port is saved as a String, which is why the SharedPreferences constructor parses it;
     * commit writes synchronously and its result is not checked.
     */
    public  void         writeToSharedPreferences(SharedPreferences prefs) {
        prefs
            .edit()
				.putString          ("activationKey", activationKey)
                .putString          ("xmppUsername", xmppUsername)
                .putString          ("xmppPassword", xmppPassword)
                .putString          ("xmppHost", xmppHost)
                .putString          ("xmppStatus", xmppStatus)
                .putString          ("mobile", mobile)
                .putString          ("xmppPort", Integer.toString(xmppPort))
                .putBoolean         ("xmppAutoLogin", xmppAutoLogin)
                .putBoolean         ("xmppOnlineInBackground", xmppOnlineInBackground)
                .putString          ("xmppPresence", xmppPresence.name())
            .commit();
    }
    /**
     * As with the Intent factory, a missing "xmppPort" key yields null even if other keys exist.
     */
    public  static  XMPPSettings getSettings        (SharedPreferences prefs) {
        return
            (prefs != null)
            ?
                (prefs.contains("xmppPort"))
                ?
                new XMPPSettings(prefs)
                :
                null
            :
            null;
    }
    
    public  String           getBareJid          () {
        boolean gtalk = (xmppHost != null) && (xmppHost.equalsIgnoreCase("talk.google.com"));
        String name = StringUtils.parseName(xmppUsername);
        String server = ChatUtils.isNullOrEmpty(name) ? "" : StringUtils.parseServer(xmppUsername);
        name = ChatUtils.isNullOrEmpty(name) ? xmppUsername : name;
        server = (server == "") ? (gtalk ? "gmail.com" : xmppHost) : server;
        return
            (ChatUtils.isNullOrEmpty(name) || ChatUtils.isNullOrEmpty(server))
            ? null
            : String.format("%s@%s", name, server);
    }
    /**
     * Adds the fixed resource to the bare JID, or returns null when no bare JID can be built.
     */
    public  String           getJidWithResource  () {
        return getJid(RESOURCE_IDENTIFIER);
    }
    private String           getJid              (String resource) {
        String jid = getBareJid();
        // With no bare JID, or an empty resource, this returns the bare value unchanged instead of
        // adding a slash.
        return (jid == null) || ChatUtils.isNullOrEmpty(resource) ? jid : String.format("%s/%s", jid, resource);
    }

    public String getUser() {
        String user = getBareJid();
        String server = StringUtils.parseServer(user);
        if (user != null && server.equalsIgnoreCase(xmppHost))
            user = StringUtils.parseName(user);
        return user;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{activationKey:").append(activationKey);
        sb.append(", xmppUsername:").append(xmppUsername);
        sb.append(", xmppPassword:").append(xmppPassword);
        sb.append(", xmppHost:").append(xmppHost);
        sb.append(", xmppPort:").append(xmppPort);
        sb.append(", mobile:").append(mobile);
        sb.append(", xmppPresence:").append(xmppPresence.name());
        sb.append(", xmppStatus:").append(xmppStatus);
        sb.append(", xmppAutoLogin:").append(xmppAutoLogin);
        sb.append(", xmppOnlineInBackground:").append(xmppOnlineInBackground);
        sb.append('}');
        return sb.toString();
    }
}
