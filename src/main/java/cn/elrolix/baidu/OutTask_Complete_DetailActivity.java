/*
 * Shows one field task that is already done, loaded by the id passed in the launching intent, and
 * uploads it with everything recorded for it. onCreate binds the views and a reply handler, then
 * initOutTask fills the header from the local database and initOutTaskData adds one table row per
 * sign-in, recording, photo, issued item, cost and payment. On upload, completeUpData reads every
 * value back out of those table rows, not from the lists that filled them, so edits made in the
 * rows' EditText fields are what gets sent. The reply comes back through handler, which dismisses
 * the progress dialog created at click time and, on success, stores upload_flag 1 so the button
 * stays disabled on later visits.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.action.doOutTask;
import cn.elrolix.bean.Costdetail;
import cn.elrolix.bean.Gathering;
import cn.elrolix.bean.Libout;
import cn.elrolix.bean.OutTask;
import cn.elrolix.bean.OutTaskFile;
import cn.elrolix.bean.Sign;
import cn.elrolix.db.OutTaskDB;
import cn.elrolix.util.Util;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.geocode.GeoCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OutTask_Complete_DetailActivity extends Activity implements OnClickListener {
	ImageView imageView,con_call,con_sms,owner_call,owner_sms,back;
	TextView tv_cu_name,tv_title,tv_con_name,tv_address,tv_owner_name,tv_date_limit,tv_detail,zhankai,tv_execute_note;
	TableLayout tl_Sign,tl_Record,tl_Photo,tl_Libout,tl_Costdetail,tl_Gathering;
	TextView tv_Sign_Add,tv_Record_Add,tv_Photo_Add,tv_Libout_Add,tv_Costdetail_Add,tv_Gathering_Add;
	TextView sign_date,sign_longitude,sign_latitude,duration,photo_name,complete_date,sign_poi,complete_poi,
	complete_longitude,complete_latitude;
	ImageView photo;
	RelativeLayout up;
	LinearLayout up_l;
	ProgressDialog pBar;
	/**
	 * Read from the "outtaskid" extra and -1 when the extra is absent; initOutTask looks the task
	 * up by it.
	 */
	int outTaskId;
	OutTask outTask;
	Intent intent;
	LocationClient mLocClient;
	GeoCoder mSearch = null; 
	
	/**
	 * Recording folder under external storage; playback and the upload records both use it,
	 * ignoring the path stored on each recording.
	 */
	final String record_FilePath = Environment.getExternalStorageDirectory()+File.separator+"xtools/dtx/record/";
	/**
	 * Photo folder under external storage; only completeUpData uses it, while thumbnails load from
	 * each file's own stored path.
	 */
	final String photo_FilePath = Environment.getExternalStorageDirectory()+File.separator+"xtools/dtx/photo/";
	/**
	 * Value written as upload_flag on every child record built for upload; the task itself gets
	 * flag 1 in the database only after the server accepts it.
	 */
	public static final int UPOUTTASK = 0;
	/**
	 * Created in onCreate on the main thread, so handleMessage may touch views; completeUpData
	 * hands it to upOutTask for the reply.
	 */
	Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.outtask_complete_detail);		
		intent = getIntent();
		// Views must be looked up before initOutTask and initOutTaskData run, since both write
		// into them by field.
		outTaskId = intent.getIntExtra("outtaskid", -1);
		
		imageView =(ImageView) findViewById(R.id.outtask_complete_detail_imageview);
		imageView.setOnClickListener(this);
		
		con_call =(ImageView) findViewById(R.id.outtask_complete_detail_con_call);
		con_call.setOnClickListener(this);
		
		con_sms =(ImageView) findViewById(R.id.outtask_complete_detail_con_sms);
		con_sms.setOnClickListener(this);
		
		owner_call =(ImageView) findViewById(R.id.outtask_complete_detail_owner_call);
		owner_call.setOnClickListener(this);
		
		owner_sms =(ImageView) findViewById(R.id.outtask_complete_detail_owner_sms);
		owner_sms.setOnClickListener(this);
		
		tv_cu_name=(TextView) findViewById(R.id.outtask_complete_detail_cu_name);
		tv_title=(TextView) findViewById(R.id.outtask_complete_detail_title);		
		tv_con_name=(TextView) findViewById(R.id.outtask_complete_detail_con_name);
		tv_address=(TextView) findViewById(R.id.outtask_complete_detail_addr);
		tv_owner_name=(TextView) findViewById(R.id.outtask_complete_detail_owner_name);
		tv_date_limit=(TextView) findViewById(R.id.outtask_complete_detail_date_limit);		
		tv_detail=(TextView) findViewById(R.id.outtask_complete_detail_detail);
		zhankai=(TextView) findViewById(R.id.outtask_complete_detail_zk);
		zhankai.setOnClickListener(this);
		tv_execute_note=(TextView) findViewById(R.id.outtask_complete_detail_zxqk);		
		
		//上传按钮
		up=(RelativeLayout)findViewById(R.id.outtask_complete_detail_up);
		up.setOnClickListener(this);
		up_l=(LinearLayout) findViewById(R.id.outtask_complete_detail_up_l);
		
		back=(ImageView) findViewById(R.id.outtask_complete_detail_back);
		back.setOnClickListener(this);
				
		//表格部分
		tl_Sign=(TableLayout) findViewById(R.id.outtask_complete_detail_sign);
		tl_Record = (TableLayout) findViewById(R.id.outtask_complete_detail_record);
		tl_Photo=(TableLayout) findViewById(R.id.outtask_complete_detail_photo);
		tl_Libout=(TableLayout) findViewById(R.id.outtask_complete_detail_libout);		
		tl_Costdetail=(TableLayout) findViewById(R.id.outtask_complete_detail_costdetail);
		tl_Gathering=(TableLayout) findViewById(R.id.outtask_complete_detail_gathering);		
		
		// Expects msg.obj to be a JSONObject with an int "ok" and, on failure, a string "err";
		// pBar must already exist, which it does because it is made when the upload row is
		// clicked.
		handler = new Handler(){
			public void handleMessage(Message msg){
				JSONObject json = (JSONObject) msg.obj;
				try {
					if (json.getInt("ok") == 1) {
						pBar.dismiss();
						Toast.makeText(getApplicationContext(), "上传成功", Toast.LENGTH_LONG).show();
						// Disables and restyles the upload row the same way initOutTask does for a
						// task already flagged, so a second upload cannot be started.
						up.setEnabled(false);
						up.setBackgroundResource(R.drawable.outtask_upok);
						up_l.setVisibility(View.GONE);
						// Persisting flag 1 is what makes the button stay disabled when this
						// screen is reopened for the same task.
						OutTaskDB outTaskDB = new OutTaskDB(getApplicationContext());
						outTaskDB.updateUpload_flagById(1, outTask.getId());
						outTaskDB.close();
					} else {
						pBar.dismiss();
						Toast.makeText(getApplicationContext(),
								json.getString("err"), Toast.LENGTH_LONG)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
			
		// Order matters: initOutTask sets outTask, and initOutTaskData needs outTask.getId() for
		// every query.
		initOutTask();
		initOutTaskData();
		
	}
	
	//初始化任务界面
	private void initOutTask(){
		// The database is closed right after the single lookup; the returned OutTask is kept in
		// the field for the rest of the screen's life.
		OutTaskDB outTaskDB = new OutTaskDB(getApplicationContext());		
		outTask=outTaskDB.selectById(outTaskId);
		outTaskDB.close();
		tv_cu_name.setText(outTask.getCu_name());
		tv_title.setText(outTask.getTitle());
		tv_con_name.setText(outTask.getCon_name());
		tv_address.setText(outTask.getAddress());
		tv_owner_name.setText(outTask.getOwner_name());
		tv_date_limit.setText(outTask.getDate_limit());
		tv_detail.setText(outTask.getDetail());
		tv_execute_note.setText(outTask.getExecute_note());
		//判断上传状态
		if(outTask.getUpload_flag()==1){
			up.setEnabled(false);
			up.setBackgroundResource(R.drawable.outtask_upok);
			up_l.setVisibility(View.GONE);
		}
		//判断字数是否局限小于2行
		int length = Util.getScreenWidth(OutTask_Complete_DetailActivity.this) - Util.dipToPX(OutTask_Complete_DetailActivity.this, 56);
		// Texts under 30 characters never get the expand toggle, without measuring.
		if (outTask.getDetail().length()<30) {
			zhankai.setVisibility(View.GONE);
		} else {
			int sum = (int) Util.getTextViewLength(tv_detail, outTask.getDetail());
			// Integer division gives whole line widths: with length 1000, a sum of 2500 gives 2
			// and the toggle stays hidden, while 3100 gives 3, so the text is cut to 2 lines and
			// the toggle is shown.
			if (sum / length > 2) {
				tv_detail.setMaxLines(2);
				zhankai.setVisibility(View.VISIBLE);
			} else {
				zhankai.setVisibility(View.GONE);
			}
		}
	}
	
	//初始化任务数据
	private void initOutTaskData() {
		// Each of the five lists is fetched by the task id and turned straight into rows; an empty
		// list simply leaves its table without rows.
		doOutTask outTaskAction = new doOutTask(getApplicationContext());
		// 初始化签到
		List<Sign> sign_mList = outTaskAction.getSign(outTask.getId());
		addSign(sign_mList);
		// 初始化录音和图片
		List<OutTaskFile> outTaskFile_mList = outTaskAction.getOutTaskFile(outTask.getId());
		addoutTaskFile(outTaskFile_mList);
		// 初始化领用品
		List<Libout> libout_mList = outTaskAction.getLibout(outTask.getId());
		addLibout(libout_mList);
		// 初始化成本
		List<Costdetail> costdetail_mList = outTaskAction.getCostdetail(outTask.getId());
		addCostdetail(costdetail_mList);
		// 初始化收款
		List<Gathering> gathering_mList = outTaskAction.getGathering(outTask.getId());
		addGathering(gathering_mList);
	}
	
	// 增加签到
	private void addSign(List<Sign> sign_mList) {
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		// Each Sign becomes one TableRow wrapping a freshly inflated layout; completeUpData later
		// finds these same child views by id inside each row.
		for (int i = 0; i < sign_mList.size(); i++) {
			final Sign sign = sign_mList.get(i);
			TableRow row = new TableRow(this);
			View v = inflater.inflate(R.layout.outtask_complete_detail_sign, null);
			TextView sign_date = (TextView) v.findViewById(R.id.outtask_complete_detail_sign_date);
			sign_date.setText(sign.getSign_date());
			TextView sign_longitude = (TextView) v.findViewById(R.id.outtask_complete_detail_sign_longitude);
			// Coordinates are written as decimal text so completeUpData can turn them back into
			// doubles with Double.parseDouble.
			sign_longitude.setText(sign.getSign_longitude()+"");
			TextView sign_latitude = (TextView) v.findViewById(R.id.outtask_complete_detail_sign_latitude);
			sign_latitude.setText(sign.getSign_latitude()+"");
			TextView sign_poi = (TextView) v.findViewById(R.id.outtask_complete_detail_sign_poi);
			sign_poi.setText(sign.getSign_poi());
			row.addView(v);
			tl_Sign.addView(row);
		}
	}
	//录音和图片
	private void addoutTaskFile(List<OutTaskFile> outTaskFile_mList) {
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		for (int i = 0; i < outTaskFile_mList.size(); i++) {			
			final OutTaskFile outTaskFile = outTaskFile_mList.get(i);
			// Filetype 0 goes to the recording table and 1 to the photo table; any other value
			// adds no row at all.
			if (outTaskFile.getFiletype() == 0) {
				TableRow record_row = new TableRow(this);
				View record_v = inflater.inflate(R.layout.outtask_complete_detail_record,null);
				TextView duration = (TextView) record_v.findViewById(R.id.outtask_complete_detail_record_duration);
				duration.setText(outTaskFile.getDuration());
				final TextView tv_filename = (TextView) record_v.findViewById(R.id.outtask_complete_detail_record_filename);
				tv_filename.setText(outTaskFile.getFilename());
				tv_filename.setOnClickListener(new OnClickListener() {							
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The file URI is built from record_FilePath plus the shown filename and
						// opened as audio/mp3 by whatever app handles ACTION_VIEW for it.
						Uri uri = Uri.parse("file://"+record_FilePath+tv_filename.getText());
						intent.setDataAndType(uri, "audio/mp3");
						startActivity(intent);
					}
				});
				record_row.addView(record_v);
				tl_Record.addView(record_row);
			}
			if (outTaskFile.getFiletype() == 1) {
				TableRow photo_row = new TableRow(this);
				View photo_v = inflater.inflate(R.layout.outtask_complete_detail_photo,null);
				TextView photo_name = (TextView) photo_v.findViewById(R.id.outtask_complete_detail_photo_filename);
				photo_name.setText(outTaskFile.getFilename());
				final ImageView photo = (ImageView) photo_v.findViewById(R.id.outtask_complete_detail_photo_img);
				try {
					// The thumbnail is decoded from the stored path plus filename; on an
					// IOException, such as a missing file, the stack trace is printed and the row
					// is still added without an image.
					FileInputStream fis = new FileInputStream(outTaskFile.getFilepath() + outTaskFile.getFilename());
					photo.setImageBitmap(BitmapFactory.decodeStream(fis));
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Clicking a thumbnail decodes the file again into the full-screen imageView and
				// shows it; clicking that view hides it again in onClick.
				photo.setOnClickListener(new OnClickListener() {							
					@Override
					public void onClick(View v) {
						try {
							FileInputStream fis = new FileInputStream(outTaskFile.getFilepath() + outTaskFile.getFilename());
							imageView.setImageBitmap(BitmapFactory.decodeStream(fis));
							imageView.setVisibility(View.VISIBLE);
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}						
					}
				});
				photo_row.addView(photo_v);
				tl_Photo.addView(photo_row);
			}
		}
	}
	 
	//初始化领用品
	private void addLibout(List<Libout> libout_mList) {
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		for (int i = 0; i < libout_mList.size(); i++) {
			final Libout libout = libout_mList.get(i);
			TableRow libout_row = new TableRow(this);
			View libout_v = inflater.inflate(R.layout.outtask_complete_detail_libout,null);
			TextView name=(TextView)libout_v.findViewById(R.id.outtask_complete_detail_libout_name);
			name.setText(libout.getPro_name());
			EditText num=(EditText)libout_v.findViewById(R.id.outtask_complete_detail_libout_num);
			// Quantity is placed in an EditText, so the user can change it before upload and
			// completeUpData sends the edited text.
			num.setText(libout.getNum());
			TextView pro_id=(TextView)libout_v.findViewById(R.id.outtask_complete_detail_libout_proid);
			// Product id is stored as text in a TextView and read back as a String for setPro_id.
			pro_id.setText(libout.getPro_id()+"");
			libout_row.addView(libout_v);
			tl_Libout.addView(libout_row);
		}
	}
		
	//初始化成本
	private void addCostdetail(List<Costdetail> costdetail_mList){
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		for (int i = 0; i < costdetail_mList.size(); i++) {
			final Costdetail costdetail = costdetail_mList.get(i);
			TableRow costdetail_row = new TableRow(this);
			View costdetail_v = inflater.inflate(R.layout.outtask_complete_detail_costdetail,null);
			EditText money=(EditText)costdetail_v.findViewById(R.id.outtask_complete_detail_costdetail_money);
			// Amount and use go into EditText fields, so both can be edited before upload.
			money.setText(costdetail.getMoney());
			EditText use_path=(EditText)costdetail_v.findViewById(R.id.outtask_complete_detail_costdetail_use_path);
			use_path.setText(costdetail.getUse_path());
			costdetail_row.addView(costdetail_v);
			tl_Costdetail.addView(costdetail_row);
		}
	}
		
	//初始化收款
	private void addGathering(List<Gathering> gathering_mList){
		LayoutInflater inflater = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		for (int i = 0; i < gathering_mList.size(); i++) {
			final Gathering gathering = gathering_mList.get(i);
			TableRow gathering_row = new TableRow(this);
			View gathering_v = inflater.inflate(R.layout.outtask_complete_detail_gathering,null);
			EditText money=(EditText)gathering_v.findViewById(R.id.outtask_complete_detail_gathering_money);
			// Only the amount is editable; type and key are shown as fixed text and sent back
			// unchanged.
			money.setText(gathering.getMoney());
			TextView type=(TextView)gathering_v.findViewById(R.id.outtask_complete_detail_gathering_type);
			type.setText(gathering.getType());
			TextView key=(TextView)gathering_v.findViewById(R.id.outtask_complete_detail_gathering_key);
			key.setText(gathering.getKey());
			gathering_row.addView(gathering_v);
			tl_Gathering.addView(gathering_row);
		}
	}

	@Override
	public void onClick(View v) {
		// Single listener for all wired views, dispatched by view id.
		switch (v.getId()) {
		case R.id.outtask_complete_detail_back:
			// Result code 0 is returned with the launching intent; onKeyDown does the same for the
			// back key.
			this.setResult(0, intent);
			finish();
			break;
		case R.id.outtask_complete_detail_up:
			pBar=new ProgressDialog(this);
			pBar.setTitle("正在上传");
			pBar.setMessage("请稍候...");
			// The dialog cannot be dismissed by the user; only the handler's reply closes it.
			pBar.setCancelable(false);
			pBar.show();
			completeUpData();
			break;
		case R.id.outtask_complete_detail_imageview:
			if(imageView.getVisibility()==View.VISIBLE){
				imageView.setVisibility(View.GONE);
			}
			break;
		case R.id.outtask_complete_detail_con_call:
			call(outTask.getCon_tel());
			break;
		case R.id.outtask_complete_detail_con_sms:
			sms(outTask.getCon_tel());
			break;
		case R.id.outtask_complete_detail_owner_call:
			call(outTask.getOwner_tel());
			break;
		case R.id.outtask_complete_detail_owner_sms:
			sms(outTask.getOwner_tel());
			break;
		case R.id.outtask_complete_detail_zk:
			// The label's text doubles as the expanded/collapsed state; 100 lines acts as no limit
			// and 2 restores the collapsed view from initOutTask.
			if(zhankai.getText().equals("-展开-")){
				zhankai.setText("收起");
				tv_detail.setMaxLines(100);
			}else{
				zhankai.setText("-展开-");
				tv_detail.setMaxLines(2);
			}
			break;
		}		
	}
	
	//拨打电话
	private void call(String number){
		// An empty number shows a toast instead of starting a call; ACTION_CALL dials at once and
		// needs the CALL_PHONE permission.
		if (number.length()>0) {
			Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number));
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "没有电话号码",Toast.LENGTH_LONG).show();
		}
	}
	
	//发送短信
		private void sms(String number) {
			// The smsto URI opens the messaging app's composer addressed to the number, without
			// sending anything.
			if (number.length()>0) {
				Uri smsToUri = Uri.parse("smsto:"+number);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				startActivity(intent);
			} else {
				Toast.makeText(getApplicationContext(), "没有电话号码",Toast.LENGTH_LONG).show();
			}
		}

	//完成任务，上传任务
		private void completeUpData(){
			//完成签到数据
			doOutTask outTaskAction = new doOutTask(getApplicationContext());
			// Each table child is a TableRow, and findViewById searches its descendants, so it
			// reaches the inflated layout's fields by their ids.
			List<Sign> sign_mList = new ArrayList<Sign>();
			if (tl_Sign.getChildCount()>0) {
				for (int i = 0; i < tl_Sign.getChildCount(); i++) {
					Sign sign = new Sign();
					View sign_v = tl_Sign.getChildAt(i);
					TextView sign_date = (TextView) sign_v.findViewById(R.id.outtask_complete_detail_sign_date);
					TextView sign_longitude = (TextView) sign_v.findViewById(R.id.outtask_complete_detail_sign_longitude);
					TextView sign_latitude = (TextView) sign_v.findViewById(R.id.outtask_complete_detail_sign_latitude);
					TextView sign_poi = (TextView) sign_v.findViewById(R.id.outtask_complete_detail_sign_poi);
					sign.setOuttask_id(outTask.getId());
					sign.setSign_date(sign_date.getText().toString());
					// Parses the text addSign wrote; text that is not a number makes parseDouble
					// throw NumberFormatException.
					sign.setSign_longitude(Double.parseDouble(sign_longitude.getText().toString()));
					sign.setSign_latitude(Double.parseDouble(sign_latitude.getText().toString()));
					sign.setSign_poi(sign_poi.getText().toString());
					sign.setUpload_flag(UPOUTTASK);
					sign_mList.add(sign);
				}
			}
			//完成录音和图片数据
			List<OutTaskFile> outTaskFile_mList = new ArrayList<OutTaskFile>();
			if (tl_Record.getChildCount() >0) {
				for (int i = 0; i < tl_Record.getChildCount(); i++) {
					OutTaskFile outTaskFile = new OutTaskFile();
					View record_v = tl_Record.getChildAt(i);
					TextView duration = (TextView) record_v.findViewById(R.id.outtask_complete_detail_record_duration);
					TextView filename = (TextView) record_v.findViewById(R.id.outtask_complete_detail_record_filename);
					outTaskFile.setOuttask_id(outTask.getId());
					outTaskFile.setFiletype(0);
					outTaskFile.setFilename(filename.getText().toString());
					outTaskFile.setDuration(duration.getText().toString());
					// The path is set to the recording folder constant, not the path the record
					// was loaded with.
					outTaskFile.setFilepath(record_FilePath);
					outTaskFile.setUpload_flag(UPOUTTASK);
					outTaskFile_mList.add(outTaskFile);
				}
			}
			
			if (tl_Photo.getChildCount() > 0) {
				for (int i = 0; i < tl_Photo.getChildCount(); i++) {
					OutTaskFile outTaskFile = new OutTaskFile();
					View photo_v = tl_Photo.getChildAt(i);
					TextView photo_name = (TextView) photo_v.findViewById(R.id.outtask_complete_detail_photo_filename);
					outTaskFile.setOuttask_id(outTask.getId());
					outTaskFile.setFiletype(1);
					outTaskFile.setFilename(photo_name.getText().toString());
					// Photos likewise get the fixed photo folder as their path.
					outTaskFile.setFilepath(photo_FilePath);
					outTaskFile.setUpload_flag(UPOUTTASK);
					outTaskFile_mList.add(outTaskFile);
				}
			}
			//完成领用品数据
			List<Libout> libout_mList = new ArrayList<Libout>();
			if (tl_Libout.getChildCount() > 0) {
				for (int i = 0; i < tl_Libout.getChildCount(); i++) {
					Libout libout = new Libout();
					View libout_v = tl_Libout.getChildAt(i);
					TextView name = (TextView) libout_v.findViewById(R.id.outtask_complete_detail_libout_name);
					EditText num = (EditText) libout_v.findViewById(R.id.outtask_complete_detail_libout_num);
					TextView pro_id = (TextView) libout_v.findViewById(R.id.outtask_complete_detail_libout_proid);
					libout.setOuttask_id(outTask.getId());
					libout.setPro_id(pro_id.getText().toString());
					libout.setPro_name(name.getText().toString());
					// Quantity is read from the EditText, so any edit the user made is what is
					// uploaded.
					libout.setNum(num.getText().toString());
					libout.setUpload_flag(UPOUTTASK);
					libout_mList.add(libout);
				}
			}
			
			//完成成本数据
			List<Costdetail> costdetail_mList = new ArrayList<Costdetail>();
			if (tl_Costdetail.getChildCount()>0) {
				for (int i = 0; i < tl_Costdetail.getChildCount(); i++) {
					Costdetail costdetail = new Costdetail();
					View costdetail_v = tl_Costdetail.getChildAt(i);
					EditText money = (EditText) costdetail_v.findViewById(R.id.outtask_complete_detail_costdetail_money);
					EditText use_path = (EditText) costdetail_v.findViewById(R.id.outtask_complete_detail_costdetail_use_path);
					costdetail.setOuttask_id(outTask.getId());
					// Cost amount and use come from editable fields and are sent as raw text
					// without validation here.
					costdetail.setMoney(money.getText().toString());
					costdetail.setUse_path(use_path.getText().toString());
					costdetail.setUpload_flag(UPOUTTASK);
					costdetail_mList.add(costdetail);
				}
			}
			
			//完成收款数据
			List<Gathering> gathering_mList = new ArrayList<Gathering>();
			if (tl_Gathering.getChildCount()>0) {
				for (int i = 0; i < tl_Gathering.getChildCount(); i++) {
					Gathering gathering = new Gathering();
					View gathering_v = tl_Gathering.getChildAt(i);
					EditText money = (EditText) gathering_v.findViewById(R.id.outtask_complete_detail_gathering_money);
					TextView type = (TextView) gathering_v.findViewById(R.id.outtask_complete_detail_gathering_type);
					TextView key = (TextView) gathering_v.findViewById(R.id.outtask_complete_detail_gathering_key);
					gathering.setOuttask_id(outTask.getId());
					// Payment amount is taken from its EditText; type and key are copied back from
					// the fixed text.
					gathering.setMoney(money.getText().toString());
					gathering.setType(type.getText().toString());
					gathering.setKey(key.getText().toString());
					gathering.setUpload_flag(UPOUTTASK);
					gathering_mList.add(gathering);
				}
			}
			
			// Passes the task and all five lists along with handler; the result arrives in
			// handleMessage, which closes pBar.
			outTaskAction.upOutTask(handler, outTask, sign_mList, outTaskFile_mList, libout_mList, costdetail_mList, gathering_mList);
		}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-key event, with repeat count 0, finishes with result 0;
		// super.onKeyDown is never called and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			this.setResult(0, intent);
			finish();
		}
		return false;
	}

}
