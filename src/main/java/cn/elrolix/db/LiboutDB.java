/*
 * Inserts, lists and deletes stock-out rows in the libout table, grouped by outtask_id. It opens a
 * writable database through its own DBHelper in the constructor and keeps it until close() is
 * called.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.Libout;

import java.util.ArrayList;
import java.util.List;

public class LiboutDB {
	private SQLiteDatabase db;
	/**
	 * This field is static and is overwritten by each new LiboutDB. The db field stays per
	 * instance.
	 */
	private static DBHelper dbHelper;

	public LiboutDB(Context context) {

		dbHelper = new DBHelper(context);

		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	// 插入单条记录
	public void save(Libout libout) {
		Log.i("##debug", "LiboutDB_save:" + libout.toString());
		// Parameters are bound in the same order as the column names; id is assigned by SQLite.
		db.execSQL("insert into libout(owner,outtask_id,pro_id,pro_name,num,upload_flag) values(?,?,?,?,?,?)", new Object[] {//
				libout.getOwner(),// 
						libout.getOuttask_id(), //
						libout.getPro_id(),//
						libout.getPro_name(),//
						libout.getNum(), //
						libout.getUpload_flag()//
				});
	}

	// 根据outTaskID得到Libout列表
	public List<Libout> selectByOutTaskId(int outTaskId) {
		List<Libout> libout_mList = new ArrayList<Libout>();// 实例化一个用来装Libout对象的List(列表)
		Cursor cur = null;
		try {
			// The text form of outTaskId still matches the INTEGER column through type affinity.
			cur = db.rawQuery("select * from libout where  outtask_id=?", new String[] { outTaskId + "" });
			while (cur.moveToNext()) {// cursor结果集进行遍历
            	Libout libout = new Libout();
            	// The row id is not copied, so the beans carry only the task link and the
            	// stock-out values.
            	libout.setOuttask_id(cur.getInt(cur.getColumnIndex("outtask_id")));
            	libout.setOwner(cur.getString(cur.getColumnIndex("owner")));
            	libout.setPro_id(cur.getString(cur.getColumnIndex("pro_id")));
            	libout.setPro_name(cur.getString(cur.getColumnIndex("pro_name")));
            	libout.setNum(cur.getString(cur.getColumnIndex("num")));
            	libout.setUpload_flag(cur.getInt(cur.getColumnIndex("upload_flag")));
                libout_mList.add(libout);
			}
		} catch (Exception e) {
			e.printStackTrace();// 处理异常
			if (cur != null)
				cur.close();
		}
		if (cur != null)
			cur.close();
		// Returns an empty list when nothing matches, and a partial list if reading fails part
		// way.
		return libout_mList;
	}

	// 根据outTaskId删除数据
	public void deleteByOutTaskID(int outtask_id) {
		try {
			// Exceptions are printed and swallowed, so a failed delete leaves no trace for the
			// caller.
			db.execSQL("delete from libout where outtask_id=? ", new String[] { outtask_id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
