/*
 * Reads and writes rows of the SQLite table b_trip_costdetail, the cost entries attached to a
 * trip, each mapped to and from a B_Trip_Costdetail bean. The constructor opens a writable
 * connection that every method uses, so close() must come last and no method works after it. Rows
 * are found by trip id, by the cloud id did, or by local id. updateCostByID stores a did on a
 * local row, after which isHaveDid and updateByDid can reach that row. The insert lets SQL errors
 * propagate, while the update and delete methods catch and print them.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.B_Trip_Costdetail;

import java.util.ArrayList;
import java.util.List;

public class B_Trip_CostdetailDB {
	private SQLiteDatabase db;
	/**
	 * Static, so each new instance replaces the helper held by the class; each instance still
	 * keeps and uses its own db.
	 */
	private static DBHelper dbHelper;

	public B_Trip_CostdetailDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	/**
	 * 保存单条差旅费用记录到数据库
	 * @param Costdetail
	 */
	public void save(B_Trip_Costdetail Costdetail) {
		// Values bind in the order of the column list, so a new column needs its name and its
		// getter at the same position.
		db.execSQL(
				"insert into b_trip_costdetail(owner,b_trip_id,type,type_id,purpose,cu_name,date,money,status,did,up_flag,cu_name_id) values(?,?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { Costdetail.getOwner(),
						Costdetail.getB_trip_id(), Costdetail.getType(),
						Costdetail.getType_id(), Costdetail.getPurpose(),
						Costdetail.getCu_name(), Costdetail.getDate(),
						Costdetail.getMoney(), Costdetail.getStatus(),
						Costdetail.getDid(), Costdetail.getUp_flag(),Costdetail.getCu_name_id() });
	}
	
	/**
	 * 根据差旅ID查询差旅费用信息
	 * @param b_trip_id
	 * @return
	 */
	public List<B_Trip_Costdetail> selectByB_Trip_ID(int b_trip_id) {
		Cursor cur = null;
		List<B_Trip_Costdetail> costdetail_mList = new ArrayList<B_Trip_Costdetail>();
		try {
			cur = db.rawQuery("select * from b_trip_costdetail where  b_trip_id=?",
					new String[] { b_trip_id + "" });
			Log.i("##debug", b_trip_id+" ##"+cur.getCount());
			// Each row becomes a new bean, with both id and did read so callers can later update
			// by either key. If reading fails midway, the rows already added are still returned.
			while (cur.moveToNext()) {
				B_Trip_Costdetail costdetail = new B_Trip_Costdetail();
				costdetail.setOwner(cur.getString(cur.getColumnIndex("owner")));
				costdetail.setB_trip_id(cur.getInt(cur.getColumnIndex("b_trip_id")));
				costdetail.setType(cur.getString(cur.getColumnIndex("type")));
				costdetail.setType_id(cur.getString(cur.getColumnIndex("type_id")));
				costdetail.setPurpose(cur.getString(cur.getColumnIndex("purpose")));
				costdetail.setCu_name(cur.getString(cur.getColumnIndex("cu_name")));	
				costdetail.setCu_name_id(cur.getString(cur.getColumnIndex("cu_name_id")));		
				costdetail.setDate(cur.getString(cur.getColumnIndex("date")));
				costdetail.setMoney(cur.getString(cur.getColumnIndex("money")));
				costdetail.setStatus(cur.getInt(cur.getColumnIndex("status")));
				costdetail.setDid(cur.getInt(cur.getColumnIndex("did")));
				costdetail.setId(cur.getInt(cur.getColumnIndex("id")));
				costdetail.setUp_flag(cur.getInt(cur.getColumnIndex("up_flag")));
				costdetail_mList.add(costdetail);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (cur != null) {
				cur.close();
			}
		}
		if (cur != null)
			cur.close();
		return costdetail_mList;
	}
	/**
	 * 根据差旅ID 删除差旅费用记录
	 * @param b_trip_id
	 */
	public void deleteByB_Trip_ID(int b_trip_id){
		try {
			// Errors are only printed, so callers cannot tell a failed delete from one that
			// matched nothing.
			db.execSQL("delete from b_trip_costdetail where b_trip_id=? ", new String[] {b_trip_id+""});
        } catch (Exception e) {
            e.printStackTrace();
        }		
	}
	
	/**
	 * 判断本地是否已有该云服务器ID对应的差旅费用记录
	 * @param did 差旅费用记录在云服务器的ID
	 * @return true 存在did对应的记录
	 */
	public boolean isHaveDid(int did) {
        Cursor cur = null;
        try {
            cur = db.rawQuery("select * from b_trip_costdetail where did=?", new String[]{did + ""});
        } catch (Exception e) {
            e.printStackTrace();
            if (cur != null) {
                cur.close();
            }
        }
        // Only the row count is used; for example, two rows with did 12 give count 2 and true.
        int count = cur.getCount();
        cur.close();
        if (count > 0) {
            return true;
        }
        return false;
    }
	
	/**
     * 根据 did 修改差旅费用信息
     *
     * @param c
     */
    public void updateByDid(B_Trip_Costdetail c) {
        try {
            // Every parameter is passed as text, with numbers turned to strings through +"", so
            // status 1 becomes "1". did serves only as the match key and is not rewritten, and
            // neither up_flag nor id is written.
            db.execSQL("UPDATE b_trip_costdetail SET owner=?,b_trip_id=?,type=?,type_id=?,purpose=?,cu_name=?,date=?,money=?,status=?,cu_name_id=? WHERE did=?",
                    new String[]{c.getOwner(),c.getB_trip_id()+"",c.getType(),c.getType_id(),c.getPurpose(),c.getCu_name(),c.getDate(),c.getMoney()
                    		,c.getStatus()+"",c.getCu_name_id(),c.getDid()+""});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	/**
	 * 根据本地id 更新差旅费用记录，更新数字did  将up_flag 设置为1 
	 * @param local_id   差旅费用记录的id字段
	 * @param did        差旅费用记录在云服务器的ID
	 */
    public void updateCostByID(int local_id,int did){
        try {
    		// Binds did, the literal 1 and local_id in that order; for example, local_id 8 and did
    		// 305 run SET did=305, up_flag=1 WHERE id=8.
    		db.execSQL("UPDATE b_trip_costdetail SET did=?,up_flag=? WHERE id=?", new String[]{did+"","1",local_id+""});
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
