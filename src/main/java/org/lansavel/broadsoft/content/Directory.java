package org.lansavel.broadsoft.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import org.lansavel.broadsoft.Person;
import org.lansavel.util.MmxLog;

/**
 * One table of the local "broadsoft" database, either the personal or the enterprise directory.
 * Call open() before any other instance method and close() when done; the static helpers do both.
 */
public class Directory {
	
	private static final boolean LOCAL_LOGD = true;
	private static final boolean LOCAL_LOGV = true && LOCAL_LOGD;
			
	private static final String DATABASE_NAME = "broadsoft";
	/**
	 * Raising this runs onUpgrade, which drops both tables and all their rows.
	 */
	private static final int DATABASE_VERSION = 1;
	
	/**
	 * Static, so writes from every Directory instance in the process are serialized on this one
	 * object.
	 */
	private static String Lock = "dblock";

	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_LAST_NAME = "last_name";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_NUMBER = "number";
	public static final String COLUMN_EXTENSION = "extension";
	public static final String COLUMN_MOBILE = "mobile";
	public static final String COLUMN_EMAILADDRESS = "emailAddress";
	public static final String COLUMN_DEPARTMENT = "department";
	public static final String COLUMN_USERID = "userId";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DATE = "date_col";
	public static final String COLUMN_MONITORING = "monitoring";
	public static final String COLUMN_DND = "dnd";
	public static final String COLUMN_OFFHOOK = "offhook";


	/**
	 * These are the 1-based bind slots of the insert statement. Because _id is column 0 of every
	 * full projection, they also match cursor columns. For example, last_name is bind slot 1 and
	 * cursor column 1.
	 */
	public static final int INDEX_LAST_NAME = 1;
	public static final int INDEX_FIRST_NAME = 2;
	public static final int INDEX_NAME = 3;
	public static final int INDEX_NUMBER = 4;
	public static final int INDEX_EXTENSION = 5;
	public static final int INDEX_MOBILE = 6;
	public static final int INDEX_EMAILADDRESS = 7;
	public static final int INDEX_DEPARTMENT = 8;   
	public static final int INDEX_USERID = 9;
	public static final int INDEX_TITLE = 10;
	public static final int INDEX_DATE = 11;
	public static final int INDEX_MONITORING = 12;
	public static final int INDEX_DND = 13;
	public static final int INDEX_OFFHOOK = 14;

	public static final int UNKNOWN = -1;

	private SQLiteDatabase mDb;
	private OpenHelper mOpenHelper;
	private SQLiteStatement mInsertStmt;
	private final Context mContext;
	
	private String mSelectionStatement;
	
	private final String mTableName;
	
	public Directory(Context context, String table_name) {
		mContext = context;
		mTableName = table_name;
	}

	public void open() {
		// Both tables live in one database file; mTableName picks the table.
		mOpenHelper = new OpenHelper(mContext);
		synchronized (Lock) {
			mDb = mOpenHelper.getWritableDatabase();
		}
	}

	public void close() {
		// The compiled statement belongs to mDb, so it is closed before the database.
		if (mInsertStmt != null) {
			mInsertStmt.close();
		}
		if (mDb != null) {
			mDb.close();
		}
		if (mOpenHelper != null) {
			mOpenHelper.close();
		}
	}
	
	public void deleteAll() {
		MmxLog.d("Directory: deleteAll: from [" + mTableName + "]");
		synchronized (Lock) {
			// A null where clause deletes every row in this table.
			mDb.delete(mTableName, null, null);
		}
	}

	/**
	 * Escapes single quotes so the value can be placed inside an SQL string
	 * literal.
	 */
	private static String escape(String value) {
		// String.valueOf turns a null value into the text "null", not SQL NULL. A doubled quote is
		// read as a literal quote inside '...'.
		return String.valueOf(value).replace("'", "''");
	}
	
	private SQLiteStatement compileInsertStatement(String table_name) {
		StringBuilder sb = new StringBuilder(300);
		sb.append("INSERT INTO ");
		sb.append(table_name);
		sb.append('(');
		sb.append(Directory.COLUMN_LAST_NAME);
		sb.append(',');
		sb.append(Directory.COLUMN_FIRST_NAME);
		sb.append(',');
		sb.append(Directory.COLUMN_NAME);
		sb.append(',');
		sb.append(Directory.COLUMN_NUMBER);
		sb.append(',');
		sb.append(Directory.COLUMN_EXTENSION);
		sb.append(',');
		sb.append(Directory.COLUMN_MOBILE);
		sb.append(',');
		sb.append(Directory.COLUMN_EMAILADDRESS);
		sb.append(',');
		sb.append(Directory.COLUMN_DEPARTMENT);
		sb.append(',');
		sb.append(Directory.COLUMN_USERID);
		sb.append(',');
		sb.append(Directory.COLUMN_TITLE);
		sb.append(',');
		sb.append(Directory.COLUMN_DATE);
		sb.append(',');
		sb.append(Directory.COLUMN_MONITORING);
		sb.append(',');
		sb.append(Directory.COLUMN_DND);
		sb.append(',');
		sb.append(Directory.COLUMN_OFFHOOK);
		// 14 placeholders, one per column in the order appended above. They must stay in step with
		// the INDEX_* constants.
		sb.append(") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?)");
		return mDb.compileStatement(sb.toString());
	}

