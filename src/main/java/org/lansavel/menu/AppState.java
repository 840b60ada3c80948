/*
 * Keeps runtime state in a lazily created singleton backed by a private preferences file named
 * "state". The constructor loads the first-run flag, the last sync text, the directory sync time
 * and the last sync date. The four setters for those values update the field and queue the value
 * in one shared editor; nothing is saved until commit() is called. The update mask, sync status
 * color, temporary password and last code live only in memory. getLocationCode derives a code from
 * the current network operator.
 */
package org.lansavel.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

public class AppState {
    
    public static final String VALUE_NEVER_SYNCED = "Never";
    public static final String TABLE_STATE = "state";
    
    public static final String COLUMN_STATE_PWD = "password";
    public static final String COLUMN_STATE_FIRST_RUN = "firstRun";
    public static final String COLUMN_STATE_DIRECTORIES_SYNC_TIME = "directoriesSyncTime";
    public static final String COLUMN_STATE_LAST_SYNC_DATE_TIME = "lastSyncDateTime";
    public static final String COLUMN_STATE_LAST_SYNC_DATE = "COLUMN_STATE_LAST_SYNC_DATE";
    public static final String COLUMN_STATE_LOGIN_DONE = "login_done";

    private static volatile AppState instance;

    /**
     * Replaced on each getInstance call that passes a non-null context; the first call must supply
     * one, directly or through ApplicationContext.get(), or the constructor fails.
     */
    private static Context context;

    private boolean mFirstRun;
    private String lastSyncDateTime;
    /**
     * Holds 6 until setSyncStatusColor is called; it is never saved.
     */
    private int syncStatusColor = 6;
    /**
     * A bit set built up by orUpdateMask and cleared by resetUpdateMask; it is not saved.
     */
    private int updateMask;
    private String tmpPassword;
    private String lastCode;
    private long directoriesSyncTime;
    private long lastSyncDate;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    
    private AppState() {
        sp = context.getSharedPreferences(TABLE_STATE, Context.MODE_PRIVATE);
        editor = sp.edit();
        mFirstRun = sp.getBoolean(COLUMN_STATE_FIRST_RUN, false);
        // "Never" is returned until a sync time has been stored.
        lastSyncDateTime = sp.getString(COLUMN_STATE_LAST_SYNC_DATE_TIME, VALUE_NEVER_SYNCED);
        directoriesSyncTime = sp.getLong(COLUMN_STATE_DIRECTORIES_SYNC_TIME, 0);
        lastSyncDate = sp.getLong(COLUMN_STATE_LAST_SYNC_DATE, 0);
        reloadState();
    }

    public static AppState getInstance(){
        return getInstance(ApplicationContext.get());
    }
    
    public static AppState getInstance(Context context){
        if (context != null)
            AppState.context = context;
        if (instance == null)
            synchronized (AppState.class) {
                if (instance == null)
                    instance = new AppState();
            }
        return instance;
    }

    public void reloadState(){
    }
    
    /**
     * Writes all queued setter changes synchronously; the setters never save on their own.
     */
    public void commit() {
        editor.commit();
    }
    
    public boolean getFirstRun() {
        return mFirstRun;
    }

    /**
     * Only ever sets the flag to true; the value is saved at the next commit().
     */
    public void setFirstRun() {
        mFirstRun = true;
        editor.putBoolean(COLUMN_STATE_FIRST_RUN, true);
    }

    public String getLastSyncDateTime() {
        return lastSyncDateTime;
    }

    public void setLastSyncDateTime(String lastSyncDateTime) {
        this.lastSyncDateTime = lastSyncDateTime;
        editor.putString(COLUMN_STATE_LAST_SYNC_DATE_TIME, lastSyncDateTime);
    }

    public long getLastDate() {
        return lastSyncDate;
    }

    public void setLastDate(long lastDate) {
        this.lastSyncDate = lastDate;
        editor.putLong(COLUMN_STATE_LAST_SYNC_DATE, lastSyncDate);
    }
    
    public String getLocationCode(){
        String code = null;
        // The operator string begins with the three-digit mobile country code, so "310260" yields
        // "310"; a shorter string, such as an empty one when there is no network, leaves code
        // null.
        String operatorCode = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        if(operatorCode.length() >= 3)
            code = operatorCode.substring(0, 3);
        return code;
        
    }
    
    public int  getUpdateMask(){
        return updateMask;
    }
    
    public void setUpdateMask(int val){
        updateMask = val;
    }
    
    public void resetUpdateMask(){
        updateMask = 0;
    }
    
    public void orUpdateMask(int val){
        // After resetUpdateMask, orUpdateMask(2) and then orUpdateMask(4) leave 6.
        updateMask |= val;
    }
    
    public int getSyncStatusColor(){
        return syncStatusColor;
    }
    
    public void setSyncStatusColor(int color){
        MmxLog.d("AppState: setSyncStatusColor: " + color);
        syncStatusColor = color;
    }

    public String getTmpPassword() {
        return tmpPassword;
    }

    public void setTmpPassword(String tmpPassword) {
        this.tmpPassword = tmpPassword;
    }

    public String getLastCode() {
        return lastCode;
    }
    
    public void setLastCode(String lastCode) {
        this.lastCode = lastCode;
    }
    
    public long getDirectoriesSyncTime(){
        return directoriesSyncTime;
    }
    
    public void setDirectoriesSyncTime(long val){
        directoriesSyncTime = val;
        editor.putLong(COLUMN_STATE_DIRECTORIES_SYNC_TIME, val);
    }
}
