/*
 * Stores and fetches file attachments of trip log entries in table b_trip_log_file, each linked to
 * an entry by b_trip_log_id. The constructor opens the writable connection shared by save, query
 * and delete, and close() ends it.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elrolix.bean.B_Trip_Log_File;

import java.util.ArrayList;
import java.util.List;

public class B_Trip_Log_FileDB {
	private SQLiteDatabase db;
	private static DBHelper dbHelper;

	public B_Trip_Log_FileDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	/**
	 * 保存单条外勤记录文件到数据库
	 * @param Log_File
	 */
	public void save(B_Trip_Log_File Log_File) {
		// Unlike the delete below, errors from this insert are not caught.
		db.execSQL(
				"insert into b_trip_log_file(owner,b_trip_log_id,filetype,filename,duration,filepath) values(?,?,?,?,?,?)",
				new Object[] { Log_File.getOwner(), Log_File.getB_trip_log_id(),Log_File.getFiletype(),Log_File.getFilename(),
						Log_File.getDuration(),Log_File.getFilepath()});
	}

	/**
	 * 根据外勤记录ID查询外勤记录文件信息
	 * @param b_trip_log_id
	 * @return
	 */
	public List<B_Trip_Log_File> selectByB_Trip_Log_ID(int b_trip_log_id) {
		Cursor cur = null;
		List<B_Trip_Log_File> log_File_mList = new ArrayList<B_Trip_Log_File>();
		try {
			cur = db.rawQuery("select * from b_trip_log_file where  b_trip_log_id=?",
					new String[] { b_trip_log_id + "" });
			// Only the six stored columns are copied, and no id column is read into the bean. Rows
			// read before a failure are still returned.
			while (cur.moveToNext()) {
				B_Trip_Log_File log_File = new B_Trip_Log_File();
				log_File.setB_trip_log_id(cur.getInt(cur.getColumnIndex("b_trip_log_id")));
				log_File.setOwner(cur.getString(cur.getColumnIndex("owner")));
				log_File.setFiletype(cur.getInt(cur.getColumnIndex("filetype")));
				log_File.setFilename(cur.getString(cur.getColumnIndex("filename")));	
				log_File.setFilepath(cur.getString(cur.getColumnIndex("filepath")));		
				log_File.setDuration(cur.getString(cur.getColumnIndex("duration")));				
				log_File_mList.add(log_File);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null) {
				cur.close();
			}
		}
		if (cur != null)
			cur.close();
		return log_File_mList;
	}
	
	/**
	 * 根据外勤记录ID 删除外勤记录文件
	 * @param b_trip_log_id
	 */
	public void deleteByB_Trip_Log_ID(int b_trip_log_id){
		try {
			// Removes all attachment rows of one log entry; a failure is printed and otherwise
			// ignored.
			db.execSQL("delete from b_trip_log_file where b_trip_log_id=? ", new String[] {b_trip_log_id+""});
        } catch (Exception e) {
            e.printStackTrace();
        }		
	}
}
