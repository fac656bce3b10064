/*
 * Edits one business trip (a new one when the b_TripID extra is -1) and moves it through save,
 * submit for approval, cancel request, start trip and delete. Each button action first copies the
 * screen fields into the shared b_Trip and the local store. It then either opens the approval
 * screen or asks doB_Trip to call the server, which answers through handler. The same handler also
 * receives customer search results from a background thread. Depending on the reply type, it
 * updates the local row, reloads the screen, or closes with RESULT_OK. b_TripID and b_Trip must
 * stay in step, because the handler cases and the approval screen both use b_TripID.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.action.doB_Trip;
import cn.elrolix.bean.B_Trip;
import cn.elrolix.db.B_TripDB;
import cn.elrolix.util.DateUtil;
import cn.elrolix.util.FileManager;
import cn.elrolix.util.FileUtil;
import cn.elrolix.util.GZIP;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.JsonUtil;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 出差申请：新建或修改（b_TripID，-1为新建），保存、提交审批、取消申请、开始出差、删除
 */
public class B_Trip_DetailActivity extends Activity implements OnClickListener {
	private ImageView back;
	private TextView del, stdate, endate, traffic, cu_name, approved_status;
	private EditText title, eaddress, together, search, content, bmoney;
	private LinearLayout layout_search, approved;
	private WebView webView;
	private Button btn;
	private Intent intent;
	private int b_TripID;
	private B_Trip b_Trip;
	private ProgressDialog pd;
	private SharedPreferences sp;
	private Handler handler;
	/**
	 * Target of the next picked date: showDatePickerDialog sets it before showing the dialog and d
	 * writes into it, so one listener serves both date fields.
	 */
	TextView tv;
	/**
	 * Format of the text written into stdate and endate: year-month-day with zero-padded month and
	 * day.
	 */
	SimpleDateFormat fmtDate=new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Shared by both date fields, so each picker opens on the last date picked in either field, or
	 * on today before any pick.
	 */
	Calendar dateAndTime=Calendar.getInstance(Locale.CHINA);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.b_trip_detail);
		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		intent = getIntent();
		// -1 means a new trip; saveB_Trip replaces it with the new local id once the trip is first
		// stored.
		b_TripID = intent.getIntExtra("b_TripID", -1);

		back = (ImageView) findViewById(R.id.b_trip_detail_back);
		back.setOnClickListener(this);
		del = (TextView) findViewById(R.id.b_trip_detail_del);
		del.setOnClickListener(this);
		btn = (Button) findViewById(R.id.b_trip_detail_btn);
		btn.setOnClickListener(this);

		title = (EditText) findViewById(R.id.b_trip_detail_title);
		eaddress = (EditText) findViewById(R.id.b_trip_detail_eaddress);
		together = (EditText) findViewById(R.id.b_trip_detail_together);
		content = (EditText) findViewById(R.id.b_trip_detail_content);
		bmoney = (EditText) findViewById(R.id.b_trip_detail_bmoney);
		search = (EditText) findViewById(R.id.b_trip_detail_search);
		stdate = (TextView) findViewById(R.id.b_trip_detail_stdate);
		stdate.setOnClickListener(this);
		endate = (TextView) findViewById(R.id.b_trip_detail_endate);
		endate.setOnClickListener(this);
		traffic = (TextView) findViewById(R.id.b_trip_detail_traffic);
		traffic.setOnClickListener(this);
		cu_name = (TextView) findViewById(R.id.b_trip_detail_cu_name);
		cu_name.setOnClickListener(this);
		layout_search = (LinearLayout) findViewById(R.id.b_trip_detail_layout_search);
		layout_search.setOnClickListener(this);
		approved = (LinearLayout) findViewById(R.id.b_trip_layout_approved);
		approved_status = (TextView) findViewById(R.id.b_trip_approved_status);
		webView = (WebView) findViewById(R.id.b_trip_detail_webview);

		// Created in onCreate on the UI thread, so replies posted by doB_Trip calls and by the
		// search thread are handled there and may touch views.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Every message ends the progress spinner first, success or not; pd stays null
				// until prossDialog is first called.
				if(pd!=null){
					pd.dismiss();
				}
				// 客户查找的结果：[{name,id}...]
				if(msg.obj instanceof ArrayList){
					// Only findCu sends a list; createSearchDlg reports an empty list itself.
					createSearchDlg((ArrayList<HashMap<String, Object>>)msg.obj);
					return;
				}
				// 服务器答复：type 1 新建，2 取消申请，3 开始出差，4 删除，5 客户查找出错
				JSONObject json = (JSONObject)msg.obj;
				try {
					// A reply lacking type or res throws JSONException, which is only logged and
					// leaves the screen unchanged.
					int type = json.getInt("type");
					String res = json.getString("res");
					// Failures, including the type 5 error object from findCu, end here with a
					// toast and no local change.
					if(!res.equals("ok")){
						toastErr(res);
						return;
					}
					switch (type) {
						case 1:
							// 记下服务器的id，再去提交审批
							b_Trip.setDid(json.getInt("did"));
							// Case 1 answers insert_b_trip: the local row keeps the server did and
							// up_flag 1, so the next button press goes straight to approved()
							// instead of inserting again.
							b_Trip.setUp_flag(1);
							doB_Trip.doB_Trip(getApplicationContext()).updateByid(b_Trip);
							approved();
							break;

						case 2:
							// Case 2 answers aprv_cancel: the local approval value is set to 1
							// with the current cfm_log, and the reload shows 待申请 and relabels the
							// button.
							doB_Trip.doB_Trip(getApplicationContext()).updateApprovedByID(b_TripID, 1, b_Trip.getCfm_log());
							initB_Trip(b_TripID);
							break;

						case 3:
							// Case 3 answers start_trip; RESULT_OK lets the calling screen
							// refresh.
							doB_Trip.doB_Trip(getApplicationContext()).updateB_TripByID(b_TripID, 1);
							setResult(RESULT_OK);
							finish();
							break;

						case 4:
							// Case 4 answers del_trip, so the local row is removed only after the
							// server agreed.
							doB_Trip.doB_Trip(getApplicationContext()).delB_TripByID(b_TripID);
							setResult(RESULT_OK);
							finish();
							break;

						default:
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// One constant res code also sends the re-login broadcast besides the toast; any other
			// text is shown as it is.
			private void toastErr(String res){
				if(res.equals("2131034156")){
					Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
					sendBroadcast(intent);
					Toast.makeText(getApplicationContext(), res+getString(R.string.autologin), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();
				}
			}
		};

		initB_Trip(b_TripID);
	}

	/**
	 * 获取本地出差信息，新建时为空
	 */
	private void initB_Trip(int b_TripID) {
		// For a new trip every field is null or 0, so approved is 0 and the approval panel stays
		// hidden.
		if(b_TripID==-1){
			b_Trip = new B_Trip();
		}else{
			// Replaces b_Trip, so traffic and customer picks not yet saved give way to the stored
			// values.
			B_TripDB b_TripDB = new B_TripDB(this);
			b_Trip = b_TripDB.selectById(b_TripID);
			b_TripDB.close();
		}
		title.setText(b_Trip.getTitle());
		stdate.setText(b_Trip.getStdate());
		endate.setText(b_Trip.getEndate());
		eaddress.setText(b_Trip.getEaddress());
		traffic.setText(b_Trip.getTraffic());
		together.setText(b_Trip.getTogether());
		content.setText(b_Trip.getContent());
		bmoney.setText(b_Trip.getBmoney());
		showCu_name();

		// Values 1 to 4 map to the labels below; 0 hides the panel.
		approved.setVisibility(b_Trip.getApproved()>0 ? View.VISIBLE : View.GONE);
		switch (b_Trip.getApproved()) {
			case 1:
				approved_status.setText("待申请");
				break;
			case 2:
				approved_status.setText("同意");
				break;
			case 3:
				approved_status.setText("未通过");
				break;
			case 4:
				approved_status.setText("待审批");
				break;
			default:
				break;
		}
		// cfm_log is rendered as HTML in the WebView.
		webView.loadDataWithBaseURL(null, b_Trip.getCfm_log(), "text/html", "UTF-8", null);

		// 同意后开始出差，待审批时可取消申请，其余提交审批
		switch (b_Trip.getApproved()) {
			// The label matches the branch onClick takes for the same approved value: 2 starts the
			// trip, 4 cancels the request, and 0, 1, 3 or any other value submits.
			case 2:
				btn.setText("开始出差");
				break;
			case 4:
				btn.setText("取消申请");
				break;
			default:
				btn.setText(getString(R.string.b_trip_approved_5));
				break;
		}
	}

	/**
	 * cu_name为{客户id:客户名}，客户名以空格连接显示
	 */
	private void showCu_name(){
		// Built from each name plus a space, so {"7":"A","9":"B"} shows "A B " with a trailing
		// space; a null or unparsable cu_name leaves it empty and clears the field.
		String name = "";
		try {
			JSONObject cu_name_j = new JSONObject(b_Trip.getCu_name());
			JSONArray names = cu_name_j.names();
			for(int j=0;j<names.length();j++){
				name+=cu_name_j.getString(names.getString(j))+" ";
			}
		} catch (Exception e) {}
		cu_name.setText(name);
	}

	/**
	 * 保存到本地：新建的插入（待申请），已有的按id更新
	 */
	private void saveB_Trip(){
		// Only the free-text and date fields are copied here; traffic, traffic_id and cu_name were
		// already set on b_Trip by their dialogs.
		b_Trip.setTitle(title.getText().toString());
		b_Trip.setStdate(stdate.getText().toString());
		b_Trip.setEndate(endate.getText().toString());
		b_Trip.setEaddress(eaddress.getText().toString());
		b_Trip.setTogether(together.getText().toString());
		b_Trip.setContent(content.getText().toString());
		b_Trip.setBmoney(bmoney.getText().toString());
		// id 0 means the trip has no local row yet.
		if(b_Trip.getId()==0){
			// A new trip takes its owner from the part preference and starts at approved 1.
			b_Trip.setOwner(sp.getString("part", ""));
			b_Trip.setCreatedate(DateUtil.TimeStamp2Date2());
			b_Trip.setApproved(1);
			// The returned local id goes into both b_TripID and b_Trip, so later updates, handler
			// replies and approved() all refer to this row.
			b_TripID = doB_Trip.doB_Trip(getApplicationContext()).saveB_Trip(b_Trip);
			b_Trip.setId(b_TripID);
		}else{
			doB_Trip.doB_Trip(getApplicationContext()).updateByid(b_Trip);
		}
	}

	/**
	 * 提交审批（本地和服务器都已有这条出差）
	 */
	private void approved(){
		// Reached only once the trip has a server did, either straight from onClick or from
		// handler case 1.
		Intent intent = new Intent(B_Trip_DetailActivity.this, B_Trip_ApprovedActivity.class);
		intent.putExtra("b_TripID", b_TripID);
		intent.putExtra("b_TripTitle", b_Trip.getTitle());
		// onActivityResult handles the return and reloads the trip whatever the result code.
		startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.b_trip_detail_back:
				this.finish();
				break;

			case R.id.b_trip_detail_stdate:
			case R.id.b_trip_detail_endate:
				showDatePickerDialog((TextView)view);
				break;

			case R.id.b_trip_detail_traffic:
				createTrafficDlg();
				break;

			case R.id.b_trip_detail_cu_name:
				createCu_nameDlg();
				break;

			case R.id.b_trip_detail_layout_search:
				// An empty name shows a toast and skips the search.
				if(search.getText().toString().length()==0){
					Toast.makeText(getApplicationContext(), "请填写客户名", Toast.LENGTH_LONG).show();
					break;
				}
				prossDialog("正在进行查找");
				// Read on the UI thread and captured, so the worker thread never reads the
				// EditText.
				final String cuname = search.getText().toString();
				// The network work runs off the UI thread; findCu's list or error object travels
				// back through handler.
				new Thread(){
					public void run() {
						Message msg = handler.obtainMessage();
						msg.obj = findCu(cuname);
						msg.sendToTarget();
					}
				}.start();
				break;

			case R.id.b_trip_detail_btn:
				// A title is required before any button action.
				if(title.getText().toString().length()==0){
					Toast.makeText(getApplicationContext(), "请填写出差标题", Toast.LENGTH_LONG).show();
					break;
				}
				// Saving first makes sure a local row and b_TripID exist before any server call,
				// or any reply, that uses them.
				saveB_Trip();
				// For a new trip approved is now 1, so it takes the default branch.
				switch (b_Trip.getApproved()) {
					case 2:
						prossDialog("正在开始出差");
						doB_Trip.doB_Trip(getApplicationContext()).start_trip(handler, b_Trip);
						break;
					case 4:
						prossDialog("正在取消申请");
						doB_Trip.doB_Trip(getApplicationContext()).aprv_cancel(handler, b_Trip.getDid());
						break;
					default:
						// 服务器上还没有的先新建，答复后再提交审批
						if(b_Trip.getDid()==0){
							prossDialog("正在保存");
							doB_Trip.doB_Trip(getApplicationContext()).insert_b_trip(handler, b_Trip);
						}else{
							// The trip is already on the server, for example after a cancel or a
							// refusal (3), so it is submitted again without a new insert.
							approved();
						}
						break;
				}
				break;

			case R.id.b_trip_detail_del:
				AlertDialog.Builder dlg = new AlertDialog.Builder(this);
				dlg.setTitle("删除出差");
				dlg.setMessage("是否删除该出差？");
				dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 服务器上没有的只删本地
						if(b_Trip.getDid()==0){
							// did 0 means the server never got this trip, so only the local row is
							// removed and no reply is awaited.
							doB_Trip.doB_Trip(getApplicationContext()).delB_TripByID(b_Trip.getId());
							setResult(RESULT_OK);
							finish();
						}else{
							// Otherwise the local row is deleted in handler case 4 once the server
							// answers.
							prossDialog("正在删除");
							doB_Trip.doB_Trip(getApplicationContext()).del_trip(handler, b_Trip.getDid());
						}
					}
				});
				dlg.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				dlg.create().show();
				break;

			default:
				break;
		}
	}

	/**
	 * 交通工具多选：prefs "b_trip_traffic" 为{id:名称}，traffic_id存所选id（逗号分隔），traffic存名称
	 */
	private void createTrafficDlg(){
		try {
			// A missing preference falls back to an empty object.
			final JSONObject traffic_item = new JSONObject(sp.getString("b_trip_traffic", "{}"));
			final JSONArray names = traffic_item.names();
			// names() is null for an empty object, so having no options means a toast and no
			// dialog.
			if(names==null){
				Toast.makeText(getApplicationContext(), "没有可选的交通工具", Toast.LENGTH_LONG).show();
				return;
			}
			final CharSequence[] items = new CharSequence[names.length()];
			final boolean[] checked = new boolean[names.length()];
			// Wrapping in commas makes the test match whole ids only. For traffic_id "3,12", id 1
			// looks for ",1," and stays unchecked, while 12 finds ",12,". A null traffic_id
			// becomes ",null," and checks nothing.
			String ids = ","+b_Trip.getTraffic_id()+",";
			for(int i=0;i<names.length();i++){
				items[i] = traffic_item.getString(names.getString(i));
				checked[i] = ids.contains(","+names.getString(i)+",");
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_DetailActivity.this);
			builder.setTitle("请选择");
			builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// checked follows each box change so the confirm handler sees the final picks;
					// closing without confirming leaves b_Trip unchanged.
					checked[which] = isChecked;
				}
			});
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String id = "", name = "";
					try {
						for(int i=0;i<checked.length;i++){
							if(checked[i]){
								// Ids and names are joined with commas in the same order, so picks
								// 3 and 12 give traffic_id "3,12"; no picks give empty strings.
								id += (id.length()>0 ? "," : "")+names.getString(i);
								name += (name.length()>0 ? "," : "")+items[i];
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Only b_Trip and the view change here; the local store gets the value at the
					// next saveB_Trip.
					b_Trip.setTraffic_id(id);
					b_Trip.setTraffic(name);
					traffic.setText(name);
				}
			});
			builder.create().show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查找到的客户，选中的加入cu_name
	 */
	private void createSearchDlg(final ArrayList<HashMap<String, Object>> listitems){
		// An empty list covers both no match and a failed download or unpack in findCu.
		if(listitems.size()==0){
			Toast.makeText(getApplicationContext(), "没有找到客户", Toast.LENGTH_LONG).show();
			return;
		}
		final CharSequence[] items = new CharSequence[listitems.size()];
		for(int i=0;i<items.length;i++){
			items[i] = listitems.get(i).get("name").toString();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_DetailActivity.this);
		builder.setTitle("请选择");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				try {
					// A trip with no customers yet starts from an empty object.
					JSONObject cu_name_j = new JSONObject(b_Trip.getCu_name()==null ? "{}" : b_Trip.getCu_name());
					// Keyed by customer id, so picking a customer already listed overwrites its
					// name instead of adding it twice.
					cu_name_j.put(listitems.get(item).get("id").toString(), items[item]);
					b_Trip.setCu_name(cu_name_j.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showCu_name();
			}
		});
		builder.create().show();
	}

	/**
	 * 点选客户名，从cu_name移除
	 */
	private void createCu_nameDlg(){
		try {
			// When cu_name is null, not JSON, or empty (names() null), the exception is caught
			// below and no dialog appears.
			final JSONObject cu_name_j = new JSONObject(b_Trip.getCu_name());
			final JSONArray names = cu_name_j.names();
			final CharSequence[] items = new CharSequence[names.length()];
			for(int i=0;i<items.length;i++){
				items[i] = cu_name_j.getString(names.getString(i));
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_DetailActivity.this);
			builder.setTitle("移除客户");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					try {
						// Indexes line up because items was built from names in the same order.
						cu_name_j.remove(names.getString(item));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					b_Trip.setCu_name(cu_name_j.toString());
					showCu_name();
				}
			});
			builder.create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 按客户名查找（cmd=sync_d_cu_m，答复filemd，下载压缩文件得到客户行）
	 * @return 客户列表[{name,id}]，出错时为{type:5,res}
	 */
	private Object findCu(String cuname){
		// Returned as is when the download or unpack fails, and only partly filled when a row
		// fails to parse.
		ArrayList<HashMap<String, Object>> listitems = new ArrayList<HashMap<String, Object>>();
		try {
			// Runs on the search thread; the customer name is URL-encoded, and ls_stamp carries
			// the current time in milliseconds.
			String st = HttpUtil.sync_d_mp(sp.getString("server_domain", null), "cmd=sync_d_cu_m&sid=" + sp.getString("sid", null) + "&ssn=" + sp.getString("ssn", null) + "&ccn=" + sp.getString("ccn", null) + "&cuname=" + URLEncoder.encode(cuname) + "&ls_stamp=" + new Date().getTime());
			JSONObject json = new JSONObject(st);
			// An err reply becomes a type 5 object so handler shows it as a failure; the
			// not-logged-in text is replaced by a constant resource code string.
			if(json.has("err")){
				JSONObject err = new JSONObject();
				err.put("type", 5);
				err.put("res", json.getString("err").equals("NO LOGIN未登录") ? String.valueOf(R.string.nologin) : json.getString("err"));
				return err;
			}
			// filemd names the file to fetch; it is stored under the sync folder of the current
			// ccn.
			String filemd = json.getString("filemd");
			String SDpath = Environment.getExternalStorageDirectory() + File.separator + "xtools/dtx/" + sp.getString("ccn", null) + "/sync/";
			FileManager.createDir(SDpath);
			String fileUrl = SDpath + filemd + ".gz";
			// The download and the unpack must both succeed. The rows are then read from the path
			// without .gz, and both files are deleted.
			if (HttpUtil.sync_d_mp_file(sp.getString("server_domain", null), filemd, fileUrl) && GZIP.doUncompressFile(fileUrl)) {
				JSONObject jsonObject = new JSONObject(JsonUtil.sync_d_cu(SDpath + filemd));
				FileUtil.deleteFile(fileUrl);
				FileUtil.deleteFile(SDpath + filemd);
				// The parsed result holds count plus entries keyed "0", "1" and so on, each
				// wrapping a row JSON string with cu_name and id.
				for (int i = 0; i < jsonObject.getInt("count"); i++) {
					JSONObject row = new JSONObject(new JSONObject(jsonObject.getString(i + "")).getString("row"));
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("name", row.getString("cu_name"));
					map.put("id", row.getString("id"));
					listitems.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return listitems;
	}

	private void showDatePickerDialog(TextView tv) {
		this.tv = tv;
		DatePickerDialog dateDlg=new DatePickerDialog(B_Trip_DetailActivity.this,
								  				d,
							    				dateAndTime.get(Calendar.YEAR),
							    				dateAndTime.get(Calendar.MONTH),
							    				dateAndTime.get(Calendar.DAY_OF_MONTH));
		dateDlg.show();
	}

	DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The picked date stays in dateAndTime so the next picker opens on it.
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			tv.setText(fmtDate.format(dateAndTime.getTime()));
		}
	};

	/**
	 * Each call creates a new non-cancelable spinner held in pd, and only handler dismisses it, so
	 * each caller must lead to a message.
	 */
	private void prossDialog(String str) {
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(str);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * 从审批页返回：重新读取本地出差（审批状态）
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads after the approval screen closes so the status, button label and cfm_log show
		// whatever it stored.
		initB_Trip(b_TripID);
	}
}
