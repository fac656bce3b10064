/*
 * Reads and updates rows of the user_info table. save inserts one row from a User bean, and the
 * query methods return cursors the caller must close. Every update method closes the database
 * afterwards, so an update must be the last call on its instance.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elrolix.bean.User;

/**
 * 查询或修改当前登陆用户的基本属性
 */
public class UserDB {
	/**
	 * Static, so each new instance replaces the helper for all of them; db stays per instance.
	 */
	private static DBHelper dbHelper;
	private SQLiteDatabase db;

	public UserDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void save(User user) {
		db.execSQL(
				"insert into user_info(user, com, pass,part,wifi_up,location_flag,"
						+ "location_rate,location_upload,open_date,close_date,task_cycle,open_flag) values(?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { user.getUsername(), user.getCominput(), user.getPassword(), user.getPart(),
						user.getWifi_up(), user.getLocation_flag(), user.getLocation_rate(), user.getLocation_upload(),
						user.getOpen_date(), user.getClose_date(), user.getTask_cycle(), user.getOpen_flag() });
	}

	// 根据用户名查询user
	public Cursor queryUserbyName(String uname) throws Exception {
		// Yields null if the query throws, so callers must check before reading the cursor.
		Cursor r = null;
		try {
			r = db.rawQuery("select * from user_info where user = ? ", new String[] { uname });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	public void updateByuser(String user, boolean isup) {
		try {
			// The boolean is stored as text, "true" or "false"; the database is closed even when
			// the update fails.
			db.execSQL("UPDATE user_info SET wifi_up=? WHERE user=?", new String[] { isup + "", user });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	public void close() {
		db.close();
	}

	/**
	 * Only the row that matches both user and com is changed, and unlike updateUser this also
	 * writes the password.
	 */
	public void updateByusercom(String user, String com, User u) {
		try {
			db.execSQL(
					"UPDATE user_info SET open_flag=?,location_rate=?,location_upload=?,open_date=?,close_date=?,task_cycle=?,pass=? WHERE user=? and com=?",
					new String[] { u.getOpen_flag(), u.getLocation_rate(), u.getLocation_upload(), u.getOpen_date(),
							u.getClose_date(), u.getTask_cycle(), u.getPassword(), user, com });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Returns every user row in the part, or null if the query throws.
	 */
	public Cursor queryByPart(String part) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from user_info where part = ? ", new String[] { part });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	/**
	 * Changes open_flag on every user in the part, with i bound as text, e.g. 1 becomes "1".
	 */
	public void updateopen_flag(String part, int i) {
		try {
			db.execSQL("UPDATE user_info SET open_flag=? WHERE part=?", new String[] { i + "", part });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}

	/**
	 * Matches by user alone and leaves pass and com unchanged.
	 */
	public void updateUser(String user, User u) {
		try {
			db.execSQL(
					"UPDATE user_info SET open_flag=?,location_rate=?,location_upload=?,open_date=?,close_date=?,task_cycle=? WHERE user=? ",
					new String[] { u.getOpen_flag(), u.getLocation_rate(), u.getLocation_upload(), u.getOpen_date(),
							u.getClose_date(), u.getTask_cycle(), user });
		} catch (Exception e) {
			e.printStackTrace();
		}
		db.close();
	}
}
