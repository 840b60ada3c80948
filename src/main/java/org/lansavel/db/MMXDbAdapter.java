package org.lansavel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.lansavel.util.ApplicationContext;

/**
 * Database access helper class for the white list, Recipients Only list,
 * Recipients Only settings and simRing tables. Defines the basic CRUD
 * operations on these tables.
 */
public class MMXDbAdapter {

	private static final String DATABASE_NAME = "data";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that already have the
	 * database.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String KEY_ROWID = "_id";
	public static final String NAME = "name";
	public static final String NUMBER = "number";
	private static final String CREATE_TABLE_SIM_RING = "create table simRing (_id integer primary key autoincrement, "
			+ NAME + " text not null, " + NUMBER + " text not null);";
	public static final String SIM_RING_TABLE = "simRing";
	private static final String CREATE_TABLE_RO_SETTINGS = "create table roSettings (_id integer primary key autoincrement, "
			+ "roStatus Integer not null, number text not null);";
	// RO SETTINGS TABLE
	public static final String RO_SETTINGS_TABLE = "roSettings";
	// FIELDS
	public static final String RO_STATUS = "roStatus";
	public static final String ACTIVE = "active";
	private static final String CREATE_TABLE_WHITE_LIST = "create table whiteList (_id integer primary key autoincrement, "
			+ NAME + " text not null, " + NUMBER + " text not null);";
	// WHITE TABLE
	public static final String WHITE_LIST_TABLE = "whiteList";
	private static final String CREATE_TABLE_RO_LIST = "create table roList (_id integer primary key autoincrement, "
			+ NAME + " text not null, " + NUMBER + " text not null, " + ACTIVE
			+ " Integer not null);";
	// RO LIST TABLE
	// Each entry has: 1. name of contact person 2. phone number 3.
	// active - state of RO for this number: ON (1) or OFF (0)
	public static final String RO_LIST_TABLE = "roList";

	private static final String TAG = "NotesDbAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	private final Context mCtx;

