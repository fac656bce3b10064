/*
 * Shows a sign-in prepared by the previous screen and passed as intent extras, and uploads it when
 * the button is pressed. The upload runs on a worker thread in sign(), which reports back through
 * handler by message code. Only a successful server reply saves the record locally as uploaded,
 * using the server's did and sign_date. The button is disabled during the upload and re-enabled on
 * each failure code, while success closes the screen.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.db.TX_TimekeeperDB;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.WifiUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 考勤签到：显示KaoQinQDActivity传来的签到信息，签到后上传并保存到本地(签到历史)
 */
public class KaoQinQDQDActivity extends Activity {
	private SharedPreferences sp;
	private TextView weizhiTV, sjTV, statusTV, poiTV, jdTV;
	private EditText noteET;
	private Button qiandao;
	private ProgressDialog pBar;
	private TX_Timekeeper tx_timekeeper;
	private String sign_point;

	// 0 登录过时，1 成功，2 失败(obj为服务器的err)，3 没有网络
	private Handler handler = new Handler() {
		// Created with the activity on the UI thread, so these toasts and view changes run there;
		// pBar is set before the thread that posts here starts.
		public void handleMessage(Message m) {
			pBar.cancel();
			switch (m.what) {
			case 1:
				Toast.makeText(KaoQinQDQDActivity.this, "签到成功", Toast.LENGTH_LONG).show();
				finish();
				break;
			case 0:
				qiandao.setEnabled(true);
				Toast.makeText(KaoQinQDQDActivity.this, "签到失败,您的登录过时,正在进行重新登录", Toast.LENGTH_LONG).show();
				// Login expired: the broadcast asks for a new login, and the user must press sign
				// again afterwards.
				sendBroadcast(new Intent("cn.elrolix.baidu.BR_Login"));
				break;
			case 2:
				qiandao.setEnabled(true);
				Toast.makeText(KaoQinQDQDActivity.this, "签到失败 " + m.obj, Toast.LENGTH_LONG).show();
				break;
			case 3:
				qiandao.setEnabled(true);
				Toast.makeText(KaoQinQDQDActivity.this, "请检查网络", Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaoqinqd_qd);
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		weizhiTV = (TextView) findViewById(R.id.kqqd_weizhi);
		sjTV = (TextView) findViewById(R.id.kqqd_sj);
		statusTV = (TextView) findViewById(R.id.kqqd_qd_status);
		poiTV = (TextView) findViewById(R.id.kqqd_poi);
		jdTV = (TextView) findViewById(R.id.kqqd_jd);
		noteET = (EditText) findViewById(R.id.kqqd_tishi);
		qiandao = (Button) findViewById(R.id.kqqd_qd);

		// Missing keys read as null or 0; for example, a missing accuracy shows 0.0米.
		Bundle bundle = getIntent().getExtras();
		tx_timekeeper = new TX_Timekeeper();
		tx_timekeeper.setOwner(bundle.getString("owner"));
		tx_timekeeper.setPoi(bundle.getString("poi"));
		tx_timekeeper.setType(bundle.getInt("type"));
		tx_timekeeper.setLatitude(bundle.getDouble("latitude"));
		tx_timekeeper.setLongitude(bundle.getDouble("longitude"));
		sign_point = bundle.getString("sign_point");

		// 类型1为有点签到(考勤点及其工作时间)，类型5为无点签到
		if (tx_timekeeper.getType() == 1) {
			statusTV.setText("有点签到");
			weizhiTV.setText(sign_point);
			sjTV.setText(bundle.getString("bz_sj"));
		} else {
			statusTV.setText("无点签到");
			weizhiTV.setText("无");
			sjTV.setText("无");
		}
		poiTV.setText(tx_timekeeper.getPoi());
		jdTV.setText(bundle.getFloat("accuracy") + "米");
		noteET.setText(bundle.getString("note"));

		qiandao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second press cannot upload the same sign-in while this upload
				// runs.
				qiandao.setEnabled(false);
				tx_timekeeper.setNote(noteET.getText().toString());
				pBar = new ProgressDialog(KaoQinQDQDActivity.this);
				pBar.setTitle("正在签到");
				pBar.setMessage("请稍候...");
				pBar.show();
				new Thread() {
					@Override
					public void run() {
						sign();
					}
				}.start();
			}
		});
	}

	// 上传签到(tx_sign)，成功后以服务器的did和sign_date保存为已上传
	private void sign() {
		// Without a connection it stops at once with code 3, before anything is sent.
		if (!WifiUtil.HttpTest(this).equals("ok")) {
			handler.sendEmptyMessage(3);
			return;
		}
		String err = "";
		try {
			JSONObject row = new JSONObject();
			// sign_date is sent empty; the time kept locally is the one the server returns.
			row.put("sign_date", "");
			row.put("note", tx_timekeeper.getNote());
			row.put("longitude", tx_timekeeper.getLongitude() + "");
			row.put("owner", tx_timekeeper.getOwner());
			row.put("latitude", tx_timekeeper.getLatitude() + "");
			row.put("sign_type", tx_timekeeper.getType() + "");
			row.put("sign_point", sign_point);
			row.put("poi", tx_timekeeper.getPoi());
			JSONObject data = new JSONObject();
			data.put("dtname", "tx_timekeeper");
			data.put("row", row);
			// The whole row travels as JSON, URL-encoded in UTF-8, in the data field.
			String str = "cmd=tx_sign&sid=" + sp.getString("sid", null)
					+ "&ssn=" + sp.getString("ssn", null) + "&ccn="
					+ sp.getString("ccn", null) + "&data="
					+ URLEncoder.encode(data.toString(), "UTF-8");
			JSONObject json = new JSONObject(HttpUtil.sync_u_elrolix(
					sp.getString("server_domain", null), str));
			// An err other than the not-logged-in text falls through to code 2 with that text.
			if (json.has("err")) {
				err = json.getString("err");
				if (err.equals("NO LOGIN未登录")) {
					handler.sendEmptyMessage(0);
					return;
				}
			} else if (json.has("dtname") && json.has("did") && json.has("sign_date")) {
				// Success needs dtname, did and sign_date all present; a reply lacking them and
				// lacking err also ends as code 2 with an empty message.
				tx_timekeeper.setSign_date(json.getString("sign_date"));
				tx_timekeeper.setDid(json.getInt("did"));
				tx_timekeeper.setUpload_flag(1);
				TX_TimekeeperDB db = new TX_TimekeeperDB(this);
				db.save(tx_timekeeper);
				db.close();
				handler.sendEmptyMessage(1);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached on any err, on a reply missing the success keys, or on an exception, in which
		// case err may still be empty.
		handler.obtainMessage(2, err).sendToTarget();
	}
}
