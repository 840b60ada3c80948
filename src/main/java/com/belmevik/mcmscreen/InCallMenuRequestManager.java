package com.belmevik.mcmscreen;

/**
 * Sends call actions. sendRequest carries options with no destination, while transfer, bind
 * transfer and new call take a dest. Results arrive through the listener given to
 * setUpdateListener.
 */
public interface InCallMenuRequestManager {
    /**
     * Sends a call option request.
     * 
     * @param callId
     *            id of the call to perform option on.
     * @param option
     *            corresponding call option.
     */
    public void sendRequest(String callId, InCallMenuCallOption option);

    /**
     * Sends a transfer request.
     * 
     * @param callId
     *            id of the call to perform transfer from.
     * @param dest
     *            transfer destination.
     */
    public void sendTransferRequest(String callId, String dest);

    /**
     * Sends a bind transfer request.
     * 
     * @param callId
     *            id of the call to perform bind transfer from.
     * @param dest
     *            transfer destination.
     */
    public void sendBindTransferRequest(String callId, String dest);

    /**
     * Sends a conference request.
     * 
     * @param callId1
     *            id of the first call to perform conference from.
     * @param callId2
     *            id of the second call to perform conference from.
     */
    public void sendConferenceRequest(String callId1, String callId2);

    /**
     * Sends a new call request.
     * 
     * @param dest
     *            destination of the call
     */
    public void sendNewRequest(String dest);

    /**
     * Sets the listener notified of call updates and server responses.
     * 
     * @param listener implementation of the listener interface.
     */
    public void setUpdateListener(InCallMenuUpdateListener listener);

}
