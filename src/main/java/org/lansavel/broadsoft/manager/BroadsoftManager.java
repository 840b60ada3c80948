/*
 * Offers one shared entry point that forwards each PBX, presence and call-control request to the
 * matching singleton of PbxManager, PresenceManager or McmManager. It adds no logic of its own
 * beyond wrapping a single presence user in a list. It also keeps a secure flag and a small store
 * of long values in private shared preferences, read and written through the static store and
 * fetch. Callers reach it only through getManager, since the constructor is private.
 */
package org.lansavel.broadsoft.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Observer;

import org.lansavel.broadsoft.bean.ModifyRequest;
import org.lansavel.broadsoft.manager.client.PbxGetListener;
import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.broadsoft.request.command.CallAction;
import org.lansavel.util.MmxLog;

public final class BroadsoftManager
{

    /**
     * Created eagerly when the class loads, so getManager always returns this same instance
     * without any locking.
     */
    private static final BroadsoftManager MANAGER = new BroadsoftManager();
    
    private static final String SHARED_PREFERENCES_NAME = "bs_local_preferences";
    
    public static final String LAST_DIRECTORIES_SYNC_DATE = "last_directories_sync_date"; 
    public static final String LAST_SYNC_STATUS = "last_sync_status";
    public static final String LAST_SUCCESSFUL_SYNC_DATE = "last_successful_sync_date";
    
    /**
     * Flags and status codes are longs so they can go straight through store and fetch. UNDEFINED
     * (-1) is what fetch gives for a key never stored, which keeps it apart from FAIL (0) and
     * SUCCESS (1).
     */
    public static final long TRUE = 1;
    public static final long FALSE = 0;
    
    public static final long SUCCESS = TRUE;
    public static final long FAIL = FALSE;
    public static final long UNDEFINED = -1;
    
    public static final String EXTRA_FINISH =
    	"org.lansavel.broadsoft.EXTRA_FINISH";

    public static final String EXTRA_FINISH_DESCRIPTION =
    	"org.lansavel.broadsoft.EXTRA_FINISH_DESCRIPTION";
    
    
    public static final String  ACTION_MCM = "com.belmevik.broadsoft.action.MCM";
	
	/**
	 * Volatile so a value set on one thread is seen by isSecure on any other without locking; this
	 * class only stores and returns it.
	 */
	private volatile boolean mIsSecure;

	private static final boolean LOCAL_LOGD = true;
	
	enum RegistrationState {
		NOT_REGISTERED,
		REGISTERING,
		REGISTERED,
		UNREGISTERING
	};
	
	private BroadsoftManager()
	{
		MmxLog.d("BroadsoftManager: BroadsoftManager: ver. 20 (5.07)");
	}
	
	public static BroadsoftManager getManager()
	{
		return MANAGER;
	}
	
	public boolean isSecure()
	{
		return mIsSecure;
	}

	public void setSecure(boolean isSecure)
	{
		MmxLog.d("BroadsoftManager: setSecure: " + isSecure);
		this.mIsSecure = isSecure;
	}
	
	public void startMcm(Context context, BroadsoftConfiguration config,
	                                       Handler handler)
	{
        McmManager.getManager().startMcm(context, config, handler);        
	}

	
	public void setMcmAutoPopUp(boolean autoPopUp)
	{
	    McmManager.getManager().setMcmAutoPopUp(autoPopUp);
	}

	public void stopMcm()
	{
        McmManager.getManager().stopMcm();        
	}


	/**
	 * Writes one long under the given key in the private preferences file, using the context from
	 * BsContext rather than a caller argument. commit writes synchronously before returning, and
	 * its boolean result is not checked.
	 */
	public static void store(String preferenceId, long value)
	{
		SharedPreferences pref = BsContext.getContext().getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		edit.putLong(preferenceId, value);
		edit.commit();
	}

	/**
	 * Returns the stored long for the key, or UNDEFINED (-1) when the key was never stored; for
	 * example, fetch(LAST_SYNC_STATUS) before any store call gives -1.
	 */
	public static long fetch(String preferenceId)
	{
		SharedPreferences pref = BsContext.getContext().getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		long value = pref.getLong(preferenceId, UNDEFINED);

		return value;

	}
    
