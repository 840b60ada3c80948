/*
 * Turns a phone directory table into Element objects. Column headings come first, and each known
 * heading records its position; each row then fills a per-row array with column texts by position,
 * and the row end tag copies the values at the recorded positions into a new Element, appends it
 * and notifies the listener. Headings and data columns share one counter, mCtr, which the headings
 * advance and each row resets to zero. The listener gets this parser after each row and can read
 * getCurElement or getElements.
 */
package org.lansavel.broadsoft.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lansavel.broadsoft.BSUtils;
import org.lansavel.util.MmxLog;

public class UserPhoneDirectoryListParser extends CommandParser
{
    private static final boolean LOCAL_LOGD = true;
    
    // Column names
    private static final String USER_ID = "User Id";
    private static final String TITLE = "Title";
    private static final String LAST_NAME = "Last Name";
    private static final String FIRST_NAME = "First Name";
    private static final String DEPARTMENT = "Department";
    private static final String EMAIL_ADDRESS = "Email Address";
    private static final String MOBILE = "Mobile";
    private static final String EXTENSION = "Extension";
    private static final String NUMBER = "Number";
    private static final String NAME = "Name";
    
    // XML tags names
    static final String ROW = "row";
    private static final String COL_HEADING = "colHeading";
    private static final String COL = "col";
        
    /**
     * Created at each row start and filled at the row end; it is the element the listener reads
     * through getCurElement.
     */
    private Element mCurElement;
    private final List<Element> mElements = new ArrayList<Element>();
    
    // Column counter and per-row column values, indexed by heading position
    private int mCtr;
    /**
     * Holds at most ten columns per row; a column at position 10 or higher is dropped when stored
     * and reads back as null.
     */
    private final String[] mFastReferenceArray = new String[10];
    /**
     * Each holds the heading position of its column, or -1 while that heading has not been seen,
     * in which case columnValue returns null for it. A heading that appears twice keeps its later
     * position.
     */
    private int mName = -1
              , mNumber = -1
              , mExtension = -1
              , mMobile = -1
              , mEmailAddress = -1
              , mDepartment = -1
              , mFirstName = -1
              , mLastName = -1
              , mUserId = -1
              , mTitle = -1;
    
    // C'tor
    public UserPhoneDirectoryListParser(){}

    // Parser overrides
    
    @Override
    public boolean startTag(String name)
    {
        boolean processed = false;
        if(ROW.equals(name))
        {
            // Resetting to zero lines the first data column up with heading position 0, and
            // clearing the array keeps a column that gets no text from showing the previous row's
            // value.
            mCtr = 0;
            Arrays.fill(mFastReferenceArray, null);
            mCurElement = new Element();
            processed = true;
        }
        return processed;
    }

    @Override
    public boolean endTag(String name)
    {
        boolean processed = false;
        if(ROW.equals(name))
        {
            // Each field is read by its heading position and then passed through
            // BSUtils.initAndTrim. Example: headings Name, Number, Extension and a row with
            // columns A, 100, 12 give mName 0, mNumber 1 and mExtension 2, so the element gets
            // name A, number 100 and extension 12. Fields whose heading never came, such as
            // mobile, get columnValue(-1), that is null, before initAndTrim.
            mCurElement.mDepartment = columnValue(mDepartment);
            mCurElement.mDepartment = BSUtils.initAndTrim(mCurElement.mDepartment);
            mCurElement.mEmailAddress = columnValue(mEmailAddress);
            mCurElement.mEmailAddress = BSUtils.initAndTrim(mCurElement.mEmailAddress);
            mCurElement.mExtension = columnValue(mExtension);
            mCurElement.mExtension = BSUtils.initAndTrim(mCurElement.mExtension);
            mCurElement.mFirstName = columnValue(mFirstName);
            mCurElement.mFirstName = BSUtils.initAndTrim(mCurElement.mFirstName);
            mCurElement.mLastName = columnValue(mLastName);
            mCurElement.mLastName = BSUtils.initAndTrim(mCurElement.mLastName);
            mCurElement.mMobile = columnValue(mMobile);
            mCurElement.mMobile = BSUtils.initAndTrim(mCurElement.mMobile);
            mCurElement.mName = columnValue(mName);
            mCurElement.mName = BSUtils.initAndTrim(mCurElement.mName);
            mCurElement.mNumber = columnValue(mNumber);
            mCurElement.mNumber = BSUtils.initAndTrim(mCurElement.mNumber);
            mCurElement.mTitle = columnValue(mTitle);
            mCurElement.mTitle = BSUtils.initAndTrim(mCurElement.mTitle);
            mCurElement.mUserId = columnValue(mUserId);
            mCurElement.mUserId = BSUtils.initAndTrim(mCurElement.mUserId);
            // The element is appended before the listener call, so getElements already includes it
            // when the listener runs. A listener must be set, and an interrupt is logged and
            // rethrown unchecked.
            mElements.add(mCurElement);
            try
            {
                mListener.onCommand(ROW, this);
                processed = true;
            }
            catch(InterruptedException e) 
            {
                MmxLog.w(e, "UserPhoneDirectoryListParser: endTag");
                throw new RuntimeException(e);
            }
        }
        else if(COL.equals(name))
        {
            // Moving to the next position happens at the column end, after the column's text was
            // stored at the current position.
            mCtr++;
            processed = true;
        }
        return processed;
    }

