/*
 * Holds the names of the two directory tables and a helper that stamps one presence code onto
 * every monitored row of the enterprise table.
 */
package org.lansavel.broadsoft.content;

import android.content.ContentValues;

import org.lansavel.broadsoft.request.BsContext;
import org.lansavel.util.MmxLog;

public final class Directories {
	
	private static final boolean LOCAL_LOGD = true;

	public static final String PERSONAL_TABLE_NAME = "personal_table";
	public static final String ENTERPRISE_TABLE_NAME = "enterprise_table";			
	
	private Directories() {
	}
	
	/**
	 * Set the presence state to all monitored users to some code.
	 * @param code Presence code.
	 */
	public static void setPresence(int code) {
		if (LOCAL_LOGD) MmxLog.d("Directories: setPresence: setting status "
				+ code + " to all the monitored users...");
		Directory directory = null;
		try {
			// Opens the enterprise table only. The finally block closes it even if the update
			// throws, and its null check covers a constructor that fails.
			directory = new Directory(BsContext.getContext(), ENTERPRISE_TABLE_NAME);
			directory.open();
			ContentValues values = new ContentValues();
			values.put(Directory.COLUMN_OFFHOOK, code);
			values.put(Directory.COLUMN_DND, code);
			// Writes the same code to both the off-hook and the DND columns of every row whose
			// monitoring value is 1.
			directory.update(values, Directory.COLUMN_MONITORING + "=1");
			
		} finally {			
			if (directory != null)
				directory.close();
		}		
	}

	
}