	/**
	 * The three getPbx overloads differ only in taking one service or a set, with or without an
	 * Observer; each forwards its arguments unchanged to PbxManager.
	 */
	public void getPbx(Context context, BroadsoftConfiguration config,
	                   PbxGetListener.PbxService service, Observer callback)
	{
        PbxManager.getManager().getPbx(context, config, service, callback);		
	}
	
    public void getPbx(Context context, BroadsoftConfiguration config,
                       EnumSet<PbxGetListener.PbxService> services, Observer callback)
    {
        PbxManager.getManager().getPbx(context, config, services, callback);		
    }

    public void getPbx(Context context, BroadsoftConfiguration config,
            EnumSet<PbxGetListener.PbxService> services)
    {
        PbxManager.getManager().getPbx(context, config, services);       
    }

    
    public void login(Context context, BroadsoftConfiguration config,
            Observer observer)
    {
        PbxManager.getManager().login(context, config, observer);       
    }

    
    public void modifyPbx(Context context, BroadsoftConfiguration config,
            ModifyRequest services, Observer observer)
    {
        PbxManager.getManager().modifyPbx(context, config, services, observer);       
    }

    public void modifyPbx(Context context, BroadsoftConfiguration config,
            List<ModifyRequest> services, Observer observer)
    {
        PbxManager.getManager().modifyPbx(context, config, services, observer);       
    }


	
	// Presence
	public void addPresenceObserver(Observer observer) {
		PresenceManager.getManager().addPresenceObserver(observer);
	}
	
	public void removePresenceObserver(Observer observer) {
		PresenceManager.getManager().removePresenceObserver(observer);
	}
	
	
	public void registerForPresence(Context context, BroadsoftConfiguration config)
	{
		PresenceManager.getManager().registerForPresence(context, config);
	}
	
	public void unregisterFromPresence()
	{
		PresenceManager.getManager().unregisterFromPresence();
	}
	
	public void startMonitoringPresence(Context context, List<String> users,
	                                Observer callback)
	{
	    PresenceManager.getManager().startMonitoringPresence(context, users, callback);	    
	}
	
	public void startMonitoringPresence(Context context, String user,
			Observer callback)
	{
	    // Wraps the single user in a fixed-size one-element list from Arrays.asList and reuses the
	    // list overload.
	    startMonitoringPresence(context, Arrays.asList(user), callback);	    
	}
	
	public void startMonitoringPresence(Context context, Observer callback)
	{
	    PresenceManager.getManager().startMonitoringPresence(context, callback);     
	}
		
	public void stopMonitoringPresence(Context context, List<String> users,
			Observer callback)
	{
	    PresenceManager.getManager().stopMonitoringPresence(
	                                                context, users, callback);
	}
	
	public void stopMonitoringPresence(Context context, String user,
			Observer callback)
	{
	    // Unlike the start variant, the single-user stop passes the user straight to
	    // PresenceManager instead of wrapping it in a list.
	    PresenceManager.getManager().stopMonitoringPresence(
	                                                context, user, callback);
	}
	
	
	// MCM
	
	public void addMcmObserver(Observer observer) {
		McmManager.getManager().addMcmObserver(observer);
	}
	
	public void removeMcmObserver(Observer observer) {
		McmManager.getManager().removeMcmObserver(observer);
	}
	
	public void sendCallAction(CallAction callAction) {
        McmManager.getManager().sendCallAction(callAction);		
	}
	
	public void sendCallActions(List<CallAction> callActions) {
        McmManager.getManager().sendCallActions(callActions);       
    }


    /**
     * Reports PbxManager's executing state only, not that of presence or call-control work.
     */
    public boolean isExecuting()
	{
	    return PbxManager.getManager().isExecuting();
	}

    public boolean isRegisteredForPresence()
	{
        return PresenceManager.getManager().isRegisteredForPresence();
	}


}
