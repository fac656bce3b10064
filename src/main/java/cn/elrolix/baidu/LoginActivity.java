/*
 * Signs a user in: the login button reads the three fields, rejects blank input and the boss/demo
 * pair, checks connectivity, then shows a progress dialog and calls runLogin on a worker thread.
 * runLogin hashes the password and calls login(), which posts the form to the server and, on
 * success, stores session values in the "UserInfo" preferences, saves or updates the local user
 * row and opens ElroLixActivity. The integer code it returns goes to the static handler, which
 * closes the dialog and then shows an error or starts LBS_Service.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import cn.elrolix.bean.User;
import cn.elrolix.db.DBHelper;
import cn.elrolix.db.UserDB;
import cn.elrolix.util.BaseUtils;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.JsonUtil;
import cn.elrolix.util.MD;
import cn.elrolix.util.WifiUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private static Button login;
	private static EditText etusername;
	private static EditText etcompany;
	private static EditText etpassword;
	private static CheckBox rempassword;
	private String username;
	private String cominput;
	private String password;
	private static ProgressDialog pBar;
	private SharedPreferences sp;
	private String server_domain;
	private static String sid;
	private static String ssn;
	private static String ccn;
	private static String name;
	private static String err;
	private static String part;
	private static String comname;

	public static Handler handler;

	TelephonyManager tm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏，方法一定要放在setContentView（）前面
		setContentView(R.layout.login);

		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);//SharedPreferences的第二个参数指的是运行它的上下文所创建的对象访问模式。

		// 用于获取IMEI

		tm = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);

		etusername = (EditText) findViewById(R.id.username);
		etcompany = (EditText) findViewById(R.id.company);
		etpassword = (EditText) findViewById(R.id.password);
		rempassword = (CheckBox) findViewById(R.id.rempassword);

		rempassword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Every later toggle of the checkbox is written straight to preferences.
						sp.edit().putBoolean("cbrempassword", isChecked)
								.commit();
					}
				});
		// Runs on every onCreate, so the stored flag starts as true each time; it writes the
		// preference directly and does not change the checkbox's own checked state.
		sp.edit().putBoolean("cbrempassword", true)
		.commit();

		login = (Button) findViewById(R.id.login);

		login.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				username = etusername.getText().toString();
				cominput = etcompany.getText().toString();
				// Lowercasing happens before the MD5 in runLogin, so "Abc" and "abc" send the same
				// hash.
				password = etpassword.getText().toString().toLowerCase();

				pBar = new ProgressDialog(LoginActivity.this);

				// The && short-circuits, so isboss and its toast run only once all three fields
				// are non-empty.
				if (TestInfo(username, cominput, password) && isboss(username,cominput,password) ) {
					if(WifiUtil.HttpTest(LoginActivity.this).equals("no")){
						Toast.makeText(LoginActivity.this, "网络异常！", 0).show();
						pBar.cancel();
					}else{
						initProgressDialog();
						new Thread() {
							public void run() {
								// The result code (0 failure, 1 server error, 2 success) is handed
								// to the handler so the dialog and toasts are handled on the main
								// thread.
								int i = runLogin();
								LoginActivity.this.handler.sendEmptyMessage(i);
							};
						}.start();
					}

				}
			}
		});

		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					LoginActivity.pBar.cancel();
					Toast.makeText(LoginActivity.this, "登录失败，可能跟您的网络有关", 0)
							.show();
					break;
				case 1:
					// 登录出错
					LoginActivity.pBar.cancel();
					Toast.makeText(LoginActivity.this, err, 0).show();
					break;
				case 2:
					LoginActivity.pBar.cancel();
					LBS_Service.actionStart(LoginActivity.this);
					break;
				case 3:
					LoginActivity.pBar.cancel();
				    // Code 3 still starts the service after showing the SD card warning.
				    Toast.makeText(LoginActivity.this, "未插入SD卡，上级信息未能保存", 0).show();
					LBS_Service.actionStart(LoginActivity.this);
					break;
				}
			}
		};

	}

	//判断是否是用户名为boss，公司名为demo的账号
	private boolean isboss(String user,String cominput,String passwod){

		boolean result = true;

		// Both strings must match exactly, case included, for the account to be refused.
		if (user.equals("boss") && cominput.equals("demo")) {
			Toast.makeText(LoginActivity.this, "用户名密码错误", Toast.LENGTH_LONG)
			.show();
			result = false;
		}
		return result;

	}
	private int runLogin() {
		int i = 0;
		try {
			// The server address is saved as "server_domain" because the sync thread started in
			// login() reads it back from preferences.
			server_domain = BaseUtils.getLocalProperty("URL", LoginActivity.this);
			sp.edit().putString("server_domain", server_domain)
			.commit();
			i = login(server_domain, username,
					cominput, MD.getMD5Str(password));
		} catch (Exception e) {
			// Any exception here leaves i at 0, which the handler shows as the generic network
			// failure.
			e.printStackTrace();
		}
		return i;
	}

	public boolean TestInfo(String username, String company, String password) {
		boolean valid = false;
		// Fields are checked in the order username, company, password, and only the first empty
		// one is reported.
		if (username.equals("")) {
			Toast.makeText(LoginActivity.this, "请填写用户名", 0).show();
		} else if (company.equals("")) {
			Toast.makeText(LoginActivity.this, "请填写公司名", 0).show();
		} else if (password.equals("")) {
			Toast.makeText(LoginActivity.this, "请填密码", 0).show();
		} else {
			valid = true;
		}
		return valid;
	}

	public void RemUserInfo(String sid, String ssn, String ccn,
			String username, String user, String comname, String part) {
		// Each key is committed on its own; "username" receives the display name from the server,
		// "user" the typed login name, and the stored coordinates are reset to "0.0".
		sp.edit().putString("sid", sid).commit();
		sp.edit().putString("ssn", ssn).commit();
		sp.edit().putString("ccn", ccn).commit();
		sp.edit().putString("username", username).commit();
		sp.edit().putString("user", user).commit();
		sp.edit().putString("login", "true").commit();
		sp.edit().putString("comname", comname).commit();
		sp.edit().putString("part", part).commit();
		sp.edit().putString("latitude", "0.0").commit();
		sp.edit().putString("longitude", "0.0").commit();
		sp.edit().putBoolean("dwyx", true).commit(); // 默认开启定位功能
	}

	public int login(String server_domain, String user, String com, String pass) {

		// 登录验证
		int i = 0;
		// User and company are URL-encoded, pass is already the MD5 hex string, and phone_key is
		// the IMEI from TelephonyManager.
		String str = "user=" + URLEncoder.encode(user) + "&cominput="
				+ URLEncoder.encode(com) + "&pass=" + pass + "&phone_key="
				+ tm.getDeviceId(); // tm.getDeviceId()获取IMEI

		try {
			String login = HttpUtil.login(server_domain, str);

			JSONObject json = new JSONObject(login);
			// A reply with more than one key is treated as success; an error reply is read through
			// its "err" key below.
			if (json.length() > 1) {
				sid = json.getString("sid");
				ssn = json.getString("ssn");
				ccn = json.getString("ccn");
				comname = json.getString("comname");
				name = json.getString("name");
				part = json.getString("part");

				// For example ccn "a1" gives "a1_xtcrm.db"; it is assigned before the UserDB is
				// constructed further down.
				DBHelper.DB_NAME = ccn + "_xtcrm.db";

				RemUserInfo(sid, ssn, ccn, name, user, comname, part);

				// tx_param arrives as a JSON string inside the reply and is parsed separately.
				JSONObject tx_param = new JSONObject(json.getString("tx_param"));

				// "part" is read back from the preferences that RemUserInfo has just written.
				JsonUtil.tx_locate_name(json.getString("tx_locate_name"), this, sp.getString("part", null));

				Intent intent = new Intent();
				intent.setClass(this, ElroLixActivity.class);
				UserDB userDB = new UserDB(this);

				User u = new User();
				u.setUsername(user);
				u.setCominput(com);
				u.setPassword(pass);
				u.setPart(part);
				u.setWifi_up("true");

				u.setOpen_flag((json.getString("open_flag")) + "");
				u.setLocation_rate((tx_param.getString("location_rate")) + "");
				u.setLocation_upload(tx_param.getString("location_upload")+ "");
				u.setOpen_date((tx_param.getString("open_date")) + "");
				u.setClose_date((tx_param.getString("close_date")) + "");
				u.setTask_cycle((tx_param.getString("task_cycle")) + "");

				Cursor cursor = userDB.queryUserbyName(user);

				// No row for this username means insert, otherwise update the row matched by
				// username and company; both paths then open the main screen and finish this
				// activity.
				if (cursor.getCount() == 0) {
					userDB.save(u);
					this.startActivity(intent);
					pBar.dismiss();
					cursor.close();
					userDB.close();
					this.finish();
				} else {
					userDB.updateByusercom(user, com, u);
					this.startActivity(intent);
					pBar.dismiss();
					cursor.close();
					userDB.close();
					this.finish();
				}
				// 同步人员资料跟设置
				new Thread(){

					@Override
					public void run() {
						// The sync receives the session values from preferences, with "login" as
						// its last argument.
						WelcomeActivity.sync_d_su(
								getApplicationContext(),
								sp.getString("sid", null),
								LoginActivity.this.sp.getString("ssn", null),
								LoginActivity.this.sp.getString("ccn", null),
								LoginActivity.this.sp.getString("server_domain", null), 
								LoginActivity.this.sp.getString("part", null),
								"login");
					}
				}.start();

				// Code 2 is reached only if every getString above found its key; a missing key
				// throws, and the catch returns 0 even though preferences may already be written.
				i = 2;
			} else {
				err = json.getString("err");
				pBar.dismiss();
				i = 1;
			}
		} catch (Exception e) {
			i = 0;
			e.printStackTrace();
		}
		return i;
	}

	private void initProgressDialog() {
		pBar = new ProgressDialog(this);
		pBar.setTitle("正在登录");
		pBar.setMessage("请稍候...");
		pBar.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process, through restartPackage on SDK 7 and lower or killProcess on
		// newer versions.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (Build.VERSION.SDK_INT <= 7) {
				ActivityManager am = (ActivityManager) getApplicationContext()
						.getSystemService(
								Context.ACTIVITY_SERVICE);
				am.restartPackage(getApplicationContext().getPackageName());
			} else {
				int pid = android.os.Process.myPid();
				android.os.Process.killProcess(pid);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