	/**
	 * Insert new entry into the directory.
	 * @param person Person to be inserted.
	 * @return ID of the new entry inserted.
	 */
	public long insert(Person person) {
		if (LOCAL_LOGV) MmxLog.v("Directory: insert: "
				+ person + "; to [" + mTableName + "]");
		// Compiled once per instance and reused. Every slot is rebound on each call, so no value
		// carries over from the previous person.
		if (mInsertStmt == null) {
			mInsertStmt = compileInsertStatement(mTableName);
		}
		// bindString rejects null, so every string field of the Person must be non-null.
		mInsertStmt.bindString(INDEX_FIRST_NAME, person.getFirstName());
		mInsertStmt.bindString(INDEX_LAST_NAME, person.getLastName());
		mInsertStmt.bindString(INDEX_NAME, person.getName());
		mInsertStmt.bindString(INDEX_NUMBER, person.getNumber());
		mInsertStmt.bindString(INDEX_EXTENSION, person.getExtension());
		mInsertStmt.bindString(INDEX_MOBILE, person.getMobile());
		mInsertStmt.bindString(INDEX_EMAILADDRESS, person.getEmailAddress());
		mInsertStmt.bindString(INDEX_DEPARTMENT, person.getDepartment());
		mInsertStmt.bindString(INDEX_USERID, person.getUserId());
		mInsertStmt.bindString(INDEX_TITLE, person.getTitle());		
		mInsertStmt.bindLong(INDEX_DATE, person.getDate());
		mInsertStmt.bindLong(INDEX_MONITORING, person.getPresence());
		mInsertStmt.bindLong(INDEX_DND, person.getDnd());
		mInsertStmt.bindLong(INDEX_OFFHOOK, person.getOffHook());

		return mInsertStmt.executeInsert();
	}
	
	/**
	 * Update field identified by specified userId in the directory 
	 * with specified values.
	 * @param userId UserId of the person with field to be updated.
	 * @param values Values of the record to be updated
	 */
	public void update(String userId, ContentValues values) {
		if (LOCAL_LOGD) MmxLog.d("Directory: updateField[" + mTableName + "]: userId ["
				+ userId + "], values = " + values);
		// Only userId is escaped and quoted here.
		String whereClause = Directory.COLUMN_USERID + "='" + escape(userId) + "'";
		update(values, whereClause);
	}
	
	/**
	 * Update field identified by specified name in the directory 
	 * with specified values.
	 * @param name Name of the person with field to be updated.
	 * @param values Values of the record to be updated
	 */
	public void updateByName(String name, ContentValues values) {
		// The log says "userId", but the value matched is the name column.
		if (LOCAL_LOGD) MmxLog.d("Directory: updateField[" + mTableName + "]: userId ["
				+ name + "], values = " + values);
		String whereClause = Directory.COLUMN_NAME + "='" + escape(name) + "'";
		update(values, whereClause);
	}

	
	/**
	 * Update value for column specified in ContentValues that matches 
	 * whereClause.
	 * @param values Values of the record to be updated
	 * @param whereClause WHERE clause for the SQL.
	 */
	public void update(ContentValues values, String whereClause) {
		if (LOCAL_LOGD) MmxLog.d("Directory: updateField[" + mTableName + "]: whereClause ["
				+ whereClause + "], values = " + values);
		// The row count is only logged. Zero matching rows is not an error.
		int numbersOfRowsAffected = -1;
			// The where clause is used as given, so callers must quote and escape any values in
			// it.
			synchronized(Lock) {
				numbersOfRowsAffected = mDb.update(
						mTableName, values, whereClause, null);
			}
			if (LOCAL_LOGD) MmxLog.d("Directory: updateField: "
					+ numbersOfRowsAffected + " rows updated; ["
					+ whereClause + "]");
	}
	
