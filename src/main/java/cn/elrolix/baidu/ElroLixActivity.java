/*
 * Main menu screen shown after login. In onCreate it reads the saved session from the "UserInfo"
 * preferences, points DBHelper at a per-company database, starts push and LBS_Service, and fills a
 * grid of nine feature entries. The options menu offers two help dialogs, logout and exit. Logout
 * calls the server on a worker thread, then clears preferences, stops the services and returns to
 * LoginActivity. Exit stops the services and ends the process. The static fields sp, intent, user,
 * com and pass are shared by the listeners, so sp must be assigned in onCreate before any of them
 * run.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.db.DBHelper;
import cn.elrolix.db.UserDB;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.MD;
import cn.elrolix.util.WifiUtil;

import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ElroLixActivity extends Activity {
	
	/**
	 * Menu ids, not positions, choose the action in onOptionsItemSelected. ITEM3 is added before
	 * ITEM2, so the menu reads about, location help, logout, exit.
	 */
	private final static int ITEM1 = Menu.FIRST;
	private final static int ITEM2 = Menu.FIRST + 1;
	private final static int ITEM3 = Menu.FIRST + 2;
	private final static int ITEM4 = Menu.FIRST + 3;
	/**
	 * Assigned in onCreate and read later by the grid listener, the menu dialogs and the logout
	 * worker thread.
	 */
	static SharedPreferences sp;
	static TextView username, comname;
	/**
	 * Parallel to name_array: index i of both arrays forms grid cell i, and that index is the
	 * position that selects a case in ItemClickListener. createAdapter loops over
	 * image_array.length, so both arrays must keep the same length and order.
	 */
	private static final int image_array[] = { R.drawable.zbkh, R.drawable.khsb, R.drawable.pzsc, R.drawable.gjkg,
			R.drawable.kqqd, R.drawable.qjsq, R.drawable.jrcrm, R.drawable.outtask, R.drawable.b_trip }; // 图标
																										// 名字

	private static final String name_array[] = { "周边客户", "客户拜访", "拍照上传", "轨迹开关", "考勤签到", "请假申请", "进入CRM", "外勤工单", "出差管理" };

	/**
	 * One Intent shared by every grid launch; each case only changes its target class before
	 * starting it.
	 */
	static Intent intent = new Intent();
	static GridView gridView;
	/**
	 * Set by the CRM entry branch from the UserDB row of the saved "user".
	 */
	static String user, com, pass;
	
	LocationManager mLocationManager;

	TextView seting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		// 从SharedPreferences中取出保存的内容
		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Must run before any database use, such as UserDB in the CRM branch. If "ccn" is absent,
		// string concatenation of null gives "null_xtcrm.db".
		DBHelper.DB_NAME = sp.getString("ccn", null) + "_xtcrm.db";

		PushManager.getInstance().initialize(this.getApplicationContext());
		
		LBS_Service.actionStart(this);
		/* 获得WiFi链接信息 */
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getNetworkInfo can return null, so both null and not-connected lead to the same hint.
		NetworkInfo wifiNetInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Only a suggestion; the screen loads the same way without WiFi.
		if (wifiNetInfo == null || !wifiNetInfo.isConnected()) {
			Toast.makeText(this, "为了更好的使用网络定位,建议您开启WiFi", Toast.LENGTH_LONG).show();
		}
		
		username = (TextView) findViewById(R.id.uinfo);
		comname = (TextView) findViewById(R.id.comname);
		username.setText(sp.getString("username", null));
		comname.setText(sp.getString("comname", null));
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(createAdapter());
		gridView.setOnItemClickListener(new ItemClickListener());

		seting = (TextView) findViewById(R.id.seting);

		// The on-screen setting label opens the same options menu as the menu key.
		seting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				openOptionsMenu();
			}
		});
	}

	/* 自定义simpleAapeter */
	private SimpleAdapter createAdapter() {

		// Each map carries the "img" and "title" keys that the adapter binds to R.id.img and
		// R.id.title in R.layout.grid.
		ArrayList<HashMap<String, Object>> data_list = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> item; // 定义一个HashMap,用来放置图标和名称

		for (int i = 0; i < image_array.length; i++) { // 将图标和名称添加至HashMap，
			item = new HashMap<String, Object>();
			item.put("img", image_array[i]);
			item.put("title", name_array[i]);
			data_list.add(item);
		}
		// 生成simpleAdapter适配器（要引用的Activity，映射的数据集合，引用界面的XML文件，
		// 与XML中的每一个id对应的key，与XML中对应的id） key与id可以多对多的添加

		SimpleAdapter adapter = new SimpleAdapter(this, data_list,
				R.layout.grid, new String[] { "img", "title" }, new int[] {
						R.id.img, R.id.title });

		return adapter;
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, ITEM1, 0, R.string.about);
		menu.add(0, ITEM3, 0, R.string.dwabout);
		menu.add(0, ITEM2, 0, R.string.logout);
		menu.add(0, ITEM4, 0, "退出应用");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Dialog dialog;
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case ITEM1:
			Dialog dia = new AlertDialog.Builder(ElroLixActivity.this)
					.setTitle("关于")
					.setMessage(R.string.abouttext)
					.setNegativeButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							}).create();
			dia.show();
			break;
		case ITEM2:
			dialog = new AlertDialog.Builder(ElroLixActivity.this)
					.setTitle("注销").setMessage("您确定要注销当前用户吗？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The reachability test and the logout request run off the UI thread.
							// Toasts and activity changes are posted back with runOnUiThread.
							new Thread() {
								public void run() {
									if (WifiUtil.HttpTest(ElroLixActivity.this).equals("ok")) {
										// Built from saved session values; a missing key is
										// concatenated as the text "null".
										String params = "sid="	+ sp.getString("sid", null) + "&ssn=" + sp.getString("ssn", null) + "&ccn=" + sp.getString("ccn", null) + "&part=" + sp.getString("part", null);
										final String result = HttpUtil.logout(sp.getString("server_domain", null),params);
										runOnUiThread(new Runnable() {
											public void run() {
												try {
													JSONObject json = new JSONObject(result);
													String error = json.getString("err");
													// An empty "err" value means the logout succeeded;
													// any other text is shown as the error. A reply
													// without "err" throws JSONException and shows the
													// failure toast.
													if (error.equals("")) {
														// Notification id 1 is cancelled only when the track
														// switch "gjkg" is on and LBS_Service has a
														// notification manager.
														if(sp.getBoolean("gjkg", false) && LBS_Service.notificationManager != null){
															LBS_Service.notificationManager.cancel(1);
														}
														// Clears every saved preference before stopping the
														// services and opening LoginActivity, so the next
														// screen starts with no session. This intent is the
														// local one from the top of the method.
														sp.edit().clear().commit();
														LBS_Service.stopLBSService(ElroLixActivity.this);
														ElroLixActivity.this.getApplicationContext().stopService(new Intent(ElroLixActivity.this.getApplicationContext(), LBS_Service.class));
														ElroLixActivity.this.getApplicationContext().stopService(new Intent(ElroLixActivity.this.getApplicationContext(), S_DingWei.class));
														ElroLixActivity.this.getApplicationContext().stopService(new Intent(ElroLixActivity.this.getApplicationContext(), S_Update.class));
														intent.setClass(ElroLixActivity.this, LoginActivity.class);
														startActivity(intent);
														finish();
													} else {
														Toast.makeText(ElroLixActivity.this, error, Toast.LENGTH_LONG).show();
													}
												} catch (JSONException e) {
													e.printStackTrace();
													Toast.makeText(ElroLixActivity.this, "注销失败", Toast.LENGTH_LONG).show();
												}
											}
										});
									}else{
										runOnUiThread(new Runnable() {
											public void run() {
												Toast.makeText(ElroLixActivity.this, "请检查您的网络", Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							}.start();
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					}).create();
			dialog.show();
			break;
			
			
		case ITEM3:
			Dialog d = new AlertDialog.Builder(ElroLixActivity.this)
			.setTitle("定位说明")
			.setMessage(R.string.dwabouttext)
			.setNegativeButton("确定",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					}).create();
			d.show();
			break;
			
		case ITEM4:
			Dialog di = new AlertDialog.Builder(ElroLixActivity.this)
			.setTitle("退出应用")
			.setMessage("您确定要退出应用吗？")
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					// Unlike logout, only the "gjkg" flag is removed; the other saved session
					// values stay.
					sp.edit().remove("gjkg").commit();
					LBS_Service.stopLBSService(ElroLixActivity.this);
					ElroLixActivity.this.getApplicationContext().stopService(new Intent(ElroLixActivity.this.getApplicationContext(), LBS_Service.class));
					ElroLixActivity.this.getApplicationContext().stopService(new Intent(ElroLixActivity.this.getApplicationContext(), S_DingWei.class));
					ElroLixActivity.this.getApplicationContext().stopService(new Intent(ElroLixActivity.this.getApplicationContext(), S_Update.class));
					// On SDK 7 or lower the package is restarted through ActivityManager; on newer
					// versions the app kills its own process id.
					if (Build.VERSION.SDK_INT <= 7) {
						ActivityManager am = (ActivityManager) ElroLixActivity.this.getApplicationContext().getSystemService(ACTIVITY_SERVICE);
						am.restartPackage(ElroLixActivity.this.getApplicationContext().getPackageName());
					} else {
						final int pid = android.os.Process.myPid();
						android.os.Process.killProcess(pid);
					}

				}
			})
			.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					dialog.cancel();
				}
			}).create();
			di.show();
			break;
		}
		return true;
	}

	/*
	 * 
	 * * 重写按键处理
	 */

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so this screen stays
		// alive; true reports the key as handled. Other keys use the default handling.
		boolean re = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
		} else {// 不处理事件传递下去
			re = super.onKeyDown(keyCode, event);
		}
		return re;
	}

	private final class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Positions 0 to 8 match the indexes of image_array and name_array.
			switch (position) {
			case 0:
				intent.setClass(ElroLixActivity.this, ZhouBianKHActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 1:
				intent.setClass(ElroLixActivity.this, DingDianBFActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 2:
				intent.setClass(ElroLixActivity.this, WaiQinPZActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 3:
				intent.setClass(ElroLixActivity.this, GuiJiKGActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 4:
				intent.setClass(ElroLixActivity.this, KaoQinQDActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 5:
				intent.setClass(ElroLixActivity.this, QingJiaActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 6:
				Date date = new Date();
				// Milliseconds since the epoch. The same t goes into both the hashed string and
				// the t query parameter.
				long t = date.getTime();// 毫秒
				user = sp.getString("user", null);

				try {
					UserDB userDB = new UserDB(ElroLixActivity.this);
					Cursor cursor = userDB.queryUserbyName(user);
					// When several rows match, the last one wins. When none match, com and pass
					// keep whatever the static fields held before, or null.
					while (cursor.moveToNext()) {
						com = cursor.getString(cursor.getColumnIndex("com"));
						pass = cursor
								.getString(cursor.getColumnIndex("pass"));
					}
					cursor.close();
					userDB.close();

					// Joined in the order user, com, t, pass. For example, "a", "b", 1000 and "c"
					// give "ab1000c"; a null part becomes "null". The result of MD.getMD5Strgbk is
					// sent as md.
					String s = user + com + t + pass;
					String md = MD.getMD5Strgbk(s);
					String URL = "https://m.crm-service.example/smart/loginok_new.xt?user="
							+ user
							+ "&com="
							+ com
							+ "&t="
							+ t
							+ "&md="
							+ md;
					// Opened with ACTION_VIEW, so whatever app handles the link opens the CRM
					// page.
					Uri uri = Uri.parse(URL);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);

				} catch (Exception e) {

					e.printStackTrace();
					Toast.makeText(ElroLixActivity.this, "进入CRM失败", Toast.LENGTH_LONG).show();
				}

				break;
			case 7:
				intent.setClass(ElroLixActivity.this, OutTaskActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			case 8:
				intent.setClass(ElroLixActivity.this, B_TripActivity.class);
				ElroLixActivity.this.startActivity(intent);
				break;
			}
		}
	}

	/**
	 * These lifecycle overrides only call super and add no behaviour.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
