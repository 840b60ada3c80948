/*
 * Maps Build.MODEL to a DeviceType once and caches it in a static field; later calls return the
 * cached value. The model tests run in order, so the first matching branch wins, and any
 * unrecognised model becomes DEFAULT.
 */
package org.lansavel.util;

import android.os.Build;

public class DeviceDetector {
    /**
     * DEFAULT is the fallback for any model that no branch recognises.
     */
    public enum DeviceType {
        DEFAULT,
        SAMSUNG_GALAXY_S_LINE,
        HTC_HERO,
        XPERIA,
        MOTOROLA_MILESTONE_DROID,
        HTC_INCREDIBLE,
        HTC_INCREDIBLE_S,
        HTC_DESIRE,
        HTC_DESIRE_HD
    }

    private static DeviceType sDeviceType = null;

    public static DeviceType getDeviceType() {
        if (sDeviceType == null) {
            initializeDeviceType();
            // name() is safe here because initializeDeviceType assigns a value on every branch.
            MmxLog.d("DeviceDetector: getDeviceType: initialized device type: " + sDeviceType.name());
        }

        return sDeviceType;
    }

    private static synchronized void initializeDeviceType() {
        String DEVICE_MODEL = Build.MODEL;

        // Exact, case-insensitive matches against this list of model strings all map to the Galaxy
        // S line.
        if (DEVICE_MODEL.equalsIgnoreCase("GT-I9000") || DEVICE_MODEL.equalsIgnoreCase("SGH-I897")
                || DEVICE_MODEL.equalsIgnoreCase("SGH-T959") || DEVICE_MODEL.equalsIgnoreCase("SPH-D700")
                || DEVICE_MODEL.equalsIgnoreCase("SCH-I500") || DEVICE_MODEL.equalsIgnoreCase("SCH-I400")
                || DEVICE_MODEL.equalsIgnoreCase("GT-I9000M") || DEVICE_MODEL.equalsIgnoreCase("GT-I9000T")
                || DEVICE_MODEL.equalsIgnoreCase("Galaxy U") || DEVICE_MODEL.equalsIgnoreCase("Galaxy K")
                || DEVICE_MODEL.equalsIgnoreCase("SCH-I909") || DEVICE_MODEL.equalsIgnoreCase("GT-I9008")
                || DEVICE_MODEL.equalsIgnoreCase("GT-I9088") || DEVICE_MODEL.equalsIgnoreCase("SC-02B")
                || DEVICE_MODEL.equalsIgnoreCase("GT-P1000")) {
            sDeviceType = DeviceType.SAMSUNG_GALAXY_S_LINE;
        } else if (DEVICE_MODEL.equalsIgnoreCase("HTC Hero")) {
            sDeviceType = DeviceType.HTC_HERO;
        } else if (DEVICE_MODEL.equalsIgnoreCase("x10a") || DEVICE_MODEL.equalsIgnoreCase("e10i")) {
            sDeviceType = DeviceType.XPERIA;
        } else if (DEVICE_MODEL.equalsIgnoreCase("Milestone") || DEVICE_MODEL.equalsIgnoreCase("Droid")) {
            sDeviceType = DeviceType.MOTOROLA_MILESTONE_DROID;
        } else if (DEVICE_MODEL.toLowerCase().contains("htc incredible")) {
            if (DEVICE_MODEL.toLowerCase().contains("htc incredible s")) {
                sDeviceType = DeviceType.HTC_INCREDIBLE_S;
            } else {
                sDeviceType = DeviceType.HTC_INCREDIBLE;
            }
        } else if (DEVICE_MODEL.toLowerCase().contains("desire")) {
            if (DEVICE_MODEL.toLowerCase().contains("desire hd")) {
                sDeviceType = DeviceType.HTC_DESIRE_HD;
            } else {
                sDeviceType = DeviceType.HTC_DESIRE;
            }
        } else {
            sDeviceType = DeviceType.DEFAULT;
        }
    }
}