	/**
	 * Delete record by user ID.
	 * @param userId
	 * @return
	 */
	public int delete(String userId) {
		return delete(Directory.COLUMN_USERID, userId);
	}
	
	/**
	 * Delete record by provided column and values.
	 * @param column Column to be queried
	 * @param userId Value to be queried for.
	 */
	public int delete(String column, String userId) {
		MmxLog.d("Directory: delete [" + userId + "]");
		// The column name is pasted in unquoted, so it must be a real column name. Returns the
		// number of rows deleted.
		String whereClause = column + " = '" + escape(userId) + "'";
		int deleted = -1;
		synchronized (Lock) {
			deleted = mDb.delete(mTableName, whereClause, null);
		}
		return deleted;
	}
	
	/**
	 * Gets cursor on all records. Used to return matching records using a 
	 * selection statement specified in the SQL "WHERE" term. Use 
	 * setNameSelection to set this SQL "WHERE" term.
	 */
	public Cursor selectAll() {
		String columns[] ={ COLUMN_ID, 
				COLUMN_LAST_NAME, COLUMN_FIRST_NAME, 
				COLUMN_NAME, COLUMN_NUMBER, COLUMN_EXTENSION, 
				COLUMN_MOBILE, COLUMN_EMAILADDRESS, 
				COLUMN_DEPARTMENT, COLUMN_USERID,
				COLUMN_TITLE, COLUMN_DATE, COLUMN_MONITORING, 
				COLUMN_DND, COLUMN_OFFHOOK};
		return selectAll(columns);
	}
	
	/**
	 * Gets cursor on all records. Used to return matching records using a 
	 * selection statement specified in the SQL "WHERE" term. Use 
	 * setNameSelection to set this SQL "WHERE" term.
	 */
	public Cursor selectAll(String columns[]) {
		// Monitored rows come first. Enterprise rows then sort case-insensitively by last name and
		// then first name; personal rows sort by display name.
		String orderBy = "monitoring DESC, ";
		if (mTableName.equals(Directories.ENTERPRISE_TABLE_NAME)) {
			orderBy += " UPPER(" + COLUMN_LAST_NAME + "), ";
			orderBy += "UPPER(" + COLUMN_FIRST_NAME + ") ASC";
		} else {
			orderBy += " UPPER(" + COLUMN_NAME + ") ASC";
		}
		String groupBy = null;

		// A null mSelectionStatement returns every row. The caller owns and must close the cursor.
		Cursor cursor = mDb.query(
				mTableName, columns, mSelectionStatement, null,
				groupBy, null, orderBy);
		return cursor;
	}


	/**
	 * Select person by id
	 * @param id
	 * @return
	 */
	public Person select(long id) {
		// Returns null when no row has this id. The cursor is always closed here.
		String columns[] = { 
				COLUMN_ID, 
				COLUMN_LAST_NAME,
				COLUMN_FIRST_NAME, 
				COLUMN_NAME, COLUMN_NUMBER,
				COLUMN_EXTENSION, 
				COLUMN_MOBILE,
				COLUMN_EMAILADDRESS,
				COLUMN_DEPARTMENT, COLUMN_USERID,
				COLUMN_TITLE,
				COLUMN_DATE,
				COLUMN_MONITORING, COLUMN_DND, COLUMN_OFFHOOK};
		Person person = null;
		Cursor cursor = null;
		try {
			cursor = mDb.query(
					mTableName,
					columns, COLUMN_ID + "=" + id, null, null, null, null);
			person = getFirst(cursor);
			
		} finally {
			if (cursor != null) cursor.close();
		}
		return person;
	}

	/**
	 * Gets cursor of matching userId.
	 * @param userId UserId.
	 * @return Cursor selected.
	 */
	public Cursor cursorByUserId(String userId) {
		String columns[] = { 
				COLUMN_ID, 
				COLUMN_LAST_NAME, 
				COLUMN_FIRST_NAME, 
				COLUMN_NAME, 
				COLUMN_NUMBER, COLUMN_EXTENSION, 
				COLUMN_MOBILE,
				COLUMN_EMAILADDRESS,
				COLUMN_DEPARTMENT, 
				COLUMN_USERID,
				COLUMN_TITLE,
				COLUMN_DATE,
				COLUMN_MONITORING, COLUMN_DND, COLUMN_OFFHOOK};
		String where = COLUMN_USERID + "='" + escape(userId) + "'";
		String groupBy = null;
		
		// The caller must close the returned cursor.
		return mDb.query(mTableName, columns, where, null, groupBy, null, null);
	}

