package org.lansavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.Contacts.People;

import java.io.InputStream;

/**
 * Creates a temporary dummy contact in the android address book so we can dial
 * it
 * 
 */
public class DummyContactCreator {
    private Context mContext;
    private String mName;
    private String mPhoneNumberDTMFEncoded;
    private String mPhoneNumber;
    private String mPhoneNumberDTMF;
    private int mImageResource;
    private Uri mContactUri;

    /**
     * Initialize the creator with all the parameters for a contact
     * 
     * @param context a working context to the application
     * @param name the name of the contact to create
     * @param number the phone number for the contact
     * @param picture the raw resource id for the contact image
     */
    public DummyContactCreator(Context context, String name, String number, int picture) {
        // number keeps PhoneUtils.ENCODE_PAUSE markers and percent-encoded '#' and '*'. Three
        // variants are derived from it.
        MmxLog.d("DummyContactCreator: DummyContactCreator: " + name + " " + number);
        mContext = context;
        mName = name;
        mPhoneNumberDTMFEncoded = number;

        // The mobile number is the part before the first pause marker, or the whole number when
        // there is none.
        int pauseIndex = number.indexOf(PhoneUtils.ENCODE_PAUSE);
        if (pauseIndex < 0) {
            pauseIndex = number.length();
        }
        mPhoneNumber = number.substring(0, pauseIndex);
        // Android uses ',' for DTMF
        mPhoneNumberDTMF = number.replaceAll(PhoneUtils.ENCODE_PAUSE, ",");
        // Only the uppercase escapes %23 and %2A are decoded; for example, a pause followed by %23
        // becomes ",#".
        mPhoneNumberDTMF = mPhoneNumberDTMF.replaceAll("%23", "#"); // #
        mPhoneNumberDTMF = mPhoneNumberDTMF.replaceAll("%2A", "*"); // *

        mImageResource = picture;
        mContactUri = null;
    }

    /**
     * Create the contact
     */
    public void create() {
        // Every contact with the same name is deleted first, so repeated calls leave a single
        // dummy contact.
        int i;
        MmxLog.d("DummyContactCreator: create: ");

        // Remove the old one
        i = mContext.getContentResolver().delete(People.CONTENT_URI, People.NAME + "=?", new String[] { mName });
        MmxLog.d("DummyContactCreator: create: deleting previous contact: " + i + " rows deleted");

        // Create the new one
        ContentValues values = new ContentValues();
        values.put(People.NAME, mName);
        mContactUri = mContext.getContentResolver().insert(People.CONTENT_URI, values);
        MmxLog.d("DummyContactCreator: create: mContactUri: " + mContactUri);

        // Set the phone numbers
        Uri phoneUri = Uri.withAppendedPath(mContactUri, People.Phones.CONTENT_DIRECTORY);
        MmxLog.d("DummyContactCreator: create: phoneUri: " + phoneUri);

        // Set the mobile number (everything up to the pause)
        values.clear();
        // Three numbers are stored under the mobile, home and work types: the plain number, the
        // encoded number and the dialable DTMF form.
        values.put(People.Phones.TYPE, People.Phones.TYPE_MOBILE);
        values.put(People.Phones.NUMBER, mPhoneNumber);
        mContext.getContentResolver().insert(phoneUri, values);

        // Set the MMX number
        values.clear();
        values.put(People.Phones.TYPE, People.Phones.TYPE_HOME);
        values.put(People.Phones.NUMBER, mPhoneNumberDTMFEncoded);
        mContext.getContentResolver().insert(phoneUri, values);

        // Set the MMX DTFM
        values.clear();
        values.put(People.Phones.TYPE, People.Phones.TYPE_WORK);
        values.put(People.Phones.NUMBER, mPhoneNumberDTMF);
        Uri phoneUriResult = mContext.getContentResolver().insert(phoneUri, values);

        // Set the picture
        AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(mImageResource);
        int imageSize = (int) (afd.getLength());
        try {
            afd.close();
        } catch (Exception e) {
            MmxLog.e("DummyContactCreator: create: Exception while closing image descriptor: " + e.toString());
        }
        MmxLog.d("DummyContactCreator: create: phoneUriResult: " + phoneUriResult + "; imageSize=" + imageSize);
        byte[] image = new byte[imageSize];
        try {
            InputStream is = mContext.getResources().openRawResource(mImageResource);
            int read = 0;
            while (read < imageSize) {
                int count = is.read(image, read, imageSize - read);
                // Stops early at end of stream, and any bytes not read stay zero.
                if (count < 0) {
                    break;
                }
                read += count;
            }

            is.close();
        } catch (Exception e) {
            // A read failure is only logged, and the photo is still set from whatever was read.
            MmxLog.e("DummyContactCreator: create: Exception while reading image: " + e.toString());
            e.printStackTrace();
        }
        MmxLog.d("DummyContactCreator: create: setPhotoData: [" + mContactUri + "]; image.length=" + image.length);
        try {
            People.setPhotoData(mContext.getContentResolver(), mContactUri, image);
        } catch (Exception e) {
            e.printStackTrace();
            // A photo failure is logged and does not undo the created contact.
            MmxLog.d("DummyContactCreator: create: failed to set the image for: " + mContactUri);
        }
    }

    /**
     * Delete the contact we created in create
     */
    public void delete() {
        MmxLog.d("DummyContactCreator: delete: ");
        // Removes only the contact created by this instance's last create().
        if (mContactUri == null) {
            MmxLog.e("DummyContactCreator: delete: mContactUri is null, did you create the contact?");
        } else {
            int i = mContext.getContentResolver().delete(mContactUri, null, null);
            MmxLog.d("DummyContactCreator: delete: deleted " + i + " rows");
        }
    }
}
