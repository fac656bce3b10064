/*
 * Saves sign records to the sign table and reads them back by outtask_id as Sign beans. The insert
 * binds the bean's getters in column order, and the read copies each row's columns back into a new
 * Sign by column name. deleteByOutTaskID removes every sign of one task.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.Sign;

import java.util.ArrayList;
import java.util.List;

public class SignDB {
	private static DBHelper dbHelper;
	private SQLiteDatabase db;

	public SignDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	public void save(Sign s) {
		// Logs the whole record before the insert.
		Log.i("##debug", "SignDB_save:" + s.toString());
		db.execSQL(
				"insert into sign(owner,outtask_id,sign_date,sign_longitude,sign_latitude,sign_poi,upload_flag) values(?,?,?,?,?,?,?)",
				new Object[] { s.getOwner(), s.getOuttask_id(),
						s.getSign_date(), s.getSign_longitude(),
						s.getSign_latitude(), s.getSign_poi(),
						s.getUpload_flag() });
	}

	public List<Sign> selectByOutTaskId(int outTaskId) {
		Cursor cur = null;
		List<Sign> sign_mList = new ArrayList<Sign>();
		try {
			// The id is bound as text, e.g. 12 becomes "12".
			cur = db.rawQuery("select * from sign where  outtask_id=?",
					new String[] { outTaskId + "" });
			while (cur.moveToNext()) {
				Sign sign = new Sign();
				sign.setOuttask_id(cur.getInt(cur
						.getColumnIndex("outtask_id")));
				sign.setOwner(cur.getString(cur.getColumnIndex("owner")));
				sign.setSign_date(cur.getString(cur.getColumnIndex("sign_date")));
				sign.setSign_latitude(cur.getDouble(cur
						.getColumnIndex("sign_latitude")));
				sign.setSign_longitude(cur.getDouble(cur
						.getColumnIndex("sign_longitude")));
				sign.setSign_poi(cur.getString(cur.getColumnIndex("sign_poi")));
				sign.setUpload_flag(cur.getInt(cur.getColumnIndex("upload_flag")));
				sign_mList.add(sign);
			}
			

		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null) {
				cur.close();
			}
		}
		// Closes the cursor on the normal path; if reading fails partway, the rows added before
		// the failure are still returned.
		if (cur != null) {
			cur.close();
		}
		
		return sign_mList;
	}

	public void deleteByOutTaskID(int outtask_id) {
		try {
			// Errors are printed and swallowed, so the caller gets no sign of a failed delete.
			db.execSQL("delete from sign where outtask_id=? ", new String[] { outtask_id
					+ "" });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
