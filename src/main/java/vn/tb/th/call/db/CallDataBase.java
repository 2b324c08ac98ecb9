/*
 * Stores three SQLite tables: a black list, a white list and a call log. Each table holds an id, a
 * name and a phone, and the log also holds a date and a time. The list readers walk every row and
 * look up the contact name for its phone through Utils.getExistedNameContacts. When that lookup
 * returns the phone itself, they use the no_name string instead, and they write any changed name
 * back before sorting or reversing the result. Many methods open their own database handle and
 * close it. The update helpers that take an SQLiteDatabase use the caller's handle and never close
 * it.
 */
package vn.tb.th.call.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import vn.tb.th.call.R;
import vn.tb.th.call.common.Utils;

public class CallDataBase extends SQLiteOpenHelper {
	private static final String TAG = CallDataBase.class.getSimpleName();
	private static final String DATABASE_NAME = "call_pluse";
	/**
	 * Raising this value runs onUpgrade, which drops all three tables and recreates them empty,
	 * discarding every stored row.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Column names shared by all three tables; CALL_DATE and CALL_TIME exist only in the log
	 * table.
	 */
	public static final String CALL_NAME = "call_name";
	public static final String CALL_PHONE = "call_phone";
	public static final String CALL_ID = "id";
	public static final String CALL_DATE = "call_date";
	public static final String CALL_TIME = "call_time";

	private static final String TABLE_NAME_BLACK = "black_list";
	private static final String TABLE_NAME_LOG = "log_list";
	private static final String TABLE_NAME_WHITE = "white_list";

	/**
	 * Used by the list readers for the contact-name lookup and for loading the no_name string
	 * resource.
	 */
	private Context mContext;

	private static final String CREATE_TABLE_BLACK_LIST = "CREATE TABLE "
			+ TABLE_NAME_BLACK
			+ "( "
			+
			CALL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ CALL_NAME
			+ " TEXT, "
			+
			CALL_PHONE + " TEXT)";

	private static final String CREATE_TABLE_WHITE_LIST = "CREATE TABLE "
			+ TABLE_NAME_WHITE
			+ "( "
			+
			CALL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ CALL_NAME
			+ " TEXT, "
			+
			CALL_PHONE + " TEXT)";

	/**
	 * The date and time columns have no declared type and fall back to SQLite's CURRENT_DATE
	 * ('YYYY-MM-DD') and CURRENT_TIME ('HH:MM:SS') only when an insert omits them entirely; a null
	 * put in ContentValues is stored as NULL.
	 */
	private static final String CREATE_TABLE_LOG_LIST = "CREATE TABLE "
			+ TABLE_NAME_LOG
			+ "( "
			+
			CALL_ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ CALL_NAME
			+ " TEXT, "
			+
			CALL_PHONE + " TEXT ," + CALL_DATE + " DEFAULT CURRENT_DATE" + " ,"
			+ CALL_TIME + " DEFAULT CURRENT_TIME " + " )";