	/**
	 * Gets monitored user IDs.
	 * @return Cursor to each record in the table that has its monitored flag set, 
	 * with only the row ID and user ID column included.
	 */
	public Cursor getMonitoredUserIds() {
		String column[] = { COLUMN_ID, COLUMN_USERID };
		return mDb.query(mTableName, column,
				COLUMN_MONITORING + "=1", null, null, null, null);
	}

	/**
	 * Insert new directory data entry.
	 * @param context Context.
	 * @param table_name Table name.
	 * @param person Directory data entry to be inserted.
	 */
	public static void insert(Context context, String table_name, Person person) {
		Directory directory = null;
		try {
			directory = new Directory(context, table_name);
			directory.open();
			directory.insert(person);
			
		} finally {			
			if (directory != null)
				directory.close();
		}

	}
	
	/**
	 * Update directory data entry identified by specified userId field with the
	 * specified values.
	 * @param context Context.
	 * @param table_name Table name.
	 * @param userId UserId.
	 * @param values New values to be updated.
	 */
	public static void update(Context context, String table_name, 
			String userId, ContentValues values) {
		Directory directory = null;
		try {
			directory = new Directory(context, table_name);
			directory.open();
			directory.update(userId, values);
			
		} finally {			
			if (directory != null)
				directory.close();
		}
	}

	/**
	 * Update directory data entry identified by specified name field with the
	 * specified values.
	 * @param context Context.
	 * @param table_name Table name.
	 * @param name Name.
	 * @param values New values to be updated.
	 */
	public static void updateByName(Context context, String table_name, 
			String name, ContentValues values) {
		Directory directory = null;
		try {
			directory = new Directory(context, table_name);
			directory.open();
			directory.updateByName(name, values);
			
		} finally {			
			if (directory != null)
				directory.close();
		}
	}

	
	/**
	 * Deletes a person entry by the specified name from the specified 
	 * directory.
	 * @param context Context.
	 * @param table_name Table name.
	 * @param entryName Name.
	 */
	public static void delete(Context context, String table_name, String entryName) {
		Directory directory = null;
		try {
			directory = new Directory(context, table_name);
			directory.open();
			directory.delete(Directory.COLUMN_NAME, entryName);
			
		} finally {			
			if (directory != null)
				directory.close();
		}
	}

	public void setNameSelection (String letter) {
		// Null or empty clears the filter. Otherwise it is a prefix match on name, first name or
		// last name. For example, "a" gives name LIKE 'a%' OR first_name LIKE 'a%' OR last_name
		// LIKE 'a%'.
		if (letter != null && letter.length() > 0) {
			String escaped = escape(letter);
			StringBuilder buf = new StringBuilder(30);
			buf.append(COLUMN_NAME);
			buf.append(" LIKE '");
			buf.append(escaped);
			buf.append("%'");

			buf.append(" OR ");
			buf.append(Directory.COLUMN_FIRST_NAME);
			buf.append(" LIKE '");
			buf.append(escaped);
			buf.append("%'");

			buf.append(" OR ");
			buf.append(Directory.COLUMN_LAST_NAME);
			buf.append(" LIKE '");
			buf.append(escaped);
			buf.append("%'");

			setSelectionStatement(buf.toString());
			if (LOCAL_LOGD) MmxLog.d("Directory: setNameSelection: statement ["
					+ mSelectionStatement + "]");
		} else {
			if  (LOCAL_LOGD) MmxLog.d("Directory: setNameSelection: to null");
			setSelectionStatement(null);
		}
	}

