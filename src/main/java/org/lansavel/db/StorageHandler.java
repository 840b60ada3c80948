/*
 * Persists string configuration values in the app's default SharedPreferences through one lazily
 * created shared instance. The constructor loads every stored entry into an in-memory map.
 * updateField writes each value to both the preferences editor and that map, then commits
 * synchronously. getField reads only from the map, so a read never touches storage. deleteDB
 * clears and commits, then reloads the map from the now empty preferences. No method reads the
 * table name or close flag it accepts, so all keys share one flat namespace.
 */
package org.lansavel.db;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import org.lansavel.util.ApplicationContext;
import org.lansavel.util.MmxLog;

/**
 * Stores configuration fields in the default shared preferences and keeps
 * an in-memory copy of all stored values.
 */
public class StorageHandler {

    public static final String  DATABASE_NAME         = "mobilemax";
    /**
     * DATABASE_TABLE is the table argument the two-argument overloads pass on; the methods that
     * receive a table name never read it.
     */
    public static final String  DATABASE_TABLE        = "configuration";
    public static final String  DATABASE_TABLE_XML    = "xmlTable";

    public static final int     DATABASE_VERSION      = 1;

    public static final String  TABLE_WHITE_LIST      = "whiteList";

    // table configuration-fields definitions
    public static final String  COLUMN_PROXY          = "proxy";
    /**
     * Each COLUMN_ constant is a preference key, and every value stored under it through this
     * class is a String.
     */
    public static final String  COLUMN_REGISTER       = "registrar";
    public static final String  COLUMN_REGISTER_PORT  = "registrarPort";
    public static final String  COLUMN_REGISTER_USER  = "registrarUser";
    public static final String  COLUMN_REGISTER_PASSWORD = "registrarPassword";
    public static final String  COLUMN_USER           = "User";
    public static final String  COLUMN_NAME           = "name";
    public static final String  COLUMN_VOIP_EN        = "VOIPAutoConnectEn";
    public static final String  COLUMN_VOIP_VAL       = "VOIPAutoConnectVal";
    public static final String  COLUMN_VOIP_TYPE      = "VOIPAnyType";
    public static final String  COLUMN_DIVERSION_MODE = "DiversionMode";

    public static final String  COLUMN_ENBL           = "enbl";
    public static final String  COLUMN_NUMBER         = "number";

    public static final String  COLUMN_EXTRA          = "COLUMN_EXTRA";

    public static final String  COLUMN_PIN                       = "Pin";
    public static final String  COLUMN_PROMPT_MODE               = "PromptMode";
    public static final String  COLUMN_RULE_SET_OPTION           = "RuleSetOption";
    public static final String  COLUMN_DIAL_FLOW_OPTION          = "DialFlowOption";
    public static final String  COLUMN_GLOBAL_CT_OPTION          = "GlobalCTOption";
    public static final String  COLUMN_GLOBAL_CT_PATTERN_OPTION  = "globalCTPatternOption";
    public static final String  COLUMN_GLOBAL_CT_NUMBER          = "globalCTAccessNumber";
    public static final String  COLUMN_FIRST_RUN                 = "FirstRun";
    public static final String  COLUMN_MAIN_MODE                 = "mainMode";
    public static final String  COLUMN_CALL_CONTROL_USER         = "preferenceCallControlUser";
    public static final String  COLUMN_PWD                       = "preferencePwd";
    public static final String  COLUMN_XML                       = "COLUMN_XML";
    public static final String  COLUMN_CODE                      = "Code";
    public static final String  COLUMN_PUID                      = "puid";
    public static final String  COLUMN_TRIAL_EXPIRED             = "TrialExpired";
    public static final String  COLUMN_TRIAL_EXPIRED_NOTIFY_NUM  = "ExpiredNotifiesNum";
    public static final String  COLUMN_SERIAL                    = "VersionNum";
    public static final String  COLUMN_CONNECTION_TYPE           = "connectionType";
    public static final String  COLUMN_AUTO_POPUP                = "autoPopUp";
    public static final String  COLUMN_SUPPORT_BLUETOOTH         = "COLUMN_SUPPORT_BLUETOOTH";
    public static final String  COLUMN_DIVERT_LOCAL_CALLS_HOME        = "COLUMN_DIVERT_LOCAL_CALLS_HOME";
    public static final String  COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME = "COLUMN_DIVERT_LOCAL_CALLS_OUT_OF_HOME";
    
    /**
     * Volatile so that the double-checked locking in getInstance gives other threads a fully
     * constructed instance.
     */
    private static volatile StorageHandler instance;

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    /**
     * Starts as the getAll snapshot and then takes every updateField write; a value put into the
     * same preferences by other code is not seen here until deleteDB reloads the map.
     */
    private Map<String, ?> cache;

    /**
     * ApplicationContext.get() must return a usable context before the first getInstance call.
     */
    private StorageHandler() {
        sp = PreferenceManager.getDefaultSharedPreferences(ApplicationContext.get());
        editor = sp.edit();
        cache = sp.getAll();
    }

    /**
     * The unlocked null test avoids locking once the instance exists; the second test inside the
     * lock stops two threads that both saw null from each building an instance.
     */
    public static StorageHandler getInstance(){
        if (instance == null)
            synchronized (StorageHandler.class) {
                if (instance == null)
                    instance = new StorageHandler();
            }
        return instance;
    }

    public void updateField(String fieldName, String fieldValue) {
        updateField(DATABASE_TABLE, fieldName, fieldValue, false);
    }

    /**
     * table and close are not read. commit blocks until the write finishes, and the elapsed
     * milliseconds are logged with the key.
     */
    public void updateField(String table, String fieldName, String fieldValue, boolean close) {
        long t0 = System.currentTimeMillis();
        editor.putString(fieldName, fieldValue);
        ((Map) cache).put(fieldName, fieldValue);
        editor.commit();
        long t1 = System.currentTimeMillis();
        MmxLog.d("StorageHandler: updateField: " + fieldName + ":" + (t1-t0));
    }

    public String getField(String fieldName) {
        return getField(DATABASE_TABLE, fieldName);
    }

    public String getField(String table, String fieldName) {
        // Returns null for a key that was never stored; throws ClassCastException if a non-String
        // value sits under the key.
        return (String)cache.get(fieldName);
    }

    public void closeDB() {
        long t0 = System.currentTimeMillis();
        // updateField already commits each change, so nothing from this class is pending here;
        // callers can still call this in a finally block.
        editor.commit();
        long t1 = System.currentTimeMillis();
        MmxLog.d("StorageHandler: closeDB: " + (t1-t0));
    }

    /**
     * tableName is not read; this clears the whole preferences file, not one table.
     */
    public void deleteDB(String tableName) {
        deleteDB();
    }

    public void deleteDB() {
        long t0 = System.currentTimeMillis();
        editor.clear();
        editor.commit();
        // Reloading after the clear keeps the map matching the store, which is empty at that
        // point.
        cache = sp.getAll();
        long t1 = System.currentTimeMillis();
        MmxLog.d("StorageHandler: deleteDB: " + (t1-t0));
    }

    /**
     * Same as updateField: an existing key is overwritten, with no check for duplicates.
     */
    public void addField(String tableName, String fieldName, String fieldVal, boolean close) {
        updateField(tableName, fieldName, fieldVal, close);
    }
    
    public void addField(String fieldName, String fieldVal) {
        updateField(fieldName, fieldVal);
    }
}
