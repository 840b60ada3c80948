package org.lansavel.broadsoft.transaction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.lansavel.broadsoft.BSError;
import org.lansavel.broadsoft.parser.OCIParser;
import org.lansavel.util.MmxLog;

/**
 * A "listener" that is interested in SessionEvents.
 * registerListeners(OCIParser parser) and unregisterListeners(OCIParser parser) register and unregister- ideally on the
 * SessionListner subclass itself
 * 
 */
public abstract class SessionListener extends Observable implements OCIParser.IOciEventListener {
    /**
     * Default id for listeners created without an identifier.
     */
    public final static int ID_NOT_SET = -1;

    private final static boolean LOCAL_LOGD = true;

    int mId;
    BSError mError;

    private Map<UpdateEvent.UpdateType, Boolean> mEvents;
    private Set<String> mListenerKeys;

    public SessionListener() {
        // The event map stays null until addMonitoredEvent or setMonitoredEvents supplies one, and
        // isEventMonitored needs it non-null.
        this(ID_NOT_SET, null);
    }

    /**
     * @param id
     *            a way to uniquely identify the object
     * @param monitoredEvents
     *            a Map with all the possible events; only the ones with TRUE value will be monitored; the rest will be ignored
     * 
     */
    public SessionListener(final int id, final Map<UpdateEvent.UpdateType, Boolean> monitoredEvents) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: SessionListener: id=" + id + ", events=" + monitoredEvents);
        }

        this.mId = id;
        // The caller's map is kept, not copied, so addMonitoredEvent writes into it.
        this.mEvents = monitoredEvents;
    }

    public BSError getError() {
        return mError;
    }

    @Override
    public void onNonceReceived(final String nonce) {
        // do nothing
    }

    @Override
    public void onErrorReceived(BSError error) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: onErrorReceived: " + error);
        }
        error(error);
        // Observable only notifies after setChanged(). Observers receive the BSError as the
        // argument.
        setChanged();
        notifyObservers(error);
    }

    @Override
    public void onVersionReceived(final String version) {
        // do nothing
    }

    @Override
    public void onDocument() {
        // do nothing
    }

    @Override
    public void onUserUidReceived(final String userUid) {
        // do nothing
    }

    /**
     * Registers listeners for all declared keys.
     * 
     * @param parser
     */
    public void registerListeners(final OCIParser parser) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: registerListeners");

        }
        // Keys are declared again on every registration. They accumulate in a set, so repeated
        // calls do not duplicate them.
        declareListeners();
        if ((mListenerKeys != null) && !mListenerKeys.isEmpty()) {
            for (String key : mListenerKeys) {
                parser.registerListener(key, this);
            }
        }
    }

    /**
     * Unregisters all listeners previously declare.
     * 
     * @param parser
     */
    public void unregisterListeners(final OCIParser parser) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: unregisterListeners");
        }
        // Uses the keys saved by the last registration without calling declareListeners, so a
        // listener never registered unregisters nothing.
        if ((mListenerKeys != null) && !mListenerKeys.isEmpty()) {
            for (String key : mListenerKeys) {
                parser.unregisterListener(key, this);
            }
        }
    }

    protected void error(final BSError error) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: error: [" + error + "]");
        }

        mError = error;
        // TODO notify your listeners with an event
    }

    public int getId() {
        return mId;
    }

    /**
     * Starts monitoring a specific event
     * 
     * @param event
     */
    public void addMonitoredEvent(final UpdateEvent.UpdateType event) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: addMonitoredEvent: " + event);
        }

        if (mEvents == null) {
            mEvents = new HashMap<UpdateEvent.UpdateType, Boolean>();
        }
        mEvents.put(event, true);
    }

    /**
     * Replaces the existing monitored events with the one provided
     * 
     * @param events
     *            a Map with all possible events, the ones monitored and the ones not (with a false value)
     */
    public void setMonitoredEvents(final Map<UpdateEvent.UpdateType, Boolean> events) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: setMonitoredEvents: " + events);
        }

        mEvents = events;
    }

    /**
     * @param event
     * @return true if the even is monitored
     */
    boolean isEventMonitored(final UpdateEvent.UpdateType event) {
        final Boolean value = mEvents.get(event);
        // An absent key and a false value both mean not monitored. With {A=true, B=false}, A gives
        // true while B and C give false.
        return (value != null) && value.equals(Boolean.TRUE);
    }

    /**
     * this should be overridden
     */
    void declareListeners() {
    }

    /**
     * This will be called for each tag where a listener will be added under parser's reference
     * 
     * @param key
     */
    void saveTagForRegistration(final String key) {
        if (LOCAL_LOGD) {
            MmxLog.d("SessionListener: saveTagForRegistration: [" + key + "]");
        }

        if (mListenerKeys == null) {
            mListenerKeys = new HashSet<String>();
        }
        mListenerKeys.add(key);
    }

    @Override
    public String toString() {
        return "SessionListener [mId=" + mId + ", mError=" + mError + ", mEvents=" + mEvents + ", mListenerKeys="
                + mListenerKeys + "]";
    }

}
