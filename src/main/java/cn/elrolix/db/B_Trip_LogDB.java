/*
 * Persists the trip log entries of table b_trip_log, each with text content, a place name and
 * coordinates, through one writable connection opened in the constructor and closed by close().
 * Rows are keyed two ways, by the local id and by the cloud id did. getIdByDid and isHaveDid look
 * rows up by did, and updateB_Trip_LogByID writes a did onto a local row. Queries by trip id,
 * optionally filtered on up_flag, build B_Trip_Log beans column by column. The two save methods
 * let SQL errors propagate, while updates and deletes catch and print them.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elrolix.bean.B_Trip_Log;

import java.util.ArrayList;
import java.util.List;

public class B_Trip_LogDB {
	private SQLiteDatabase db;
	/**
	 * Static, so every constructor call replaces it; each instance still uses the db it opened.
	 */
	private static DBHelper dbHelper;

	public B_Trip_LogDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	/**
	 * 保存单条差旅记录到数据库
	 * @param Log
	 */
	public void save(B_Trip_Log Log) {
		// The bind array follows the column list order, so columns and getters must be changed
		// together here and in saveAndGetID.
		db.execSQL(
				"insert into b_trip_log(owner,b_trip_id,date,content,poi,longitude,latitude,up_flag,did) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { Log.getOwner(), Log.getB_trip_id(),Log.getDate(),Log.getContent(),Log.getPoi(),Log.getLongitude(),Log.getLatitude(),
						Log.getUp_flag(),Log.getDid() });
	}
	
	/**
	 * 保存单条差旅记录并返回新记录的本地id
	 */
	public int saveAndGetID(B_Trip_Log Log) {
		// Same insert as save; the id read below comes from the same db connection, so it belongs
		// to this insert.
		db.execSQL(
				"insert into b_trip_log(owner,b_trip_id,date,content,poi,longitude,latitude,up_flag,did) values(?,?,?,?,?,?,?,?,?)",
				new Object[] { Log.getOwner(), Log.getB_trip_id(),Log.getDate(),Log.getContent(),Log.getPoi(),Log.getLongitude(),Log.getLatitude(),
						Log.getUp_flag(),Log.getDid() });
		// last_insert_rowid() is repeated once per row of b_trip_log, and the first copy is taken.
		// On an empty table moveToFirst() fails and getInt throws.
		Cursor cursor = db.rawQuery("select last_insert_rowid() from b_trip_log", null);
		cursor.moveToFirst();
		int id = cursor.getInt(0);
		cursor.close();
		return id;

	}
	
	/**
	 * 根据差旅ID查询差旅记录信息
	 * @param b_trip_id
	 * @return
	 */
	public List<B_Trip_Log> selectByB_TripId(int b_trip_id) {
		Cursor cur = null;
		List<B_Trip_Log> log_mList = new ArrayList<B_Trip_Log>();
		try {
			cur = db.rawQuery("select * from b_trip_log where  b_trip_id=?",
					new String[] { b_trip_id + "" });
			// Each row is copied into a fresh bean with its id and did, which updateById and
			// updateByDid later use as keys. Rows read before an exception are still returned.
			while (cur.moveToNext()) {
				B_Trip_Log log = new B_Trip_Log();
				log.setId(cur.getInt(cur.getColumnIndex("id")));
				log.setOwner(cur.getString(cur.getColumnIndex("owner")));
				log.setB_trip_id(cur.getInt(cur.getColumnIndex("b_trip_id")));
				log.setDate(cur.getString(cur.getColumnIndex("date")));
				log.setContent(cur.getString(cur.getColumnIndex("content")));
				log.setPoi(cur.getString(cur.getColumnIndex("poi")));	
				log.setLongitude(cur.getDouble(cur.getColumnIndex("longitude")));		
				log.setLatitude(cur.getDouble(cur.getColumnIndex("latitude")));
				log.setUp_flag(cur.getInt(cur.getColumnIndex("up_flag")));
				log.setDid(cur.getInt(cur.getColumnIndex("did")));
				log_mList.add(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null) {
				cur.close();
			}
		}
		if (cur != null)
			cur.close();
		return log_mList;
	}
	
	/**
	 * 根据差旅ID和上传标志查询差旅记录信息
	 * @param b_trip_id
	 * @param Up_flag
	 * @return
	 */
	public List<B_Trip_Log> selectByUp_flag(int b_trip_id,int Up_flag) {
		Cursor cur = null;
		List<B_Trip_Log> log_mList = new ArrayList<B_Trip_Log>();
		try {
			// Both values are bound as text; for example, (5, 0) returns the entries of trip 5
			// whose up_flag is 0.
			cur = db.rawQuery("select * from b_trip_log where  b_trip_id=? and up_flag=?",
					new String[] { b_trip_id + "",Up_flag+"" });
			while (cur.moveToNext()) {
				B_Trip_Log log = new B_Trip_Log();
				log.setId(cur.getInt(cur.getColumnIndex("id")));
				log.setOwner(cur.getString(cur.getColumnIndex("owner")));
				log.setB_trip_id(cur.getInt(cur.getColumnIndex("b_trip_id")));
				log.setDate(cur.getString(cur.getColumnIndex("date")));
				log.setContent(cur.getString(cur.getColumnIndex("content")));
				log.setPoi(cur.getString(cur.getColumnIndex("poi")));	
				log.setLongitude(cur.getDouble(cur.getColumnIndex("longitude")));		
				log.setLatitude(cur.getDouble(cur.getColumnIndex("latitude")));
				log.setUp_flag(cur.getInt(cur.getColumnIndex("up_flag")));
				log.setDid(cur.getInt(cur.getColumnIndex("did")));
				log_mList.add(log);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null) {
				cur.close();
			}
		}
		if (cur != null)
			cur.close();
		return log_mList;
	}
	
	/**
	 * 根据差旅ID 删除差旅记录
	 * @param b_trip_id
	 */
	public void deleteByB_Trip_Id(int b_trip_id){
		try {
			// Removes every entry of the trip whatever its up_flag; the overload below narrows
			// this to one flag value.
			db.execSQL("delete from b_trip_log where b_trip_id=? ", new String[] {b_trip_id+""});
        } catch (Exception e) {
            e.printStackTrace();
        }		
	}
	
	/**
	 * 根据差旅ID和上传标志 删除差旅记录
	 * @param b_trip_id
	 * @param up_flag
	 */
	public void deleteByB_Trip_Id(int b_trip_id,int up_flag){
		try {
			// With (5, 1), only the entries of trip 5 whose up_flag is 1 are removed, and the
			// others stay.
			db.execSQL("delete from b_trip_log where b_trip_id=? and up_flag=? ", new String[] {b_trip_id+"",up_flag+""});
        } catch (Exception e) {
            e.printStackTrace();
        }		
	}
	
	/**
	 * 根据本地id 更新差旅记录
	 * @param log 差旅记录
	 * @param did  记录在云服务器的ID
	 * @param up_flag 上传标志位
	 */
	public void updateB_Trip_LogByID(B_Trip_Log log,int did,int up_flag) {
        try {
        	// Only poi and the coordinates are taken from log, while up_flag and did come from the
        	// arguments, so the bean's own flag and did are ignored. Doubles are bound as text, so
        	// 116.4 becomes "116.4".
        	db.execSQL("UPDATE b_trip_log SET poi=?,longitude=?,latitude=?,up_flag=?,did=? WHERE id=?",
                    new String[]{log.getPoi(),log.getLongitude()+"",log.getLatitude()+"",up_flag+"",did+"",log.getId()+""});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 判断本地是否已有该云服务器ID对应的差旅记录
	 * @param did 差旅记录在云服务器的ID
	 * @return true 存在did对应的记录
	 */
	public boolean isHaveDid(int did) {
        Cursor cur = null;
        try {
            cur = db.rawQuery("select * from b_trip_log where did=?", new String[]{did + ""});
        } catch (Exception e) {
            e.printStackTrace();
            if (cur != null) {
                cur.close();
            }
        }
        // A query failure leaves cur null, and this line then throws.
        int count = cur.getCount();
        cur.close();
        if (count > 0) {
            return true;
        }
        return false;
    }
	
	/**
     * 根据ID 修改差旅记录信息
     *
     * @param log
     */
    public void updateById(B_Trip_Log log) {
        try {
        	// Rewrites all content columns of the row with the bean's id; did is not in the SET
        	// list, so a cloud id stored earlier stays.
        	db.execSQL("UPDATE b_trip_log SET owner=?,b_trip_id=?,date=?,content=?,poi=?,longitude=?,latitude=?,up_flag=? WHERE id=?",
            		new String[]{log.getOwner(),log.getB_trip_id()+"",log.getDate(),log.getContent(),log.getPoi()
            				,log.getLongitude()+"",log.getLatitude()+"",log.getUp_flag()+"",log.getId()+""});
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
     * 根据did 修改差旅记录信息
     *
     * @param log
     */
    public void updateByDid(B_Trip_Log log) {
        try {
        	// Same columns as updateById but matched on did, which reaches rows that already carry
        	// a cloud id; a did with no row changes nothing.
        	db.execSQL("UPDATE b_trip_log SET owner=?,b_trip_id=?,date=?,content=?,poi=?,longitude=?,latitude=?,up_flag=? WHERE did=?",
            		new String[]{log.getOwner(),log.getB_trip_id()+"",log.getDate(),log.getContent(),log.getPoi()
            				,log.getLongitude()+"",log.getLatitude()+"",log.getUp_flag()+"",log.getDid()+""});
        
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 根据did 返回相应记录的id
     * @param did 差旅记录在云服务的ID
     * @return 本地的记录id
     */
    public int getIdByDid(int did){
    	Cursor cursor = null;
    	// The result stays 0 when no row has this did, because moveToFirst then fails and getInt
    	// throws into the catch; any other query error also leaves 0. With several matching rows,
    	// the first one is used.
    	int id=0;
        try {
           cursor = db.rawQuery("select * from b_trip_log where  did = ? ",new String[] { did + "" });
           cursor.moveToFirst();
            // Column 0 is taken as id, which assumes id is the first column of b_trip_log.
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
    
}
