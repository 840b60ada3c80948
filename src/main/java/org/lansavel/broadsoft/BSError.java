/*
 * Carries an error code string, an optional description and an optional Parcelable payload between
 * Android components. The constructors chain so that each one adds one field to the previous one.
 * The Parcel round trip writes and reads the three fields in the same fixed order.
 * BSUtils.parseBSError fills the code and description from bracketed result text.
 */
package org.lansavel.broadsoft;

import android.os.Parcel;
import android.os.Parcelable;

public class BSError implements Parcelable {
    
    /**
     * Code strings meant to be stored in mError; this class never compares against them itself.
     */
    public static final String INVALID_LOGIN_ID = "Error 4007";
    
    public static final String INVALID_PASSWORD = "Error 4962";
    
    public static final String USER_IS_NOT_FOUND_ON_NETWORK_SERVER = "Error 5401";
    
    public static final String ACCOUNT_DISABLED = "Error 5202";
    
    public static final String TERMINATED = "TERMINATED";
    
    public static final String TIMEOUT = "TIMEOUT";
    
    public static final String IO = "IO";
    
    public static final String PARSING = "PARSING";
    
    public static final String UNKNOWN = "UNKNOWN";
    
    private String mError;
    
    private String mDescription;
    
    /**
     * Declared as Parcelable so writeToParcel can flatten it, but getExtra returns it as a plain
     * Object, so callers must cast.
     */
    private Parcelable mExtra;

    public BSError() {
    }
    
    public BSError(String error) {
        mError = error;
    }
    
    public BSError(String error, String description) {
        this(error);
        mDescription = description;
    }
    
    public BSError(String error, String description, Parcelable extra) {
        this(error, description);
        mExtra = extra;
    }

    public String getError() {
        return mError;
    }

    public void setError(String error) {
        mError = error;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public Object getExtra() {
        return mExtra;
    }

    public void setExtra(Parcelable extra) {
        mExtra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
	public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel (error, then description, then extra); swapping
        // any two would load values into the wrong fields.
        dest.writeString(mError);
        dest.writeString(mDescription);
        
        dest.writeParcelable(mExtra, 0);
    }

    public static final Parcelable.Creator<BSError> CREATOR = new Parcelable.Creator<BSError>() {
        @Override
        public BSError createFromParcel(Parcel in) {
            String error = in.readString();
            String description = in.readString();
            // Uses this class's loader to resolve the extra's concrete type; a null extra written
            // by writeParcelable reads back as null.
            Parcelable extra = in.readParcelable(BSError.class.getClassLoader());
            return new BSError(error, description, extra);
        }

        @Override
        public BSError[] newArray(int size) {
            return new BSError[size];
        }
    };
    
    @Override
    public String toString() {
        return "Error [mError=" + mError + ", mDescription=" + mDescription + ", mExtra=" + mExtra + "]";
    }
}
