/*
 * Lets the signed-in user file a leave request to a chosen superior, upload it, and optionally
 * text that superior. inintspinner fills the spinner from the local database. Each selection
 * stores the entry's name, part and phone in sqr, superior and phone. On send, TestInfo checks the
 * form, and qingjia builds a TX_Timekeeper and uploads it on a worker thread while a progress
 * dialog shows. The worker posts a result code to handler. The SMS goes out straight after the
 * upload starts, without waiting for its result.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.db.PrDB;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.WifiUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请假activity
 */
public class QingJiaActivity extends Activity {

	private Spinner spinner;
	private Button fasong;
	private CheckBox fsdx;
	private EditText qjnr;
	private TextView qingjiaren;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();

	private SharedPreferences sp;
	private String owner;
	private String username;
	private String sqr;
	private String superior;
	private String phone;
	ProgressDialog pBar;
	TX_Timekeeper tx_timekeeper;

	/**
	 * Codes come from update: 1 means uploaded, 0 means the session expired, 2 means the upload
	 * failed and 3 means no network. Each code closes the progress dialog opened by qingjia. Code
	 * 0 also broadcasts the cn.elrolix.baidu.BR_Login action.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message m) {
			switch (m.what) {
			case 1:
				pBar.cancel();
				Toast.makeText(QingJiaActivity.this, "上传成功", Toast.LENGTH_LONG)
						.show();
				break;
			case 0:
				pBar.cancel();
				Toast.makeText(QingJiaActivity.this, "上传失败,您的登录过时,正在进行重新登录", Toast.LENGTH_LONG)
						.show();
				Intent i = new Intent("cn.elrolix.baidu.BR_Login");
				sendBroadcast(i);
				break;
			case 2:
				pBar.cancel();
				Toast.makeText(QingJiaActivity.this, "上传失败", Toast.LENGTH_LONG)
						.show();
				break;
			case 3:
				pBar.cancel();
				Toast.makeText(QingJiaActivity.this, "请检查网络", Toast.LENGTH_LONG)
						.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qingjia);

		sp = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
		// owner is the user's "part", which is used to look up which superiors to list.
		owner = sp.getString("part", null);
		username = sp.getString("username", null);
		spinner = (Spinner) findViewById(R.id.qingjia_spinner);
		fasong = (Button) findViewById(R.id.qingjia_fasong);
		fsdx = (CheckBox) findViewById(R.id.shouquan_fsdx);
		qjnr = (EditText) findViewById(R.id.qingjia_qjnr);
		qingjiaren = (TextView) findViewById(R.id.qingjia_qingjiaren);
		qingjiaren.setText(username);
		/**
		 * 对spinner进行处理
		 */
		inintspinner();

