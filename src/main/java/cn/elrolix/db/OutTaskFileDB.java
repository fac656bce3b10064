/*
 * Keeps the files attached to a field task in the outtask_file table: each row stores the owner,
 * the task's outtask_id, a file type, name, duration, path and an upload flag. The constructor
 * opens a writable database through its own DBHelper, save, selectByOutTaskId and
 * deleteByOutTaskID all use that handle, and close() releases it.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.OutTaskFile;

import java.util.ArrayList;
import java.util.List;

public class OutTaskFileDB {

	private SQLiteDatabase db;
	/**
	 * This field is static and is reassigned by every constructor call. Each instance's db field
	 * is separate.
	 */
	private static DBHelper dbHelper;

	public OutTaskFileDB(Context context) {

		dbHelper = new DBHelper(context);

		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	// 插入单条记录
	public void save(OutTaskFile outTaskFile) {
		Log.i("##debug", "OutTaskFileDB_save:" + outTaskFile.toString());
		// Seven values are bound in the order of the seven named columns. The id column is left to
		// autoincrement.
		db.execSQL(
				"insert into outtask_file(owner,outtask_id,filetype,filename,duration,filepath,upload_flag) values(?,?,?,?,?,?,?)",
				new Object[] {//
						outTaskFile.getOwner(), //
								outTaskFile.getOuttask_id(),//
								outTaskFile.getFiletype(),//
								outTaskFile.getFilename(),//
								outTaskFile.getDuration(), //
								outTaskFile.getFilepath(),//
								outTaskFile.getUpload_flag()//
						});
	}

	// 根据outTaskID得到OutTaskFile列表
	public List<OutTaskFile> selectByOutTaskId(int outTaskId) {
		List<OutTaskFile> outTaskFile_mList = new ArrayList<OutTaskFile>();// 实例化一个用来装OutTaskFile对象的List(列表)
		Cursor cur = null;
		try {
			// The int is bound as text and compared with the INTEGER column through affinity, so
			// the match still works.
			cur = db.rawQuery("select * from outtask_file where  outtask_id=?", new String[] { outTaskId + "" });
			while (cur.moveToNext()) {// cursor结果集进行遍历
				OutTaskFile outTaskFile = new OutTaskFile();
				// The row id is not copied into the bean. Fields are read by column name, so they
				// do not depend on the table's column order.
				outTaskFile.setOuttask_id(cur.getInt(cur.getColumnIndex("outtask_id")));
				outTaskFile.setOwner(cur.getString(cur.getColumnIndex("owner")));
				outTaskFile.setFiletype(cur.getInt(cur.getColumnIndex("filetype")));
				outTaskFile.setFilename(cur.getString(cur.getColumnIndex("filename")));
				outTaskFile.setFilepath(cur.getString(cur.getColumnIndex("filepath")));
				outTaskFile.setDuration(cur.getString(cur.getColumnIndex("duration")));
				outTaskFile.setUpload_flag(cur.getInt(cur.getColumnIndex("upload_flag")));
				outTaskFile_mList.add(outTaskFile);
			}
		} catch (Exception e) {
			e.printStackTrace();// 处理异常
			if (cur != null)
				cur.close();
		}
		if (cur != null)
			cur.close();
		// No matching files gives an empty list. An error while reading returns the files read up
		// to that point.
		return outTaskFile_mList;
	}

	// 根据outTaskId删除数据
	public void deleteByOutTaskID(int outtask_id) {
		try {
			// Errors are printed only. Every file row of the task is removed in one statement.
			db.execSQL("delete from outtask_file where outtask_id=? ", new String[] { outtask_id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
