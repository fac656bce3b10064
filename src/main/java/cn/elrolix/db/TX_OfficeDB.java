/*
 * Keeps office records in the tx_office table per owner. save inserts one row from a TX_Office
 * bean, select returns the owner's rows as a cursor, and deleteByOwner clears them.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elrolix.bean.TX_Office;

public class TX_OfficeDB {

	private static DBHelper dbHelper;
	private SQLiteDatabase db;

	public TX_OfficeDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	public void save(TX_Office t) {
		db.execSQL(
				"insert into tx_office(owner,name,addr,longitude,latitude,range,work_start,work_end,note) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { t.getOwner(), t.getName(), t.getAddr(), t.getLongitude(), t.getLatitude(), t.getRange(),
						t.getWork_start(), t.getWork_end(), t.getNote() });
	}

	/**
	 * The caller must close the returned cursor; null means the query threw.
	 */
	public Cursor select(String owner) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from tx_office where owner=?", new String[] { owner });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	/**
	 * Errors are printed and swallowed, so a failed delete gives the caller no signal.
	 */
	public void deleteByOwner(String owner) {
		try {
			db.execSQL("delete from tx_office where owner=? ", new String[] { owner });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