		fasong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// sqr is the selected entry's name, so the placeholder entry fails this check.
				Boolean b = TestInfo(qjnr.getText().toString(), sqr);
				if (b) {
					qingjia();// 上传请假信息

					// An empty phone, as on the placeholder entry, skips the SMS and shows the
					// "not sent" toast.
					if (fsdx.isChecked() && phone.length() > 0) {
						String smscontent = "请假：       "
								+ "请假人："
								+ qingjiaren.getText().toString()
								+ " 请假原因 ："
								+ qjnr.getText().toString();

						SmsManager smsManager = SmsManager.getDefault();
						PendingIntent sentIntent = PendingIntent.getBroadcast(
							QingJiaActivity.this, 0, new Intent(), 0);
						// 如果字数超过70，需要分条发送

						if (smscontent.length() > 70) {
							// divideMessage splits the text into parts that each fit one SMS.
							// Every part goes to the same number with the same PendingIntent.
							List<String> msgs = smsManager
									.divideMessage(smscontent);
							for (String msg : msgs) {
								smsManager.sendTextMessage(phone, null, msg,
										sentIntent, null);
							}
						} else {
							smsManager.sendTextMessage(phone, null,
									smscontent, sentIntent, null);
						}
						Toast.makeText(QingJiaActivity.this, "短信发送完成",
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(QingJiaActivity.this, "短信未发送",
								Toast.LENGTH_LONG).show();
					}

				}
			}

		});
	}

	/**
	 * Returns true only when the leave text is non-empty and a real superior is selected;
	 * otherwise it shows a toast.
	 */
	public boolean TestInfo(String content, String superiorName) {
		boolean b = false;
		if (content.equals("")) {
			Toast.makeText(this, "请填写请假内容", Toast.LENGTH_SHORT).show();
		} else if (superiorName.equals("向谁申请")) {
			Toast.makeText(this, "请选择上级", Toast.LENGTH_SHORT).show();
		} else {
			b = true;
		}

		return b;
	}

	// 执行上传网络
	private void qingjia() {
		tx_timekeeper = new TX_Timekeeper();
		tx_timekeeper.setOwner(sp.getString("part", null));
		// Type 3 and an empty sign_date are sent as sign_type and sign_date. to_man is the
		// selected superior's part, not the superior's name.
		tx_timekeeper.setType(3);
		tx_timekeeper.setSign_date("");
		tx_timekeeper.setTo_man(superior);
		tx_timekeeper.setNote(qjnr.getText().toString());
		/**
		 * 采用了多线程进行上传
		 */
		initProgressDialog();
		// The network call runs off the main thread. handler carries its code back, so the dialog
		// and toasts are handled on the thread that created handler.
		new Thread() {
			@Override
			public void run() {
				String data = SB(tx_timekeeper).toString();
				int i = up(data);
				handler.sendEmptyMessage(i);
			}
		}.start();
	}

	/**
	 * 进行上传网络的判定 吐司提醒结果
	 * */
	protected int up(String data) {
		int i = update(data);
		return i;
	}

	private int update(String data) {
		// Starts at 3, so a failed connectivity check from WifiUtil.HttpTest reports "请检查网络".
		int i = 3;
		String dd = WifiUtil.HttpTest(this);
		if (!dd.equals("ok")) {
			i = 3;
			// 客户端报错
		} else {
			// Builds the form body for the tx_sign command. The session values sid, ssn and ccn
			// come from UserInfo, and the JSON from SB is URL-encoded into data.
			String d = "cmd=tx_sign&sid=" + sp.getString("sid", null) + "&ssn="
					+ sp.getString("ssn", null) + "&ccn="
					+ sp.getString("ccn", null) + "&data="
					+ URLEncoder.encode(data);
			int in = upjson(d, tx_timekeeper);
			// upjson returns only 0, 1 or 2, and each of these is passed through unchanged.
			if (in == 0) {
				i = 0;
				// 登录过时
			} else if (1 == in) {
				i = 1;
				// 上传成功
			} else if (2 == in) {
				i = 2;
				// 上传失败
			}
		}
		return i;
	}

	/**
	 * 组拼上传数据
	 */
	private String SB(TX_Timekeeper tx_timekeeper) {
		StringBuffer sb = new StringBuffer();
		// Builds, for example,
		// {"dtname":"tx_timekeeper","row":{"sign_date":"","note":"...","owner":"...","sign_type":"3","to_man":"..."}}.
		// Only note goes through JSONObject.quote, which adds the quotes and escapes the text. The
		// other values are placed between quotes as they are.
		sb.append("{"
				+ "\"dtname\":\"tx_timekeeper\","
				+ "\"row\":"
				+ "{\"sign_date\":\""
				+ tx_timekeeper.getSign_date()
				+ "\","
				+ "\"note\":"
				+ JSONObject.quote(tx_timekeeper.getNote())
				+ ","
				+ "\"owner\":\""
				+ tx_timekeeper.getOwner()
				+ "\","
				+ "\"sign_type\":\""
				+ tx_timekeeper.getType()
				+ "\","
				+ "\"to_man\":\""
				+ tx_timekeeper.getTo_man()
				+ "\"}" + "}");
		return sb.toString();
	}

	/**
	 * Posts d to the stored server_domain and classifies the reply by its number of keys. A single
	 * key whose err is "NO LOGIN未登录" gives 0, and three keys give 1. Anything else gives 2,
	 * including other single-key replies and text that is not JSON. A single-key reply without err
	 * throws JSONException, which is caught and also gives 2.
	 */
	public int upjson(String d, TX_Timekeeper tx_timekeeper) {
		int i = 2;
		String result;
		result = HttpUtil.sync_u_elrolix(
				sp.getString("server_domain", null), d);
		Log.i("result", result);
		try {
			// 解析返回结果
			JSONObject json = new JSONObject(result);
			if (json.length() == 1) {
				if (json.getString("err").equals("NO LOGIN未登录")) {
					i = 0;
				}
			} else if (json.length() == 3) {
				i = 1;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			i = 2;
		}
		return i;
	}

	/**
	 * Fills list with a placeholder at index 0, followed by the superiors that PrDB returns for
	 * owner, so spinner positions index list directly. Each row is copied into a map before the
	 * cursor and database are closed.
	 */
	public void inintspinner() {
		HashMap<String, Object> item1 = new HashMap<String, Object>();
		item1.put("name", "向谁申请");
		item1.put("phone", "");
		item1.put("part", "");
		list.add(item1);
		PrDB prDB = new PrDB(this);
		Cursor cur = prDB.selectByissuperior(owner);
		while (cur.moveToNext()) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name",
					cur.getString(cur.getColumnIndex("name")));
			item.put("phone",
					cur.getString(cur.getColumnIndex("phone")));
			item.put("part",
					cur.getString(cur.getColumnIndex("part")));
			list.add(item);
		}
		cur.close();
		prDB.close();
		SimpleAdapter adapter1 = new SimpleAdapter(this, list,
				R.layout.qingjia_list, new String[] { "name" },
				new int[] { R.id.qingjia_name });
		spinner.setAdapter(adapter1);

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// These fields are read later by the send button, qingjia and the SMS step, and
				// they keep whatever was selected last.
				sqr = list.get(position).get("name").toString();
				superior = list.get(position).get("part").toString();
				phone = list.get(position).get("phone").toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	/**
	 * 进度条
	 * 
	 */
	private void initProgressDialog() {
		// Shown before the worker thread starts. handler cancels it for every result code.
		pBar = new ProgressDialog(this);
		pBar.setTitle("正在上传");
		pBar.setMessage("请稍候...");

		pBar.show();
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog if it is still showing when the screen closes during an upload.
		if (pBar != null) pBar.dismiss();
		super.onDestroy();
	}
}
