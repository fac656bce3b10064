/*
 * Lets the user pick an approval path and approvers for one business trip and submit the request.
 * The path setup is read from the "b_trip_aprv" preference into data, with one radio button per
 * path, and checking a path fills the screen with one checkbox per first-level approver. On
 * submit, the checked path and boxes are mapped back to a path id and a JSON object of approver
 * ids, a log text is built, and doB_Trip.aprv_sub sends them together with the trip loaded by
 * initB_Trip in onCreate. A type 0 reply of "ok" stores approval 4 and the log on the local record
 * and closes the screen.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.action.doB_Trip;
import cn.elrolix.bean.B_Trip;
import cn.elrolix.db.B_TripDB;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B_Trip_ApprovedActivity extends Activity implements
		android.view.View.OnClickListener {
	private TextView title;
	private ImageView back;
	private Handler handler;
	private Intent intent;
	private int b_TripID;
	/**
	 * Holds the whole saved setup. data holds its "data" object keyed by path id, is shared by the
	 * radio listener and the submit handler, and stays empty when no setup is saved.
	 */
	private JSONObject b_trip_aprv = new JSONObject();
	private JSONObject data = new JSONObject();
	private RadioGroup approved_path;
	private LinearLayout approved_people;
	private Button btn;
	/**
	 * Built on submit and written to the local record only when the server answers "ok".
	 */
	private String cfm_log = "";
	private B_Trip b_Trip;
	private ProgressDialog pd;
	private SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.b_trip_approved);

		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);

		intent = getIntent();
		b_TripID = intent.getIntExtra("b_TripID", -1);
		title = (TextView) findViewById(R.id.b_trip_approved_title);
		title.setText(intent.getStringExtra("b_TripTitle"));

		back = (ImageView) findViewById(R.id.b_trip_approved_back);
		back.setOnClickListener(this);

		btn = (Button) findViewById(R.id.b_trip_approved_btn);
		btn.setOnClickListener(this);
		btn.setText(getString(R.string.b_trip_approved_5));

		approved_path = (RadioGroup) findViewById(R.id.b_trip_approved_path);
		approved_people = (LinearLayout) findViewById(R.id.b_trip_approved_people);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject json = (JSONObject) msg.obj;
				try {
					int type = json.getInt("type");
					String res;
					switch (type) {
					// Every type 0 reply dismisses the dialog first. "ok" updates the stored trip
					// to approval 4 with cfm_log, "2131034156" broadcasts the BR_Login action, and
					// any other text is shown as a toast while the screen stays open.
					case 0:
						res = json.getString("res");
						pd.dismiss();
						if (res.equals("ok")) {
							doB_Trip dB_Trip = new doB_Trip(
									B_Trip_ApprovedActivity.this);
							dB_Trip.updateApprovedByID(b_TripID, 4, cfm_log);
							finish();
						} else if (res.equals("2131034156")) {

							Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
							sendBroadcast(intent);

							Toast.makeText(getApplicationContext(),
									res + getString(R.string.autologin),
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(getApplicationContext(), res,
									Toast.LENGTH_LONG).show();
						}
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		try {
			// The saved approval setup is JSON shaped like
			// {"data":{"<pathId>":{"name":..,"approve_path":{"1":{"1":{"<uid>":"<name>"},..}}}}}.
			// A missing "data" key counts as no paths, so the user is asked to set one.
			b_trip_aprv = new JSONObject(sp.getString("b_trip_aprv", "{}"));
			// Counts the paths under "data", which is read as text and parsed again; the form is
			// filled only when both the setup and its path list are non-empty.
			int data_length = new JSONObject(b_trip_aprv.optString("data", "{}"))
					.length();
			if (b_trip_aprv.length() > 0 && data_length > 0) {
				inintApproved();
			} else {
				Toast.makeText(getApplicationContext(), "请设置审批路径",
						Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// b_Trip is needed for its did when the request is submitted.
		initB_Trip(b_TripID);
	}

	/**
	 * Adds one radio button per path, labelled with its "name", in data.names() order.
	 */
	private void inintApproved() {
		try {
			data = new JSONObject(b_trip_aprv.getString("data"));
			JSONArray names = data.names();
			for (int i = 0; i < names.length(); i++) {
				JSONObject j = new JSONObject(data.getString(names.getString(i)));
				RadioButton rbtn = new RadioButton(
						B_Trip_ApprovedActivity.this);
				rbtn.setText(j.getString("name"));
				rbtn.setTextColor(Color.parseColor("#2e2e2e"));
				approved_path.addView(rbtn);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// On each check change the approver list is rebuilt from the path whose name equals the
		// checked button's text, so paths sharing a name would all add their approvers.
		approved_path.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				try {
					for (int i = 0; i < radioGroup.getChildCount(); i++) {
						RadioButton r = (RadioButton) radioGroup.getChildAt(i);
						if (r.isChecked()) {
							approved_people.removeAllViews();
							JSONArray names = data.names();
							for (int j = 0; j < names.length(); j++) {
								JSONObject data_j = new JSONObject(data
										.getString(names.getString(j)));
								if (r.getText().toString()
										.equals(data_j.getString("name"))) {
									JSONObject approve_path = new JSONObject(
											data_j.getString("approve_path"));
									JSONObject approve_path_1 = new JSONObject(
											approve_path.getString("1"));
									// Only level "1" is read, with keys "1", "2" and so on up to
									// the entry count, so a gap in the numbering throws and stops
									// filling the rest. Each entry's first key is the approver id
									// and its value is the label.
									for (int k = 1; k <= approve_path_1
											.length(); k++) {
										JSONObject approve_path_1_k = new JSONObject(
												approve_path_1.getString(k + ""));
										JSONArray name = approve_path_1_k
												.names();
										CheckBox cb = new CheckBox(
												B_Trip_ApprovedActivity.this);
										cb.setText(approve_path_1_k.getString(name
												.getString(0)));
										cb.setTextColor(Color
												.parseColor("#2e2e2e"));
										approved_people.addView(cb);
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

	}

	private void initB_Trip(int b_TripID) {
		B_TripDB b_TripDB = new B_TripDB(this);
		b_Trip = b_TripDB.selectById(b_TripID);
		b_TripDB.close();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_trip_approved_back:
			finish();
			break;
		case R.id.b_trip_approved_btn:
			String str = "";
			int path = 0;
			// Takes the label of the checked path button; with none checked, str stays empty and
			// no path matches.
			for (int i = 0; i < approved_path.getChildCount(); i++) {
				RadioButton r = (RadioButton) approved_path.getChildAt(i);
				if (r.isChecked()) {
					str = r.getText().toString();
				}
			}
			try {
				JSONArray names = data.names();
				for (int j = 0; j < names.length(); j++) {
					if (str.equals(new JSONObject(data.getString(names
							.getString(j))).getString("name"))) {
						// Path keys must be numeric for getInt. If several paths share the label
						// the last match wins, and if nothing matches or the lookup fails, path
						// keeps its earlier value, starting at 0.
						path = names.getInt(j);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String cb_text = "";
			JSONObject who = new JSONObject();
			// Every checked box whose text equals an approver name in the chosen path adds that
			// approver id with value 1, e.g. checking the box for entry {"17":"A"} gives {"17":1}.
			// cb_text ends with the last checked label.
			for (int k = 0; k < approved_people.getChildCount(); k++) {
				CheckBox cb = (CheckBox) approved_people.getChildAt(k);
				if (cb.isChecked()) {
					cb_text = cb.getText().toString();
					try {
						JSONObject data_j = new JSONObject(data.getString(path
								+ ""));
						JSONObject approve_path = new JSONObject(
								data_j.getString("approve_path"));
						JSONObject approve_path_1 = new JSONObject(
								approve_path.getString("1"));
						for (int l = 1; l <= approve_path_1.length(); l++) {
							JSONObject approve_path_1_l = new JSONObject(
									approve_path_1.getString(l + ""));
							JSONArray names = approve_path_1_l.names();
							String n = approve_path_1_l.getString(names
									.getString(0));
							if (cb_text.equals(n))
								who = who.put(names.getString(0), 1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// The log is an HTML page naming the saved username and only the last checked
			// approver, at level 1.
			cfm_log = " <html> <head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/> </head> <body>"
					+ " 第<b>1</b>级："
					+ "<b>"
					+ sp.getString("username", "")
					+ "&nbsp;&nbsp; 今天"
					+ "</b> 申请"
					+ "<b> <span >"
					+ cb_text
					+ "</span> </b>"
					+ "&nbsp;审批过程："
					+ "<br><br /> "
					+ "</body> </html>";

			doB_Trip.doB_Trip(getApplicationContext()).aprv_sub(handler,
					b_Trip.getDid(), path, who.toString(), b_Trip);
			// The dialog is created after the request is sent. handleMessage runs on the main
			// looper, so it cannot dismiss pd before this click handler returns and pd is set.
			pd = new ProgressDialog(B_Trip_ApprovedActivity.this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage("正在申请");
			pd.show();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back key event finishes the screen; repeats are ignored and the event is
		// left unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}

		return false;
	}
}
