/*
 * Keeps cost entries of an outgoing task in table costdetail, each with an amount, a usage path
 * and an upload flag, tied to the task by outtask_id. All methods go through the one writable
 * connection opened in the constructor, and close() ends it. Entries are added one at a time, then
 * read or deleted only as a whole set per task.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.elrolix.bean.Costdetail;

import java.util.ArrayList;
import java.util.List;

public class CostdetailDB {
    private SQLiteDatabase db;
    private static DBHelper dbHelper;
    
    public CostdetailDB(Context context){
    	dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }
    
    public void close() {
        db.close();
    }
    
    /**
     * 保存单条外勤费用信息到数据库
     * @param Costdetail
     */
    public void save(Costdetail Costdetail) {
    	// Writes the bean's toString() to the debug log before inserting; an insert error is not
    	// caught here.
    	Log.i("##debug", "CostdetailDB_save:"+Costdetail.toString());
        db.execSQL("insert into costdetail(owner,outtask_id,money,use_path,upload_flag) values(?,?,?,?,?)",
                new Object[]{Costdetail.getOwner(),Costdetail.getOuttask_id(),Costdetail.getMoney(),Costdetail.getUse_path()
                		,Costdetail.getUpload_flag()
                		});
    }
    
    /**
     * 根据外勤单ID查询外勤费用信息
     */
    
    public List<Costdetail> selectByOutTaskId(int OutTaskId) {
        Cursor cur = null;
        List<Costdetail> costdetail_mList = new ArrayList<Costdetail>();
        try {
            cur = db.rawQuery("select * from costdetail where  outtask_id=?", new String[]{OutTaskId + ""});
            // Each row yields a bean with five fields, and no id column is read. Rows read before
            // an exception are still returned.
            while (cur.moveToNext()) {
            	Costdetail costdetail = new Costdetail();
                costdetail.setOuttask_id(cur.getInt(cur.getColumnIndex("outtask_id")));
                costdetail.setOwner(cur.getString(cur.getColumnIndex("owner")));
                costdetail.setMoney(cur.getString(cur.getColumnIndex("money")));
                costdetail.setUse_path(cur.getString(cur.getColumnIndex("use_path")));
                costdetail.setUpload_flag(cur.getInt(cur.getColumnIndex("upload_flag")));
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
     * 根据外勤单ID，删除费用信息
     * @param outtask_id
     */
    public void deleteByOutTaskID(int outtask_id){
    	try {
            // Deletes every cost entry of the task; errors are printed and swallowed.
            db.execSQL("delete from costdetail where outtask_id=? ", new String[] {outtask_id+""});
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
}