    @Override
    public boolean text(String name, String text)
    {
        boolean processed = false;
        // Headings share the counter with data columns: "Name", "Number", "Extension" give
        // positions 0, 1 and 2. An unrecognised heading is claimed and takes a position.
        if(COL_HEADING.equals(name))
        {
            if(NAME.equals(text))
            {
                mName = mCtr++;
            }
            else if(NUMBER.equals(text))
            {
                mNumber = mCtr++;
            }
            else if(EXTENSION.equals(text))
            {
                mExtension = mCtr++;
            }
            else if(MOBILE.equals(text))
            {
                mMobile = mCtr++;
            }
            else if(EMAIL_ADDRESS.equals(text))
            {
                mEmailAddress = mCtr++;
            }
            else if(DEPARTMENT.equals(text))
            {
                mDepartment = mCtr++;
            }
            else if(FIRST_NAME.equals(text))
            {
                mFirstName = mCtr++;
            }
            else if(LAST_NAME.equals(text))
            {
                mLastName = mCtr++;
            }
            else if(USER_ID.equals(text))
            {
                mUserId = mCtr++;
            }
            else if(TITLE.equals(text))
            {
                mTitle = mCtr++;
            }
            else
            {
                mCtr++;
            }
            processed = true;
        }
        else if(COL.equals(name))
        {
            // Stores the text at the current column position; positions outside the array are
            // claimed but not stored.
            if(mCtr >= 0 && mCtr < mFastReferenceArray.length)
                mFastReferenceArray[mCtr] = text;
            processed = true;
        }
        return processed;
    }

    private String columnValue(int index)
    {
        // Maps an unseen heading (-1) or a position past the array to null, so a missing column
        // never throws.
        if(index < 0 || index >= mFastReferenceArray.length)
            return null;
        return mFastReferenceArray[index];
    }
    
    // Getters
    
    public List<Element> getElements()
    {
        return mElements;
    }
    
    public Element getCurElement()
    {
        return mCurElement;
    }
    
    /**
     * One directory row; its fields are set by the outer parser at the row end.
     */
    public static class Element
    {
        private String mName;
        private String mNumber;
        private String mExtension;
        private String mMobile;
        private String mEmailAddress;
        private String mDepartment;
        private String mFirstName;
        private String mLastName;
        private String mUserId;
        private String mTitle;
        
        // Getters
        
        public String getName()
        {
            return mName;
        }

        public String getNumber()
        {
            return mNumber;
        }
        
        public String getExtension()
        {
            return mExtension;
        }

        public String getMobile()
        {
            return mMobile;
        }

        public String getEmailAddress()
        {
            return mEmailAddress;
        }
        
        public String getDepartment()
        {
            return mDepartment;
        }

        public String getFirstName()
        {
            return mFirstName;
        }

        public String getLastName()
        {
            return mLastName;
        }

        public String getUserId()
        {
            return mUserId;
        }

        public String getTitle()
        {
            return mTitle;
        }

        @Override
        public String toString()
        {
            return "Element [mName=" + mName + ", mNumber=" + mNumber + ", mExtension=" + mExtension + ", mMobile="
                + mMobile + ", mEmailAddress=" + mEmailAddress + ", mDepartment=" + mDepartment + ", mFirstName="
                + mFirstName + ", mLastName=" + mLastName + ", mUserId=" + mUserId + ", mTitle=" + mTitle + "]";
        }
    }
}
