/*
 * Stores and reads rows of the pr table for one owner, through a SQLiteDatabase opened writable
 * when the object is built. save inserts a row from a Pr bean, and the lookups return raw cursors
 * filtered by owner plus part, name or the issuperior flag. updateBypart marks rows by setting
 * issuperior to "1", which is the value selectByissuperior later matches.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elrolix.bean.Pr;

public class PrDB {

	/**
	 * Static, so each new instance replaces the helper shared by all of them, while db stays per
	 * instance.
	 */
	private static DBHelper dbHelper;
	private SQLiteDatabase db;

	public PrDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	public void save(Pr pr) {
		db.execSQL("insert into pr(owner,part,name,phone,issuperior) values(?,?,?,?,?)", new Object[] { pr.getOwner(), pr.getPart(), pr.getName(), pr.getPhone(), pr.getIssuperior() });
	}

	/**
	 * Returns a cursor the caller must close, or null if the query throws.
	 */
	public Cursor select(String owner) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from pr where owner=?", new String[] { owner });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	public Cursor selectBypart(String part, String owner) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from pr where owner=? and part=?", new String[] { owner, part });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;

	}

	/**
	 * Writes the phone and sets issuperior to "1" on the owner's rows with this part; errors are
	 * printed, not thrown.
	 */
	public void updateBypart(String part, String owner, String phone) {
		try {
			db.execSQL("UPDATE pr SET phone=?,issuperior=? WHERE owner=? and part=?", new String[] { phone, "1", owner, part });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Cursor selectByissuperior(String owner) {
		Cursor r = null;
		try {
			// Rows come newest first by id.
			r = db.rawQuery("select * from pr where owner=? and issuperior=? order by id desc", new String[] { owner, "1" });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null) {
				r.close();
			}
			r = null;
		}
		return r;

	}

	public Cursor selectByname(String owner, String name) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from pr where name=? and owner=?", new String[] { name, owner });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null) {
				r.close();
			}
			r = null;
		}
		return r;

	}

	/**
	 * Removes every pr row of this owner; a failure is only printed.
	 */
	public void deleteAll(String owner) {
		try {
			db.execSQL("delete from pr where owner=? ", new String[] { owner });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
