/*
 * Shows one field task, loaded by the id in the launching intent, and lets the user edit six
 * tables of rows attached to it: sign-ins, recordings, photos, stock-outs, cost items and
 * collections. onCreate binds the views, then initOutTask fills the header, initItems parses the
 * product and collection choice lists from the UserInfo preferences, and initOutTaskData adds one
 * row per stored record. Rows the user adds are filled later through shared fields. The
 * reverse-geocode callback fills the sign and completion views, and onActivityResult fills the
 * newest photo and duration views. completeSaveData reads every table back from its rows and
 * passes the lists to doOutTask. It runs on pause, on destroy and when the completion dialog is
 * confirmed.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import cn.elrolix.util.DateUtil;
import cn.elrolix.util.FileUtil;
import cn.elrolix.util.MapUtil;
import cn.elrolix.util.PhotoUtil;
import cn.elrolix.util.Util;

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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for every view registered in onCreate and also receives geocoder answers. The
 * inner location listener only forwards each fix to mSearch, and the address comes back in
 * onGetReverseGeoCodeResult.
 */
public class OutTask_DetailActivity extends Activity implements
		OnClickListener, OnGetGeoCoderResultListener {

	// 录音请求码
	private static final int Record_Add = 3;
	//标识
	public static final int UPOUTTASK = 0;
	// 录音String
	final String record_FilePath = Environment.getExternalStorageDirectory()
			+ File.separator + "xtools/dtx/record/";
	// 拍照String
	final String photo_FilePath = Environment.getExternalStorageDirectory()
			+ File.separator + "xtools/dtx/photo/";

	// UI
	TextView tv_cu_name, tv_title, tv_con_name, tv_address, tv_owner_name,
			tv_date_limit, tv_detail, zhankai;
	/**
	 * Free-text execution note. Its text is copied into outTask before each save in onPause,
	 * onDestroy and the completion dialog.
	 */
	EditText execute_note;
	Button btn_complete;
	ImageView back, owner_call, owner_sms, con_call, con_sms;

	/**
	 * One TableLayout per record kind. Each child is a TableRow wrapping one inflated row layout,
	 * and completeSaveData finds fields by id inside each child, so the rows on screen are exactly
	 * what gets saved.
	 */
	TableLayout tl_Sign, tl_Record, tl_Photo, tl_Libout, tl_Costdetail,
			tl_Gathering;
	/**
	 * Add buttons, one per table. The sign button is disabled while a location lookup for a new
	 * sign row is pending.
	 */
	TextView tv_Sign_Add, tv_Record_Add, tv_Photo_Add, tv_Libout_Add,
			tv_Costdetail_Add, tv_Gathering_Add;

	/**
	 * Point at the views of the most recently added sign, recording and photo rows. Each add
	 * reassigns them, so a later geocode, camera, gallery or recorder result fills only the newest
	 * row of its kind.
	 */
	TextView sign_date, sign_longitude, sign_latitude, sign_poi, duration,
			photo_name;
	/**
	 * imageView is the full-size overlay shown when a thumbnail is tapped and hidden when it is
	 * tapped itself; photo is the thumbnail of the newest added photo row.
	 */
	ImageView imageView, photo;

	/**
	 * Views inside the completion dialog. completeDialog binds them and the geocode callback
	 * writes the address, time and coordinates into them.
	 */
	TextView complete_poi, complete_date, complete_longitude,
			complete_latitude;

	// 数据
	Intent intent;
	/**
	 * Loaded once in initOutTask and then changed in place; every save hands this same instance to
	 * doOutTask.
	 */
	OutTask outTask;
	/**
	 * Read from the "outtaskid" extra; when the extra is missing it is -1 and that value goes to
	 * selectById as is.
	 */
	int outTaskId;
	/**
	 * Labels for the choice dialogs, parallel by index with the JSON arrays: item_product[i] is
	 * the "name" of jsonarr_product[i], and item_gathering[i] is the "val" of
	 * jsonarr_gathering[i]. Both stay null when their array is empty or fails to parse.
	 */
	CharSequence[] item_gathering,item_product;
	/**
	 * Kept after parsing so a chosen label can be mapped back to its product id or collection key.
	 */
	JSONArray jsonarr_gathering,jsonarr_product;

	// 获取百度定位
	LocationClient mLocClient;
	/**
	 * Created with the activity, so the same instance can be unregistered before re-registering in
	 * startLocation and again in onDestroy.
	 */
	MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Created anew by each startLocation call, with this activity as its result listener;
	 * onDestroy destroys the instance held here.
	 */
	GeoCoder mSearch;

	/**
	 * View lookups must finish before the three init calls at the end, because those calls write
	 * straight into the bound views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.outtask_detail);
		// 获取传递过来的ID
		intent = getIntent();
		// Falls back to -1 when the caller did not put the extra.
		outTaskId = intent.getIntExtra("outtaskid", -1);
		
		imageView = (ImageView) findViewById(R.id.outtask_detail_imageview);
		// The overlay listens for clicks so that tapping the enlarged picture hides it again.
		imageView.setOnClickListener(this);

		con_call = (ImageView) findViewById(R.id.outtask_detail_con_call);
		con_call.setOnClickListener(this);
		con_sms = (ImageView) findViewById(R.id.outtask_detail_con_sms);
		con_sms.setOnClickListener(this);
		owner_call = (ImageView) findViewById(R.id.outtask_detail_owner_call);
		owner_call.setOnClickListener(this);
		owner_sms = (ImageView) findViewById(R.id.outtask_detail_owner_sms);
		owner_sms.setOnClickListener(this);

		tv_cu_name = (TextView) findViewById(R.id.outtask_detail_cu_name);
		tv_title = (TextView) findViewById(R.id.outtask_detail_title);
		tv_con_name = (TextView) findViewById(R.id.outtask_detail_con_name);
		tv_address = (TextView) findViewById(R.id.outtask_detail_addr);
		tv_owner_name = (TextView) findViewById(R.id.outtask_detail_owner_name);
		tv_date_limit = (TextView) findViewById(R.id.outtask_detail_date_limit);
		tv_detail = (TextView) findViewById(R.id.outtask_detail_detail);
		execute_note = (EditText) findViewById(R.id.outtask_detail_zxqk);
		btn_complete = (Button) findViewById(R.id.outtask_detail_complete);
		btn_complete.setOnClickListener(this);
		back = (ImageView) findViewById(R.id.outtask_detail_back);
		back.setOnClickListener(this);
		zhankai = (TextView) findViewById(R.id.outtask_detail_zk);
		zhankai.setOnClickListener(this);

		// 签到
		tl_Sign = (TableLayout) findViewById(R.id.outtask_detail_sign);
		// 录音
		tl_Record = (TableLayout) findViewById(R.id.outtask_detail_record);
		// 拍照
		tl_Photo = (TableLayout) findViewById(R.id.outtask_detail_photo);
		// 出库
		tl_Libout = (TableLayout) findViewById(R.id.outtask_detail_libout);
		// 费用明细
		tl_Costdetail = (TableLayout) findViewById(R.id.outtask_detail_costdetail);
		// 回款
		tl_Gathering = (TableLayout) findViewById(R.id.outtask_detail_gathering);

		tv_Sign_Add = (TextView) findViewById(R.id.outtask_detail_sign_add);
		tv_Sign_Add.setOnClickListener(this);
		tv_Record_Add = (TextView) findViewById(R.id.outtask_detail_record_add);
		tv_Record_Add.setOnClickListener(this);
		tv_Photo_Add = (TextView) findViewById(R.id.outtask_detail_photo_add);
		tv_Photo_Add.setOnClickListener(this);
		tv_Libout_Add = (TextView) findViewById(R.id.outtask_detail_libout_add);
		tv_Libout_Add.setOnClickListener(this);
		tv_Costdetail_Add = (TextView) findViewById(R.id.outtask_detail_costdetail_add);
		tv_Costdetail_Add.setOnClickListener(this);
		tv_Gathering_Add = (TextView) findViewById(R.id.outtask_detail_gathering_add);
		tv_Gathering_Add.setOnClickListener(this);
		// initOutTask must come first: initOutTaskData reads outTask.getId() for all five lookups,
		// and outTask is null until initOutTask runs.
		initOutTask();
		initItems();
		initOutTaskData();
	}

	/***
	 * 初始化items
	 */
	private void initItems() {
		// Both choice lists are stored as JSON array strings. If a key is missing, the empty
		// default makes the JSONArray constructor throw, the catch below prints it, and the array
		// and labels stay null.
		SharedPreferences sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// One try covers both arrays, so a parse failure in the collection list also skips the
		// product list.
		try {
			// initArray_gathering
			jsonarr_gathering = new JSONArray(sp.getString("gathering", ""));
			// An empty array leaves item_gathering null rather than a zero-length array.
			if (jsonarr_gathering.length() > 0) {
				item_gathering = new CharSequence[jsonarr_gathering.length()];
				for (int i = 0; i < jsonarr_gathering.length(); i++) {
					JSONObject json_gathering = jsonarr_gathering
							.getJSONObject(i);
					// Only the "val" text is shown in the dialog; the matching "key" is looked up
					// again from the same array when an entry is picked.
					item_gathering[i] = json_gathering.getString("val");
				}
			}
			// initArray_product
			jsonarr_product = new JSONArray(sp.getString("product", ""));
			if (jsonarr_product.length() > 0) {
				item_product = new CharSequence[jsonarr_product.length()];
				for (int i = 0; i < jsonarr_product.length(); i++) {
					JSONObject json_product = jsonarr_product.getJSONObject(i);
					// Products are shown by "name"; the "id" is found later by scanning
					// jsonarr_product for that name.
					item_product[i] = json_product.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 初始化外出任务
	 * 
	 */
	private void initOutTask() {
		// The database is opened just for this lookup and closed before any view is filled.
		OutTaskDB outTaskDB = new OutTaskDB(getApplicationContext());
		outTask = outTaskDB.selectById(outTaskId);
		outTaskDB.close();

		tv_cu_name.setText(outTask.getCu_name());
		tv_title.setText(outTask.getTitle());
		tv_con_name.setText(outTask.getCon_name());
		tv_address.setText(outTask.getAddress());
		tv_owner_name.setText(outTask.getOwner_name());
		tv_date_limit.setText(outTask.getDate_limit());

		tv_detail.setText(outTask.getDetail());

		execute_note.setText(outTask.getExecute_note());

		// 判断内容是否超过两行，决定是否显示展开
		try {
			// Usable width for the detail text in pixels: the screen width minus 56dp converted
			// through Util.dipToPX.
			int contentWidth = Util.getScreenWidth(this)
					- Util.dipToPX(this, 56.0F);
			// Details shorter than 30 characters skip measuring and hide the expand toggle
			// outright.
			if (outTask.getDetail().length() < 30) {
				zhankai.setVisibility(View.GONE);
			} else {
				// Width of the whole detail as if laid out on a single line, as returned by
				// Util.getTextViewLength for tv_detail.
				int width = (int) Util.getTextViewLength(tv_detail,
						outTask.getDetail());
				// Integer division counts whole line widths. With contentWidth 1000, a width of
				// 2999 gives 2 and the toggle stays hidden, while 3000 gives 3 and collapses the
				// text to two lines.
				if (width / contentWidth > 2) {
					tv_detail.setMaxLines(2);
					zhankai.setVisibility(View.VISIBLE);
				} else {
					zhankai.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从数据库获取数据
	 */
	private void initOutTaskData() {
		// Each list is fetched by the task id and rendered into its table in turn; recordings and
		// photos come back in one list and are split by file type.
		doOutTask outTaskAction = new doOutTask(getApplicationContext());

		// 签到
		List<Sign> sign_mList = outTaskAction.getSign(outTask.getId());
		addSign(sign_mList);
		List<OutTaskFile> outTaskFile_mList = outTaskAction
				.getOutTaskFile(outTask.getId());
		addoutTaskFile(outTaskFile_mList);
		List<Libout> libout_mList = outTaskAction
				.getLibout(outTask.getId());
		addLibout(libout_mList);
		List<Costdetail> costdetail_mList = outTaskAction
				.getCostdetail(outTask.getId());
		addCostdetail(costdetail_mList);
		List<Gathering> gathering_mList = outTaskAction
				.getGathering(outTask.getId());
		addGathering(gathering_mList);
	}

	/**
	 * 初始化签到数据
	 * 
	 * @param sign_mList
	 */
	private void addSign(List<Sign> sign_mList) {
		// One row per stored sign. These rows use local views, not the sign_* fields, so later
		// geocode answers cannot overwrite them.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < sign_mList.size(); i++) {
			final Sign sign = sign_mList.get(i);
			final TableRow row = new TableRow(this);
			// Inflated with a null parent; the TableRow created above becomes its parent when
			// addView runs.
			View v = inflater.inflate(R.layout.outtask_detail_sign, null);
			TextView sign_date = (TextView) v
					.findViewById(R.id.outtask_detail_sign_date);
			sign_date.setText(sign.getSign_date());
			TextView sign_longitude = (TextView) v
					.findViewById(R.id.outtask_detail_sign_longitude);
			// Coordinates are doubles turned into text here; completeSaveData parses this text
			// back into doubles when saving.
			sign_longitude.setText(sign.getSign_longitude() + "");
			TextView sign_latitude = (TextView) v
					.findViewById(R.id.outtask_detail_sign_latitude);
			sign_latitude.setText(sign.getSign_latitude() + "");
			TextView sign_poi = (TextView) v
					.findViewById(R.id.outtask_detail_sign_poi);
			sign_poi.setText(sign.getSign_poi());
			ImageView x = (ImageView) v.findViewById(R.id.outtask_detail_sign_x);
			// Deleting only removes the row from the table. Since saving reads the tables rather
			// than the loaded list, the next save leaves this sign out.
			x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Sign.removeView(row);
				}
			});
			row.addView(v);
			tl_Sign.addView(row);
		}
	}

	/**
	 * 初始化录音，拍照数据
	 * 
	 * @param outTaskFile_mList
	 */
	private void addoutTaskFile(List<OutTaskFile> outTaskFile_mList) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < outTaskFile_mList.size(); i++) {
			final OutTaskFile outTaskFile = outTaskFile_mList.get(i);
			// File type 0 is a recording and 1 is a photo, the same codes completeSaveData writes
			// back; rows with any other type are not shown.
			if (outTaskFile.getFiletype() == 0) {
				// 录音
				final TableRow record_row = new TableRow(this);
				View record_v = inflater.inflate(
						R.layout.outtask_detail_record, null);
				TextView duration = (TextView) record_v
						.findViewById(R.id.outtask_detail_record_duration);
				duration.setText(outTaskFile.getDuration());
				final TextView tv_filename = (TextView) record_v
						.findViewById(R.id.outtask_detail_record_filename);
				tv_filename.setText(outTaskFile.getFilename());
				tv_filename.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// The playback path is rebuilt from record_FilePath and the displayed
						// name, not from the path stored with the file.
						String urlPath = "file://" + record_FilePath
								+ tv_filename.getText();
						Uri uri = Uri.parse(urlPath);
						intent.setDataAndType(uri, "audio/mp3");
						startActivity(intent);
					}
				});

				ImageView xx = (ImageView) record_v
						.findViewById(R.id.outtask_detail_record_x);
				xx.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 删除一行
						tl_Record.removeView(record_row);
						// Unlike the other delete buttons, this one also deletes the recording
						// file under record_FilePath.
						FileUtil.deleteFile(record_FilePath
								+ tv_filename.getText());
					}
				});
				record_row.addView(record_v);
				tl_Record.addView(record_row);
			} else if (outTaskFile.getFiletype() == 1) {
				// 拍照
				final TableRow photo_row = new TableRow(this);
				View photo_v = inflater.inflate(
						R.layout.outtask_detail_photo, null);
				TextView photo_name = (TextView) photo_v
						.findViewById(R.id.outtask_detail_photo_filename);
				photo_name.setText(outTaskFile.getFilename());
				ImageView photo = (ImageView) photo_v
						.findViewById(R.id.outtask_detail_photo_img);
				try {
					FileInputStream fis;
					// Stored photos are read from their own saved path plus file name, and decode
					// failures only print the exception and leave the thumbnail empty.
					fis = new FileInputStream(outTaskFile.getFilepath()
							+ outTaskFile.getFilename());

					// convert FileInputStream to bit map
					photo.setImageBitmap(BitmapFactory.decodeStream(fis));
					fis.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				ImageView photo_x = (ImageView) photo_v
						.findViewById(R.id.outtask_detail_photo_x);
				photo_x.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// 删除一行
						tl_Photo.removeView(photo_row);
					}
				});

				// Tapping the thumbnail decodes the same file again into the overlay imageView and
				// makes the overlay visible.
				photo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							FileInputStream fis;

							fis = new FileInputStream(outTaskFile.getFilepath()
									+ outTaskFile.getFilename());
							imageView.setImageBitmap(BitmapFactory
									.decodeStream(fis));
							imageView.setVisibility(View.VISIBLE);
							fis.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				photo_row.addView(photo_v);
				tl_Photo.addView(photo_row);

			}

		}
	}

	/**
	 * 出库
	 * 
	 * @param libout_mList
	 */
	private void addLibout(List<Libout> libout_mList) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < libout_mList.size(); i++) {
			final Libout libout = libout_mList.get(i);
			final TableRow libout_row = new TableRow(this);
			View libout_v = inflater
					.inflate(R.layout.outtask_detail_libout, null);
			EditText num = (EditText) libout_v
					.findViewById(R.id.outtask_detail_libout_num);
			// The quantity stays editable and is saved back as text.
			num.setText(libout.getNum());
			final TextView pro_id = (TextView) libout_v
					.findViewById(R.id.outtask_detail_libout_proid);
			// pro_id holds the product id shown beside the name; the picker below rewrites both.
			pro_id.setText(libout.getPro_id() + "");
			final TextView name = (TextView) libout_v
					.findViewById(R.id.outtask_detail_libout_name);
			name.setText(libout.getPro_name());
			name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picking index n puts item_product[n] in the name view. The product array is
					// then scanned for an entry whose "name" equals that label, and its "id" goes
					// into pro_id. If names repeat, the id of the last match wins.
					final CharSequence[] item = item_product;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OutTask_DetailActivity.this);
					builder.setTitle("请选择");
					builder.setItems(item, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item_) {
							name.setText(item_product[item_]);
							for (int i = 0; i < jsonarr_product.length(); i++) {
								try {
									JSONObject json_product = jsonarr_product
											.getJSONObject(i);
									if (json_product.getString("name").equals(
											item[item_])) {
										pro_id.setText(json_product
												.getString("id"));
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			// Removing the row drops it from the next save, since saving reads the table.
			ImageView libout_x = (ImageView) libout_v
					.findViewById(R.id.outtask_detail_libout_x);
			libout_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Libout.removeView(libout_row);
				}
			});
			libout_row.addView(libout_v);
			tl_Libout.addView(libout_row);

		}
	}

	/**
	 * 费用明细
	 * 
	 * @param costdetail_mList
	 */
	private void addCostdetail(List<Costdetail> costdetail_mList) {
		// Cost rows carry only a money text and a purpose text, both editable, with no picker.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < costdetail_mList.size(); i++) {
			final Costdetail costdetail = costdetail_mList.get(i);
			final TableRow costdetail_row = new TableRow(this);
			View costdetail_v = inflater.inflate(
					R.layout.outtask_detail_costdetail, null);
			EditText money = (EditText) costdetail_v
					.findViewById(R.id.outtask_detail_costdetail_money);
			money.setText(costdetail.getMoney());
			EditText use_path = (EditText) costdetail_v
					.findViewById(R.id.outtask_detail_costdetail_use_path);
			use_path.setText(costdetail.getUse_path());

			ImageView costdetail_x = (ImageView) costdetail_v
					.findViewById(R.id.outtask_detail_costdetail_x);
			costdetail_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Costdetail.removeView(costdetail_row);
				}
			});
			costdetail_row.addView(costdetail_v);
			tl_Costdetail.addView(costdetail_row);
		}

	}

	/**
	 * 回款
	 * 
	 * @param gathering_mList
	 */
	private void addGathering(List<Gathering> gathering_mList) {
		// Collection rows pair an editable amount with a type label and a key, which the type
		// picker keeps in step.
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (int i = 0; i < gathering_mList.size(); i++) {
			final Gathering gathering = gathering_mList.get(i);
			final TableRow gathering_row = new TableRow(this);
			View gathering_v = inflater.inflate(
					R.layout.outtask_detail_gathering, null);
			EditText money = (EditText) gathering_v
					.findViewById(R.id.outtask_detail_gathering_money);
			money.setText(gathering.getMoney());
			final TextView key = (TextView) gathering_v
					.findViewById(R.id.outtask_detail_gathering_key);
			key.setText(gathering.getKey());
			final TextView type = (TextView) gathering_v
					.findViewById(R.id.outtask_detail_gathering_type);
			type.setText(gathering.getType());
			type.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same label-to-code lookup as the product picker: the chosen "val" is matched
					// against jsonarr_gathering and that entry's "key" goes into the key view. The
					// last match wins if values repeat.
					final CharSequence[] item = item_gathering;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OutTask_DetailActivity.this);
					builder.setTitle("请选择");
					builder.setItems(item,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item_) {
									type.setText(item_gathering[item_]);
									for (int i = 0; i < jsonarr_gathering
											.length(); i++) {
										try {
											JSONObject json_gathering = jsonarr_gathering
													.getJSONObject(i);
											if (json_gathering.getString("val")
													.equals(item[item_])) {
												key.setText(json_gathering
														.getString("key"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			ImageView gathering_x = (ImageView) gathering_v
					.findViewById(R.id.outtask_detail_gathering_x);
			gathering_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Gathering.removeView(gathering_row);

				}
			});
			gathering_row.addView(gathering_v);
			tl_Gathering.addView(gathering_row);

		}

	}

	// 开始定位
	private void startLocation() {
		// The screen's one listener is registered on the shared client once, however often sign or
		// complete is pressed; onDestroy takes it off again.
		mLocClient = ((MapApplication) getApplication()).mLocationClient;
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.registerLocationListener(myListener);
		((MapApplication) getApplication()).setLocationOption(mLocClient);
		// Location fixes start flowing to myListener; the client is stopped again when a geocode
		// answer fills a sign row or the completion dialog.
		mLocClient.start();
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		// Each call creates a new GeoCoder whose answers go to this activity's
		// onGetReverseGeoCodeResult.
		mSearch.setOnGetGeoCodeResultListener(this);

	}

	/**
	 * Only reverse geocoding is requested in this class, so this callback has nothing to do.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// One geocode result fills every target still waiting for it, so a sign row and the
		// complete dialog can receive the same location.
		LatLng latLng = result.getLocation();
		// A failed lookup has no location: the sign button is turned on again and nothing is filled.
		if (latLng == null) {
			tv_Sign_Add.setEnabled(true);
			return;
		}
		// 签到
		if (sign_poi != null) {
			// The address string from the geocoder becomes the POI text of the waiting sign row.
			sign_poi.setText(result.getAddress());
			sign_longitude.setText(latLng.longitude + "");
			sign_latitude.setText(latLng.latitude + "");
			// The sign time is taken when the answer arrives, not when the sign button was
			// pressed.
			sign_date.setText(DateUtil.TimeStamp2Date2());
			// The sign button is turned off while locating and turned on again here.
			tv_Sign_Add.setEnabled(true);
			mLocClient.stop();
			// The filled row is let go, so a later lookup (for completion) leaves it alone.
			sign_poi = null;
		}
		// Unlike the sign target, complete_poi is not reset to null here, so any later answer
		// writes into the dialog views again.
		if (complete_poi != null) {
			complete_poi.setText(result.getAddress());
			complete_date.setText(DateUtil.TimeStamp2Date2());
			complete_longitude.setText(latLng.longitude + "");
			complete_latitude.setText(latLng.latitude + "");
			// 停止定位
			mLocClient.stop();
		}
	}

	/**
	 * Converts each location fix into a reverse-geocode request; the resulting address arrives
	 * asynchronously in onGetReverseGeoCodeResult.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, so no lookup is made for it.
			if (location == null)
				return;
			// LatLng takes the latitude first and then the longitude, the opposite order from the
			// x/y pairs used elsewhere in this class.
			LatLng ptCenter = new LatLng(location.getLatitude(),
					location.getLongitude());
			// 反Geo搜索
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));

		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	public void onClick(View view) {
		// One handler serves every clickable view. The add cases build an empty row; for sign,
		// record and photo they also point the shared fields at that row so the later asynchronous
		// result lands in it.
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		switch (view.getId()) {
		case R.id.outtask_detail_back:
			// 结束当前界面
			setResult(0, intent);
			finish();
			break;
		case R.id.outtask_detail_imageview:
			// 隐藏放大的图片
			if (imageView.getVisibility() == View.VISIBLE) {
				imageView.setVisibility(View.GONE);
			}
			break;
		case R.id.outtask_detail_con_call:
			// 拨打联系人电话
			call(outTask.getCon_tel());
			break;
		case R.id.outtask_detail_con_sms:
			// 短信
			sms(outTask.getCon_tel());
			break;
		case R.id.outtask_detail_owner_call:
			// 拨打联系负责人电话
			call(outTask.getOwner_tel());
			break;
		case R.id.outtask_detail_owner_sms:
			// 短信
			sms(outTask.getOwner_tel());
			break;
		case R.id.outtask_detail_zk:
			// 展开收起
			if (zhankai.getText().equals("-展开-")) {
				zhankai.setText("收起");
				tv_detail.setMaxLines(100);
			} else {
				zhankai.setText("-展开-");
				tv_detail.setMaxLines(2);
			}
			break;
		case R.id.outtask_detail_sign_add:
			// 签到
			startLocation();
			// Stays disabled until the geocode answer, or a lookup without a location, enables it
			// again, which keeps at most one sign row waiting.
			tv_Sign_Add.setEnabled(false);
			final TableRow row = new TableRow(this);
			View v = inflater.inflate(R.layout.outtask_detail_sign, null);
			// Retargets the shared sign fields at this new row; a previously filled row was
			// released when its answer arrived.
			sign_date = (TextView) v
					.findViewById(R.id.outtask_detail_sign_date);
			sign_longitude = (TextView) v
					.findViewById(R.id.outtask_detail_sign_longitude);
			sign_latitude = (TextView) v
					.findViewById(R.id.outtask_detail_sign_latitude);
			sign_poi = (TextView) v.findViewById(R.id.outtask_detail_sign_poi);
			// completeSaveData compares against this exact placeholder to skip sign rows that were
			// never located, so both strings must stay identical.
			sign_poi.setText("定位中.....");
			ImageView x = (ImageView) v.findViewById(R.id.outtask_detail_sign_x);
			x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Sign.removeView(row);
				}
			});
			row.addView(v);
			tl_Sign.addView(row);
			break;
		case R.id.outtask_detail_record_add:
			// 录音递增
			final String filename = DateUtil.TimeStamp2Date() + ".mp3";
			final TableRow record_row = new TableRow(this);
			View record_v = inflater
					.inflate(R.layout.outtask_detail_record, null);
			// duration now points at this row, so the length RecordActivity returns is written
			// here.
			duration = (TextView) record_v
					.findViewById(R.id.outtask_detail_record_duration);
			final TextView tv_filename = (TextView) record_v
					.findViewById(R.id.outtask_detail_record_filename);
			tv_filename.setText(filename);
			tv_filename.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String urlPath = "file://" + record_FilePath
							+ tv_filename.getText();
					Uri uri = Uri.parse(urlPath);
					intent.setDataAndType(uri, "audio/mp3");
					startActivity(intent);
				}
			});

			ImageView xx = (ImageView) record_v
					.findViewById(R.id.outtask_detail_record_x);
			xx.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Record.removeView(record_row);
					FileUtil.deleteFile(record_FilePath + tv_filename.getText());
				}
			});
			record_row.addView(record_v);
			// The row is added before recording starts. If recording ends without the expected
			// result, the row stays with an empty duration and is still saved, because record rows
			// are not filtered.
			tl_Record.addView(record_row);
			// 录音
			recorder(record_FilePath, filename);
			break;
		case R.id.outtask_detail_photo_add:
			// 拍照递增
			photoAddSelect();
			// photoAddSelect only opens the camera-or-gallery chooser; the row is built right away
			// and filled in onActivityResult through photo_name and photo.
			final TableRow photo_row = new TableRow(this);
			View photo_v = inflater.inflate(R.layout.outtask_detail_photo,
					null);
			photo_name = (TextView) photo_v
					.findViewById(R.id.outtask_detail_photo_filename);
			photo = (ImageView) photo_v
					.findViewById(R.id.outtask_detail_photo_img);
			ImageView photo_x = (ImageView) photo_v
					.findViewById(R.id.outtask_detail_photo_x);
			photo_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Photo.removeView(photo_row);
				}
			});

			photo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						FileInputStream fis;

						// Reads photo_FilePath plus the current name. Until a picture arrives the
						// name is empty, opening the folder path throws, the exception is printed
						// and the overlay stays unchanged.
						fis = new FileInputStream(photo_FilePath
								+ photo_name.getText());
						imageView.setImageBitmap(BitmapFactory
								.decodeStream(fis));
						imageView.setVisibility(View.VISIBLE);
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			photo_row.addView(photo_v);
			tl_Photo.addView(photo_row);
			break;
		case R.id.outtask_detail_libout_add:
			// 出库递增
			final TableRow libout_row = new TableRow(this);
			// A new stock-out row starts empty and is saved only once a name or quantity is
			// entered.
			View libout_v = inflater.inflate(R.layout.outtask_detail_libout,
					null);
			final TextView pro_id = (TextView) libout_v
					.findViewById(R.id.outtask_detail_libout_proid);
			final TextView name = (TextView) libout_v
					.findViewById(R.id.outtask_detail_libout_name);
			name.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final CharSequence[] item = item_product;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OutTask_DetailActivity.this);
					builder.setTitle("请选择");
					builder.setItems(item,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item_) {
									name.setText(item_product[item_]);
									for (int i = 0; i < jsonarr_product
											.length(); i++) {
										try {
											JSONObject json_product = jsonarr_product
													.getJSONObject(i);
											if (json_product.getString("name")
													.equals(item[item_])) {
												pro_id.setText(json_product
														.getString("id"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			final EditText text = (EditText) libout_v
					.findViewById(R.id.outtask_detail_libout_num);

			ImageView libout_x = (ImageView) libout_v
					.findViewById(R.id.outtask_detail_libout_x);
			libout_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Libout.removeView(libout_row);
				}
			});
			libout_row.addView(libout_v);
			tl_Libout.addView(libout_row);
			break;
		case R.id.outtask_detail_costdetail_add:
			// 费用明细递增
			final TableRow costdetail_row = new TableRow(this);
			// A new cost row binds nothing but its delete button; its two fields are read by id at
			// save time.
			View costdetail_v = inflater.inflate(
					R.layout.outtask_detail_costdetail, null);

			ImageView costdetail_x = (ImageView) costdetail_v
					.findViewById(R.id.outtask_detail_costdetail_x);
			costdetail_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Costdetail.removeView(costdetail_row);
				}
			});
			costdetail_row.addView(costdetail_v);
			tl_Costdetail.addView(costdetail_row);
			break;
		case R.id.outtask_detail_gathering_add:
			// 回款递增
			final TableRow gathering_row = new TableRow(this);
			// A new collection row gets the same type picker as stored rows, so picking a type
			// also sets its key.
			View gathering_v = inflater.inflate(
					R.layout.outtask_detail_gathering, null);
			EditText money = (EditText) gathering_v
					.findViewById(R.id.outtask_detail_gathering_money);
			final TextView key = (TextView) gathering_v
					.findViewById(R.id.outtask_detail_gathering_key);
			final TextView type = (TextView) gathering_v
					.findViewById(R.id.outtask_detail_gathering_type);
			type.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final CharSequence[] item = item_gathering;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							OutTask_DetailActivity.this);
					builder.setTitle("请选择");
					builder.setItems(item,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int item_) {
									type.setText(item_gathering[item_]);
									for (int i = 0; i < jsonarr_gathering
											.length(); i++) {
										try {
											JSONObject json_gathering = jsonarr_gathering
													.getJSONObject(i);
											if (json_gathering.getString("val")
													.equals(item[item_])) {
												key.setText(json_gathering
														.getString("key"));
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});

			ImageView gathering_x = (ImageView) gathering_v
					.findViewById(R.id.outtask_detail_gathering_x);
			gathering_x.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// 删除一行
					tl_Gathering.removeView(gathering_row);

				}
			});
			gathering_row.addView(gathering_v);
			tl_Gathering.addView(gathering_row);
			break;
		// The dialog is shown before locating starts so that the complete_* views exist when the
		// first geocode answer comes back.
		case R.id.outtask_detail_complete:
			// 完成任务dialog
			completeDialog();
			// 定位
			startLocation();
			break;

		default:
			break;
		}
	}

	/**
	 * 打电话
	 * 
	 * @param number
	 */
	private void call(String number) {
		// An empty number only shows a toast. ACTION_CALL dials straight away and needs the
		// CALL_PHONE permission.
		if (number.length() > 0) {
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
					+ number));
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "没有电话号码", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * 发信息
	 * 
	 * @param number
	 */
	private void sms(String number) {
		// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the number, with no
		// text filled in.
		if (number.length() > 0) {
			Uri smsToUri = Uri.parse("smsto:" + number);
			Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
			startActivity(intent);
		} else {
			Toast.makeText(getApplicationContext(), "没有电话号码", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * 拍照
	 */
	private void photoAddSelect() {
		// The photo folder is created first because the camera is told to write into it and
		// createPhoto later copies into it.
		final File dir = new File(photo_FilePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择照片");
		// The chooser cannot be dismissed by Back, so the user must pick camera or gallery.
		builder.setCancelable(false);
		builder.setPositiveButton("相机", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera always writes to the same t.jpg. onActivityResult copies it to a
				// timestamped name, so each capture overwrites the previous temporary file.
				File f = new File(dir, "t.jpg");
				Uri u = Uri.fromFile(f);
				// 存放照相后的uri。
				intent.putExtra("orientation", 0);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
				// Request code 0 identifies the camera in onActivityResult.
				startActivityForResult(intent, 0);
			}
		});
		builder.setNegativeButton("相册", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 1 identifies the gallery in onActivityResult, and the result
				// carries the picked image's content URI.
				startActivityForResult(intent, 1);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * 完成dialog
	 */
	private void completeDialog() {
		// Binds the complete_* fields to this dialog's views, which the geocode callback fills
		// while the dialog is open.
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.outtask_dialog, null);
		complete_poi = (TextView) view.findViewById(R.id.outtask_dialog_poi);
		// This three-dot placeholder is compared in the confirm handler to tell whether an address
		// arrived.
		complete_poi.setText("定位中...");
		complete_date = (TextView) view.findViewById(R.id.outtask_dialog_date);
		complete_longitude = (TextView) view
				.findViewById(R.id.outtask_dialog_longitude);
		complete_latitude = (TextView) view
				.findViewById(R.id.outtask_dialog_latitude);

		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle("完成任务");
		build.setView(view);
		// The dialog cannot be dismissed by Back; only its two buttons close it.
		build.setCancelable(false);
		build.setPositiveButton("完成", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				outTask.setExecute_note(execute_note.getText().toString());
				// The coordinate fields stay empty until reverse geocoding answers. If the user
				// confirms before that, parsing fails: the complete coordinates are 0 and no
				// distance is stored.
				try {
					outTask.setComplete_x(Double
							.parseDouble(complete_longitude.getText()
									.toString()));
					outTask.setComplete_y(Double.parseDouble(complete_latitude
							.getText().toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					outTask.setComplete_x(0);
					outTask.setComplete_y(0);
				}
				// If no address arrived, an empty POI is stored instead of the placeholder text.
				if (complete_poi.getText().toString().equals("定位中...")) {
					outTask.setComplete_poi("");
				} else {
					outTask.setComplete_poi(complete_poi.getText().toString());
				}
				// The date stays empty when no answer arrived, since only the geocode callback
				// sets it.
				outTask.setComplete_date(complete_date.getText().toString());
				// 计算任务地址与完成位置的距离（没有定位时为空）
				outTask.setAddr_len(outTask.getComplete_x() == 0 ? "" : MapUtil.gps2m(outTask.getX(), outTask
						.getY(), outTask.getComplete_x(),
						outTask.getComplete_y())
						+ "");
				// The status is set before saving so the stored task carries it; 4 is the value
				// this screen writes on completion.
				outTask.setStatus(4);
				// Saves all tables now; the finish() below triggers onPause and onDestroy, which
				// save them again.
				completeSaveData();
				// Reuses the launching intent by retargeting it at the completed-task screen and
				// adding the task and its id as extras.
				intent.setClass(getApplicationContext(),
						OutTask_Complete_DetailActivity.class);
				intent.putExtra("outtask", outTask);
				intent.putExtra("outtaskid", outTask.getId());
				startActivity(intent);
				OutTask_DetailActivity.this.finish();
			}
		});
		// Cancel only closes the dialog; complete_poi keeps pointing at its views.
		build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alert = build.create();
		alert.show();
	}

	/**
	 * 保存界面上的数据
	 */
	private void completeSaveData() {
		// Rebuilds each list from the rows now in the six tables, leaves out rows with nothing to
		// save, and hands everything to saveOutTaskDate along with outTask in one call.
		doOutTask outTaskAction = new doOutTask(getApplicationContext());
		// 签到
		List<Sign> sign_mList = new ArrayList<Sign>();
		if (tl_Sign.getChildCount() > 0) {
			for (int i = 0; i < tl_Sign.getChildCount(); i++) {
				Sign sign = new Sign();
				// getChildAt returns the TableRow, and findViewById searches down into the
				// inflated layout it wraps.
				View sign_v = tl_Sign.getChildAt(i);
				TextView sign_date = (TextView) sign_v
						.findViewById(R.id.outtask_detail_sign_date);
				TextView sign_longitude = (TextView) sign_v
						.findViewById(R.id.outtask_detail_sign_longitude);
				TextView sign_latitude = (TextView) sign_v
						.findViewById(R.id.outtask_detail_sign_latitude);
				TextView sign_poi = (TextView) sign_v
						.findViewById(R.id.outtask_detail_sign_poi);

				// Rows still showing the locating placeholder are left out of the save.
				if (!sign_poi.getText().toString().equals("定位中.....")) {
					sign.setOuttask_id(outTask.getId());
					sign.setSign_date(sign_date.getText().toString());
					// If a coordinate fails to parse, the row is still saved; only the coordinate
					// setters that did not run are skipped.
					try {
						sign.setSign_longitude(Double.parseDouble(sign_longitude
								.getText().toString()));
						sign.setSign_latitude(Double.parseDouble(sign_latitude
								.getText().toString()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					sign.setSign_poi(sign_poi.getText().toString());
					sign.setUpload_flag(UPOUTTASK);
					sign_mList.add(sign);
				}
			}
		}
		
		List<OutTaskFile> outTaskFile_mList = new ArrayList<OutTaskFile>();
		// Every recording row is saved, with or without a duration.
		if (tl_Record.getChildCount() > 0) {
			// 录音
			for (int i = 0; i < tl_Record.getChildCount(); i++) {
				OutTaskFile outTaskFile = new OutTaskFile();
				View record_v = tl_Record.getChildAt(i);
				TextView duration = (TextView) record_v
						.findViewById(R.id.outtask_detail_record_duration);
				TextView filename = (TextView) record_v
						.findViewById(R.id.outtask_detail_record_filename);

				outTaskFile.setOuttask_id(outTask.getId());
				outTaskFile.setFiletype(0);
				outTaskFile.setFilename(filename.getText().toString());
				outTaskFile.setDuration(duration.getText().toString());
				// The stored path is always the record folder, which matches where playback and
				// delete look for the file.
				outTaskFile.setFilepath(record_FilePath);
				outTaskFile.setUpload_flag(UPOUTTASK);
				outTaskFile_mList.add(outTaskFile);
			}
		}
		if (tl_Photo.getChildCount() > 0) {
			// 拍照
			for (int i = 0; i < tl_Photo.getChildCount(); i++) {
				OutTaskFile outTaskFile = new OutTaskFile();
				View photo_v = tl_Photo.getChildAt(i);
				TextView photo_name = (TextView) photo_v
						.findViewById(R.id.outtask_detail_photo_filename);
				ImageView img = (ImageView) photo_v
						.findViewById(R.id.outtask_detail_photo_img);
				// A photo row counts only once its thumbnail holds a drawable, which means a
				// picture was decoded into it. Its path is saved as photo_FilePath, even for
				// stored photos first loaded from another path.
				if (img.getDrawable() != null) {
					outTaskFile.setOuttask_id(outTask.getId());
					outTaskFile.setFiletype(1);
					outTaskFile.setFilename(photo_name.getText().toString());
					outTaskFile.setFilepath(photo_FilePath);
					outTaskFile.setUpload_flag(UPOUTTASK);
					outTaskFile_mList.add(outTaskFile);
				}
			}
		}
		// 出库
		List<Libout> libout_mList = new ArrayList<Libout>();
		if (tl_Libout.getChildCount() > 0) {
			for (int i = 0; i < tl_Libout.getChildCount(); i++) {
				Libout libout = new Libout();
				View libout_v = tl_Libout.getChildAt(i);
				TextView name = (TextView) libout_v
						.findViewById(R.id.outtask_detail_libout_name);
				EditText num = (EditText) libout_v
						.findViewById(R.id.outtask_detail_libout_num);
				TextView pro_id = (TextView) libout_v
						.findViewById(R.id.outtask_detail_libout_proid);
				// A stock-out row is kept if it has a name or a quantity. The product id is copied
				// as shown and is empty when nothing was picked.
				if(name.getText().toString().length()>0||num.getText().toString().length()>0){
					libout.setOuttask_id(outTask.getId());
					libout.setPro_id(pro_id.getText().toString());
					libout.setPro_name(name.getText().toString()+"");
					libout.setNum(num.getText().toString());
					libout.setUpload_flag(UPOUTTASK);
					libout_mList.add(libout);
				}
			}
		}
		// 费用明细
		List<Costdetail> costdetail_mList = new ArrayList<Costdetail>();
		if (tl_Costdetail.getChildCount() > 0) {
			for (int i = 0; i < tl_Costdetail.getChildCount(); i++) {
				Costdetail costdetail = new Costdetail();
				View costdetail_v = tl_Costdetail.getChildAt(i);
				EditText money = (EditText) costdetail_v
						.findViewById(R.id.outtask_detail_costdetail_money);
				EditText use_path = (EditText) costdetail_v
						.findViewById(R.id.outtask_detail_costdetail_use_path);
				
				// A cost row is kept if either the amount or the purpose is filled in.
				if(money.getText().toString().length()>0||use_path.getText().toString().length()>0){
					costdetail.setOuttask_id(outTask.getId());
					costdetail.setMoney(money.getText().toString());
					costdetail.setUse_path(use_path.getText().toString()+"");
					costdetail.setUpload_flag(UPOUTTASK);
					costdetail_mList.add(costdetail);
				}
			}
		}
		// 回款
		List<Gathering> gathering_mList = new ArrayList<Gathering>();
		if (tl_Gathering.getChildCount() > 0) {
			for (int i = 0; i < tl_Gathering.getChildCount(); i++) {
				Gathering gathering = new Gathering();
				View gathering_v = tl_Gathering.getChildAt(i);
				EditText money = (EditText) gathering_v
						.findViewById(R.id.outtask_detail_gathering_money);
				TextView type = (TextView) gathering_v
						.findViewById(R.id.outtask_detail_gathering_type);
				TextView key = (TextView) gathering_v
						.findViewById(R.id.outtask_detail_gathering_key);
				// A collection row is kept when the amount or type is set; the key comes from the
				// picker and is empty if the type was never chosen.
				if(money.getText().toString().length()>0||type.getText().toString().length()>0){
					gathering.setOuttask_id(outTask.getId());
					gathering.setMoney(money.getText().toString());
					gathering.setType(type.getText().toString());
					gathering.setKey(key.getText().toString());
					gathering.setUpload_flag(UPOUTTASK);
					gathering_mList.add(gathering);
				}
			}
		}
		outTaskAction.saveOutTaskDate(outTask, sign_mList, outTaskFile_mList,
				libout_mList, costdetail_mList, gathering_mList);
	}

	/**
	 * 录音
	 * 
	 * @param filepath
	 * @param filename
	 */
	private void recorder(String filepath, String filename) {
		// Hands the file name and folder to RecordActivity. The row already shows the name, and
		// the duration comes back in onActivityResult.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("filename", filename);
		bundle.putString("filepath", filepath);
		intent.setClass(OutTask_DetailActivity.this,
				RecordActivity.class);
		intent.putExtras(bundle);
		// Record_Add is the request code that onActivityResult matches for this screen.
		startActivityForResult(intent, Record_Add);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 is the camera, 1 is the gallery and 3 (Record_Add) is the recorder.
		// They must match the startActivityForResult calls. A cancelled camera or recorder
		// leaves its row empty.
		if (requestCode == 1) {
			// 相册
			if (data != null) {
				// Only the null check guards this branch; resultCode is not examined for the
				// gallery.
				try {
					// 获得图片的uri
					Uri originalUri = data.getData();
					// The picked content URI is resolved to a file path through the MediaStore
					// DATA column.
					String[] proj = { MediaStore.Images.Media.DATA };
					// 好像是android多媒体数据库的封装接口，具体的看Android文档
					Cursor cursor = managedQuery(originalUri, proj, null, null,
							null);
					// 按我个人理解 这个是获得用户选择的图片的索引值
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					// 将光标移至开头 ，这个很重要，不小心很容易引起越界
					cursor.moveToFirst();
					// 最后根据索引值获取图片路径
					String photo_path = cursor.getString(column_index);
					Log.e("Lostinai", photo_path);

					// The copy gets a fresh timestamped name, written to the newest photo row
					// before the copy is made.
					String filename = DateUtil.TimeStamp2Date() + ".jpg";
					photo_name.setText(filename);

					// createPhoto receives the source path, the photo folder and the new name. The
					// thumbnail is then decoded from photo_FilePath plus that name.
					PhotoUtil.createPhoto(photo_path, photo_FilePath, filename);
					FileInputStream fis;
					fis = new FileInputStream(photo_FilePath + filename);
					photo.setImageBitmap(BitmapFactory.decodeStream(fis));
					fis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (requestCode == 0 && resultCode == RESULT_OK) {
			// 拍照
			try {
				String filename = DateUtil.TimeStamp2Date() + ".jpg";
				photo_name.setText(filename);

				// The source is the fixed t.jpg the camera was told to write in photoAddSelect.
				PhotoUtil.createPhoto(photo_FilePath + "t.jpg", photo_FilePath,	filename);
				FileInputStream fis = new FileInputStream(photo_FilePath+filename);
				photo.setImageBitmap(BitmapFactory.decodeStream(fis));
				fis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == Record_Add && resultCode == Record_Add) {
			// 录音（RecordActivity 停止录音时以 Record_Add 返回）
			int d = data.getExtras().getInt("duration");
			// Only the newest recording row is updated. If no recording row was added this
			// session, duration is null and the value is dropped.
			if (duration != null) {
				duration.setText(d + "");
			}
		}
	}

	/**
	 * Only delegates to the superclass. Android calls this only for configuration changes the
	 * manifest declares as handled.
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {

		super.onConfigurationChanged(config);
	}

	@Override
	protected void onDestroy() {
		// Location updates stop, this listener leaves the shared client, and the geocoder is
		// released before the final save.
		if (mLocClient != null) {
			mLocClient.stop();
			mLocClient.unRegisterLocationListener(myListener);
		}
		if (mSearch != null) {
			mSearch.destroy();
		}
		// 保存本地数据
		outTask.setExecute_note(execute_note.getText().toString());
		// Saves once more after onPause already did, using the note copied just above.
		completeSaveData();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 监控键盘
		if ((keyCode == KeyEvent.KEYCODE_BACK )
				&& event.getRepeatCount() == 0) {
			// 结束当前界面
			setResult(0, intent);
			// A back press that is not a repeat finishes with result code 0, the same as the back
			// icon.
			finish();
		}
		return false;
	}

	@Override
	protected void onPause() {
		//保存本地数据
		outTask.setExecute_note(execute_note.getText().toString());
		// Every pause writes the whole screen, so leaving for the camera, gallery or recorder
		// keeps rows added so far. Rows still locating or without a picture are left out.
		completeSaveData();
		super.onPause();
	}
}
