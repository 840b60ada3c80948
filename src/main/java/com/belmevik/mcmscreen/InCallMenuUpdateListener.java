package com.belmevik.mcmscreen;

import java.util.ArrayList;

/**
 * Gets the full updated call list, and a server result tagged with the option that was requested.
 */
public interface InCallMenuUpdateListener {
    /**
     * Delivers the updated list of call infos.
     * 
     * @param callInfos
     *            containing list of updated call info.
     */
    public void onUpdate(ArrayList<InCallMenuCallInfo> callInfos);

    /**
     * To know the result call after a server response.
     * 
     * @param isValid
     *            if the response is valid 
     * @param option
     *            corresponding call option.
     */
    public void onServerResponse(boolean isValid, InCallMenuCallOption option);
}
