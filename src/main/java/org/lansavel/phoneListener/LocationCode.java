package org.lansavel.phoneListener;

import org.lansavel.db.ConfigInterface;
import org.lansavel.menu.AppState;

/**
 * The location code that the diversion rules look up: the country code of the network the phone
 * is on, or the configuration's home location code while there is no network.
 */
public class LocationCode {

    public static String getLocationCode(ConfigInterface config) {
        String code = AppState.getInstance().getLocationCode();
        if (code == null)
            code = config.getLocation();
        return code;
    }
}
