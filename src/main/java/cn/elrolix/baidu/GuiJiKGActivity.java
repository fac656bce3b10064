/*
 * Shows and edits the location-track settings for the user whose "part" value is stored in the
 * "UserInfo" preferences, switching one window among three layouts: a settings screen, a switch
 * log, and a manual upload list. Each layout's buttons open the other two, and every switch
 * rebinds the view fields to the new layout's widgets. Turning the track switch on starts
 * LBS_Service, stores open_flag 1 in UserDB and saves a TX_Timekeeper row of type 8; turning it
 * off stores 0 and saves type 9. The upload screen starts S_Update, and result messages with what
 * 0 to 4 arrive on the static handler, which reloads the pending rows and reports the outcome.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.db.TX_TimekeeperDB;
import cn.elrolix.db.UserDB;
import cn.elrolix.util.MD;
import cn.elrolix.util.WriteLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GuiJiKGActivity extends Activity {
	TX_TimekeeperDB TXDb;
	TextView dwplTV;
	TextView sbplTV;
	TextView openTV;
	TextView closeTV;
	TextView gzrTV;
	ToggleButton tb;
	ToggleButton tb_powersaver;
	Button gjcs;
	Button log;
	Button upload;
	ProgressBar p;
	String dwpl;
	String sbpl;
	String open;
	String close;
	String gzr;
	String status;
	ListView listView;
	SharedPreferences sp;
	ListView lv;
	List<Map<String, Object>> lists;
	/**
	 * Static so that code outside this instance can post upload results; it is created in onCreate
	 * and cleared in onDestroy.
	 */
	static Handler handler = null;
	/**
	 * Backing list for the log adapter, reused and cleared on each log load so repeat visits do
	 * not duplicate rows.
	 */
	ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	Button titlebBt;
	TX_Timekeeper tx_timekeeper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView, which inint_gjcs calls next; calling it
		// afterwards throws an AndroidRuntimeException.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// sp must be assigned before inint_gjcs, which reads "part" and "gjkg" from it.
		sp=getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
		inint_gjcs();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// lv, titlebBt and p are bound only by inint_upload, so a message that arrives
				// before that screen has been shown is ignored.
				if (lv == null) return;
				// Every case reloads the pending rows for the current part, rebinds the list,
				// shows the upload button again and hides the progress bar; the cases differ only
				// in the toast: 0 success, 1 no data, 2 timeout, 3 no network, 4 login expired.
				switch (msg.what) {
				case 0:
					TXDb = new TX_TimekeeperDB(GuiJiKGActivity.this);

					// When no pending rows remain, the upload button is disabled so it cannot
					// start the service again.
					lists = TXDb
							.selectStatu(sp.getString("part", null));if(lists.size()==0 && titlebBt!=null){titlebBt.setEnabled(false);}

					try {
						lv.setAdapter(new GuiJiDetailBA(
								GuiJiKGActivity.this, lists));
						if (titlebBt != null)
							titlebBt.setVisibility(View.VISIBLE);
						p.setVisibility(View.GONE);
						Toast.makeText(GuiJiKGActivity.this,
								"上传成功", 3000).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1:
					TXDb = new TX_TimekeeperDB(GuiJiKGActivity.this);

					lists = TXDb
							.selectStatu(sp.getString("part", null));if(lists.size()==0 && titlebBt!=null){titlebBt.setEnabled(false);}

					lv.setAdapter(new GuiJiDetailBA(
							GuiJiKGActivity.this, lists));
					if (titlebBt != null)
						titlebBt.setVisibility(View.VISIBLE);
					p.setVisibility(View.GONE);
					Toast.makeText(GuiJiKGActivity.this,
							"没有数据", 3000).show();
					break;
				case 2:
					TXDb = new TX_TimekeeperDB(GuiJiKGActivity.this);

					lists = TXDb
							.selectStatu(sp.getString("part", null));if(lists.size()==0 && titlebBt!=null){titlebBt.setEnabled(false);}

					lv.setAdapter(new GuiJiDetailBA(
							GuiJiKGActivity.this, lists));
					if (titlebBt != null)
						titlebBt.setVisibility(View.VISIBLE);
					p.setVisibility(View.GONE);
					Toast.makeText(GuiJiKGActivity.this, "网络超时。请检查网络",
							3000).show();
					break;
				case 3:
					TXDb = new TX_TimekeeperDB(GuiJiKGActivity.this);

					lists = TXDb
							.selectStatu(sp.getString("part", null));if(lists.size()==0 && titlebBt!=null){titlebBt.setEnabled(false);}

					lv.setAdapter(new GuiJiDetailBA(
							GuiJiKGActivity.this, lists));
					if (titlebBt != null)
						titlebBt.setVisibility(View.VISIBLE);
					p.setVisibility(View.GONE);
					Toast.makeText(GuiJiKGActivity.this, "没有网络。请检查网络",
							3000).show();
					break;
				case 4:
					TXDb = new TX_TimekeeperDB(GuiJiKGActivity.this);

					lists = TXDb
							.selectStatu(sp.getString("part", null));if(lists.size()==0 && titlebBt!=null){titlebBt.setEnabled(false);}

					lv.setAdapter(new GuiJiDetailBA(
							GuiJiKGActivity.this, lists));
					if (titlebBt != null)
						titlebBt.setVisibility(View.VISIBLE);
					p.setVisibility(View.GONE);
					Toast.makeText(GuiJiKGActivity.this,
							"上传失败,您的登录过时,正在进行重新登录", 3000).show();
					break;
				}
			}

		};

	}

	/**
	 * Builds the settings screen; it runs from onCreate and whenever a settings button on another
	 * screen is clicked.
	 */
	private void inint_gjcs() {
		setContentView(R.layout.guijikaiguan);
		dwplTV = (TextView) findViewById(R.id.gjkg_dwpltv);
		sbplTV = (TextView) findViewById(R.id.gjkg_sbpltv);
		openTV = (TextView) findViewById(R.id.gjkg_opentv);
		closeTV = (TextView) findViewById(R.id.gjkg_closetv);
		gzrTV = (TextView) findViewById(R.id.gjkg_gzrtv);
		gjcs = (Button) findViewById(R.id.gjkg_gjcs);
		log = (Button) findViewById(R.id.gjkg_log);
		tb = (ToggleButton) findViewById(R.id.toggle);
		tb_powersaver=(ToggleButton)findViewById(R.id.toggle_powersaver);
		upload = (Button) findViewById(R.id.gjkg_upload);
		upload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inint_upload();
				
			}
		});
		// Disabled because this is the screen already showing.
		gjcs.setEnabled(false);
		log.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inint_log();

			}
		});
		UserDB d = new UserDB(this);
		Cursor cur = d.queryByPart(sp.getString("part", null));
		if (cur.getCount() != 0) {
			// If several rows match the part, the fields end up holding the last row's values.
			while (cur.moveToNext()) {
				Log.i("##debug","gjkg:"+sp.getBoolean("gjkg", true));
				// gjkg defaults to true, so until the user first switches tracking off, the status
				// follows the stored open_flag; once gjkg is false the switch shows off whatever
				// the flag says.
				if(sp.getBoolean("gjkg", true)){
				if (cur.getString(cur.getColumnIndex("open_flag")).equals("0")) {
					status = "关闭";
				} else {
					status = "开启";
				}}else{
					status = "关闭";
				}

				dwpl = cur.getString(cur.getColumnIndex("location_rate"));

				sbpl = cur.getString(cur.getColumnIndex("location_upload"));
				open = cur.getString(cur.getColumnIndex("open_date"));
				close = cur.getString(cur.getColumnIndex("close_date"));
				// Each character is a day flag, index 0 for Monday through 6 for Sunday, and a '1'
				// appends that day; for example "1010100" gives "(周)一三五". Characters past index 6
				// match no branch and are ignored.
				char[] task_cycle = cur.getString(
						cur.getColumnIndex("task_cycle")).toCharArray();
				StringBuffer SB = new StringBuffer();
				SB.append("(周)");
				for (int i = 0; i < task_cycle.length; i++) {
					if ((task_cycle[i] + "").equals("1")) {
						if (i == 0) {
							SB.append("一");
						}
						if (i == 1) {
							SB.append("二");
						}
						if (i == 2) {
							SB.append("三");
						}
						if (i == 3) {
							SB.append("四");
						}
						if (i == 4) {
							SB.append("五");
						}
						if (i == 5) {
							SB.append("六");
						}
						if (i == 6) {
							SB.append("日");
						}
					}
				}
				gzr = SB.toString();
			}
			dwplTV.setText(dwpl + "分钟");
			sbplTV.setText(sbpl + "分钟");
			openTV.setText(open);
			closeTV.setText(close);
			gzrTV.setText(gzr);

			// The == comparison works here only because status is assigned from this same string
			// literal, and Java interns identical literals.
			if (status == "开启") {
				tb.setChecked(true);
			}  else {
				tb.setChecked(false);
			} 

		} else {
			Toast.makeText(this, "没有相关内容", Toast.LENGTH_SHORT).show();
		}
		cur.close();
		d.close();
		// The listener is attached after setChecked above, so setting the initial state does not
		// log, start the service or save a record; the views from a fresh setContentView carry no
		// listener until this line runs again.
		tb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				UserDB d = new UserDB(GuiJiKGActivity.this);
				TX_TimekeeperDB tx_timekeeperDB = new TX_TimekeeperDB(
						GuiJiKGActivity.this);
				TX_Timekeeper tx_timekeeper = new TX_Timekeeper();
				// Both branches save a TX_Timekeeper stamped with MD.gettime() for the current
				// part; type 8 marks on and type 9 marks off, and inintListView reads these codes
				// back.
				if (isChecked) {
					WriteLog.WriteStringToFile("打开轨迹开关");
					notification();
					LBS_Service.actionStart(GuiJiKGActivity.this);
					d.updateopen_flag(sp.getString("part", null), 1);
					tx_timekeeper.setOwner(sp.getString("part", null));
					tx_timekeeper.setSign_date(MD.gettime());
					tx_timekeeper.setType(8);
					tx_timekeeperDB.save(tx_timekeeper);
				} else if (!isChecked) {
					WriteLog.WriteStringToFile("关闭轨迹开关");
					sp.edit().putBoolean("gjkg", false).commit();
					// Cancels notification id 1, the id used by notification(), when the service's
					// manager exists.
					if(LBS_Service.notificationManager!=null){LBS_Service.notificationManager.cancel(1);}
					d.updateopen_flag(sp.getString("part", null), 0);
					tx_timekeeper.setOwner(sp.getString("part", null));
					tx_timekeeper.setSign_date(MD.gettime());
					tx_timekeeper.setType(9); 
					tx_timekeeperDB.save(tx_timekeeper);

				}
				d.close();
				tx_timekeeperDB.close();

			}
		});
		
		//设置节能模式开关
		if(sp.getBoolean("gjkg_powersaver", true)){
			tb_powersaver.setChecked(true);
		}
		else
		{
			tb_powersaver.setChecked(false);
		
		}
		// Attached after the initial setChecked, so only user changes save the preference, which
		// defaults to on, and open the explanation dialog.
		tb_powersaver.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sp.edit().putBoolean("gjkg_powersaver", isChecked).commit();		
				showDig();
			}
		});
		
	}
	
	/**
	 * Explains the standard and power-saving modes; the OK handler is empty, so clicking it just
	 * dismisses the dialog.
	 */
	private void showDig() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GuiJiKGActivity.this);
		builder.setTitle("说明");
		builder.setMessage("标准模式：\n定位时短暂唤醒手机休眠，解决部分手机因休眠引起的定位中断，更精准定位  \n\n节能模式：\n定位后台运行，准确度和节电的平衡，高速运动和数据网络弱时，可能效果不佳");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				
			}
		});

		builder.create().show();	
	}

	// 记录轨迹开关已开启并显示常驻通知
	protected void notification() {
		// inint_gjcs reads this flag to decide whether the stored open_flag is shown.
		sp.edit().putBoolean("gjkg", true).commit();

		// Must run before notify, which reads the notificationManager and notification fields that
		// it sets up.
		LBS_Service.inintNotification(getApplicationContext());
		LBS_Service.notificationManager.notify(1, LBS_Service.notification);

	}

	// 轨迹日志
	protected void inint_log() {
		// Loading the log layout replaces the old views, so the buttons are looked up again, and
		// log is disabled as the current screen.
		setContentView(R.layout.guijikaiguan_log);
		listView = (ListView) findViewById(R.id.gjkg_lisetview);
		gjcs = (Button) findViewById(R.id.gjkg_gjcs);
		log = (Button) findViewById(R.id.gjkg_log);
		upload = (Button) findViewById(R.id.gjkg_upload);
		log.setEnabled(false);
		upload.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inint_upload();
				
			}
		});
		gjcs.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				inint_gjcs();
			}
		});
		inintListView();
	}

	// 手动同步
	protected void inint_upload() {
		// The upload layout uses different IDs, so every field is rebound; lv, titlebBt and p
		// first become non-null here, which lets the handler act.
		setContentView(R.layout.guijidetail);

		upload = (Button) findViewById(R.id.gjdetail_upload);
		gjcs = (Button) findViewById(R.id.gjdetail_gjcs);
		log = (Button) findViewById(R.id.gjdetail_gjrz);
		lv = (ListView) findViewById(R.id.gjdetail_lv);
		titlebBt = (Button) findViewById(R.id.gjdetail_titlebt);
		p = (ProgressBar) findViewById(R.id.progressBar4);
		// Hides the button and shows a progress bar reset to 0, then starts S_Update with the
		// extra "guiji"="KGGJ"; the handler restores the button when a result message arrives.
		titlebBt.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				titlebBt.setVisibility(View.GONE);
				p.setVisibility(View.VISIBLE);
				p.setProgress(0);

				Intent intent = new Intent(GuiJiKGActivity.this,
						S_Update.class);
				intent.putExtra("guiji", "KGGJ");
				intent.setAction("cn.elrolix.baidu.S_Update");
				startService(intent);
			}

		});
		upload.setEnabled(false);
		TXDb = new TX_TimekeeperDB(this);

		// Same empty check the handler repeats after each upload result.
		lists = TXDb.selectStatu(sp.getString("part", null));if(lists.size()==0){titlebBt.setEnabled(false);}

		lv.setAdapter(new GuiJiDetailBA(this, lists));
		gjcs.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inint_gjcs();

			}
		});
		log.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				inint_log();

			}
		});
	}

	/**
	 * Reads every timekeeper row for the part and keeps only types 8, 9 and 10, labelled on, off
	 * and reset; the adapter maps the "sign_date" and "type" keys to the two text views of each
	 * row. An empty cursor only shows a toast; rows with other types are skipped, so the list can
	 * show empty without any toast.
	 */
	private void inintListView() {
		list.clear();

		TX_TimekeeperDB d = new TX_TimekeeperDB(this);
		Cursor cursor = d.select(sp.getString("part", null));
		if (cursor.getCount() != 0) {
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				int type = cursor.getInt(cursor.getColumnIndex("type"));
				if (type == 8 || type == 9 || type == 10) {
					map.put("sign_date", cursor.getString(cursor
							.getColumnIndex("sign_date")));
					if (type == 8) {
						map.put("type", "开启");
					} else if (type == 9) {
						map.put("type", "关闭");
					} else if (type == 10) {
						map.put("type", "重置");
					}

					list.add(map);
				}
			}
			SimpleAdapter adapter = new SimpleAdapter(this, list,
					R.layout.guijikaiguan_log_list, new String[] {
							"sign_date", "type" }, new int[] {
							R.id.kqqdls_sign_date, R.id.kqqdls_type });

			listView.setAdapter(adapter);

		} else {
			Toast.makeText(this, "没有数据！", Toast.LENGTH_SHORT).show();
		}
		cursor.close();
		d.close();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference, because the anonymous Handler holds this activity and would
		// otherwise keep the destroyed instance reachable.
		handler = null;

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

}
