/*
 * Inserts, lists and deletes payment rows in the gathering table, grouped by outtask_id. The
 * constructor opens a writable database through a new DBHelper, every method uses that one handle,
 * and the caller must call close() when finished.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.Gathering;

import java.util.ArrayList;
import java.util.List;

public class GatheringDB {
	private SQLiteDatabase db;
	/**
	 * This field is static, so each new GatheringDB replaces the helper for all instances, while
	 * each instance keeps its own db handle.
	 */
	private static DBHelper dbHelper;

	public GatheringDB(Context context) {

		dbHelper = new DBHelper(context);

		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	// 插入单条记录
	public void save(Gathering gathering) {
		Log.i("##debug", "Gathering_save:" + gathering.toString());
		// Values are bound by position, so the array must follow the column list order; id is
		// filled by autoincrement.
		db.execSQL("insert into gathering(owner,outtask_id,key,money,type,upload_flag) values(?,?,?,?,?,?)", new Object[] {//
				gathering.getOwner(),// 
						gathering.getOuttask_id(),//
						gathering.getKey(),//
						gathering.getMoney(),//
						gathering.getType(),//
						gathering.getUpload_flag()//
				});
	}

	// 根据outTaskID得到Gathering列表
	public List<Gathering> selectByOutTaskId(int outTaskId) {
		List<Gathering> gathering_mList = new ArrayList<Gathering>();// 实例化一个用来装Gathering对象的List(列表)
		Cursor cur = null;
		try {
			// outTaskId is bound as text, and SQLite's INTEGER affinity on outtask_id still makes
			// 7 match a stored 7.
			cur = db.rawQuery("select * from gathering where  outtask_id=?", new String[] { outTaskId + "" });
			while (cur.moveToNext()) {// cursor结果集进行遍历
            	Gathering gathering = new Gathering();
            	gathering.setOuttask_id(cur.getInt(cur.getColumnIndex("outtask_id")));
            	gathering.setOwner(cur.getString(cur.getColumnIndex("owner")));
            	gathering.setMoney(cur.getString(cur.getColumnIndex("money")));
            	gathering.setType(cur.getString(cur.getColumnIndex("type")));
            	gathering.setKey(cur.getString(cur.getColumnIndex("key")));
            	gathering.setUpload_flag(cur.getInt(cur.getColumnIndex("upload_flag")));
            	gathering_mList.add(gathering);
			}
		} catch (Exception e) {
			e.printStackTrace();// 处理异常
			if (cur != null)
				cur.close();
		}
		if (cur != null)
			cur.close();
		// A failed query gives whatever rows were read before the error, and no match gives an
		// empty list.
		return gathering_mList;
	}

	// 根据outTaskId删除数据
	public void deleteByOutTaskID(int outtask_id) {
		try {
			// Failures are only printed, so the caller cannot tell whether rows were removed.
			db.execSQL("delete from gathering where outtask_id=? ", new String[] { outtask_id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
