/*
 * Writes call-log entries through the content resolver. addNumberToLog inserts an entry stamped
 * with the current time, duration 1 and the new flag set. updateNumberInLog replaces an entry by
 * deleting the row with the given id and then inserting a fresh one the same way.
 */
package org.lansavel.util;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CallLog.Calls;

import java.util.Date;

public class CallLogUtil {
    public static Uri addNumberToLog(final Context ctx, final String number, final int callLogType) {
        MmxLog.d("CallLogUtil: addNumberToLog: " + number + " " + callLogType);
        ContentValues values = new ContentValues();
        Date date = new Date();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, callLogType);
        values.put(Calls.DATE, date.getTime());
        values.put(Calls.DURATION, 1L);
        values.put(Calls.NEW, 1);
        return ctx.getContentResolver().insert(Calls.CONTENT_URI, values);
    }

    public static boolean updateNumberInLog(final Context ctx, final String callId, final String number,
            final int callLogType) {
        MmxLog.d("CallLogUtil: updateNumberInLog: " + number + " " + callLogType);
        ContentValues values = new ContentValues();
        Date date = new Date();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, callLogType);
        values.put(Calls.DATE, date.getTime());
        values.put(Calls.DURATION, 1L);
        values.put(Calls.NEW, 1);
        int i = ctx.getContentResolver().delete(Calls.CONTENT_URI, "_id=" + callId, null);
        MmxLog.d("CallLogUtil: updateNumberInLog: deleted: " + i);
        // The result reflects only the insert; the delete count is just logged, so true is
        // returned even if no row had that id.
        return (addNumberToLog(ctx, number, callLogType) != null);
    }
}
