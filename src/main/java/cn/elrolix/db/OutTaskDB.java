/*
 * Stores field tasks in the outtask table and reads them back, either as beans or, through
 * selectAll, as a raw cursor. Each task has a local autoincrement id and a did. save inserts a
 * row; updateByDid rewrites the assigned details of every row with a given did; updateById and
 * updateUpload_flagById change progress fields of one row found by id. isHaveDid reports whether a
 * did is already stored. The list reads filter by part and put the highest id first, and the
 * update and list methods print exceptions instead of throwing them.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.OutTask;

import java.util.ArrayList;
import java.util.List;

public class OutTaskDB {

	private SQLiteDatabase db;
	/**
	 * This field is static, so constructing another OutTaskDB replaces the helper for all
	 * instances.
	 */
	private static DBHelper dbHelper;

	public OutTaskDB(Context context) {

		dbHelper = new DBHelper(context);

		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	// 插入单条记录
	public void save(OutTask outTask) {
		Log.i("##debug", "OutTaskDB_save:" + outTask.toString());
		// The column list and the array must stay in the same order. complete_x, complete_y,
		// complete_poi, complete_date and addr_len are left null here until updateById writes
		// them.
		db.execSQL(
				"insert into outtask(did,part,owner,title,cu_name,con_name,con_tel,address,owner_name,owner_tel,date_limit,detail,execute_note,x,y,status,upload_flag) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] {//
						outTask.getDid(), //
								outTask.getPart(), //
								outTask.getOwner(),//
								outTask.getTitle(),//
								outTask.getCu_name(), //
								outTask.getCon_name(),//
								outTask.getCon_tel(),//
								outTask.getAddress(),//
								outTask.getOwner_name(),//
								outTask.getOwner_tel(),//
								outTask.getDate_limit(),//
								outTask.getDetail(),//
								outTask.getExecute_note(),//
								outTask.getX(),//
								outTask.getY(),//
								outTask.getStatus(),//
								outTask.getUpload_flag()

						});
	}

	// 判断该did是否存在
	public boolean isHaveDid(int did) {
		// result starts as true and is cleared only for an empty result, so a did stored twice
		// still gives true.
		boolean result = true;
		Cursor cur = null;
		try {
			cur = db.rawQuery("select * from outtask where did=?", new String[] { did + "" });
		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null)
				cur.close();
		}
		// Any matching row counts as present.
		int resultInt = cur.getCount();
		cur.close();
		// For a did with no stored row, getCount() is 0 and false is returned.
		if (resultInt <= 0)
			result = false;
		return result;
	}

	// 获取全部数据
	public Cursor selectAll(String part) {
		// Returns the open cursor, so the caller owns it and must close it. null means the query
		// failed.
		Cursor cur = null;
		try {
			cur = db.rawQuery("select * from outtask where part=? order by id desc", new String[] { part });
		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null)
				cur.close();
			cur = null;
		}
		return cur;
	}

	// 获取所有数据，并返回List列表
	public List<OutTask> selectAllToList(String part) {
		// Columns are looked up by name, so the column order does not matter here. part, owner,
		// addr_len and the complete_* fields are not filled in.
		List<OutTask> mList = new ArrayList<OutTask>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from outtask where part=? order by id desc", new String[] { part });
			while (cursor.moveToNext()) {// cursor结果集进行遍历
				OutTask outTask = new OutTask();
				outTask.setId(cursor.getInt(cursor.getColumnIndex("id")));
				outTask.setDid(cursor.getInt(cursor.getColumnIndex("did")));
				outTask.setCu_name(cursor.getString(cursor.getColumnIndex("cu_name")));
				outTask.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				outTask.setCon_name(cursor.getString(cursor.getColumnIndex("con_name")));
				outTask.setCon_tel(cursor.getString(cursor.getColumnIndex("con_tel")));
				outTask.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				outTask.setOwner_name(cursor.getString(cursor.getColumnIndex("owner_name")));
				outTask.setOwner_tel(cursor.getString(cursor.getColumnIndex("owner_tel")));
				outTask.setDate_limit(cursor.getString(cursor.getColumnIndex("date_limit")));
				outTask.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
				// x and y are TEXT columns read as doubles. SQLite converts the stored text, so
				// "113.5" becomes 113.5.
				outTask.setX(cursor.getDouble(cursor.getColumnIndex("x")));
				outTask.setY(cursor.getDouble(cursor.getColumnIndex("y")));
				outTask.setExecute_note(cursor.getString(cursor.getColumnIndex("execute_note")));
				outTask.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				outTask.setUpload_flag(cursor.getInt(cursor.getColumnIndex("upload_flag")));
				mList.add(outTask);
			}
			// Closed here on the normal path. The catch closes it after a failure, and beans added
			// before the failure are still returned.
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();// 处理异常
			if (cursor != null)
				cursor.close();
		}
		return mList;
	}

	// 获取未完成的任务列表，跳过 status=3,4 的记录
	public List<OutTask> selectUnCompleteToList(String part) {
		List<OutTask> mList = new ArrayList<OutTask>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from outtask where part=?  order by id desc", new String[] { part });
			while (cursor.moveToNext()) {// cursor结果集进行遍历
				int status = cursor.getInt(cursor.getColumnIndex("status"));
				// The filter runs while reading, not in SQL, so the remaining rows keep the
				// id-descending order. For example, stored statuses 5, 3, 1 yield only the tasks
				// with 5 and 1.
				if (status == 4 || status == 3)
					continue;
				OutTask outTask = new OutTask();
				outTask.setId(cursor.getInt(cursor.getColumnIndex("id")));
				outTask.setDid(cursor.getInt(cursor.getColumnIndex("did")));
				outTask.setCu_name(cursor.getString(cursor.getColumnIndex("cu_name")));
				outTask.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				outTask.setCon_name(cursor.getString(cursor.getColumnIndex("con_name")));
				outTask.setCon_tel(cursor.getString(cursor.getColumnIndex("con_tel")));
				outTask.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				outTask.setOwner_name(cursor.getString(cursor.getColumnIndex("owner_name")));
				outTask.setOwner_tel(cursor.getString(cursor.getColumnIndex("owner_tel")));
				outTask.setDate_limit(cursor.getString(cursor.getColumnIndex("date_limit")));
				outTask.setDetail(cursor.getString(cursor.getColumnIndex("detail")));
				outTask.setX(cursor.getDouble(cursor.getColumnIndex("x")));
				outTask.setY(cursor.getDouble(cursor.getColumnIndex("y")));
				outTask.setExecute_note(cursor.getString(cursor.getColumnIndex("execute_note")));
				outTask.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				outTask.setUpload_flag(cursor.getInt(cursor.getColumnIndex("upload_flag")));
				mList.add(outTask);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();// 处理异常
			if (cursor != null)
				cursor.close();
		}
		return mList;
	}

	// 根据id获取任务对象
	public OutTask selectById(int id) {
		// If no row matches, moveToFirst fails, the first getInt throws, and the catch returns
		// this bean empty. Among the reads here, only this one fills part, owner, addr_len and the
		// complete_* fields.
		OutTask outTask = new OutTask();
		try {
			Cursor cursor = db.rawQuery("select * from outtask where  id = ? ", new String[] { id + "" });
			cursor.moveToFirst();
			// Columns are read by index in the same order as DBHelper's outtask definition: 0 is
			// id, 14 is status, 17 to 21 are the completion fields and 22 is upload_flag. Adding
			// or reordering a column there shifts every index here.
			outTask.setId(cursor.getInt(0));
			outTask.setDid(cursor.getInt(1));
			outTask.setPart(cursor.getString(2));
			outTask.setOwner(cursor.getString(3));
			outTask.setTitle(cursor.getString(4));
			outTask.setCu_name(cursor.getString(5));
			outTask.setCon_name(cursor.getString(6));
			outTask.setCon_tel(cursor.getString(7));
			outTask.setAddress(cursor.getString(8));
			outTask.setOwner_name(cursor.getString(9));
			outTask.setOwner_tel(cursor.getString(10));
			outTask.setDate_limit(cursor.getString(11));
			outTask.setDetail(cursor.getString(12));
			outTask.setExecute_note(cursor.getString(13));
			outTask.setStatus(cursor.getInt(14));
			outTask.setX(cursor.getDouble(15));
			outTask.setY(cursor.getDouble(16));
			outTask.setComplete_x(cursor.getDouble(17));
			outTask.setComplete_y(cursor.getDouble(18));
			outTask.setComplete_poi(cursor.getString(19));
			outTask.setComplete_date(cursor.getString(20));
			outTask.setAddr_len(cursor.getString(21));
			outTask.setUpload_flag(cursor.getInt(22));
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return outTask;
	}

	// 根据id更新部分内容
	public void updateById(OutTask outTask) {
		try {
			// Writes only the fields that change while a task is carried out, leaving the fields
			// that updateByDid sets untouched. Numbers are bound as strings: status 3 becomes "3"
			// and becomes 3 again in the INTEGER column, and complete_x 113.5 is stored as
			// "113.5".
			db.execSQL(
					"UPDATE outtask SET execute_note=?,status=?,complete_x=?,complete_y=?,complete_poi=?,complete_date=?,addr_len=?   WHERE id=? ",
					new String[] { //
					outTask.getExecute_note(), //
							outTask.getStatus() + "", //
							outTask.getComplete_x() + "", //
							outTask.getComplete_y() + "", //
							outTask.getComplete_poi(), //
							outTask.getComplete_date(), //
							outTask.getAddr_len(), //
							outTask.getId() + "" //
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据id更新upload_flag
	public void updateUpload_flagById(int upload_flag, int outTaskId) {
		try {
			// Keyed by the local id, which is the primary key, so at most one row changes.
			db.execSQL("UPDATE outtask SET upload_flag=? WHERE id=?", new String[] { //
			upload_flag + "", //
					outTaskId + "" //
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据did更新全部内容
	public void updateByDid(OutTask outTask) {
		try {
			// Every row with this did is rewritten. execute_note, the complete_* fields and
			// upload_flag are not in the SET list, so the progress recorded locally through
			// updateById is kept.
			db.execSQL(
					"UPDATE outtask SET owner=?,title=?,cu_name=?,con_name=?,con_tel=?,address=?,owner_name=?,owner_tel=?,date_limit=?,detail=?,status=?,x=?,y=? WHERE did=?",
					new String[] { //
					outTask.getOwner(), //
							outTask.getTitle(), //
							outTask.getCu_name(), //
							outTask.getCon_name(), //
							outTask.getCon_tel(), //
							outTask.getAddress(), //
							outTask.getOwner_name(), //
							outTask.getOwner_tel(), //
							outTask.getDate_limit(), //
							outTask.getDetail(), //
							outTask.getStatus() + "", //
							outTask.getX() + "", //
							outTask.getY() + "", //
							outTask.getDid() + "" //
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
