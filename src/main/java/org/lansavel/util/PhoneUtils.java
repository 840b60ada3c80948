/*
 * Holds URL-encoded dial characters for building dial strings. The static block chooses the pause
 * encoding once, at class load, from the Android release and the device model and product names.
 */
package org.lansavel.util;

import android.os.Build;

public class PhoneUtils {
    public static String ENCODE_PAUSE;
    public static final String ENCODE_POUND = "%23";
    public static final String ENCODE_STAR = "%2A";
    private static final String model = Build.MODEL.toLowerCase();

    static {
        CharSequence fVersion;
        int verIndex = 0;
        String version = Build.VERSION.RELEASE;
        // Keeps the leading run of digits and dots, so release "1.5r2" becomes "1.5", while
        // "1.5.1" stays as is and fails the check below.
        for (verIndex = 0; verIndex < version.length() && (version.charAt(verIndex) == '.' || Character.isDigit(version.charAt(verIndex))); verIndex++) {
        }
        fVersion = version.substring(0, verIndex);
        MmxLog.d(new StringBuilder("PhoneUtils: enclosing_method: fVersion:[").append(fVersion).append("], model:[").append(model).append("]").toString());
        String htc = "htc";
        String product = Build.PRODUCT.toLowerCase();
        // The "p" form is used only on release 1.5 when the lowercased model or product contains
        // the vendor string above.
        if ("1.5".equals(fVersion) && (model.contains(htc) || product.contains(htc))) {
            ENCODE_PAUSE = "p";
        } else {
            ENCODE_PAUSE = "%2C";
        }
    }
}
