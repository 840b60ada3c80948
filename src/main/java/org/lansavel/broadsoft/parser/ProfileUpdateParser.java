/*
 * Reads a profile update on top of the attendant console parsing: each text and start-tag callback
 * goes to the parent first, and is then checked for the do-not-disturb element and the
 * initial-update tag. Only those two values are set by the code here. Callers read the results
 * through the getters once parsing is done.
 */
package org.lansavel.broadsoft.parser;

public class ProfileUpdateParser extends AttendantConsoleParser
{
   private static final String INITIAL_UPDATE = "initialUpdate";
   private static final String DND = "dnd";
   private static final String ON = "On";
   
   private String mMobile;
   private String mFirstName;
   private boolean mInitialUpdate;
   private String mPhone;
   private String mExtension;
   private String mLastName;
   private String mPager;
   private String mDepartment;
   private String mTitle;
   private String mEmail;
   private String mLocationCode;
   private String mCountryCode;
   private String mNationalPrefix;
   private boolean mDnd;
   
   // Voice Messaging
   private boolean mVoiceMessaging;
   private boolean mVoiceMessagingGroup;
   private boolean mThirdPartyVoiceMessaging;
   private boolean mThirdPartyVMGroup;
   
   public ProfileUpdateParser(){}

   public boolean text(String name, String text)
   {
      // The parent sees every element first and this method only adds the dnd case, so processed
      // is true if either side claimed the element.
      boolean processed = super.text(name, text);
      if(DND.equals(name))
      {
         // The dnd text becomes a flag through parseDnd, so "On" or "on" gives true.
         this.mDnd = parseDnd(text);
         processed = true;
      }
      return processed;
   }

   public boolean startTag(String name)
   {
      boolean processed = super.startTag(name);
      // The initialUpdate tag carries no text, so seeing its start is enough; nothing here clears
      // the flag, so once set it stays true for the life of this parser.
      if(INITIAL_UPDATE.equals(name))
      {
         processed = true;
         this.mInitialUpdate = true;
      }
      return processed;
   }
   
   /**
    * Compares case-insensitively with "On": "ON" and "on" give true, while "Off", an empty string
    * or null give false.
    */
   public boolean parseDnd(String dnd) 
   {
      return ON.equalsIgnoreCase(dnd);
   }
   
   // Getters

   /** Returns {@code true} if Do not disturb is enabled, {@code false} if disabled */
   public boolean isDnd()
   {
      return mDnd;
   }

   /**
    * Returns {@code true} if an initial update tag was received
    */
   public boolean isInitialUpdate()
   {
      return mInitialUpdate;
   }
   
   public String getFirstName()
   {
      return mFirstName;
   }
   
   public String getLastName()
   {
      return mLastName;
   }

   public String getPhone()
   {
      return mPhone;
   }

   public String getExtension()
   {
      return mExtension;
   }

   public String getLocationCode()
   {
      return mLocationCode;
   }

   public String getCountryCode()
   {
      return mCountryCode;
   }

   public String getNationalPrefix()
   {
      return mNationalPrefix;
   }
   
   public String getEmail()
   {
      return mEmail;
   }

   public String getMobile()
   {
      return mMobile;
   }

   public String getPager()
   {
      return mPager;
   }

   public String getDepartment()
   {
      return mDepartment;
   }

   public String getTitle()
   {
      return mTitle;
   }

   public boolean isVoiceMessaging()
   {
      return mVoiceMessaging;
   }

   public boolean isVoiceMessagingGroup()
   {
      return mVoiceMessagingGroup;
   }

   public boolean isThirdPartyVoiceMessaging()
   {
      return mThirdPartyVoiceMessaging;
   }

   public boolean isThirdPartyVMGroup()
   {
      return mThirdPartyVMGroup;
   }
}
