package org.lansavel.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

/**
 * Utilities for the application's management
 * 
 */
public final class ApplicationUtils {

    // static methods only!
    private ApplicationUtils() {
    }

    /**
     * Checks if the application is in the foreground
     * 
     * @param ctx the application's context
     * @return true if the application is in the foreground, false otherwise
     */
    public static boolean isAppOnForeground(Context ctx) {
        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // This may return null, in which case the app is reported as not in the foreground.
        List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            final String packageName = ctx.getPackageName();
            MmxLog.d("ApplicationUtils: isAppOnForeground: for app [" + packageName + "]");
            for (RunningAppProcessInfo appProcess : appProcesses) {
                MmxLog.d("ApplicationUtils: isAppOnForeground [" + appProcess.processName + "] "
                        + appProcess.importance);
                // A process matches only when its name equals the package name, so a process
                // running under any other name never counts.
                if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && appProcess.processName.equals(packageName)) {
                    MmxLog.d("ApplicationUtils: isAppOnForeground: importanceReasonCode: "
                            + appProcess.importanceReasonCode);
                    MmxLog.d("ApplicationUtils: isAppOnForeground: importanceReasonPid: "
                            + appProcess.importanceReasonPid);
                    MmxLog.d("ApplicationUtils: isAppOnForeground: importanceReasonComponent: "
                            + appProcess.importanceReasonComponent);
                    MmxLog.d("ApplicationUtils: isAppOnForeground: lru: " + appProcess.lru);
                    MmxLog.d("ApplicationUtils: isAppOnForeground: pid: " + appProcess.pid);

                    isOnForeground = true;
                    break;
                }
            }
        }
        MmxLog.d("ApplicationUtils: isAppOnForeground: " + isOnForeground);
        return isOnForeground;
    }

    /**
     * Executes the given task if the current application is on the foreground
     * 
     * @param task the task to perform if the application is on the foreground
     */
    public static void doIfOnForeground(final Context context, final Runnable task) {
        // The check runs on a new thread, so the task runs on that thread and not on the caller's.
        new Thread(new Runnable() {
            public void run() {
                if (isAppOnForeground(context)) {
                    task.run();
                }
            }
        }, "doIfOnForeground").start();
    }

    /**
     * Executes the given task if the current application is on the background
     * 
     * @param task the task to perform if the application is on the background
     */
    public static void doIfOnBackground(final Context context, final Runnable task) {
        new Thread(new Runnable() {
            public void run() {
                // Anything that does not report the foreground, including a null process list,
                // counts as background here.
                if (!isAppOnForeground(context)) {
                    task.run();
                }
            }
        }, "doIfOnBackground").start();
    }
}
