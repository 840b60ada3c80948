/*
 * Collects personal phone list entries one at a time: an entry start tag opens a new Entry, the
 * entryName and phoneNumber texts fill it, and the entry end tag tidies the values, appends the
 * entry to the list and notifies the listener. The listener is called once per entry with this
 * parser, so it can read getCurElement for the entry just finished or getElements for all entries
 * so far.
 */
package org.lansavel.broadsoft.parser;

import java.util.ArrayList;
import java.util.List;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.util.MmxLog;

public class UserPersonalPhoneListListParser extends CommandParser
{
   private static final String ENTRY_NAME = "entryName";
   private static final String PHONE_NUMBER = "phoneNumber";
   static final String ENTRY = "entry";
   
   private final List<Entry> mElements = new ArrayList<Entry>();
   /**
    * Null until the first entry start tag; text and endTag write into it, so entry content must
    * follow an entry start tag.
    */
   private Entry mCurElement;
   
   // C'tor
   public UserPersonalPhoneListListParser(){}
   
   // Parser overrides

   @Override
   public boolean startTag(String name)
   {
      boolean processed = false;
      if(ENTRY.equals(name))
      {
         mCurElement = new Entry();
         processed = true;
      }
      return processed;
   }

   @Override
   public boolean endTag(String name)
   {
      boolean processed = false;
      if(ENTRY.equals(name))
      {
         mCurElement.mEntryName = BSUtils.initAndTrim(mCurElement.mEntryName);
         mCurElement.mPhoneNumber = BSUtils.initAndTrim(mCurElement.mPhoneNumber);
         mElements.add(mCurElement);
         try
         {
            // Called after the entry is already in mElements, and a listener must be set before
            // entries are parsed. An interrupt is logged and rethrown as a RuntimeException.
            mListener.onCommand(ENTRY, this);
            processed = true;
         }
         catch(InterruptedException e) 
         {
            MmxLog.w(e, "UserPersonalPhoneListListParser: endTag");
            throw new RuntimeException(e);
         }
      }
      return processed;
   }

   @Override
   public boolean text(String name, String text)
   {
      boolean processed = false;
      if(ENTRY_NAME.equals(name))
      {
         mCurElement.mEntryName = text;
         processed = true;
      }
      else if(PHONE_NUMBER.equals(name))
      {
         mCurElement.mPhoneNumber = text;
         processed = true;
      }
      return processed;
   }
   
   // Getters
   
   public List<Entry> getElements()
   {
      return mElements;
   }
   
   public Entry getCurElement()
   {
      return mCurElement;
   }
   
   public static class Entry
   {
      private String mEntryName;
      private String mPhoneNumber;
      
      // Getters
      
      public String getEntryName()
      {
         return mEntryName;
      }
      
      public String getPhoneNumber()
      {
         return mPhoneNumber;
      }
      
      @Override
      public String toString()
      {
         return "Element [mName=" + mEntryName + ", mNumber=" + mPhoneNumber + "]";
      }
   }
}
