/*
 * Runs the startup screen: a background thread checks the network, looks for a newer app version
 * and tries to log in again with saved credentials, then posts a state code from 0 to 6 to
 * handler1. On the main thread, handler1 turns that code into a dialog, the login screen or the
 * main screen. Auto-login reads the saved company and password from the local user database and
 * posts them to the server. It stores the returned session fields in the shared preferences and
 * starts sync_d_su, which downloads, unpacks and parses a gzipped data file on external storage.
 * Static fields such as sp, handler1, user, com, pass and the version values are shared by these
 * threads, so onCreate must assign sp, SDpath and handler1 before any other method runs.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.Toast;

import cn.elrolix.bean.User;
import cn.elrolix.db.DBHelper;
import cn.elrolix.db.UserDB;
import cn.elrolix.util.FileManager;
import cn.elrolix.util.FileUtil;
import cn.elrolix.util.GZIP;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.JsonUtil;
import cn.elrolix.util.UpdateConfig;
import cn.elrolix.util.WifiUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends Activity{

	private String ssn;
	private String ccn;
	/**
	 * Read from preferences by dl() and by the "not now" update path, then used by the login that
	 * follows.
	 */
	private static String user;
	private String comname;
	private String name;
	private String part;
	private String sid;
	/**
	 * Holds the UserInfo preferences once onCreate has run; the static helpers RemUserInfo and
	 * sync_d_su read it, so they depend on an activity having been created first.
	 */
	private static SharedPreferences sp;
	/**
	 * Working folder for sync downloads, fixed from the ccn that was saved when onCreate ran.
	 */
	static String SDpath;
	 /**
	  * Server error text kept by login() when the reply is not a success; dialog(1) shows it.
	  */
	 String err;
	TelephonyManager tm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 这是一行重要的代码。去除这个窗口的标题栏
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// For example, a saved ccn of "a1" gives <external storage>/xtools/dtx/a1/sync/.
		SDpath = Environment.getExternalStorageDirectory() + File.separator + "xtools/dtx/" + sp.getString("ccn", null) + "/sync" + "/";
		// Created here, so the handler runs on the main thread; every case matches a code from
		// welcome(), dl(), AutoLogin(), dialog() or sync_d_su.
		handler1 = new Handler() {
			public void handleMessage(Message msg) {
				Intent intent = new Intent();
				switch (msg.what) {
				case 0:
					//不能联网
					dialog(0);
					break;
				case 1:
//					有新版本
					doNewVersionUpdate();
					break;
				case 2:
//					先登录跳转主界面同步
					LBS_Service.actionStart(WelcomeActivity.this);
					intent.setClass(WelcomeActivity.this, ElroLixActivity.class);
					startActivity(intent);
					finish();
					break;
				case 3:
					//不能登录报错
					dialog(1);
					break;
				case 4:
					//未记住密码跳转登录页面
					sp.edit().putString("login", "false").commit();
					try {
						sp.edit().remove("gjkg").commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.setClass(WelcomeActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					break;
				case 5:
					//没有保存的账号跳转登录页面
					try {
						sp.edit().remove("gjkg").commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
					intent.setClass(WelcomeActivity.this, LoginActivity.class);
					startActivity(intent);
					finish();
					break;
				case 6:
					//sd卡不存在
					LBS_Service.actionStart(WelcomeActivity.this);
					Toast.makeText(WelcomeActivity.this, "未插入SD卡，上级信息未能保存", Toast.LENGTH_SHORT).show();
					intent.setClass(WelcomeActivity.this, ElroLixActivity.class);
					startActivity(intent);
					break;
				}
			}
		};
		// The network and login calls block, so they run here and only the state code goes back
		// through handler1.
		new Thread(new Runnable() {
			public void run() {
			//判断是否能自动登录
				int state = welcome();
				handler1.sendEmptyMessage(state);
				}
			}).start();
	}
	/**
	 * Returns 0 when WifiUtil.HttpTest does not answer "ok" and 1 when the server has a newer
	 * version; otherwise it returns dl()'s code of 2, 3, 4 or 5.
	 */
	protected int welcome() {
		String flag=WifiUtil.HttpTest(this);
		if (flag.equals("ok")) {
			boolean newversion = WelcomeActivity.getNewVersion(WelcomeActivity.this);//检测更新
			if (newversion) return 1;
			else{
				int id = dl();//判断是否登录
				return id;
			}
		}
		return 0;
	
	}
	/**
	 * For type 0 (network), the positive button runs welcome() again on a new thread; for type 1
	 * (login failure), it sends 5, which opens the login page. The negative button closes this
	 * activity for either type.
	 */
	private void dialog(final int type){
		AlertDialog.Builder dialog = new AlertDialog.Builder(WelcomeActivity.this);
		if(type==0){
			dialog.setTitle("提示");
			dialog.setMessage("您的网络好像有问题");
		}else if(type==1){
			dialog.setTitle("登录失败");
			dialog.setMessage(err);
		}
		dialog.setPositiveButton("重新登录", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				if(type==0){
					new Thread(new Runnable() {
						public void run() {
							int state =	welcome();
							handler1.sendEmptyMessage(state);
						}
					}).start();
				}else if(type==1){
					handler1.sendEmptyMessage(5);
				}
			}
		});
		dialog.setNegativeButton("退出",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				WelcomeActivity.this.finish();
			}
		});
		dialog.create();
		dialog.show();
	}
	/**
	 * Returns 4 when remember-password is off and 5 when it is on but no user is saved; otherwise
	 * it returns AutoLogin()'s result.
	 */
	private int dl() {
		boolean b = sp.getBoolean("cbrempassword", false);
		int id = 5;
		if (b) {
			user = sp.getString("user", null);
			if(user!=null){
				id=AutoLogin();
			}
		} else {
			id=4;
		}
		return id;
	}
	private static String com;
	private static String pass;
	/**
	 * Returns 2 after a successful login and 3 after a failed one, so handler1 either opens the
	 * main screen or shows the error dialog.
	 */
	public int AutoLogin() {
		
		try {
			ccn = sp.getString("ccn", null);
			if (ccn != null) {
				// Chooses the per-company database name; for example, ccn "a1" gives
				// "a1_xtcrm.db".
				DBHelper.DB_NAME = ccn + "_xtcrm.db";
			}
			UserDB userDB = new UserDB(WelcomeActivity.this);
			Cursor cursor = userDB.queryUserbyName(user);
			// If several rows match, the last row's com and pass are kept; if none match, the
			// static fields keep whatever values they held before.
			while (cursor.moveToNext()) {
				com = cursor.getString(cursor.getColumnIndex("com"));
				pass = cursor.getString(cursor.getColumnIndex("pass"));
			}
			cursor.close();
			userDB.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On success the sync starts on its own thread, and 2 is returned at once without waiting
		// for it.
		if (login(user, com, pass)) {
			//自动同步d
				new Thread() {
				public void run() {
					sync_d_su(getApplicationContext(),sp.getString("sid", null), sp.getString("ssn", null),sp.getString("ccn", null),sp.getString("server_domain", null),sp.getString("part", null),"welcome");
				};
				}.start();
			return 2;
		} else {
			return 3;
		}

	}
	/**
	 * The user and company are URL-encoded, while pass is appended as stored, followed by the
	 * device id as phone_key. A JSON reply with more than one key counts as success; otherwise its
	 * "err" value is kept. Any exception, including a missing key, returns false and leaves err
	 * unchanged.
	 */
	public boolean login(String user, String com, String pass) {
		String st = "user=" + URLEncoder.encode(user) + "&cominput="
				+ URLEncoder.encode(com) + "&pass=" + pass + "&"
				+ "phone_key=" + tm.getDeviceId();
		try {
			String result;
				result = HttpUtil.login(sp.getString("server_domain", null), st);
				JSONObject jsonObject = new JSONObject(result);
				User u = new User();
				UserDB userDB = new UserDB(WelcomeActivity.this);
				if (jsonObject.length() > 1) {
					sid = jsonObject.getString("sid");
					ssn = jsonObject.getString("ssn");
					ccn = jsonObject.getString("ccn");
					comname = jsonObject.getString("comname");
					name = jsonObject.getString("name");
					part = jsonObject.getString("part");	
					// Database opens after this line use the company code the server just
					// returned.
					DBHelper.DB_NAME = ccn + "_xtcrm.db"; // 切换数据库连接
					RemUserInfo(sid, ssn, ccn, name, user, comname,part);
					sp.edit().putString("login", "true").commit();
					// tx_param arrives as a JSON string inside the reply, so it is parsed on its
					// own; its location and schedule fields go into the User that updateUser
					// saves.
					JSONObject jsonObject2 = new JSONObject( jsonObject.getString("tx_param"));
					JsonUtil.tx_locate_name(jsonObject.getString("tx_locate_name"), this, sp.getString("part", null));
					u.setOpen_flag(jsonObject.getString("open_flag"));
					u.setLocation_rate(jsonObject2.getString("location_rate"));
					u.setLocation_upload(jsonObject2.getString("location_upload"));
					u.setOpen_date(jsonObject2.getString("open_date"));
					u.setClose_date(jsonObject2.getString("close_date"));
					u.setTask_cycle(jsonObject2.getString("task_cycle"));
					userDB.updateUser(user, u);
					userDB.close();
					return true;
				} else {
					userDB.close();
					err = jsonObject.getString("err");
					return false;
				}
		} catch (Exception e1) {
			e1.printStackTrace();
			return false;
		} 
	}
	/**
	 * Each key is committed on its own; login is also set to "true" here.
	 */
	public static void RemUserInfo(String sid, String ssn, String ccn,
			String name, String user, String comname,String part) {
		sp.edit().putString("sid", sid).commit();
		sp.edit().putString("ssn", ssn).commit();
		sp.edit().putString("ccn", ccn).commit();
		sp.edit().putString("username", name).commit();
		sp.edit().putString("user", user).commit();
		sp.edit().putString("login", "true").commit();
		sp.edit().putString("comname", comname).commit();
		sp.edit().putString("part", part).commit();
	}
	static Handler handler1;
	private static int newVerCode = 0;
	private static String newVerName = "";
	private static int vercode;
	//同步d
			//解压文件
			//解析文件
	public static void sync_d_su(Context context, String sid, String ssn, String ccn,
			String server_domain, String part,String caller) {
		// ls_stamp is the current time in milliseconds.
		String st = "cmd=sync_d_su&sid=" + sid + "&ssn=" + ssn + "&ccn=" + ccn
				+ "&ls_stamp=" + new Date().getTime();
			String result = HttpUtil.sync_d_mp(server_domain, st);
		try {
			JSONObject jsonObject = new JSONObject(result);
			// A reply with exactly one key is skipped. Otherwise filemd names the file: it is
			// saved as SDpath+filemd+".gz", unpacked to SDpath+filemd, parsed, and then both files
			// are deleted.
			if (jsonObject.length() != 1) {
				String filemd = jsonObject.getString("filemd");
				if (FileManager.isSD()) {
					FileManager.createDir(SDpath);
					String savepath = SDpath + filemd + ".gz";
					if (HttpUtil.sync_d_mp_file(server_domain, filemd, savepath)) {
						//解压文件到指定文件夹
						if(GZIP.doUncompressFile(savepath)){
						//解析jsonfilemd
						  String path = SDpath + filemd;
						  JsonUtil.jsonFile(path, context, part);
						  //删除文件
						  FileUtil.deleteFile(savepath);
						  FileUtil.deleteFile(path);
						}
					}
				}else{
					// caller chooses which screen hears about missing storage: "welcome" sends
					// code 6 to handler1, and any other value sends 3 to LoginActivity.handler.
					if(caller.equals("welcome"))
						handler1.sendEmptyMessage(6);
					else
						LoginActivity.handler.sendEmptyMessage(3);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 获取版本号
	public static boolean getNewVersion(Context context) {
		// 获取当前软件版本
		boolean b = false;
		// True only when the server read succeeds and newVerCode is greater than the installed
		// code; for example, 12 against 11 gives true and 11 against 11 gives false.
		if (getServerVerCode()) {
			int vercode = UpdateConfig.getVerCode(context);
			if (newVerCode > vercode) {
				b = true;
			}
		}
		return b;
	}
	// 获取服务器的版本信息
	public static boolean getServerVerCode() {
		boolean b = false;
		String verjson;
		try {
			verjson = HttpUtil.updateGetContent("http://www.update-server.example/3g/updateDTX_Ver.json");
			JSONArray array = new JSONArray(verjson);
			// An empty array still returns true and leaves newVerCode as it was (0 at start), so
			// no update is offered.
			if (array.length() > 0) {
				JSONObject obj = array.getJSONObject(0);
				try {
					newVerCode = Integer.parseInt(obj.getString("verCode"));
					newVerName = obj.getString("verName");
				} catch (Exception e) {
					// If verCode cannot be parsed, the code becomes -1 and false is returned, so
					// the check never reports an update.
					newVerCode = -1;
					newVerName = "";
					return b;
				}
			}
			b = true;
		} catch (Exception e) {
		}
		return b;
	}
	/**
	 * "Update" starts the download. "Not now" repeats the dl()/AutoLogin() steps on a new thread
	 * and posts the same codes 2 to 5 to handler1.
	 */
	public void doNewVersionUpdate() {
		String verName = UpdateConfig.getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(",  发现新版本:");
		sb.append(newVerName);
		sb.append(", 是否更新?");
		Dialog dialog = new AlertDialog.Builder(this).setTitle("软件更新").setMessage(sb.toString()).setPositiveButton("更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// pBar must exist before downFile runs, because downFile shows it straight away.
				pBar = new ProgressDialog(WelcomeActivity.this);
				pBar.setTitle("正在下载");
				pBar.setMessage("请稍候...");
				pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				downFile("http://www.update-server.example/3g/update/ElroLix.apk");
			}
		}).setNegativeButton("暂不更新",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				new Thread(new Runnable() {
					public void run() {
						boolean b = sp.getBoolean("cbrempassword", false);
						if (b) {
							user = sp.getString("user", null);
							if(user!=null){
								try {
									ccn = sp.getString("ccn", null);
									if (ccn != null) {
										DBHelper.DB_NAME = ccn + "_xtcrm.db";
									}
									UserDB userDB = new UserDB(WelcomeActivity.this);
									Cursor cursor = userDB.queryUserbyName(user);
									while (cursor.moveToNext()) {
										com = cursor.getString(cursor.getColumnIndex("com"));
										pass = cursor.getString(cursor.getColumnIndex("pass"));
									}
									cursor.close();
									userDB.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (login(user, com, pass)) {
									//自动同步d
									new Thread() {
										public void run() {
											sync_d_su(getApplicationContext(),sp.getString("sid", null), sp.getString("ssn", null),sp.getString("ccn", null),sp.getString("server_domain", null),sp.getString("part", null),"welcome");
										};
										}.start();
									handler1.sendEmptyMessage(2);
								} else {
									handler1.sendEmptyMessage(3);
								}
							}else{
								handler1.sendEmptyMessage(5);
							}
						} else {
							handler1.sendEmptyMessage(4);
						}
					}
				}).start();
			}
		}).create();
		dialog.show();
	}
	ProgressDialog pBar;
	/**
	 * Streams the response in 1 KB chunks to the fixed APK path under xtools/dtx/ that update()
	 * later opens, then calls down() to return to the main thread.
	 */
	void downFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {
						// Creates the parent folders before the file itself is created.
						File file = new File(Environment.getExternalStorageDirectory() + File.separator + "xtools/dtx/");
						if (!file.exists()) {
							file.mkdirs();
						}
					    file = new File(Environment.getExternalStorageDirectory()
								+ File.separator + "xtools/dtx/" + "ElroLix.apk");
								try {
									file.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
						fileOutputStream = new FileOutputStream(file);
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					down();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	/**
	 * handler is built when the activity is constructed, so this Runnable runs on the main thread,
	 * where the dialog can be closed and the installer started.
	 */
	void down() {
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}
	private Handler handler = new Handler();
	/**
	 * Opens the downloaded file with the package-archive MIME type so the system installer handles
	 * it, then closes this screen.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()
						+ File.separator + "xtools/dtx/", "ElroLix.apk")),"application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}
}
