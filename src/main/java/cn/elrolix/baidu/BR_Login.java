/*
 * Broadcast receiver that logs the user in again in the background. onReceive keeps the context,
 * the telephony manager and the "UserInfo" preferences, runs welcome() on a new thread, and sends
 * the resulting code to a Handler that shows a toast. welcome reads the stored user and ccn, opens
 * the per-ccn user database to get com and pass, and posts the login. On success it stores the new
 * session through RemUserInfo and writes the returned settings to the local user row.
 */
package cn.elrolix.baidu;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cn.elrolix.bean.User;
import cn.elrolix.db.DBHelper;
import cn.elrolix.db.UserDB;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.JsonUtil;
import cn.elrolix.util.WifiUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 再次登陆广播
 * @ClassName: BR_Login 
 * @Title: BR_Login.java
 *
 */
public class BR_Login extends BroadcastReceiver{
	
	/**
	 * Static so that the static RemUserInfo can use it. It is assigned only in onReceive, so
	 * calling RemUserInfo before any broadcast throws NullPointerException.
	 */
	static SharedPreferences sp;
	Context c;
	/**
	 * Written by the background thread in welcome. err is later read by the Handler.
	 */
	String user,ccn,err,com,pass,sid,ssn,name;
	
	ProgressDialog pBar;
	TelephonyManager tm;
	String part,comname;
	@Override
	public void onReceive(Context context, Intent intent) {
		c  = context; 
		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		sp = c.getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
		new Thread(new Runnable() {	
			public void run() {
				int flag= welcome();
				handler.sendEmptyMessage(flag);
			}
		}).start();	 
	}

	/**
	 * 重新登录
	 * @return 0 网络异常，1 登录成功，2 登录失败
	 */
	protected int welcome() {
		boolean flag ;
		// Only the exact string "ok" counts as connected; anything else skips straight to return
		// 0.
		flag = WifiUtil.HttpTest(c).equals("ok") ? true:false;
		UserDB userDB = null;
		try {
			if(flag){
				user= sp.getString("user", null);
				ccn = sp.getString("ccn", null);
				// DB_NAME must be set before UserDB is created, so the database is chosen per ccn.
				// Example: ccn "abc" opens "abc_xtcrm.db".
				DBHelper.DB_NAME = ccn+"_xtcrm.db";
				userDB = new UserDB(c);
				Cursor cursor = userDB.queryUserbyName(user);
				// If several rows match, the last one wins. If none match, com keeps its earlier
				// value, which is null on the first run; URLEncoder.encode(null) then throws, and
				// the method returns 0.
				while(cursor.moveToNext()){
					com		= cursor.getString(cursor.getColumnIndex("com"));
					pass	= cursor.getString(cursor.getColumnIndex("pass"));
				}
				cursor.close();
				String param = "user="+ URLEncoder.encode(user) +"&cominput="+URLEncoder.encode(com) +"&pass="+pass+"&phone_key="+tm.getDeviceId();
				String json = HttpUtil.login(sp.getString("server_domain", null),param);
				JSONObject js = new JSONObject(json);
				
				User u = new User();
				// Success is decided by key count alone. Example: a reply {"err":"..."} has length
				// 1, so the method reads err and returns 2.
				if(js.length()>1){//有权限
					sid=js.getString("sid");
					ssn=js.getString("ssn");
					ccn=js.getString("ccn");
					comname=js.getString("comname");
					name=js.getString("name");
					part=js.getString("part");
					RemUserInfo(sid,ssn,ccn,name,user,comname,part);
					sp.edit().putString("login","true").commit();
					// tx_param is a JSON string nested in the reply and is parsed a second time.
					// If a key is missing here, the catch returns 0, but the session was already
					// stored by RemUserInfo above.
					JSONObject tx_param = new JSONObject(js.getString("tx_param"));
					// Reads the part value that RemUserInfo has just stored.
					JsonUtil.tx_locate_name(js.getString("tx_locate_name"),c,sp.getString("part", null));

					u.setOpen_flag(js.getString("open_flag"));
					u.setLocation_rate(tx_param.getString("location_rate"));
					u.setLocation_upload(tx_param.getString("location_upload"));
					u.setOpen_date(tx_param.getString("open_date"));
					u.setClose_date(tx_param.getString("close_date"));
					u.setTask_cycle(tx_param.getString("task_cycle"));
					
					userDB.updateUser(user, u);
					userDB.close();
					return 1;
				}else{//没权限
					userDB.close();
					err=js.getString("err");
					return 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Closes the database on the failure path. Network and parse errors both return 0, so
			// they show the same toast.
			if (userDB != null) userDB.close();
		}
		return 0;
	}

	public static void RemUserInfo(String sid,String ssn,String ccn,String username,String user,String comname,String part){
		// Each key has its own synchronous commit. If a failure happens partway, the keys written
		// before it stay stored.
		sp.edit().putString("sid", sid).commit();
		sp.edit().putString("ssn", ssn).commit();
		sp.edit().putString("ccn", ccn).commit();
		sp.edit().putString("username", username).commit();
		sp.edit().putString("user", user).commit();
		sp.edit().putString("login", "true").commit();
		sp.edit().putString("comname", comname).commit();
		sp.edit().putString("part", part).commit();
	}
	
	/**
	 * Created with the receiver, on the looper of the thread that constructs it. Case 2 shows the
	 * err value that welcome set before it sent the code.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0://无网络
					Toast.makeText(c, "网络异常", Toast.LENGTH_LONG).show();
				break;
				case 1://登录成功
					Toast.makeText(c, "重新登录成功", Toast.LENGTH_LONG).show();
				break;
				case 2://登录失败
					Toast.makeText(c, err, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