	/**
	 * Constructor - takes the application context to allow the database to be
	 * opened/created
	 * */
	public MMXDbAdapter() {
		// Only the context is captured here. mDb stays null until open() is called, so every query
		// method needs open() first.
		this.mCtx = ApplicationContext.get();
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @throws SQLException
	 *             if the database could be neither opened or created
	 */
	public MMXDbAdapter open() throws SQLException {
		// A new helper is made on each call. getWritableDatabase runs onCreate when the file does
		// not exist yet.
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	/**
	 * Close the database.
	 */
	public void close() {
		// This throws NullPointerException if open() was never called.
		mDb.close();
		mDbHelper.close();
	}

	/**
	 * Create a new row in the given table using the values provided. If the
	 * row is successfully created return the new rowId for that row, otherwise
	 * return a -1 to indicate failure.
	 * 
	 * @param tableName
	 *            the table to insert into
	 * @param values
	 *            the values of the new row
	 * @return rowId or -1 if failed
	 */
	public long createRow(String tableName, ContentValues values) {
		// insert returns -1 on failure, and the catch maps SQLException to the same -1, so callers
		// see only one failure value.
		long res = -1;
		try {
			res = mDb.insert(tableName, null, values);
		} catch (SQLException e) {
		}

		return res;
	}

	/**
	 * Delete the row with the given rowId
	 * 
	 * @param tableName
	 *            the table to delete from
	 * @param rowId
	 *            id of row to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteRow(String tableName, long rowId) {
		// rowId is a long, so concatenating it into the where clause needs no quoting.
		return mDb.delete(tableName, KEY_ROWID + "=" + rowId, null) > 0;
	}

	public int deletAllRows(String tableName) {
		// With "1" as the where clause, SQLite returns the number of rows deleted.
		return mDb.delete(tableName, "1", null);
		// 1 means "true" it will delete all rows
	}

	/**
	 * Return a Cursor over all rows of the given table
	 * 
	 * @return Cursor over all rows
	 */
	public Cursor fetchAllRows(String tableName, String[] columns) {
		// The caller owns the returned cursor and must close it. Null columns selects every
		// column.
		return mDb.query(tableName, columns, null, null, null, null, null);
	}

	/**
	 * Return the first value of a specified field from a specified table.
	 * 
	 * @param tableName
	 *            The name of the table to query
	 * @param field
	 *            the name of the field to read
	 * @return the value, or null if the table has no rows
	 */
	public String getField(String tableName, String field) {
		String ans = null;
		// field and tableName go unquoted into the SQL, so callers must pass plain column and
		// table names.
		final String query = "SELECT " + field + " FROM " + tableName + ";";
		final Cursor c = mDb.rawQuery(query, null);
		final int column = c.getColumnIndex(field);
        if (c != null) {
            // Only the first row is read. On an empty table ans stays null.
            if (c.getCount() > 0) {
				c.moveToFirst();
				ans = c.getString(column);
            }
			c.deactivate(); // TODO: is this necessary?
            c.close();
        }
        return ans;
    }

	public Cursor fetchAllRows(String tableName) {
		return fetchAllRows(tableName, null);
	}

	/**
	 * Return a Cursor positioned at the row that matches the given rowId
	 * 
	 * @param rowId
	 *            id of row to retrieve
	 * @return Cursor positioned to matching row, if found
	 * @throws SQLException
	 *             if row could not be found/retrieved
	 */
	public Cursor fetchRow(String tableName, String[] columns, long rowId) throws SQLException {
		// If no row matches, the cursor is empty and moveToFirst returns false. Check getCount()
		// before reading.
		final Cursor mCursor = mDb.query(true, //
				tableName, //
				columns, //
				KEY_ROWID + "=" + rowId, //
				null, //
				null, //
				null, //
				null, //
				null);

		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/**
	 * Update the row using the details provided. The row to be updated is
	 * specified using the rowId, and it is altered to use the values passed in
	 * 
	 * @param rowId
	 *            id of row to update
	 * @param tableName
	 *            the table containing the row
	 * @param values
	 *            the new values
	 * @return true if the row was successfully updated, false otherwise
	 */
	public boolean updateRow(long rowId, String tableName, ContentValues values) {
		return mDb.update(tableName, values, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Returns the Recipients Only list as stored on the device.
	 * 
	 * @return the list of contacts
	 */
	public ArrayList<Contact> getROList() {
		Cursor c = null;
		int columnNameIndex;
		int columnNumberIndex;
		int columnActiveROIndex;
		String name;
		String number;
		int state;
		String[] columns;
		boolean stat;
		ArrayList<Contact> mRoList;
		int numOfRows;

		mRoList = new ArrayList<Contact>();
		try {
			c = fetchAllRows(MMXDbAdapter.RO_LIST_TABLE,
                    new String[] {MMXDbAdapter.NAME, MMXDbAdapter.NUMBER, MMXDbAdapter.ACTIVE});

			if (c != null) {

				// The indexes follow the projection order: name, number, active.
				columns = c.getColumnNames();
				columnNameIndex = c.getColumnIndex(columns[0]);
				columnNumberIndex = c.getColumnIndex(columns[1]);
				columnActiveROIndex = c.getColumnIndex(columns[2]);

				numOfRows = c.getCount();
				if (numOfRows > 0) {
					// A fresh cursor sits before row 0, so this step is needed for the do-while to
					// read the first row.
					if (c.isBeforeFirst()) {
						c.moveToFirst();
					}
					do {
						name = c.getString(columnNameIndex);
						number = c.getString(columnNumberIndex);
						state = c.getInt(columnActiveROIndex);
						// Any non-zero value in active counts as on.
						stat = (state != 0) ? true : false;
						mRoList.add(new Contact(name, number, stat));

					} while (c.moveToNext());
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return mRoList;
	}

	/**
	 * Stores the Recipients Only list on the device in the database. Overwrites
	 * it if one already exists.
	 * 
	 * @param mRoList
	 *            list of contacts
	 */
	public void setROList(ArrayList<Contact> mRoList) {

		Contact c;
		ContentValues values;
		String s;
		// The old list is cleared first, so an empty mRoList leaves the table empty. A contact
		// whose insert fails is skipped, because createRow's -1 is not checked.
		deletAllRows(MMXDbAdapter.RO_LIST_TABLE);
		final Iterator<Contact> it = mRoList.iterator();

		while (it.hasNext()) {
			c = it.next();
			values = new ContentValues();
			values.put(MMXDbAdapter.NAME, c.getName());
			values.put(MMXDbAdapter.NUMBER, c.getNumber());
			// Stored as "1" or "0", which getROList reads back with getInt.
			s = c.isActive() ? "1" : "0";
			values.put(MMXDbAdapter.ACTIVE, s);
			createRow(MMXDbAdapter.RO_LIST_TABLE, values);
		}
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_WHITE_LIST);
			db.execSQL(CREATE_TABLE_RO_LIST);
			db.execSQL(CREATE_TABLE_RO_SETTINGS);
			db.execSQL(CREATE_TABLE_SIM_RING);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS notes");
			onCreate(db);
		}
	}
}
