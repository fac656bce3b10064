/*
 * Shows one business trip read from the local database by the "b_TripID" intent extra, and lets
 * the user keep a work log (text, voice recordings, photos), cost rows, and, once the trip has
 * ended, summaries. Form rows live only as views until saveDate, saveB_Trip_LogData or
 * saveB_Trip_Costdetail copies them into storage through doB_Trip; the handler then uploads them
 * and reloads the screen from storage. Server replies come back to the handler as JSONObject
 * messages tagged with "type", while empty messages 1 and 2 are sent from inside the activity to
 * save and then upload. A log upload runs in steps: the Upload button starts locating, each fix is
 * reverse-geocoded, and a usable address saves the draft and sends message 1. Several fields
 * (photo_img, photo_filename, record_duration, tv, b_Trip_log) point at the row most recently
 * touched, so results from other screens and dialogs land in that row.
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
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.action.doB_Trip;
import cn.elrolix.bean.B_Trip;
import cn.elrolix.bean.B_Trip_Costdetail;
import cn.elrolix.bean.B_Trip_Log;
import cn.elrolix.bean.B_Trip_Log_File;
import cn.elrolix.bean.B_Trip_Summary;
import cn.elrolix.db.B_TripDB;
import cn.elrolix.util.DateUtil;
import cn.elrolix.util.FileUtil;
import cn.elrolix.util.PhotoUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class B_Trip_IngActivity extends Activity implements OnClickListener, OnGetGeoCoderResultListener {
	private ImageView back,log_add,costdetail_add,summary_add,zk;
	private Button btn;
	private TextView title,stdate,endate,eaddress,traffic,together,record_duration,approved_status;
	/**
	 * Target of the date picker; showDatePickerDialog sets it and listener d writes the picked
	 * date into it.
	 */
	TextView tv;
	private TextView record_log,content,bmoney,cu_name;
	private Intent intent;
	/**
	 * Local row id of the trip; -1 when the extra is absent.
	 */
	private int b_TripID;
	private B_Trip b_Trip;
	/**
	 * The log and file list built for the last unsent log row by saveB_Trip_LogData. Handler
	 * message 1 uploads them, and reply type 0 marks that log as sent.
	 */
	B_Trip_Log b_Trip_log;
	List<B_Trip_Log_File> b_Trip_Log_File_mList;
	List<B_Trip_Costdetail> b_Trip_Costdetail_mList;
	List<B_Trip_Summary> B_Trip_Summary_mList;
	/**
	 * Summary built by saveB_Trip_Summary and kept until reply type 1, which prepends a header
	 * line to its content before storing it.
	 */
	B_Trip_Summary b_Trip_Summary;
	private LinearLayout ccxx,approved;
	private LinearLayout log,log_new,summary;
	private LinearLayout costdetail;
	/**
	 * Static, so it points at the photo row added last on any instance; onActivityResult draws the
	 * picked or captured image into it.
	 */
	private static ImageView photo_img;
	/**
	 * Static partner of photo_img; holds the file name of the photo row added last, read later
	 * when that row is saved.
	 */
	private static TextView photo_filename;
	private ProgressDialog pd;
	private SharedPreferences sp;
	private doB_Trip dOB_Trip;
	private Handler handler;
	/**
	 * Filled when the handler receives an ArrayList message, then bound to lv through the "name"
	 * key.
	 */
	private ArrayList<HashMap<String, Object>> listitems;
	ListView lv;
	WebView webView;
	/**
	 * Recordings are stored here, and each row keeps only the file name, so playback and delete
	 * rebuild the full path from this directory.
	 */
	final String record_FilePath = Environment.getExternalStorageDirectory()+File.separator+"xtools/dtx/btrip/record/";//录音路径
	/**
	 * Directory for copied photos and for the camera's temporary t.jpg.
	 */
	final String photo_FilePath = Environment.getExternalStorageDirectory()+File.separator+"xtools/dtx/btrip/photo/";//图片路径
	/**
	 * Request codes for startActivityForResult. Record_Add is also checked as the result code that
	 * RecordActivity returns.
	 */
	private static int CAMERA_REQUEST_CODE = 0; //相机
	private static int GALLERY_REQUEST_CODE = 1;//相册	
	private final static int Record_Add = 3;// 新增文件
	private LocationClient mLocClient;
	private BDLocationListener bDLocationListener;
	/**
	 * Address, longitude and latitude from the last reverse geocode. They start empty and at zero,
	 * and saveB_Trip_LogData copies them into each new log.
	 */
	private String poi = "";
	private Double longitude=0.0,latitude=0.0;
	private GeoCoder mSearch;
	/**
	 * Maps loaded from preferences. costdetail_type_item is keyed "0", "1", ..., and
	 * costdetail_type_items is the chooser list built from it, so a choice's position is also its
	 * key.
	 */
	JSONObject traffic_item,costdetail_type_item;
	CharSequence[] costdetail_type_items;
	/**
	 * The picker opens on dateAndTime and every pick is written back to it, so each later picker
	 * starts on the last chosen date (at first, today).
	 */
	SimpleDateFormat fmtDate=new SimpleDateFormat("yyyy-MM-dd");
	Calendar dateAndTime=Calendar.getInstance(Locale.CHINA);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.b_trip_ing);
		// "UserInfo" preferences supply the username, the "part" owner value and the JSON maps for
		// cost types and traffic.
		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		dOB_Trip = new doB_Trip(getApplicationContext());
		intent = getIntent();
		b_TripID = intent.getIntExtra("b_TripID", -1);
		
		back = (ImageView) findViewById(R.id.b_trip_ing_back);
		back.setOnClickListener(this);
		
		btn = (Button) findViewById(R.id.b_trip_ing_btn);
		btn.setOnClickListener(this);
		
		title = (TextView) findViewById(R.id.b_trip_ing_title);
		stdate = (TextView) findViewById(R.id.b_trip_ing_stdate);
		endate = (TextView) findViewById(R.id.b_trip_ing_endate);
		eaddress = (TextView) findViewById(R.id.b_trip_ing_eaddress);
		traffic = (TextView) findViewById(R.id.b_trip_ing_traffic);
		together = (TextView) findViewById(R.id.b_trip_ing_together);
		cu_name = (TextView) findViewById(R.id.b_trip_ing_cu_name);
		content = (TextView) findViewById(R.id.b_trip_ing_content);
		bmoney = (TextView) findViewById(R.id.b_trip_ing_bmoney);
		ccxx = (LinearLayout) findViewById(R.id.b_trip_layout_ccxx);
		// Trip details and approval status stay hidden until the zk toggle opens them in onClick.
		ccxx.setVisibility(View.GONE);
		approved = (LinearLayout) findViewById(R.id.b_trip_layout_approved);
		approved.setVisibility(View.GONE);
		approved_status = (TextView) findViewById(R.id.b_trip_ing_approved_status);
		webView = (WebView) findViewById(R.id.b_trip_ing_webview);
		
		record_log = (TextView) findViewById(R.id.b_trip_ing_record_log);
		
		log = (LinearLayout) findViewById(R.id.b_trip_layout_log);
		log_new = (LinearLayout) findViewById(R.id.b_trip_layout_log_new);
		log_add = (ImageView) findViewById(R.id.b_trip_log_add);
		log_add.setOnClickListener(this);
		
		costdetail = (LinearLayout) findViewById(R.id.b_trip_layout_costdetail);
		costdetail_add = (ImageView) findViewById(R.id.b_trip_costdetail_add);
		costdetail_add.setOnClickListener(this);
		
		
		summary = (LinearLayout) findViewById(R.id.b_trip_layout_summary);
		summary_add = (ImageView) findViewById(R.id.b_trip_summary_add);
		summary_add.setOnClickListener(this);
		
		zk = (ImageView) findViewById(R.id.b_trip_zk);
		zk.setOnClickListener(this);
		zk.setBackgroundResource(R.drawable.b_trip_zk_down);
		
		// Runs on the main thread and handles two kinds of message: JSONObject replies from
		// doB_Trip with "type" and "res" keys, and empty messages (what 1 or 2) sent from this
		// activity.
		handler = new Handler(){
			@Override
    		public void handleMessage(Message msg) {
				try {
					// For empty messages obj is null, so getClass throws; the catch only prints it
					// and handling goes on below.
					if(msg.obj.getClass().getSimpleName().equals("ArrayList")){
						listitems = (ArrayList<HashMap<String, Object>>)msg.obj;
						SimpleAdapter adapter = new SimpleAdapter(
								 B_Trip_IngActivity.this,listitems, R.layout.ssx_cussearch_list, 
								 new String[]{"name"}, 
								 new int[]{R.id.ssx_suji_cussearch_name});
						lv.setAdapter(adapter);
						
						return;
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				// Any message other than a list closes the current progress dialog; empty messages
				// then open a new one for the upload they start.
				if(pd!=null){
					pd.dismiss();
				}
				if(msg.obj!=null&&msg.obj.getClass().getName().equals("org.json.JSONObject")){
					JSONObject json = (JSONObject)msg.obj;
					try {
						int type = json.getInt("type");
						String res = json.getString("res");
						switch (type) {
							// Log upload reply: the server id in "did" is stored on b_Trip_log
							// with flag 1, and the reload moves that log from the editable list to
							// the sent list.
							case 0:
								if(res.equals("ok")){
									doB_Trip.doB_Trip(getApplicationContext()).updateB_Trip_LogByID(b_Trip_log, json.getInt("did"),1);
									initB_TripData();
								}else{
									toastErr(res);
								}
								break;
								
							// Summary reply. The new text is the old record log, then a line with
							// a bullet, the username and the current time, then an arrow and the
							// summary. Example: no old log, user "u", summary "done" gives "● u
							// <time> \n →done".
							case 1:
								if(res.equals("ok")){
									summary.removeAllViews();
									if(b_Trip.getRecord_log()!=null){
										b_Trip_Summary.setContent(b_Trip.getRecord_log()+" \n ● "+sp.getString("username", "")+"  "+DateUtil.TimeStamp2Date2()+" \n →"+b_Trip_Summary.getContent());
									}else{
										b_Trip_Summary.setContent("● "+sp.getString("username", "")+"  "+DateUtil.TimeStamp2Date2()+" \n →"+b_Trip_Summary.getContent());
									}
									doB_Trip.doB_Trip(getApplicationContext()).updateRecord_LogByID(b_Trip_Summary,b_TripID);
									// The trip is reloaded first so record_log shows the updated
									// text before the lists are rebuilt.
									initB_Trip(b_TripID);
									initB_TripData();
								}else{
									toastErr(res);
								}
								break;
							 
							// End-trip reply. "id" holds a JSON string that maps local cost ids to
							// server ids, e.g. {"5":12} calls updateCostByID(5, 12). The trip is
							// then set to status 2, and the reload shows the read-only totals
							// view.
							case 2:
								if(res.equals("ok")){
									try {
										JSONObject ids = new JSONObject(json.getString("id"));										
										
										JSONArray idNames = ids.names();
										
										int i = 0;
										int did = 0;
										for(;i<idNames.length();i++){
											int id = idNames.getInt(i);
											did = ids.getInt(id+"");
											doB_Trip.doB_Trip(getApplicationContext()).updateCostByID(id,did);
											
										}
										
										
									} catch (Exception e) {
										e.printStackTrace();
									}
									doB_Trip.doB_Trip(getApplicationContext()).updateB_TripByID(b_Trip.getId(),2);
									initB_Trip(b_TripID);
									initB_TripData();
								}else{
									toastErr(res);
								}
								break;
							 
							// Tip-count reply; a success clears the count stored for this trip's
							// server id.
							case 3:
								if(res.equals("ok")){
									doB_Trip.doB_Trip(getApplicationContext()).upTip_numByDid(b_Trip.getDid());
									
								}else{
									toastErr(res);
								}
							default:
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}else{
					// Drafts are written to storage first, so the upload below reads the rows
					// currently on screen.
					saveDate();
					switch (msg.what) {
						case 1:
							//上传日志
							if(mLocClient!=null&&mSearch!=null){
								mLocClient.unRegisterLocationListener(bDLocationListener);
						        mSearch.destroy();
								mLocClient.stop();
							}
							
							prossDialog("正在进行上传日志");	
							// Sends the log and files that saveB_Trip_LogData prepared for the
							// last unsent row; the reply comes back as type 0.
							doB_Trip.doB_Trip(getApplicationContext()).upB_Trip_Log(b_Trip.getDid(), b_Trip_log, b_Trip_Log_File_mList, handler);
							break;
							
						case 2:
							// Builds the summary from the unsent summary rows; the reply comes
							// back as type 1.
							b_Trip_Summary = saveB_Trip_Summary();
							if(b_Trip_Summary!=null){
								prossDialog("正在上传总结");						
								doB_Trip.doB_Trip(getApplicationContext()).sub_log(handler, b_Trip.getDid(),b_Trip_Summary);
								
							}
							break;
							
						default:
							break;
					}
						
				} 
    		}
			
			// When res equals this one result string, the login broadcast is sent and the
			// autologin text is added to the toast; any other result is shown as it is.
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
		
		// The cost-type map must be loaded before initB_TripData draws cost rows, and initB_Trip
		// must set b_Trip before initB_TripData and upTip_num read it.
		initCostdetail_type_item();
		
		initTraffic_item();
		
		initB_Trip(b_TripID);
		
		initB_TripData();
		
		upTip_num();	
		
	}
	
	/**
	 * Asks the server to clear the tip count only when it is positive; the reply is handled as
	 * type 3.
	 */
	private void upTip_num(){
		if(b_Trip.getTip_num()>0){
			doB_Trip.doB_Trip(getApplicationContext()).upTip_num(handler, b_Trip.getDid());
		}
	}
	
	/**
	 * Builds the cost-type chooser from a preference object keyed "0", "1", .... The array has
	 * length+2 slots, and keys that are missing become "". Example: {"0":"A","1":"B"} gives
	 * ["A","B","",""]. An empty map leaves the array null.
	 */
	private void initCostdetail_type_item(){
		try {
			costdetail_type_item = new JSONObject(sp.getString("b_trip_costdetail_type", "{}"));
			if(costdetail_type_item.length()>0){
			costdetail_type_items = new CharSequence[costdetail_type_item.length()+2];
				for(int i=0;i<costdetail_type_items.length;i++){
					if(!costdetail_type_item.isNull(i+"")){
						costdetail_type_items[i] = costdetail_type_item.getString(i+"");
					}else{
						costdetail_type_items[i] = "";
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void initTraffic_item(){
		try {
			// Falls back to "{}" when the preference is unset, so traffic_item is an empty map
			// rather than a parse error.
			traffic_item = new JSONObject(sp.getString("b_trip_traffic", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取本地出差信息 
	 * @param b_TripID
	 * @return void
	 */
	private void initB_Trip(int b_TripID) {
		// The screen needs b_Trip from here on; every later method reads it without a null check.
		B_TripDB b_TripDB = new B_TripDB(this);
		b_Trip = b_TripDB.selectById(b_TripID);
	    b_TripDB.close();
	    title.setText(b_Trip.getTitle());
	    stdate.setText(b_Trip.getStdate());
	    endate.setText(b_Trip.getEndate());
	    eaddress.setText(b_Trip.getEaddress());
	    traffic.setText(b_Trip.getTraffic());
	    together.setText(b_Trip.getTogether());
	    
	    // Approval codes 1 to 4 map to labels; any other value leaves the label as it was.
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
	    
	    // The confirmation log is stored as HTML and rendered as such, with no base URL.
	    webView.loadDataWithBaseURL(null, b_Trip.getCfm_log(), "text/html", "UTF-8", null);
	    
	    record_log.setText(b_Trip.getRecord_log());
	    	    
	    // cu_name is a JSON object of id to name; the names are joined with trailing spaces. Text
	    // that does not parse leaves the field unchanged and the error is dropped.
	    try {
			JSONObject cu_name_j = new JSONObject(b_Trip.getCu_name());										
			
			JSONArray names = cu_name_j.names();
			
			int j = 0;
			String name="";
			for(;j<names.length();j++){
				name+=cu_name_j.getString(names.getString(j))+" ";
				
			}
			cu_name.setText(name);
		} catch (Exception e) {}
	    
	    content.setText(b_Trip.getContent());
	    bmoney.setText(b_Trip.getBmoney());
	    // Statuses 0 and 1 offer ending the trip. Status 2 shows the other label and hides the add
	    // buttons for logs and costs.
	    switch (b_Trip.getStatus()) {
			case 0:
				btn.setText(getString(R.string.b_trip_status_3));
				break;
				
			case 1:
				btn.setText(getString(R.string.b_trip_status_3));
				break;
			
			case 2:
				btn.setText(getString(R.string.b_trip_status_4));
				log_add.setVisibility(View.GONE);
				costdetail_add.setVisibility(View.GONE);
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * 获取对应出差信息数据
	 * @return void
	 */
	private void initB_TripData(){
		// Reloads both lists from storage by the local trip id. It is called at start and after
		// each reply that changed stored rows.
		List<B_Trip_Log> log_mList = doB_Trip.doB_Trip(getApplicationContext()).getB_Trip_Log(b_Trip.getId());
		
		addB_Trip_Log(log_mList);
		
		List<B_Trip_Costdetail> costdetail_mList = doB_Trip.doB_Trip(getApplicationContext()).getCostdetail(b_Trip.getId());
		
		addB_Trip_Costdetail(costdetail_mList);
		
	}
	/**
	 * 加载出差信息中费用明细数据
	 * @param costdetail_mList
	 * @return void
	 */
	private void addB_Trip_Costdetail(List<B_Trip_Costdetail> costdetail_mList){
		// The container is cleared first, so calling this again after a reply does not duplicate
		// rows.
		costdetail.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Status 1 shows editable rows and status 2 read-only rows with totals; any other status
		// draws no cost rows.
		if(b_Trip.getStatus()==1){
			for(int i=0;i<costdetail_mList.size();){
				
				final B_Trip_Costdetail b_Trip_Costdetail = costdetail_mList.get(i);
				View costdetail_v = inflater.inflate(R.layout.b_trip_costdetail, null);
				EditText money = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_money);
				money.setText(b_Trip_Costdetail.getMoney());
				EditText purpose = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_purpose);
				purpose.setText(b_Trip_Costdetail.getPurpose());
				TextView cu_name_id = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_cu_name_id);
				cu_name_id.setText(b_Trip_Costdetail.getCu_name_id());
				
				TextView cu_name = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_cu_name);
				cu_name.setText(b_Trip_Costdetail.getCu_name());
				cu_name.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						createCu_nameDlg(cu_name,cu_name_id);
					}
				});
				
				TextView date = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_date);
				date.setText(b_Trip_Costdetail.getDate());
				
				date.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						showDatePickerDialog(date);
					}
				});
				
				final TextView type_id = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_type_id);
				type_id.setText(b_Trip_Costdetail.getType_id()+"");
				final TextView type = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_type);
				try {
					// The stored type id is used as the key into the type map. A missing key is
					// only printed, and the label stays empty.
					type.setText(costdetail_type_item.getString(b_Trip_Costdetail.getType_id()));
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				type.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_IngActivity.this);
						builder.setTitle("请选择");
						// The picked position is written to type_id; this matches the "0", "1",
						// ... keys of the type map.
						builder.setItems(costdetail_type_items, new DialogInterface.OnClickListener() {
						    
						    public void onClick(DialogInterface dialog, int item) {
						    	type.setText(costdetail_type_items[item]);
						    	type_id.setText(item+"");
						    }
					    });
					    AlertDialog alert = builder.create();
					    alert.show();
					}
				});
					
				ImageView costdetail_x = (ImageView)costdetail_v.findViewById(R.id.b_trip_costdetail_x);
				
				costdetail_x.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Removes only the view. The stored row goes away on the next
						// saveB_Trip_Costdetail, which deletes all rows for the trip and reinserts
						// those still on screen.
						costdetail.removeView(costdetail_v);
					}
				});
				costdetail.addView(costdetail_v);
				
				i++;
			}
		}else if(b_Trip.getStatus()==2){
			LinearLayout tj = (LinearLayout)findViewById(R.id.b_trip_costdetail_tj);
			tj.setVisibility(LinearLayout.VISIBLE);
			final TextView total = (TextView)findViewById(R.id.b_trip_costdetail_total);
			total.setText("0.0");
			
			final TextView reimburse = (TextView)findViewById(R.id.b_trip_costdetail_reimburse);
			reimburse.setText("0.0");
			
			int i = 0;
			for(;i<costdetail_mList.size();i++){
				View costdetail_v = inflater.inflate(R.layout.b_trip_costdetail_up, null);
				final B_Trip_Costdetail b_Trip_Costdetail = costdetail_mList.get(i);
				
				TextView up_flag = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_up_up_flag);
				up_flag.setText(b_Trip_Costdetail.getUp_flag()+"");
				
				EditText money = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_up_money);
				money.setText(b_Trip_Costdetail.getMoney());
				EditText type = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_up_type);
				type.setText(b_Trip_Costdetail.getType());
				
				EditText purpose = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_up_purpose);
				purpose.setText(b_Trip_Costdetail.getPurpose());
				EditText cu_name = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_up_cu_name);
				cu_name.setText(b_Trip_Costdetail.getCu_name());
				EditText date = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_up_date);
				date.setText(b_Trip_Costdetail.getDate());
				
				TextView status = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_up_status);
				if(b_Trip_Costdetail.getStatus()==2){
					
					status.setText("已报");
					
					// reimburse starts as "0.0", so this branch adds to it; an amount that does
					// not parse leaves the sum unchanged.
					if(reimburse.getText().toString().length()>0){
						try {
							reimburse.setText((Float.parseFloat(reimburse.getText().toString())+Float.parseFloat(b_Trip_Costdetail.getMoney()))+"");
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}else{	
						try {
							reimburse.setText(Float.parseFloat(b_Trip_Costdetail.getMoney())+"");
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				}
				else status.setText("未报");
				
				// If the amount is empty or not a number, the running total keeps its earlier value.
				if(b_Trip_Costdetail.getMoney().length()>0&&total.getText().toString().length()>0){
					try {
						total.setText((Float.parseFloat(total.getText().toString())+Float.parseFloat(b_Trip_Costdetail.getMoney()))+"");
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}else{	
					try {
						total.setText(Float.parseFloat(b_Trip_Costdetail.getMoney())+"");
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}			
				
				costdetail.addView(costdetail_v);
			}
		}
		
		
	}
	
	/**
	 * 加载出差信息中工作日志数据
	 * @param log_mList
	 * @return void
	 */
	private void addB_Trip_Log(List<B_Trip_Log> log_mList){			
		// Logs with up_flag 0 are drafts and go to the editable log_new list; all others go
		// read-only to the log list.
		log.removeAllViews();
		log_new.removeAllViews();
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int i=0;
		for(; i<log_mList.size();){
			final B_Trip_Log b_Trip_Log = log_mList.get(i);
			if(b_Trip_Log.getUp_flag()==0){
			//未上传
				final View v_log = inflater.inflate(R.layout.b_trip_log, null);
				final LinearLayout l_log_record = (LinearLayout) v_log.findViewById(R.id.b_trip_log_record);
				final LinearLayout l_log_photo = (LinearLayout) v_log.findViewById(R.id.b_trip_log_photo);
				EditText content = (EditText) v_log.findViewById(R.id.b_trip_log_content);
				content.setText(b_Trip_Log.getContent());
				TextView up_flag = (TextView) v_log.findViewById(R.id.b_trip_log_up_flag);
				// Hidden flag text that onClick and saveB_Trip_LogData read to tell a draft from a
				// sent row.
				up_flag.setText(0+"");
				addLogViewListener(inflater,v_log, l_log_record, l_log_photo);//添加图片、录音、上传监听
				
				List<B_Trip_Log_File> log_file_mList = new ArrayList<B_Trip_Log_File>();
				try {
					// Attachments are loaded by log id; if that fails the row is still drawn, with
					// none.
					log_file_mList = dOB_Trip.getB_Trip_Log_File(b_Trip_Log.getId());
				} catch (Exception e) {					
					e.printStackTrace();
				}
				for(int j=0;j<log_file_mList.size();){
					final B_Trip_Log_File Log_file = log_file_mList.get(j);
					// Filetype 0 is a recording and 1 is a photo; other types are skipped.
					if(Log_file.getFiletype()==0){
					//录音		
						final View log_record = inflater.inflate(R.layout.b_trip_log_record, null);						
						
						TextView record_duration = (TextView)log_record.findViewById(R.id.b_trip_log_record_duration);
						record_duration.setText(Log_file.getDuration());
						
						final TextView record_filename = (TextView)log_record.findViewById(R.id.b_trip_log_record_filename);
						record_filename.setText(Log_file.getFilename());
						
						record_filename.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent=new Intent(Intent.ACTION_VIEW);
								// Playback builds a file URI from record_FilePath and the shown
								// name and leaves the choice of player to the system.
								Uri uri=Uri.parse("file://"+record_FilePath+record_filename.getText());   
								intent.setDataAndType(uri,"audio/mp3");   
								startActivity(intent);
							}
						});
						
						ImageView record_x = (ImageView)log_record.findViewById(R.id.b_trip_log_record_x);
						
						record_x.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								l_log_record.removeView(log_record);
								// For a draft, removing a recording deletes both its row and its
								// file.
								FileUtil.deleteFile(record_FilePath+record_filename.getText());
							}
						});
							
						l_log_record.addView(log_record);
					}else if(Log_file.getFiletype()==1){
					//图片
						final View log_photo = inflater.inflate(R.layout.b_trip_log_photo, null);
						
						ImageView photo_img = (ImageView)log_photo.findViewById(R.id.b_trip_log_photo_img);
						FileInputStream fis;
						try {
							// Photos are decoded from the stored directory plus file name; a
							// missing file is only printed and leaves the image empty.
							fis = new FileInputStream(Log_file.getFilepath()+Log_file.getFilename());
							photo_img.setImageBitmap(BitmapFactory.decodeStream(fis)); 
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						
						
						
						photo_img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
				    			intent.setClass(B_Trip_IngActivity.this, ShowImageViewActivity.class);
				    			intent.putExtra("filename", Log_file.getFilename());
				    			startActivity(intent);
							}
						});
						
						TextView photo_filename = (TextView)log_photo.findViewById(R.id.b_trip_log_photo_filename);
						photo_filename.setText(Log_file.getFilename());
							
						ImageView photo_x = (ImageView)log_photo.findViewById(R.id.b_trip_log_photo_x);
						
						photo_x.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								// Removing a draft photo drops only the row; the file stays.
								l_log_photo.removeView(log_photo);
							}
						});
						
						l_log_photo.addView(log_photo);
					}
					j++;
					
				}
				
				log_new.addView(v_log);
			
			}else{
			//已上传的
				final View v_log = inflater.inflate(R.layout.b_trip_log_up, null);
				// Sent logs use the "_up" layouts, which have no remove buttons and show date and
				// address.
				final LinearLayout l_log_record = (LinearLayout) v_log.findViewById(R.id.b_trip_log_up_record);
				final LinearLayout l_log_photo = (LinearLayout) v_log.findViewById(R.id.b_trip_log_up_photo);
				
				TextView date = (TextView) v_log.findViewById(R.id.b_trip_log_up_date);
				date.setText(b_Trip_Log.getDate());
				
				TextView content = (TextView) v_log.findViewById(R.id.b_trip_log_up_content);
				// An empty sent log hides its text view instead of showing a blank line.
				if(b_Trip_Log.getContent()!=null&&b_Trip_Log.getContent().length()>0){
					content.setText(b_Trip_Log.getContent());
				}else{
					content.setVisibility(View.GONE);
				}				
				
				TextView poi = (TextView) v_log.findViewById(R.id.b_trip_log_up_poi);
				poi.setText(b_Trip_Log.getPoi());
				TextView up_flag = (TextView) v_log.findViewById(R.id.b_trip_log_up_flag);
				up_flag.setText(1+"");
				
				List<B_Trip_Log_File> log_file_mList = new ArrayList<B_Trip_Log_File>();
				try {
					log_file_mList = dOB_Trip.getB_Trip_Log_File(b_Trip_Log.getId());
				} catch (Exception e) {					
					e.printStackTrace();
				}
				for(int j=0;j<log_file_mList.size();){
					final B_Trip_Log_File Log_file = log_file_mList.get(j);
					if(Log_file.getFiletype()==0){
					//录音		
						final View log_record = inflater.inflate(R.layout.b_trip_log_record_up, null);						
						
						TextView record_duration = (TextView)log_record.findViewById(R.id.b_trip_log_record_up_duration);
						record_duration.setText(Log_file.getDuration());
						
						final TextView record_filename = (TextView)log_record.findViewById(R.id.b_trip_log_record_up_filename);
						record_filename.setText(Log_file.getFilename());
						
						record_filename.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent=new Intent(Intent.ACTION_VIEW);
								Uri uri=Uri.parse("file://"+record_FilePath+record_filename.getText());   
								intent.setDataAndType(uri,"audio/mp3");   
								startActivity(intent);
							}
						});
						
						
						
						l_log_record.addView(log_record);
					}else if(Log_file.getFiletype()==1){
					//图片
						final View log_photo = inflater.inflate(R.layout.b_trip_log_photo_up, null);
						
						ImageView photo_img = (ImageView)log_photo.findViewById(R.id.b_trip_log_photo_up_img);
						FileInputStream fis;
						try {
							fis = new FileInputStream(Log_file.getFilepath()+Log_file.getFilename());
							photo_img.setImageBitmap(BitmapFactory.decodeStream(fis));
						} catch (FileNotFoundException e1) {
							e1.printStackTrace();
						}
						
						photo_img.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
				    			intent.setClass(B_Trip_IngActivity.this, ShowImageViewActivity.class);
				    			intent.putExtra("filename", Log_file.getFilename());
				    			startActivity(intent);
							}
						});
						
						TextView photo_filename = (TextView)log_photo.findViewById(R.id.b_trip_log_photo_up_filename);
						photo_filename.setText(Log_file.getFilename());
						
						l_log_photo.addView(log_photo);
					}
					
					j++;
				}
				// Sent logs go to the log container, separate from drafts in log_new.
				log.addView(v_log);
			}
			i++;
		}		
	}
	
	/**
	 * 新增日志监听
	 * @param inflater
	 * @param v_log
	 * @param l_log_record
	 * @param l_log_photo
	 * @return void
	 */
	private void addLogViewListener(final LayoutInflater inflater,
			final View v_log,final LinearLayout l_log_record,final LinearLayout l_log_photo){
		//录音
		ImageView record_add = (ImageView) v_log.findViewById(R.id.b_trip_log_record_add);
		// Each tap adds a recording row named from the current timestamp, then opens the recorder.
		// record_duration is pointed at this row so onActivityResult can fill in the length.
		record_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final String filename = DateUtil.TimeStamp2Date()+".mp3";
				final View log_record = inflater.inflate(R.layout.b_trip_log_record, null);					
				
				record_duration = (TextView)log_record.findViewById(R.id.b_trip_log_record_duration);
				final TextView record_filename = (TextView)log_record.findViewById(R.id.b_trip_log_record_filename);
				record_filename.setText(filename);
				
				record_filename.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent(Intent.ACTION_VIEW);
						Uri uri=Uri.parse("file://"+record_FilePath+record_filename.getText());   
						intent.setDataAndType(uri,"audio/mp3");   
						startActivity(intent);
					}
				});
				
				ImageView record_x = (ImageView)log_record.findViewById(R.id.b_trip_log_record_x);
				
				record_x.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						l_log_record.removeView(log_record);
						// Removing the row also deletes the file the recorder wrote for it.
						FileUtil.deleteFile(record_FilePath+record_filename.getText());
					}
				});
				
				l_log_record.addView(log_record);
				// RecordActivity receives the directory and file name and reports back under
				// Record_Add.
				recorder(record_FilePath, filename);//录音
			}
		});
		//图片
		ImageView photo_add = (ImageView) v_log.findViewById(R.id.b_trip_log_photo_add);
		// Adds an empty photo row and points the static photo_img and photo_filename at it, then
		// asks for camera or gallery; onActivityResult fills the row.
		photo_add.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				final View log_photo = inflater.inflate(R.layout.b_trip_log_photo, null);
				
				photo_filename = (TextView)log_photo.findViewById(R.id.b_trip_log_photo_filename);
				photo_img = (ImageView)log_photo.findViewById(R.id.b_trip_log_photo_img);
				photo_img.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The viewer opens only after a picture has been stored and its name
						// written into the row.
						if(photo_filename.getText().toString().length()>0){
							Intent intent = new Intent();
							intent.setClass(B_Trip_IngActivity.this, ShowImageViewActivity.class);
							intent.putExtra("filename", ((TextView)log_photo.findViewById(R.id.b_trip_log_photo_filename)).getText().toString());
							startActivity(intent);
						}
					}
				});
				
				ImageView photo_x = (ImageView)log_photo.findViewById(R.id.b_trip_log_photo_x);
				
				photo_x.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						l_log_photo.removeView(log_photo);
					}
				});
				
				l_log_photo.addView(log_photo);
				
				photoAddSelect();//图片
			}
		});
		//上传
		Button up = (Button) v_log.findViewById(R.id.b_trip_log_up);
		// Upload does not send directly: it starts locating, and onGetReverseGeoCodeResult saves
		// the draft and sends message 1 once it has an address.
		up.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				prossDialog("正在进行定位");	
				startLocation();//定位-->上传日志
			}
		});
		
	}

	@Override
	public void onClick(View view) {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (view.getId()) {
			case R.id.b_trip_ing_back:
				this.finish();
				break;
				
			// Toggles the detail panel and arrow icon; the approval panel follows only when the
			// trip has an approval code above 0.
			case R.id.b_trip_zk:
				if(ccxx.getVisibility()==View.VISIBLE){
						ccxx.setVisibility(View.GONE);
						zk.setBackgroundResource(R.drawable.b_trip_zk_down);
						if(b_Trip.getApproved()>0){
							approved.setVisibility(View.GONE);
						}
				}else if(ccxx.getVisibility()==View.GONE){
					ccxx.setVisibility(View.VISIBLE);
					zk.setBackgroundResource(R.drawable.b_trip_zk_up);
					if(b_Trip.getApproved()>0){
						approved.setVisibility(View.VISIBLE);
					}					
				}
				break;
			
			// Only one draft log may exist. The loop stops at the first row whose flag is empty or
			// 0, so i equals the child count only when none is pending.
			case R.id.b_trip_log_add:
				if(b_Trip.getStatus()!=2){
					int i = 0;
					for(;i<log_new.getChildCount();){
						View log_v = log_new.getChildAt(i);
						TextView up_flag =  (TextView)log_v.findViewById(R.id.b_trip_log_up_flag);
						if(up_flag.getText().toString().length()==0||Integer.parseInt(up_flag.getText().toString())==0){
							Toast.makeText(getApplicationContext(), "有未上传的日志", Toast.LENGTH_LONG).show();							
							break;
						}
						i++;
					}
					
					if(i==log_new.getChildCount()){
						final View v_log = inflater.inflate(R.layout.b_trip_log, null);
						final LinearLayout l_log_record = (LinearLayout) v_log.findViewById(R.id.b_trip_log_record);
						final LinearLayout l_log_photo = (LinearLayout) v_log.findViewById(R.id.b_trip_log_photo);
						TextView up_flag = (TextView) v_log.findViewById(R.id.b_trip_log_up_flag);
						up_flag.setText(0+"");
						addLogViewListener(inflater,v_log, l_log_record, l_log_photo);//添加图片、录音、上传监听
						
						// The new draft is inserted at index 0, above the rest.
						log_new.addView(v_log,0);
					}
				}
				break;
				
			// New cost row dated today. type_id and cu_name_id stay empty until the user picks
			// from the choosers.
			case R.id.b_trip_costdetail_add:
				if(b_Trip.getStatus()!=2){
					final View v_costdetail = inflater.inflate(R.layout.b_trip_costdetail, null);
					final TextView type_id = (TextView)v_costdetail.findViewById(R.id.b_trip_costdetail_type_id);
					final TextView cu_name_id = (TextView)v_costdetail.findViewById(R.id.b_trip_costdetail_cu_name_id);
					final TextView date = (TextView)v_costdetail.findViewById(R.id.b_trip_costdetail_date);
					date.setText(DateUtil.TimeStamp2Date3());
					date.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
							showDatePickerDialog(date);
						}
					});
					final TextView cu_name = (TextView)v_costdetail.findViewById(R.id.b_trip_costdetail_cu_name);
					cu_name.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							createCu_nameDlg(cu_name,cu_name_id);
						}
					});
					final TextView type = (TextView)v_costdetail.findViewById(R.id.b_trip_costdetail_type);
					type.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_IngActivity.this);
							builder.setTitle("请选择");
							builder.setItems(costdetail_type_items, new DialogInterface.OnClickListener() {
							    
							    public void onClick(DialogInterface dialog, int item) {
							    	type.setText(costdetail_type_items[item]);
							    	type_id.setText(item+"");
							    }
						    });
						    AlertDialog alert = builder.create();
						    alert.show();
						}
					});
						
					ImageView costdetail_x = (ImageView)v_costdetail.findViewById(R.id.b_trip_costdetail_x);
					
					costdetail_x.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							costdetail.removeView(v_costdetail);
						}
					});
					costdetail.addView(v_costdetail);
					
				}
				
				break;
				
			// Summaries are allowed only after the trip has ended (status 2), and the same
			// one-draft rule as for logs applies.
			case R.id.b_trip_summary_add:
				if(b_Trip.getStatus()==2){
					int i = 0;
					for(;i<summary.getChildCount();){
						View summary_v =  summary.getChildAt(i);
						TextView up_f =  (TextView)summary_v.findViewById(R.id.b_trip_summary_up_flag);
						if(up_f.getText().toString().length()==0||Integer.parseInt(up_f.getText().toString())==0){
							Toast.makeText(getApplicationContext(), "有未上传的总结", Toast.LENGTH_LONG).show();
							break;
						}
						i++;
					}
					if(i==summary.getChildCount()){
						View v_summary = inflater.inflate(R.layout.b_trip_summary, null);
						
						final EditText text = (EditText)v_summary.findViewById(R.id.b_trip_summary_content);
						Button up = (Button)v_summary.findViewById(R.id.b_trip_summary_btn);
						up.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								if(text.getText().toString().length()==0){
									Toast.makeText(getApplicationContext(), "请填写总结内容", Toast.LENGTH_LONG).show();
									return;
								}else{
									// Message 2 makes the handler save drafts, build the summary
									// and upload it.
									handler.sendEmptyMessage(2);
								}								
								
							}
						});
						summary.addView(v_summary);
					}
				}else{
					Toast.makeText(this, "出差未结束", Toast.LENGTH_LONG).show();
				}
				
				break;
			// Only status 1 offers ending the trip.
			case R.id.b_trip_ing_btn:
				switch (b_Trip.getStatus()) {
					case 1:
						AlertDialog.Builder dlg = new AlertDialog.Builder(this);
						dlg.setTitle("结束出差");							
						dlg.setMessage("结束后，不能再记录日志和费用流水。是否继续？");
						
						dlg.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {							
						    	// Costs are saved before end_trip, so the request sees the rows on
						    	// screen; the reply comes back as type 2.
						    	saveB_Trip_Costdetail();
						    	prossDialog("正在结束出差");	
						    	doB_Trip.doB_Trip(getApplicationContext()).end_trip(handler, b_Trip.getDid(),b_Trip.getId());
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
			default:
				break;
		}		
	}
	
    
	/**
	 * Stores the target view in tv for the shared listener, then opens on the last picked date.
	 */
	private void showDatePickerDialog(TextView tv) {
		this.tv = tv;
		DatePickerDialog dateDlg=new DatePickerDialog(B_Trip_IngActivity.this, 
								  				d, 
							    				dateAndTime.get(Calendar.YEAR), 
							    				dateAndTime.get(Calendar.MONTH), 
							    				dateAndTime.get(Calendar.DAY_OF_MONTH));
		 
		dateDlg.show();
	}
	/**
	 * DatePickerDialog监听
	 */
	DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener() {
		// monthOfYear is zero-based like Calendar.MONTH, so a pick of 2024, 2, 5 is written as
		// "2024-03-05".
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			dateAndTime.set(Calendar.YEAR, year);
			dateAndTime.set(Calendar.MONTH, monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			tv.setText(fmtDate.format(dateAndTime.getTime()));
		}
	};
	
	/**
	 * Choices come from the trip's id-to-name JSON. Picking a name writes it to tv and writes to
	 * id the key whose value equals it; with duplicate names the last matching key wins. Example:
	 * {"3":"A","7":"B"}, pick "B", id becomes "7".
	 */
	public void createCu_nameDlg(final TextView tv, final TextView id){
		try {
			final JSONObject cu_name_j = new JSONObject(b_Trip.getCu_name());										
			
			final CharSequence[] cu_name = new CharSequence[cu_name_j.length()];
			final JSONArray names = cu_name_j.names();
			int i = 0;
			for(;i<cu_name.length;i++){
				cu_name[i]=cu_name_j.getString(names.getString(i));
				
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_IngActivity.this);
			builder.setTitle("请选择");
			
			builder.setItems(cu_name, new DialogInterface.OnClickListener() {
			    
			    public void onClick(DialogInterface dialog, int item) {
			    	tv.setText(cu_name[item]);
			    	
					try {
						
						int i =0;
						for(;i<names.length();i++){
							if(cu_name_j.getString(names.getString(i)).equals(cu_name[item])){									
								id.setText(names.getString(i));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
			    }
		    });
		    
		    AlertDialog alert = builder.create();
		    alert.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The recorder gets the target directory and file name and is started for a result, which
	 * comes back under Record_Add.
	 */
	private void recorder(String filepath, String filename){
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("filename", filename);//文件名
		bundle.putString("filepath", filepath);//文件路径
        intent.setClass(this, RecordActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, Record_Add);	
	}
	
	/**
     * 照片
     */
	private void photoAddSelect(){
		// Creates the photo directory before either choice, since both branches later write into
		// it.
		final File dir = new File(photo_FilePath);  
        //如果不存在,则创建路径名
        if(!dir.exists()){  
        	dir.mkdirs();  
        }
		AlertDialog.Builder builder = new AlertDialog.Builder(B_Trip_IngActivity.this);
        builder.setTitle("选择照片");
        // The dialog cannot be dismissed without a choice, though the row is already added.
        builder.setCancelable(false);
        builder.setPositiveButton("相机", new DialogInterface.OnClickListener() { 

            @Override 
            public void onClick(DialogInterface dialog, int which) { 
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                //存放照片的文件夹
                
                File tmpDir = new File(photo_FilePath);
	        	if (!tmpDir.exists()) {  
	        			tmpDir.mkdir();  
	        	}
                
                // The camera always writes to the same t.jpg, which onActivityResult copies to a
                // timestamped name; each capture overwrites the last one.
                File f = new File(dir,"t.jpg");
                Uri u = Uri.fromFile(f);
                //表明存放路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                intent.putExtra("orientation", 0);
                startActivityForResult(intent, CAMERA_REQUEST_CODE);                
            }

        });
        builder.setNegativeButton("相册", new DialogInterface.OnClickListener() { 

            @Override 
            public void onClick(DialogInterface dialog, int which) { 
            	  // The gallery result is a content URI that onActivityResult resolves to a file
            	  // path.
            	  Intent intent = new Intent(Intent.ACTION_PICK,
                          MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                  startActivityForResult(intent, GALLERY_REQUEST_CODE);                
            }

        });

        AlertDialog alert = builder.create();
        alert.show();
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back without key repeat finishes the activity. The method returns false for every key,
        // so no key counts as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK     
                && event.getRepeatCount() == 0) {    
        	this.finish();
        }
        return false;  
    } 
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Gallery result. No result code is checked here; a cancel is caught by the null data
		// check.
		if(requestCode == GALLERY_REQUEST_CODE){   
			
            
            if(data != null){
            	try {
					Uri originalUri = data.getData();  //获得图片的uri  

	                String[] proj = { MediaStore.Images.Media.DATA };  

	                // Resolves the picked image's file path through the DATA column of the media
	                // store.
	                Cursor cursor = managedQuery(originalUri, proj, null, null, null);  

	                //获得图片路径列的索引值  

	                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  

	                //将光标移至开头 ，这个很重要，不小心很容易引起越界  

	                cursor.moveToFirst();  

	                //最后根据索引值获取图片路径  

	                String path = cursor.getString(column_index); 

	                // The copy gets a timestamp name in the photo directory, and the latest photo
	                // row shows it.
	                String str = DateUtil.TimeStamp2Date()+".jpg";
	                photo_filename.setText(str);
	                PhotoUtil.createPhoto(path,photo_FilePath,str);
	                
					FileInputStream fis = new FileInputStream(photo_FilePath+str);
					
					photo_img.setImageBitmap(BitmapFactory.decodeStream(fis)); 
					fis.close();
	                
					
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
		}else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
			try {
				// Only a completed capture is copied from t.jpg; a cancelled one leaves the row empty.
				String str = DateUtil.TimeStamp2Date()+".jpg";
				photo_filename.setText(str);
				// Copies the camera's temporary file under the new name, then decodes the copy
				// into the latest row.
				PhotoUtil.createPhoto(photo_FilePath+"t.jpg",photo_FilePath,str); 
				FileInputStream fis = new FileInputStream(photo_FilePath+str); 				
				photo_img.setImageBitmap(BitmapFactory.decodeStream(fis)); 
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
            
        } else if (requestCode == Record_Add && resultCode == Record_Add) {
			// RecordActivity returns the length in its "duration" extra when it stops recording;
			// a recorder left without that returns no data.
			int d = data.getExtras().getInt("duration");
			// Null when no recording row was ever added; otherwise the duration goes to the row
			// added last.
			if(record_duration!=null){
				record_duration.setText(d+"");
			}
        }
		
	}
	
	/**
	 * 保存新增日志数据
	 */
	private void saveB_Trip_LogData(){
		// Saves each draft row in log_new. Unsent logs of the trip are deleted first, and a new
		// log is inserted only if it has text, a recording or a photo.
		int i =0;
		for(;i<log_new.getChildCount();){
			// New objects for each row; after the loop the fields hold the last row's log and
			// files, which message 1 uploads.
			b_Trip_log = new B_Trip_Log();
			b_Trip_Log_File_mList = new ArrayList<B_Trip_Log_File>();
			View log_v = log_new.getChildAt(i);
			TextView up_flag =  (TextView)log_v.findViewById(R.id.b_trip_log_up_flag);
			try {
				if(up_flag.getText().toString().length()==0||Integer.parseInt(up_flag.getText().toString())==0){
					
					dOB_Trip.delNotUpB_Tri_Log(b_Trip.getId());
					EditText content = (EditText) log_v.findViewById(R.id.b_trip_log_content);
					if(content.getText().toString().length()>0){
						b_Trip_log.setContent(content.getText().toString());
					}
					b_Trip_log.setB_trip_id(b_Trip.getId());
					// Date is now, and the position is the last geocode (0.0 and "" before any
					// fix).
					b_Trip_log.setDate(DateUtil.TimeStamp2Date2());
					b_Trip_log.setLatitude(latitude);
					b_Trip_log.setLongitude(longitude);
					b_Trip_log.setOwner(sp.getString("part", ""));
					b_Trip_log.setPoi(poi);
					b_Trip_log.setUp_flag(0);
					//record
					LinearLayout l_log_record = (LinearLayout) log_v.findViewById(R.id.b_trip_log_record);
					LinearLayout l_log_photo = (LinearLayout) log_v.findViewById(R.id.b_trip_log_photo);
					
					if(content.getText().toString().length()>0||l_log_record.getChildCount()>0||l_log_photo.getChildCount()>0){
						// The id returned for the inserted log becomes the parent id of each
						// attachment below.
						int b_Trip_Log_ID = dOB_Trip.saveB_Trip_Log(b_Trip_log);
						b_Trip_log.setId(b_Trip_Log_ID);
						int j =0;
						for(;j<l_log_record.getChildCount();){
							View l_log_record_i = l_log_record.getChildAt(j);
							B_Trip_Log_File b_Trip_Log_File = new B_Trip_Log_File();
							TextView record_filename = (TextView)l_log_record_i.findViewById(R.id.b_trip_log_record_filename);
							TextView record_duration = (TextView)l_log_record_i.findViewById(R.id.b_trip_log_record_duration);
							b_Trip_Log_File.setB_trip_log_id(b_Trip_Log_ID);
							b_Trip_Log_File.setFiletype(0);
							b_Trip_Log_File.setFilename(record_filename.getText().toString());
							b_Trip_Log_File.setDuration(record_duration.getText().toString());
							// Only the directory is stored as the path; the name is kept
							// separately.
							b_Trip_Log_File.setFilepath(record_FilePath);
							b_Trip_Log_File_mList.add(b_Trip_Log_File);
							j++;
						}
						j=0;
						for(;j<l_log_photo.getChildCount();){
							View l_log_photo_j = l_log_photo.getChildAt(j);
							TextView photo_filename = (TextView)l_log_photo_j.findViewById(R.id.b_trip_log_photo_filename);
							B_Trip_Log_File b_Trip_Log_File = new B_Trip_Log_File();
							b_Trip_Log_File.setB_trip_log_id(b_Trip_Log_ID);
							b_Trip_Log_File.setFiletype(1);
							b_Trip_Log_File.setFilename(photo_filename.getText().toString());
							b_Trip_Log_File.setFilepath(photo_FilePath);
							b_Trip_Log_File_mList.add(b_Trip_Log_File);
							j++;
						}
						dOB_Trip.saveB_Trip_Log_File(b_Trip_Log_File_mList);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			i++;
		}
	}
	/**
	 * 保存新增费用数据
	 */
	private void saveB_Trip_Costdetail(){
		// Collects unsent cost rows that have an amount, type, purpose or customer. All stored
		// costs for the trip are then deleted and this list is inserted, so storage matches the
		// screen.
		b_Trip_Costdetail_mList = new ArrayList<B_Trip_Costdetail>();
		
		for(int i=0;i<costdetail.getChildCount();i++){
			try {
				B_Trip_Costdetail b_Trip_Costdetail = new B_Trip_Costdetail();
				View costdetail_v = costdetail.getChildAt(i);
				b_Trip_Costdetail.setB_trip_id(b_Trip.getId());
				EditText money = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_money);
				TextView type = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_type);
				TextView type_id = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_type_id);
				TextView up_flag = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_up_flag);
				EditText purpose = (EditText)costdetail_v.findViewById(R.id.b_trip_costdetail_purpose);
				TextView cu_name = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_cu_name);
				TextView cu_name_id = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_cu_name_id);
				TextView date = (TextView)costdetail_v.findViewById(R.id.b_trip_costdetail_date);
				// A row whose flag text is not a number is skipped, and the loop goes on to the
				// next row.
				try {
					if(up_flag.getText().toString().length()==0||Integer.parseInt(up_flag.getText().toString())==0){
						if(money.getText().toString().length()>0||type.getText().toString().length()>0||purpose.getText().toString().length()>0||cu_name.getText().toString().length()>0){
							b_Trip_Costdetail.setMoney(money.getText().toString());
							b_Trip_Costdetail.setType(type.getText().toString());
							b_Trip_Costdetail.setType_id(type_id.getText().toString());
							b_Trip_Costdetail.setPurpose(purpose.getText().toString());
							b_Trip_Costdetail.setCu_name(cu_name.getText().toString());
							b_Trip_Costdetail.setCu_name_id(cu_name_id.getText().toString());
							b_Trip_Costdetail.setDate(date.getText().toString());
							b_Trip_Costdetail_mList.add(b_Trip_Costdetail);
						}					
					}
				} catch (Exception e) {
					
					e.printStackTrace();
				}					
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
		dOB_Trip.delB_Trip_CostdetailByB_Trip_ID(b_Trip.getId());
		dOB_Trip.saveB_Trip_Costdetail(b_Trip_Costdetail_mList);
	}
	/**
	 * 保存总结信息
	 * @return B_Trip_Summary
	 */
	private B_Trip_Summary saveB_Trip_Summary(){
		
		// Always returns a new object. Its fields come from the last unsent row with text, and it
		// stays unfilled when there is none. Nothing is written to storage here.
		B_Trip_Summary b_Trip_Summary = new B_Trip_Summary();
		for(int i=0;i<summary.getChildCount();i++){
			try {
				View summary_v = summary.getChildAt(i);
				TextView up_flag = (TextView)summary_v.findViewById(R.id.b_trip_summary_up_flag);
				if(up_flag.getText().toString().length()==0||Integer.parseInt(up_flag.getText().toString())==0){
					EditText content = (EditText)summary_v.findViewById(R.id.b_trip_summary_content);
					if(content.getText().toString().length()>0){
						
						b_Trip_Summary.setContent(content.getText().toString());
						b_Trip_Summary.setB_trip_id(b_Trip.getId());
						b_Trip_Summary.setDate(DateUtil.TimeStamp2Date2());
						b_Trip_Summary.setName(sp.getString("username", ""));
						b_Trip_Summary.setOwner(sp.getString("part", ""));
						b_Trip_Summary.setUp_flag(0);
					}
					
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
			
		}
		return b_Trip_Summary;
	}
	
	/**
	 * 保存日志数据
	 */
	private void saveDate() {
		// Runs only while the trip has not ended; after status 2 the screen is read-only apart
		// from summaries.
		if(b_Trip.getStatus()<2){
			// A fresh doB_Trip is made on the activity context before the save calls below use it.
			dOB_Trip = new doB_Trip(this);
	    	saveB_Trip_LogData();
	    	saveB_Trip_Costdetail();
			saveB_Trip_Summary();
		}
	}
  
    
      //定位
    private void startLocation(){
		// Uses the location client held by MapApplication. The previous listener is removed first,
		// so repeated taps do not stack listeners.
		mLocClient = ((MapApplication)getApplication()).mLocationClient;
		if(bDLocationListener!=null) mLocClient.unRegisterLocationListener(bDLocationListener);
		bDLocationListener = new MyLocationListenner();
		mLocClient.registerLocationListener(bDLocationListener);
		((MapApplication)getApplication()).setLocationOption(mLocClient);
		mLocClient.start();
		
		// A new geocoder on each start; this activity receives its results.
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
	}
	
	
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null){
				// Each fix starts a reverse geocode, whose result goes to
				// onGetReverseGeoCodeResult.
				LatLng ptCenter = new LatLng((location.getLatitude()), (location.getLongitude()));
		        // 反Geo搜索
		        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));	
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// Saves and uploads only with a non-empty address and a positive longitude and latitude.
		if(result != null&&result.getAddress()!=null&&result.getAddress().length()>0){	
			final LatLng latLng = result.getLocation();
			
        	poi = result.getAddress();
        	longitude = latLng.longitude;
			latitude = latLng.latitude;
			
			if(longitude>0.0&&latitude>0.0){
				// Saves the draft with the new position before message 1, whose handler saves
				// again and uploads.
				saveB_Trip_LogData();
				
				handler.sendEmptyMessage(1);	
				return;
			}
		}
		// No address or no usable position: the locating dialog goes away, and a later fix may
		// still save and upload.
		pd.dismiss();
	}

	/**
	 * A new dialog on each call replaces pd. It cannot be cancelled, so only the handler or the
	 * geocode callback closes it.
	 */
	private void prossDialog(String str) {
		pd = new ProgressDialog(this);
	    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER); //设置进度条的形式为圆形转动的进度条
	    pd.setMessage(str);  //设置ProgressDialog 提示信息 
	    pd.setCancelable(false); 
	    pd.show();  //显示
		
	}
	
	/**
	 * 退出时保存临时数据
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
    protected void onDestroy() {	    
    	// Drafts are saved and location and geocoding released before the activity is torn down.
    	saveDate();
    	if(mLocClient!=null) mLocClient.unRegisterLocationListener(bDLocationListener);
    	if(mSearch!=null) mSearch.destroy();
        super.onDestroy();
    };
}
