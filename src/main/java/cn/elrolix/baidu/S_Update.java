/*
 * Uploads the current user's stored records of type 4 that still have upload flag 0. Each start
 * takes a partial wake lock, refills the static list through findNoUpdate and, if rows exist,
 * sends them from a background thread as one hand-built JSON string. The code from upjson decides
 * whether the sent rows are deleted and which message goes to GuiJiKGActivity.handler. The lock is
 * released by closePower once the branch taken is done.
 */
package cn.elrolix.baidu;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import cn.elrolix.db.TX_TimekeeperDB;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.WriteLog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 上传本地存放的轨迹信息 用于 轨迹 定位信息的上传
 * 
 */
public class S_Update extends Service {
	PowerManager.WakeLock wakeLock;// 上传期间保持CPU运行
	SharedPreferences sp;
	/**
	 * Static and shared between starts; findNoUpdate appends to it and returns it.
	 */
	public static ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	public static void actionStart(Context ctx) {
		Intent i = new Intent(ctx.getApplicationContext(), S_Update.class);
		i.setAction("cn.elrolix.baidu.S_Update");
		ctx.getApplicationContext().startService(i);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		closePower();// 先释放上一次启动仍持有的锁
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"LBS_Service");
		wakeLock.acquire();

		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		if (sp.getBoolean("gjkg", false)) {
			// Required because findNoUpdate adds to this same list; without it, rows from an
			// earlier start would be sent again.
			list.clear();
			list = findNoUpdate(this);
			if (list.size() > 0) {
				// 进行回传操作
				update_gj(list, this);
			}else{
				// Message 1 tells the screen there was nothing to upload.
				if(GuiJiKGActivity.handler!=null){
					GuiJiKGActivity.handler.sendEmptyMessage(1);
				}
				closePower();
			}
		}else{
			closePower();
		}
	}

	/**
	 * Synchronized because it runs on both the main thread and the upload thread; nulling the
	 * field makes a second call do nothing.
	 */
	private synchronized void closePower() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	// 查询出需要回传的轨迹条数
	private ArrayList<HashMap<String, Object>> findNoUpdate(Context context) {
		// Selects rows for the part owner with type 4 and flag 0 and copies each column as a
		// string; the getCount check only skips the loop.
		TX_TimekeeperDB tx_timekeeperDB = new TX_TimekeeperDB(context);
		Cursor cur = tx_timekeeperDB.selectType4(
				sp.getString("part", null), 4, 0);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("id", cur.getString(cur.getColumnIndex("id")));
				item.put("owner", cur.getString(cur.getColumnIndex("owner")));
				item.put("poi", cur.getString(cur.getColumnIndex("poi")));
				item.put("sign_date",
						cur.getString(cur.getColumnIndex("sign_date")));
				item.put("sign_type",
						cur.getString(cur.getColumnIndex("type")));
				// 经纬度以string类型取出
				item.put("longitude",
						cur.getString(cur.getColumnIndex("longitude")));
				item.put("latitude",
						cur.getString(cur.getColumnIndex("latitude")));
				list.add(item);
			}
		}
		cur.close();
		tx_timekeeperDB.close();
		return list;
	}

	/**
	 * 上传轨迹
	 * 
	 * @param list
	 *            轨迹记录
	 * @param context
	 *            上下文
	 */
	private void update_gj(final ArrayList<HashMap<String, Object>> list,
			final Context context) {
		if (list.size() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String data = SB_List(list).toString();
					// The rows sent, copied now: a new start may refill the shared list meanwhile.
					ArrayList<HashMap<String, Object>> sent = new ArrayList<HashMap<String, Object>>(list);
					// sid, ssn and ccn come from preferences; URLEncoder.encode without a charset
					// uses the platform default.
					String str = "cmd=tx_sign&sid=" + sp.getString("sid", "")
							+ "&ssn=" + sp.getString("ssn", "") + "&ccn="
							+ sp.getString("ccn", "") + "&data="
							+ URLEncoder.encode(data);
					int j = upjson(str);
					if (1 == j) {
						// Deletes only the rows that were sent. Rows saved during the upload stay.
						delTX_Timekeeper(sent, context);
						if (GuiJiKGActivity.handler != null) {
							GuiJiKGActivity.handler.sendEmptyMessage(0);
						}
					} else if (2 == j){
						if (GuiJiKGActivity.handler != null) {
							GuiJiKGActivity.handler.sendEmptyMessage(2);
						}
					}else if (j == 0) {
						// 需要登录
						Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
						context.sendBroadcast(intent);
						if (GuiJiKGActivity.handler != null) {
							GuiJiKGActivity.handler.sendEmptyMessage(4);
						}
					}else if (3 == j) {
						WriteLog.WriteStringToFile("\u8f68\u8ff9\u4e0a\u4f20:"+KaoQinQDActivity.TimeStamp2Date(new Date().getTime())+"   \u7f51\u7edc\u6709\u95ee\u9898");
						if (GuiJiKGActivity.handler != null) {
							GuiJiKGActivity.handler.sendEmptyMessage(3);
						}
					}
					closePower();
				}
			}).start();
		} else {
			closePower();
		}
	}

	/**
	 * Each row becomes an object keyed by its index under row, followed by a count entry. Two rows
	 * give {"dtname":"tx_timekeeper","row":{"0":{...},"1":{...},"count":"2"}}. The comma after
	 * each row is valid because count is appended after the loop.
	 */
	public StringBuffer SB_List(ArrayList<HashMap<String, Object>> list) {
		StringBuffer SB = new StringBuffer();
		SB.append("{\"dtname\":\"tx_timekeeper\",").append("\"row\":{");
		for (int i = 0; i < list.size(); i++) {
			SB.append("\"" + i + "\":{\"sign_date\":\"")
					.append(list.get(i).get("sign_date") + "\",")
					.append("\"longitude\":\"")
					.append(list.get(i).get("longitude") + "\",")
					.append("\"owner\":\"")
					.append(list.get(i).get("owner") + "\",")
					.append("\"latitude\":\"")
					.append(list.get(i).get("latitude") + "\",")
					.append("\"sign_type\":\"")
					.append(list.get(i).get("sign_type") + "\",")
					.append("\"poi\":\"")
					.append(list.get(i).get("poi") + "\"},");
		}
		SB.append("\"count\":\"" + list.size() + "\"}}");
		return SB;
	}

	// 向接口发送回传信息。
	public int upjson(String str) {
		try {
			String re = HttpUtil.sync_u_elrolix(
					sp.getString("server_domain", null), str);
			Log.i("\u8f68\u8ff9\u4e0a\u4f20\u8fd4\u56de\u4fe1\u606f", re);
			WriteLog.WriteStringToFile("\u8f68\u8ff9\u4e0a\u4f20:"+KaoQinQDActivity.TimeStamp2Date(new Date().getTime()) + "     " + re);
			JSONObject json = new JSONObject(re);
			if (json.has("err")
					&& json.getString("err").equals("NO LOGIN\u672a\u767b\u5f55")) {
				return 0;
			} else if (json.has("err")
					&& json.getString("err").equals("\u7f51\u7edc\u5f02\u5e38\uff01")) {
				return 3;
			} else if (json.has("dtname")) {
				// 返回的数据中包含dtname，did，sign_date这三个字段表示传输成功
				if (json.has("did") && json.has("sign_date")) {
					return 1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 2;
	}

	// 根据id 删除已上传的轨迹记录
	private void delTX_Timekeeper(ArrayList<HashMap<String, Object>> sent, Context context) {
		// One helper is opened for the batch and closed after every sent id is deleted.
		TX_TimekeeperDB tx_timekeeperDB = new TX_TimekeeperDB(context);
		for (HashMap<String, Object> item : sent)
			tx_timekeeperDB.delById(item.get("id").toString());
		tx_timekeeperDB.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
