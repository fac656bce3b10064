/*
 * Lists the department's check-in history from TX_TimekeeperDB, selected by the "part" preference.
 * Rows of type 1 and type 5 are labelled as check-ins with or without a point and shown through a
 * SimpleAdapter. Rows of other types are skipped, and an empty result only shows a toast.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.elrolix.db.TX_TimekeeperDB;

import java.util.ArrayList;
import java.util.HashMap;

public class KaoQinQDLSActivity extends Activity {
	ListView listView;
	SharedPreferences sp;
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaoqinqd_lishi);
		
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		listView = (ListView) findViewById(R.id.kqqdls_lisetview);
		inintListView();		
	}

	private void inintListView(){
		// Cleared first so a repeated call does not show rows twice.
		list.clear();
		TX_TimekeeperDB tx_timekeeperDB = new TX_TimekeeperDB(this);
		Cursor cursor = tx_timekeeperDB.select(sp.getString("part", null));
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> find = new HashMap<String, Object>(); 
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				// Type 1 and type 5 are the codes that KaoQinQDActivity sends with a check-in.
				if (type == 1) {//有点签到
					find.put("sign_date", cursor.getString(cursor.getColumnIndex("sign_date")));
					find.put("poi", cursor.getString(cursor.getColumnIndex("poi")));
					find.put("type", "有点签到");
					list.add(find);
				}else if (type == 5) {//无点签到
					find.put("sign_date", cursor.getString(cursor.getColumnIndex("sign_date")));
					find.put("poi", cursor.getString(cursor.getColumnIndex("poi")));
					find.put("type", "无点签到");
					list.add(find);
				}
					
			}
			// The adapter pairs each key with the TextView id at the same array position.
			SimpleAdapter simpleAdapter = new SimpleAdapter(this,		
					list,//数据来源 
					R.layout.kaoqinqd_lishi_list,//ListItem的XML布局实现
					new String[] {"sign_date","poi","type"},//动态数组与ListItem对应的子项        		
					new int[] {R.id.kqqdls_sign_date,R.id.kqqdls_poi,R.id.kqqdls_type}//list_item的XML文件里面的三个TextView ID 
					); 
			//添加并且显示
			listView.setAdapter(simpleAdapter); 
		}else {
			Toast.makeText(this, "没有数据！", Toast.LENGTH_SHORT).show();
		}
		cursor.close();
		tx_timekeeperDB.close();
	}
}