	private void setSelectionStatement(String selectionStatement) {
		mSelectionStatement = selectionStatement;
	}

	
	/**
	 * Selects person from a table by phone number.
	 * @param context
	 * @param table_name
	 * @param phoneNum
	 * @return
	 */
	public static Person selectByPhoneNumber(Context context, 
			String table_name,
			String phoneNum) {
		String where = null;
		if (phoneNum.length() >= 7) {
			phoneNum = escape(phoneNum.substring(phoneNum.length() - 7));
			where = COLUMN_NUMBER + " LIKE '%" + phoneNum + "' OR "
					+ COLUMN_EXTENSION + " LIKE '%" + phoneNum + "' OR "
					+ COLUMN_MOBILE + " LIKE '%" + phoneNum + "'";
		} else {
			phoneNum = escape(phoneNum);
			where = COLUMN_NUMBER + "='" + phoneNum + "' OR "
					+ COLUMN_EXTENSION + "='" + phoneNum + "' OR "
					+ COLUMN_MOBILE + "='" + phoneNum + "'";
		}
		
		return makeSelection(context, table_name, where);
	}
	
	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			StringBuilder buf;
			String sql;
			buf = new StringBuilder();
			buf.append("CREATE TABLE ");
			buf.append(Directories.ENTERPRISE_TABLE_NAME);
			buf.append("(");
			buf.append(Directory.COLUMN_ID);
			buf.append(" INTEGER PRIMARY KEY,");
			buf.append(Directory.COLUMN_LAST_NAME);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_FIRST_NAME);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_NAME);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_NUMBER);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_EXTENSION);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_MOBILE);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_EMAILADDRESS);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_DEPARTMENT);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_USERID);			
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_TITLE);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_DATE);
			buf.append(" INTEGER,");
			buf.append(Directory.COLUMN_MONITORING);
			buf.append(" INTEGER,");
			buf.append(Directory.COLUMN_DND);
			buf.append(" INTEGER,");
			buf.append(Directory.COLUMN_OFFHOOK);
			buf.append(" INTEGER)");
			sql = buf.toString();
			MmxLog.i("Directories.OpenHelper: onCreate: [" + sql + "]");
			db.execSQL(sql);

			buf = new StringBuilder();
			buf.append("CREATE TABLE ");
			buf.append(Directories.PERSONAL_TABLE_NAME);
			buf.append("(");
			buf.append(Directory.COLUMN_ID);
			buf.append(" INTEGER PRIMARY KEY,");
			buf.append(Directory.COLUMN_LAST_NAME);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_FIRST_NAME);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_NAME);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_NUMBER);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_EXTENSION);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_MOBILE);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_EMAILADDRESS);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_DEPARTMENT);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_USERID);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_TITLE);
			buf.append(" VARCHAR,");
			buf.append(Directory.COLUMN_DATE);
			buf.append(" INTEGER,");
			buf.append(Directory.COLUMN_MONITORING);
			buf.append(" INTEGER,");
			buf.append(Directory.COLUMN_DND);
			buf.append(" INTEGER,");
			buf.append(Directory.COLUMN_OFFHOOK);
			buf.append(" INTEGER)");

			sql = buf.toString();
			MmxLog.i("Directories.OpenHelper: onCreate: [" + sql + "]");
			db.execSQL(sql);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			MmxLog.i("Directories.OpenHelper: onUpgrade: from "
					+ oldVersion + " to " + newVersion);
			// Drops all cached directory data and rebuilds empty tables.
			db.execSQL("DROP TABLE IF EXISTS "
					+ Directories.PERSONAL_TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS "
					+ Directories.ENTERPRISE_TABLE_NAME);

			onCreate(db);
		}
	}

	public static Person selectByName(Context context, 
			String table_name,
			String name) {
		name = escape(name);
		String where = COLUMN_NAME + "='" + name + "'" + " OR "
				+ COLUMN_NAME + "='" + name + "'" + " OR "
        + COLUMN_NAME + "='" + name + "'";
		
		return makeSelection(context, table_name, where);
	}

	/**
	 * Returns null both when nothing matches and when the query throws SQLiteException. Other
	 * exceptions propagate; the cursor and database are always closed.
	 */
	private static Person makeSelection(Context context, String table_name,
			String where) {
		Directory directory = null;
		Cursor cursor = null;
		Person person = null;
		try {
			directory = new Directory(context, table_name);
			directory.open();
			directory.setSelectionStatement(where);
			cursor = directory.selectAll();
			person = getFirst(cursor);
			
		} catch (SQLiteException ex) {
			MmxLog.d("Directory: makeSelection: Error Msg ["
					+ ex.getMessage() + "]");
			ex.printStackTrace();
		} finally {
			if (cursor != null) cursor.close();
			if (directory != null) directory.close();
		}
		return person;
	}

	/**
	 * Reads only the first row, by position. It expects the 15-column projection with _id at 0.
	 * Returns null on an empty cursor, and the caller closes the cursor.
	 */
	private static Person getFirst(Cursor cursor) {
		Person person = null;
		if (cursor.moveToFirst()) {
			person = new Person();
			person.setId(cursor.getLong(0));
			person.setLastName(cursor.getString(1));
			person.setFirstName(cursor.getString(2));
			person.setName(cursor.getString(3));
			person.setNumber(cursor.getString(4));
			person.setExtension(cursor.getString(5));
			person.setMobile(cursor.getString(6));
			person.setEmailAddress(cursor.getString(7));
			person.setDepartment(cursor.getString(8));
			person.setUserId(cursor.getString(9));
			person.setTitle(cursor.getString(10));
			person.setDate(cursor.getLong(11));
			person.setPresence(cursor.getInt(12));
			person.setDnd(cursor.getInt(13));
			person.setOffHook(cursor.getInt(14));
		}
		return person;
	}

	
}
