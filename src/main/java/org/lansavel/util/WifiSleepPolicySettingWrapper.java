/*
 * Maps the system WIFI_SLEEP_POLICY setting to and from a choice index of 0 to 2, and holds one
 * static WifiLock exactly while the policy is "never". setSetting checks the index, writes the
 * matching system value, then calls updateWifiLockStatus. updateWifiLockStatus rereads the setting
 * and acquires or releases the lock through lockWifiBackground. It can also be called on its own
 * to bring the lock in line with the current setting.
 */
package org.lansavel.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

/**
 * Reads and changes the system WIFI sleep policy, and holds a WIFI lock while the
 * policy is set to never sleep.
 * 
 */
public class WifiSleepPolicySettingWrapper
{
  /**
   * Choice indices in list order, used by getCurrentSelectedItem and setSetting in place of the
   * system constants.
   */
  public static final int WIFI_SLEEP_POLICY_DEFAULT_INDEX = 0;
  public static final int WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED_INDEX = 1;
  public static final int WIFI_SLEEP_POLICY_NEVER_INDEX = 2;

  /**
   * Created on first use and then reused, so later calls check and release the same lock object.
   */
  private static WifiManager.WifiLock sWifiLock = null;

  public static int getCurrentSelectedItem(Context context)
  {
    MmxLog.d("WifiSleepPolicySettingWrapper: getCurrentSelectedItem: ");

    int res = 0;
    // A missing setting reads as "never" and so maps to index 2.
    final int wifiSleepPolicyMode = Settings.System.getInt(context.getContentResolver(),
        Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);

    // A stored value not listed here keeps res at 0, the default index.
    switch (wifiSleepPolicyMode)
    {
      case Settings.System.WIFI_SLEEP_POLICY_DEFAULT:
        res = WIFI_SLEEP_POLICY_DEFAULT_INDEX;
        break;

      case Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED:
        res = WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED_INDEX;
        break;

      case Settings.System.WIFI_SLEEP_POLICY_NEVER:
        res = WIFI_SLEEP_POLICY_NEVER_INDEX;
        break;
    }

    return res;
  }

  public static void setSetting(Context context, int choice)
  {
    MmxLog.d("WifiSleepPolicySettingWrapper: setSetting: " + choice);

    // Rejects an index outside 0 to 2 before anything is written, so the switch below always picks
    // a mode.
    if (choice < 0 || choice > 2)
    {
      throw new IllegalArgumentException("Choice must be between 0 to 2");
    }

    int wifiSleepPolicyMode = 0;

    switch (choice)
    {
      case WIFI_SLEEP_POLICY_DEFAULT_INDEX:
        wifiSleepPolicyMode = Settings.System.WIFI_SLEEP_POLICY_DEFAULT;
        break;

      case WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED_INDEX:
        wifiSleepPolicyMode = Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED;
        break;

      case WIFI_SLEEP_POLICY_NEVER_INDEX:
        wifiSleepPolicyMode = Settings.System.WIFI_SLEEP_POLICY_NEVER;
        break;
    }

    Settings.System.putInt(context.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
        wifiSleepPolicyMode);

    // Now read back the value we've just set and update the WIFI lock status
    updateWifiLockStatus(context);
  }

  public static void updateWifiLockStatus(Context context)
  {
    MmxLog.d("WifiSleepPolicySettingWrapper: updateWifiLockStatus: ");

    // An unset policy is treated as "never", so the lock is acquired in that case.
    final int wifiSleepPolicyMode = Settings.System.getInt(context.getContentResolver(),
        Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);

    if (wifiSleepPolicyMode == Settings.System.WIFI_SLEEP_POLICY_NEVER)
    {
      lockWifiBackground(context, true);
    }
    else
    {
      lockWifiBackground(context, false);
    }
  }

  private static void lockWifiBackground(Context context, boolean lock)
  {
    MmxLog.d("WifiSleepPolicySettingWrapper: lockWifiPermanently: " + lock);

    if (sWifiLock == null)
    {
      sWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
          .createWifiLock(WifiManager.WIFI_MODE_FULL, "MmxPermanentWifiLock");
    }
    // The isHeld checks stop acquire and release from stacking, so repeated calls with the same
    // flag do nothing.
    if (lock && !sWifiLock.isHeld())
    {
      sWifiLock.acquire();
    }
    else if (!lock && sWifiLock.isHeld())
    {
      sWifiLock.release();
    }
  }
}
