/*
 * Maps the b_trip SQLite table to B_Trip objects. Inserts take a whole B_Trip, and reads return
 * either lists of B_Trip objects or a raw Cursor. Updates and deletes address rows either by local
 * id (column 0) or by did, and any did-based update or delete affects every row sharing that did.
 * The constructor opens one writable database, which every method uses until close is called, so
 * no method may run after close. Many methods print and swallow SQL errors, returning an empty
 * list, zero or a blank B_Trip instead of throwing.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.B_Trip;
import cn.elrolix.bean.B_Trip_Summary;

import java.util.ArrayList;
import java.util.List;

/**
 * 方法说明 :出差报销数据库
 * 
 * @类名 ：B_TripDB
 */
public class B_TripDB {
	/**
	 * Static, so each new B_TripDB replaces the helper shared by all instances, while db belongs
	 * to each instance.
	 */
	private static DBHelper dbHelper;
	// 定义数据库读写方法
	private SQLiteDatabase db;

	public B_TripDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	// 关闭数据库
	public void close() {
		// Closes only this instance's database; the helper is not closed.
		db.close();
	}

	// 插入数据
	public void save(B_Trip b_Trip) {
		Log.i("##debug", "B_TripDB_save:" + b_Trip.toString());
		// The bound values follow the column list one for one, so the array order must change
		// together with it. id is left out of the list.
		db.execSQL("insert into b_trip(did,owner,createdate,title,stdate,endate,eaddress,traffic,together,cu_name,content,bmoney,status,cfm_log,up_flag,approved,traffic_id,tip_num,record_log,cu_id,op_id,prj_id,cu_ids_name) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { b_Trip.getDid(), b_Trip.getOwner(),
						b_Trip.getCreatedate(), b_Trip.getTitle(),
						b_Trip.getStdate(), b_Trip.getEndate(),
						b_Trip.getEaddress(), b_Trip.getTraffic(),
						b_Trip.getTogether(), b_Trip.getCu_name(),
						b_Trip.getContent(), b_Trip.getBmoney(),
						b_Trip.getStatus(), b_Trip.getCfm_log(),
						b_Trip.getUp_flag(), b_Trip.getApproved(),
						b_Trip.getTraffic_id(),b_Trip.getTip_num(),
						b_Trip.getRecord_log(),b_Trip.getCu_id(),b_Trip.getOp_id(),
						b_Trip.getPrj_id(),b_Trip.getCu_ids_name()});
	}

	public int saveAndGetID(B_Trip b_Trip) {
		// Same insert as save. It must run on the same connection as the query below so that
		// last_insert_rowid refers to it.
		db.execSQL("insert into b_trip(did,owner,createdate,title,stdate,endate,eaddress,traffic,together,cu_name,content,bmoney,status,cfm_log,up_flag,approved,traffic_id,tip_num,record_log,cu_id,op_id,prj_id,cu_ids_name) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { b_Trip.getDid(), b_Trip.getOwner(),
						b_Trip.getCreatedate(), b_Trip.getTitle(),
						b_Trip.getStdate(), b_Trip.getEndate(),
						b_Trip.getEaddress(), b_Trip.getTraffic(),
						b_Trip.getTogether(), b_Trip.getCu_name(),
						b_Trip.getContent(), b_Trip.getBmoney(),
						b_Trip.getStatus(), b_Trip.getCfm_log(),
						b_Trip.getUp_flag(), b_Trip.getApproved(),
						b_Trip.getTraffic_id(),b_Trip.getTip_num(),
						b_Trip.getRecord_log(),b_Trip.getCu_id(),b_Trip.getOp_id(),
						b_Trip.getPrj_id(),b_Trip.getCu_ids_name()});
		// last_insert_rowid() reports this connection's latest insert once per row of b_trip. The
		// copy on the first row is taken as the new id, and the insert just made guarantees at
		// least one row.
		Cursor cursor = db
				.rawQuery("select last_insert_rowid() from b_trip", null);
		cursor.moveToFirst();
		int id = cursor.getInt(0);
		cursor.close();
		return id;
	}

	/**
	 * Only the row count matters. If the query throws, cur stays null and the count read throws
	 * in turn.
	 */
	public boolean isHaveDid(int did) {
		int flag = 0;
		Cursor cur = null;
		try {
			cur = db.rawQuery("select * from b_trip where did=?",
					new String[] { did + "" });
		} catch (Exception e) {
			e.printStackTrace();
			if (flag != 0) {
				cur.close();
			}
		}
		int count = cur.getCount();
		cur.close();
		// Returns true when one or more rows have the did.
		return count <= 0 ? false : true;
	}

	// 根据part查找
	public Cursor selectAll(String part) {
		int flag = 0;
		Cursor cur = null;
		// Filters on the part column. The caller owns the returned cursor and must close it; null
		// is returned when the query throws.
		try {
			cur = db.rawQuery(
					"select * from b_trip where part=? order by id desc",
					new String[] { part });
		} catch (Exception e) {
			e.printStackTrace();
			if (flag != 0) {
				cur.close();
			}
			cur = null;
		}
		return cur;
	}

	/**
	 * Returns an owner's trips with the highest id first. Columns are mapped by name, so column
	 * order does not matter. On an error, the rows built so far are returned.
	 */
	public List<B_Trip> selectAllToList(String owner) {
		List<B_Trip> mList = new ArrayList<B_Trip>();
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select * from b_trip where owner=? order by id desc",
							new String[] { owner });
			Log.i("##debug-selectAllToList-count",
					cursor.getCount() + "");
			while (cursor.moveToNext()) {
				B_Trip b_Trip = new B_Trip();
				b_Trip.setId(cursor.getInt(cursor.getColumnIndex("id")));
				b_Trip.setDid(cursor.getInt(cursor.getColumnIndex("did")));
				b_Trip.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
				b_Trip.setCreatedate(cursor.getString(cursor
						.getColumnIndex("createdate")));
				b_Trip.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				b_Trip.setStdate(cursor.getString(cursor.getColumnIndex("stdate")));
				b_Trip.setEndate(cursor.getString(cursor.getColumnIndex("endate")));
				b_Trip.setEaddress(cursor.getString(cursor
						.getColumnIndex("eaddress")));
				b_Trip.setTraffic(cursor.getString(cursor.getColumnIndex("traffic")));
				b_Trip.setTraffic_id(cursor.getString(cursor
						.getColumnIndex("traffic_id")));
				b_Trip.setTogether(cursor.getString(cursor.getColumnIndex("together")));
				b_Trip.setCu_name(cursor
						.getString(cursor.getColumnIndex("cu_name")));
				b_Trip.setContent(cursor
						.getString(cursor.getColumnIndex("content")));
				b_Trip.setBmoney(cursor
						.getString(cursor.getColumnIndex("bmoney")));
				b_Trip.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				b_Trip.setCfm_log(cursor
						.getString(cursor.getColumnIndex("cfm_log")));
				b_Trip.setUp_flag(cursor.getInt(cursor.getColumnIndex("up_flag")));
				b_Trip.setApproved(cursor.getInt(cursor
						.getColumnIndex("approved")));
				b_Trip.setTip_num(cursor.getInt(cursor.getColumnIndex("tip_num")));

				b_Trip.setRecord_log(cursor.getString(cursor.getColumnIndex("record_log")));
				b_Trip.setCu_id(cursor.getInt(cursor.getColumnIndex("cu_id")));
				b_Trip.setOp_id(cursor.getInt(cursor.getColumnIndex("op_id")));
				b_Trip.setPrj_id(cursor.getInt(cursor.getColumnIndex("prj_id")));
				b_Trip.setCu_ids_name(cursor.getString(cursor.getColumnIndex("cu_ids_name")));



				mList.add(b_Trip);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		return mList;
	}

	/**
	 * Uses the same by-name mapping as selectAllToList but leaves out rows whose status is 2.
	 */
	public List<B_Trip> selectUnFinishedToList(String owner) {
		List<B_Trip> mList = new ArrayList<B_Trip>();
		Cursor cursor = null;
		try {
			cursor = db
					.rawQuery(
							"select * from b_trip where owner=? and status!=? order by id desc",
							new String[] { owner, "2" });
			Log.i("##debug-selectAllToList-count",
					cursor.getCount() + "");
			while (cursor.moveToNext()) {
				B_Trip b_Trip = new B_Trip();
				b_Trip.setId(cursor.getInt(cursor.getColumnIndex("id")));
				b_Trip.setDid(cursor.getInt(cursor.getColumnIndex("did")));
				b_Trip.setOwner(cursor.getString(cursor.getColumnIndex("owner")));
				b_Trip.setCreatedate(cursor.getString(cursor
						.getColumnIndex("createdate")));
				b_Trip.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				b_Trip.setStdate(cursor.getString(cursor.getColumnIndex("stdate")));
				b_Trip.setEndate(cursor.getString(cursor.getColumnIndex("endate")));
				b_Trip.setEaddress(cursor.getString(cursor
						.getColumnIndex("eaddress")));
				b_Trip.setTraffic(cursor.getString(cursor.getColumnIndex("traffic")));
				b_Trip.setTraffic_id(cursor.getString(cursor
						.getColumnIndex("traffic_id")));
				b_Trip.setTogether(cursor.getString(cursor.getColumnIndex("together")));
				b_Trip.setCu_name(cursor
						.getString(cursor.getColumnIndex("cu_name")));
				b_Trip.setContent(cursor
						.getString(cursor.getColumnIndex("content")));
				b_Trip.setBmoney(cursor
						.getString(cursor.getColumnIndex("bmoney")));
				b_Trip.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
				b_Trip.setCfm_log(cursor
						.getString(cursor.getColumnIndex("cfm_log")));
				b_Trip.setUp_flag(cursor.getInt(cursor.getColumnIndex("up_flag")));
				b_Trip.setApproved(cursor.getInt(cursor
						.getColumnIndex("approved")));
				b_Trip.setTip_num(cursor.getInt(cursor.getColumnIndex("tip_num")));

				b_Trip.setRecord_log(cursor.getString(cursor.getColumnIndex("record_log")));
				b_Trip.setCu_id(cursor.getInt(cursor.getColumnIndex("cu_id")));
				b_Trip.setOp_id(cursor.getInt(cursor.getColumnIndex("op_id")));
				b_Trip.setPrj_id(cursor.getInt(cursor.getColumnIndex("prj_id")));
				b_Trip.setCu_ids_name(cursor.getString(cursor.getColumnIndex("cu_ids_name")));

				mList.add(b_Trip);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		return mList;
	}


	// 根据ID查找
	public B_Trip selectById(int id) {
		B_Trip b_Trip = new B_Trip();
		try {
			// Columns are mapped by position, 0 for id through 23 for cu_ids_name, so this depends
			// on the table's column order with id first.
			Cursor cursor = db.rawQuery("select * from b_trip where  id = ? ",
					new String[] { id + "" });

			// With no matching row, moveToFirst returns false and the first read throws. The error
			// is printed and the blank B_Trip is returned with default field values.
			cursor.moveToFirst();
			b_Trip.setId(cursor.getInt(0));
			b_Trip.setDid(cursor.getInt(1));
			b_Trip.setOwner(cursor.getString(2));
			b_Trip.setCreatedate(cursor.getString(3));
			b_Trip.setTitle(cursor.getString(4));
			b_Trip.setStdate(cursor.getString(5));
			b_Trip.setEndate(cursor.getString(6));
			b_Trip.setEaddress(cursor.getString(7));
			b_Trip.setTraffic(cursor.getString(8));
			b_Trip.setTogether(cursor.getString(9));
			b_Trip.setCu_name(cursor.getString(10));
			b_Trip.setContent(cursor.getString(11));
			b_Trip.setBmoney(cursor.getString(12));
			b_Trip.setStatus(cursor.getInt(13));
			b_Trip.setCfm_log(cursor.getString(14));
			b_Trip.setUp_flag(cursor.getInt(15));
			b_Trip.setApproved(cursor.getInt(16));
			b_Trip.setTraffic_id(cursor.getString(17));
			b_Trip.setTip_num(cursor.getInt(18));

			b_Trip.setRecord_log(cursor.getString(19));
			b_Trip.setCu_id(cursor.getInt(20));
			b_Trip.setOp_id(cursor.getInt(21));
			b_Trip.setPrj_id(cursor.getInt(22));
			b_Trip.setCu_ids_name(cursor.getString(23));
			cursor.close();


		} catch (Exception e) {
			e.printStackTrace();
		}
		return b_Trip;
	}

	/**
	 * Rewrites the listed fields on every row with the trip's did. id, did, cu_id, op_id, prj_id
	 * and cu_ids_name keep their stored values, and numbers are bound as strings.
	 */
	public void updateByDid(B_Trip b_Trip) {
		try {
			db.execSQL(
					"UPDATE b_trip SET owner=?,createdate=?,title=?,stdate=?,endate=?,eaddress=?,traffic=?,traffic_id=?,together=?,cu_name=?,content=?,bmoney=?,status=?,up_flag=?,approved=?,tip_num=?,record_log=?,cfm_log=? WHERE did=?",
					new String[] {  b_Trip.getOwner(), b_Trip.getCreatedate(), b_Trip.getTitle(),b_Trip.getStdate(),
							b_Trip.getEndate(),  b_Trip.getEaddress(), b_Trip.getTraffic(), b_Trip.getTraffic_id(),
							b_Trip.getTogether(),b_Trip.getCu_name(),b_Trip.getContent(), b_Trip.getBmoney(),
							b_Trip.getStatus() + "", b_Trip.getUp_flag() + "", b_Trip.getApproved() + "",b_Trip.getTip_num()+"",
							b_Trip.getRecord_log(), b_Trip.getCfm_log(), b_Trip.getDid() + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites one row found by local id, including did, but leaves cu_id, op_id, prj_id and
	 * cu_ids_name unchanged.
	 */
	public void updateByid(B_Trip b_Trip) {
		try {
			db.execSQL(
					"UPDATE b_trip SET did=?,owner=?,createdate=?,title=?,stdate=?,endate=?,eaddress=?,traffic=?,traffic_id=?,together=?,cu_name=?,content=?,bmoney=?,status=?,cfm_log=?,up_flag=?,approved=?,tip_num=?,record_log=? WHERE id=?",
					new String[] { b_Trip.getDid() + "", b_Trip.getOwner(), b_Trip.getCreatedate(), b_Trip.getTitle(),
							b_Trip.getStdate(), b_Trip.getEndate(), b_Trip.getEaddress(),b_Trip.getTraffic(),
							b_Trip.getTraffic_id(),b_Trip.getTogether(),b_Trip.getCu_name(),b_Trip.getContent(),
							b_Trip.getBmoney(),b_Trip.getStatus() + "",b_Trip.getCfm_log(),b_Trip.getUp_flag() + "",
							b_Trip.getApproved()+"",b_Trip.getTip_num()+"",
							b_Trip.getRecord_log(),b_Trip.getId()+ "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据ID删除
	public void delByID(int id) {
		try {
			db.execSQL("delete from b_trip where id=? ", new String[] { id + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 根据did删除
	public void delByDID(int did) {
		try {
			// Removes every row carrying this did, which may be more than one.
			db.execSQL("delete from b_trip where did=? ",
					new String[] { did + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Sets the approval value and its log text on one row found by local id.
	 */
	public void updateApprovedByID(int b_TripID, int approved, String cfm_log) {
		try {
			db.execSQL(
					"UPDATE b_trip SET approved=?,cfm_log=? WHERE id=?",
					new String[] { approved + "",cfm_log,b_TripID + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changes only status; 2 is the value that selectUnFinishedToList leaves out.
	 */
	public void updateB_TripByID(int b_TripID, int status) {
		try {
			db.execSQL("UPDATE b_trip SET status=? WHERE id=?",
					new String[] { status + "", b_TripID + "" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sums tip_num across all of the owner's rows; for example, rows holding 2, 0 and 3 give 5.
	 * Returns 0 when the owner has no rows or the query fails.
	 */
	public int getTip_num(String owner) {
		Cursor cursor = null;
		int tip_num=0;
		try {
			cursor = db.rawQuery("select * from b_trip where owner=?",
					new String[] { owner });
			while (cursor.moveToNext()) {
				tip_num=tip_num+cursor.getInt(cursor.getColumnIndex("tip_num"));
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		return tip_num;
	}

	/**
	 * Sets tip_num to 0 on every row with the did, so later getTip_num totals no longer count
	 * them.
	 */
	public void upTip_numByDid(int did) {
		try {
			db.execSQL("UPDATE b_trip SET tip_num=? WHERE did=?",
					new String[] { "0", did+"" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns column 0 (the local id, as selectById maps it) of the first row with the did.
	 * Returns 0 when nothing matches or the query fails.
	 */
	public int getidByDid(int did) {
		Cursor cursor = null;
		int id = 0;
		try {
			cursor = db.rawQuery("select * from b_trip where  did = ? ",
					new String[] { did + "" });

			cursor.moveToFirst();
			id=cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}





	/**
	 * Runs the same query and gives the same result as getidByDid.
	 */
	public int getIdByDid(int did) {
		Cursor cursor = null;
		int id=0;
		try {
			cursor = db.rawQuery("select * from b_trip where  did = ? ",
					new String[] { did + "" });

			cursor.moveToFirst();
			id=cursor.getInt(0);
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			if (cursor != null) {
				cursor.close();
			}
		}
		return id;
	}





	/**
	 * Stores only the summary's content, written into record_log of the row with the given local
	 * id.
	 */
	public void updateRecord_LogByid(B_Trip_Summary b_Trip_Summary, int b_TripID) {
		try {
			db.execSQL(
					"UPDATE b_trip SET record_log=? WHERE id=?",
					new String[] { b_Trip_Summary.getContent(),b_TripID+"" });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