	public CallDataBase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_BLACK_LIST);
		db.execSQL(CREATE_TABLE_WHITE_LIST);
		db.execSQL(CREATE_TABLE_LOG_LIST);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops rather than migrates, so user lists and the call log do not survive a version
		// change.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BLACK);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_WHITE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LOG);
		onCreate(db);
	}

	/**
	 * Returns true whenever no exception is thrown; SQLiteDatabase.insert reports failure by
	 * returning -1 rather than throwing, so true does not by itself prove a row was stored.
	 * Nothing makes phone unique, so inserting the same number twice gives two rows.
	 */
	public boolean insertBlackList(String name, String phone) {
		boolean success = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put(CALL_NAME, name);
			contentValues.put(CALL_PHONE, phone);
			db.insert(TABLE_NAME_BLACK, null, contentValues);
			if (db != null) {
				db.close();
			}
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	/**
	 * Runs on the handle passed in, which getBlackList keeps open while its cursor is still
	 * iterating; returns true whether or not any row matched the id.
	 */
	public boolean updateBlackItem(SQLiteDatabase db, Integer id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CALL_NAME, name);
		db.update(TABLE_NAME_BLACK, contentValues, CALL_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}

	public ArrayList<ContactItem> getBlackList() {
		ArrayList<ContactItem> cList = new ArrayList<ContactItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME_BLACK, null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			ContactItem contactHolder = new ContactItem(
					res.getInt(res.getColumnIndex(CALL_ID)),
					res.getString(res.getColumnIndex(CALL_NAME)),
					res.getString(res.getColumnIndex(CALL_PHONE)));
			String tempName = Utils.getExistedNameContacts(mContext,
					contactHolder.getPhone());
			// A lookup that hands back the phone unchanged, e.g. "0901234567" giving "0901234567",
			// counts as no contact and becomes the no_name label.
			if (tempName.equals(contactHolder.getPhone())) {
				tempName = mContext.getResources().getString(
						R.string.no_name);
			}
			// Writes back only when the name differs, so an unchanged list costs no updates.
			if (!contactHolder.getName().equals(tempName)) {
				contactHolder.setName(tempName);
				updateBlackItem(db, contactHolder.getId(), tempName);
			}
			cList.add(contactHolder);
			res.moveToNext();
		}
		res.close();
		if (db != null) {
			db.close();
		}
		// Sorts after the handle is closed, so the order comes only from the comparator and not
		// from row ids.
		Collections.sort(cList, new ContactItemComparator());
		return cList;
	}

	/**
	 * Scans every row and compares with Utils.numbersEquals instead of SQL equality, so matching
	 * follows that helper's rules; the first match returns true, and the finally block closes the
	 * cursor and the handle on both paths.
	 */
	public boolean isBlackNumber(Context context, String number) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME_BLACK, null);
		try {
			while (res.moveToNext()) {
				String newNumber = res.getString(res
						.getColumnIndex(CALL_PHONE));
				if (Utils.numbersEquals(context, newNumber, number))
					return true;
			}
			return false;
		} finally {
			res.close();
			if (db != null)
				db.close();
		}
	}

	/**
	 * Matches the stored phone string exactly, unlike isBlackNumber, and removes every row with
	 * that string; returns how many rows were deleted.
	 */
	public int deleteBlackListItem(String number) {
		SQLiteDatabase db = this.getWritableDatabase();
		int removed = db.delete(TABLE_NAME_BLACK, CALL_PHONE + " = ? ",
				new String[] { String.valueOf(number) });
		return removed;
	}

	/**
	 * Any exception is printed and swallowed, so callers cannot tell whether the table was
	 * emptied.
	 */
	public void clearAllBlackList() {

		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			if (db != null) {
				db.execSQL("delete from " + TABLE_NAME_BLACK);
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Same linear scan as isBlackNumber, run against the white list table.
	 */
	public boolean isWhiteNumber(Context context, String number) {
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME_WHITE, null);
		try {
			while (res.moveToNext()) {
				String newNumber = res.getString(res
						.getColumnIndex(CALL_PHONE));
				if (Utils.numbersEquals(context, newNumber, number))
					return true;
			}
			return false;
		} finally {
			res.close();
			if (db != null)
				db.close();
		}
	}

	/**
	 * Mirrors getBlackList: refreshes each name from contacts, writes changes through
	 * updateWhiteItem on the open handle, then sorts by name.
	 */
	public ArrayList<ContactItem> getWhiteList() {
		ArrayList<ContactItem> cList = new ArrayList<ContactItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME_WHITE, null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			ContactItem contactHolder = new ContactItem(
					res.getInt(res.getColumnIndex(CALL_ID)),
					res.getString(res.getColumnIndex(CALL_NAME)),
					res.getString(res.getColumnIndex(CALL_PHONE)));
			String tempName = Utils.getExistedNameContacts(mContext,
					contactHolder.getPhone());
			if (tempName.equals(contactHolder.getPhone())) {
				tempName = mContext.getResources().getString(
						R.string.no_name);
			}
			if (!contactHolder.getName().equals(tempName)) {
				contactHolder.setName(tempName);
				updateWhiteItem(db, contactHolder.getId(), tempName);
			}
			cList.add(contactHolder);
			res.moveToNext();
		}
		res.close();
		if (db != null) {
			db.close();
		}
		Collections.sort(cList, new ContactItemComparator());
		return cList;
	}

	public boolean updateWhiteItem(SQLiteDatabase db, Integer id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CALL_NAME, name);
		db.update(TABLE_NAME_WHITE, contentValues, CALL_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}

	public boolean insertWhiteList(String name, String phone) {
		boolean success = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put(CALL_NAME, name);
			contentValues.put(CALL_PHONE, phone);
			db.insert(TABLE_NAME_WHITE, null, contentValues);
			if (db != null) {
				db.close();
			}
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public int deleteWhiteListItem(String number) {
		SQLiteDatabase db = this.getWritableDatabase();
		int removed = db.delete(TABLE_NAME_WHITE, CALL_PHONE + " = ? ",
				new String[] { String.valueOf(number) });
		return removed;
	}

	public void clearAllWhiteList() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			if (db != null) {
				db.execSQL("delete from " + TABLE_NAME_WHITE);
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Date and time are stored exactly as given, so their format is up to the caller and may
	 * differ from the column defaults.
	 */
	public boolean insertLogList(String name, String phone, String date,
			String time) {
		boolean success = false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put(CALL_NAME, name);
			contentValues.put(CALL_PHONE, phone);
			contentValues.put(CALL_DATE, date);
			contentValues.put(CALL_TIME, time);

			db.insert(TABLE_NAME_LOG, null, contentValues);
			if (db != null) {
				db.close();
			}
			success = true;
		} catch (Exception e) {
			 Utils.log("insertLogList " + e.toString());
			success = false;
		}
		
		return success;
	}

	public ArrayList<ContactItem> getLogList() {
		ArrayList<ContactItem> cList = new ArrayList<ContactItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME_LOG, null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			ContactItem contactHolder = new ContactItem(
					res.getInt(res.getColumnIndex(CALL_ID)),
					res.getString(res.getColumnIndex(CALL_NAME)),
					res.getString(res.getColumnIndex(CALL_PHONE)),
					res.getString(res.getColumnIndex(CALL_DATE)),
					res.getString(res.getColumnIndex(CALL_TIME)));
			String tempName = Utils.getExistedNameContacts(mContext,
					contactHolder.getPhone());
			if (tempName.equals(contactHolder.getPhone())) {
				tempName = mContext.getResources().getString(
						R.string.no_name);
			}
			if (!contactHolder.getName().equals(tempName)) {
				contactHolder.setName(tempName);
				updateItem(db, contactHolder.getId(), tempName);
			}
			
			cList.add(contactHolder);
			res.moveToNext();
		}
		res.close();
		// Treats the reversed cursor order as newest-first; reversing before the trim below makes
		// the highest indices the oldest entries.
		Collections.reverse(cList);
		if (db != null) {
			db.close();
		}
		
		// keep only the newest 500 entries
		if(cList.size() > Utils.MAX_LINE){
			// Walks from the end so each remove leaves lower indices valid; with 503 entries and
			// MAX_LINE 500, indices 502, 501 and 500 are deleted, leaving 500. Each
			// deleteLogListItem call opens and closes its own handle, because the read handle is
			// already closed here.
			for(int i = cList.size() - 1; i >= Utils.MAX_LINE ; i--){
				deleteLogListItem(cList.get(i).getId());
				cList.remove(i);
			}
		}
		
		return cList;
	}
	
	/**
	 * Overload for use inside getLogList's loop; it runs on the caller's handle and does not close
	 * it.
	 */
	public boolean updateItem(SQLiteDatabase db, Integer id, String name) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(CALL_NAME, name);
		db.update(TABLE_NAME_LOG, contentValues, CALL_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}
	
	/**
	 * Opens its own writable handle and leaves it open; always returns true.
	 */
	public boolean updateItem(Integer id, String name) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put(CALL_NAME, name);
		db.update(TABLE_NAME_LOG, contentValues, CALL_ID + " = ? ",
				new String[] { Integer.toString(id) });
		return true;
	}

	public int deleteLogListItem(int id) {
		SQLiteDatabase db = this.getWritableDatabase();
		int removed = db.delete(TABLE_NAME_LOG, CALL_ID + " = ? ",
				new String[] { String.valueOf(id) });
		if (db != null) {
			db.close();
		}
		return removed;
	}

	/**
	 * A row is removed only when phone, time and date all match the given strings exactly.
	 */
	public int deleteLogListItem(String number, String time, String date) {
		SQLiteDatabase db = this.getWritableDatabase();
		int removed = db.delete(TABLE_NAME_LOG, CALL_PHONE + " = ? AND "
				+ CALL_TIME + " = ? AND " + CALL_DATE + " = ? ", new String[] {
				String.valueOf(number), String.valueOf(time),
				String.valueOf(date) });
		return removed;
	}

	public void clearAllLogList() {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			if (db != null) {
				db.execSQL("delete from " + TABLE_NAME_LOG);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns black list rows as stored, with no contact-name refresh and no sorting; it closes
	 * the cursor but not the handle.
	 */
	public ArrayList<ContactItem> getAllList() {
		ArrayList<ContactItem> cList = new ArrayList<ContactItem>();
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor res = db.rawQuery("select * from " + TABLE_NAME_BLACK,
				null);
		res.moveToFirst();
		while (res.isAfterLast() == false) {
			ContactItem contactHolder = new ContactItem(
					res.getInt(res.getColumnIndex(CALL_ID)),
					res.getString(res.getColumnIndex(CALL_NAME)),
					res.getString(res.getColumnIndex(CALL_PHONE)));
			cList.add(contactHolder);
			res.moveToNext();
		}
		res.close();
		return cList;
	}

	/**
	 * Orders by String.compareTo, which compares UTF-16 code units and is case-sensitive, so "Zed"
	 * sorts before "adam".
	 */
	public static class ContactItemComparator implements Comparator<ContactItem> {

		@Override
		public int compare(ContactItem contactItem1, ContactItem contactItem2) {
			return contactItem1.getName().compareTo(contactItem2.getName());
		}
	}
}
