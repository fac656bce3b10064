/*
 * Shows a photo taken earlier, lets the user name it, finds the device position with the Baidu
 * location client and turns it into an address, then either stores the record locally or stores it
 * and posts it to the server. The button labels act as the screen's state: the handler and the
 * reverse-geocode callback rewrite the texts of uploadButton and dingweibtn, and each click
 * handler branches on the current text. Saving writes a 64-pixel thumbnail and a short-side-480
 * copy, fills the shared tx record and saves it through txDb. The upload thread reads the record
 * back by the key fileName + "_" + comName, posts it with the 480 image, and reports the outcome
 * to the UI thread as handler messages.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.db.TX_TimekeeperDB;
import cn.elrolix.util.FileManager;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.ImageUtil;
import cn.elrolix.util.WifiUtil;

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
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the GeoCoder listener in inintdwinfo, so reverse-geocode results come back to
 * onGetReverseGeoCodeResult below.
 */
public class WaiQinPZUploadPhotoActivity extends Activity implements
		OnGetGeoCoderResultListener {
	private EditText editText;
	/**
	 * fileName is the photo's file name read from the "picName" preference; comName is the display
	 * name, either the user's text or one built from createTime. Joined as fileName + "_" +
	 * comName, they form the record key used when saving, reading and updating.
	 */
	private String fileName, comName;
	private String poi;
	private String time;
	private ImageView imageView;
	private Intent intent;
	/**
	 * Parsed from the "photo" intent extra; only 0 shows the preview.
	 */
	private int state;
	private Button uploadButton;
	private ImageUtil imageUtil;
	private TextView textView;
	private TextView comnameText;
	private TextView messageText;
	private String fileSize;
	private String createTime;
	private TX_TimekeeperDB txDb, txdb1;
	private static SharedPreferences sp;
	public static File PHOTO_DIR;
	private Button dingweibtn;
	private Button savebtn;
	private String part;
	private Matrix mMatrix;
	/**
	 * Static and recycled before each decode; it is set to null once the ImageView holds the
	 * picture, so later recycle calls cannot free the displayed bitmap.
	 */
	private static Bitmap myBitmap;
	/**
	 * A single record reused for every save; writeQuick overwrites all of its fields first.
	 */
	private TX_Timekeeper tx = new TX_Timekeeper();
	private int vercode;
	// 位置 纬度，经度
	private double longitude_bz;
	private double latitude_bz;
	// 上传照片的文件名,照片类型
	private Uri uri;
	private String mCurrentPhotoFile;
	// 百度地图 客户端,回调函数
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	// 百度地图 地点检索 对象
	GeoCoder mSearch = null;
	MapApplication app = null;
	/**
	 * Only the first reverse-geocode result after a start or a relocation updates the screen; the
	 * relocate click sets it back to true.
	 */
	boolean isFirst = true;
	/**
	 * File paths are built by appending names straight onto this value, so it must end with a
	 * separator for the files to land inside the folder.
	 */
	private String PHOTO64_64DIR = FileManager.kpPath;

	/**
	 * Runs on the main thread, so the upload thread and dialog() change the views only through
	 * message codes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Same update as the first geocode result: with no address the record can only be
			// stored locally, so the label becomes "暂存".
			case 0:
				String add = "位置:" + poi;
				textView.setText(add);
				dingweibtn.setEnabled(true);
				dingweibtn.setText("重定位");
				uploadButton.setEnabled(true);
				if (poi == null) {
					uploadButton.setText("暂存");
				} else {
					uploadButton.setText("上传");
				}
				break;
			case 3:
				messageText.setVisibility(View.VISIBLE);
				textView.setText("位置:\n          ");
				messageText.setText("网络异常，请检查网络。");
				messageText.setTextColor(Color.RED);
				dingweibtn.setEnabled(true);
				dingweibtn.setText("重定位");
				uploadButton.setEnabled(true);
				uploadButton.setText("暂存");
				break;
			case 4:
				dingweibtn.setEnabled(true);
				dingweibtn.setText("重定位");
				messageText.setVisibility(View.VISIBLE);
				textView.setText("位置:\n          ");
				messageText.setText("暂时没有获取信息，请重新定位！");
				messageText.setTextColor(Color.RED);
				uploadButton.setEnabled(true);
				uploadButton.setText("暂存");
				break;
			// Sent by dialog() when the network test fails. The record was already saved, and the
			// "重上传" label makes the next click skip saving again.
			case 5:
				dingweibtn.setEnabled(true);
				dingweibtn.setText("返回");
				textView.setText("位置:"+poi+"\n   ");
				messageText.setText("没有网络，请检查网络!!!");
				uploadButton.setEnabled(true);
				uploadButton.setText("重上传");
				break;
			case 6:
				dingweibtn.setEnabled(true);
				dingweibtn.setText("返回");
				textView.setText("位置:"+poi+"\n   ");
				messageText.setText("上传失败，请检查网络!!!");
				uploadButton.setEnabled(true);
				uploadButton.setText("重上传");
				break;
			// Upload accepted and the record updated; the "返回" label makes the next click just
			// close the screen.
			case 7:
				textView.setText("位置:"+poi+"\n     ");
				messageText.setText("上传成功");
				uploadButton.setEnabled(true);
				uploadButton.setText("返回");
				break;
			// The server reported the session as not logged in. A broadcast asks the login
			// receiver to sign in again, and the record keeps upload_flag 0. The record is already
			// saved, so the retry goes out as "重上传".
			case 8:
				messageText.setText("");
				uploadButton.setEnabled(true);
				uploadButton.setText("重上传");
				Toast.makeText(WaiQinPZUploadPhotoActivity.this, "上传失败,您的登录过时,正在进行重新登录", Toast.LENGTH_LONG).show();
				Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
				sendBroadcast(intent);
				break;
			}
		}
	};

	/**
	 * Order matters: PHOTO_DIR must be set before imageview() builds the photo path, and getById()
	 * must find the views before imageview() and listenerButton() use them. If the package lookup
	 * fails, vercode stays 0 and is sent as the version.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waiqinpzuploadphoto);
		app = (MapApplication) this.getApplication();
		sp = getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
		// A missing "ccn" value becomes the text "null" in the folder path through string
		// concatenation.
		String ccn = sp.getString("ccn", null);
		// 得到图片所在的文件夹
		PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "elrolix" + File.separator + ccn
				+ File.separator + "kuaipai_yt" + File.separator);
		try {
			vercode = this.getPackageManager().getPackageInfo(
					"cn.elrolix.baidu", 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		getById();
		imageview();
		listenerButton();
	}

	public void listenerButton() {
		// Confirms the name and swaps the editor for the location views; upload stays disabled
		// until a location result or handler message enables it again.
		savebtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setVisibility(View.GONE);
				savebtn.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				comnameText.setVisibility(View.VISIBLE);
				dingweibtn.setVisibility(View.VISIBLE);
				uploadButton.setVisibility(View.VISIBLE);
				uploadButton.setEnabled(false);
				comName = getPhotoFileName();
				// Typed text wins over the time-based default name.
				editText.setHint(comName);
				String s = editText.getText().toString().trim();
				if (!s.equals("")) {
					comName = s;
				}
				comnameText.setText(comName);
			}
		});

		// Both buttons are disabled first, so a second tap cannot start another action. "上传" and
		// "重上传" go to dialog(), which saves only when this is not a retry.
		uploadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uploadButton.setEnabled(false);
				dingweibtn.setEnabled(false);
				if (uploadButton.getText().equals("暂存")) {
					saveDate();
					finish();
					Toast.makeText(getApplicationContext(), "相片已保存，未上传", 3000)
							.show();
				} else if (uploadButton.getText().equals("返回")) {
					System.gc();
					finish();
				} else {
					messageText.setVisibility(View.VISIBLE);
					textView.setText("位置:"+poi+"\n     "); 
					messageText.setText("正在上传...");
					messageText.setTextColor(Color.RED);
					dialog();
				}
			}
		});

		// "暂存" and "返回" only close the screen; any other label starts a new location request.
		dingweibtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dingweibtn.getText().equals("暂存")) {
					// 关闭数据库，finish
					txDb.close();
					WaiQinPZUploadPhotoActivity.this.finish();
				} else if (dingweibtn.getText().equals("返回")) {
					WaiQinPZUploadPhotoActivity.this.finish();
				} else {
					messageText.setVisibility(View.GONE);
					// A relocation clears the previous fix, so an old address or position cannot
					// be saved with the new attempt.
					if (dingweibtn.getText().equals("重定位")) {
						isFirst = true;
						poi = null;
						time = null;
						latitude_bz = 0.0;
						longitude_bz = 0;
					}
					textView.setText("正在定位中...");
					textView.setTextColor(Color.YELLOW);
					dingweibtn.setEnabled(false);
					uploadButton.setEnabled(false);
					// 点击重定位按钮百度地图开始工作
					inintdwinfo();
				}
			}
		});
	}

	/**
	 * A new GeoCoder is made on each call, while the location client is the one shared by the
	 * application. Unregistering before registering keeps repeated relocation from leaving the
	 * listener registered more than once.
	 */
	private void inintdwinfo() {
		// 初始化 地点检索
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// 百度地图 初始化，注册 回调函数
		mLocClient = ((MapApplication) getApplication()).mLocationClient;
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.registerLocationListener(myListener);
		// 开启百度地图
		mLocClient.start();
		// 开始百度地图定位
		mLocClient.requestLocation();
	}

	/**
	 * Also reached from the back-key dialog, where the name may never have been confirmed, so a
	 * default name is made here. txDb is closed at the end, so callers finish the screen right
	 * after.
	 */
	public void saveDate() {
		if (comName == null) {
			// 得到时间
			comName = getPhotoFileName();
			editText.setHint(comName);
			String s = editText.getText().toString().trim();
			if (!s.equals("")) {
				comName = s;
			}
		}
		getPictrue(); // 得到上传图片
		writeQuick();
		txDb.save(tx);
		txDb.close();
	}

	/**
	 * parseInt throws if the "photo" extra is missing or not numeric. createTime is taken once,
	 * when the screen opens, and serves both as the default name and as upload_date. A missing
	 * file gives a fileSize of "0".
	 */
	public void imageview() {
		intent = getIntent();
		state = Integer.parseInt(intent.getStringExtra("photo"));
		fileName = sp.getString("picName", "");
		mCurrentPhotoFile = PHOTO_DIR.getAbsolutePath() + "/" + fileName;
		fileSize = String.valueOf(new File(mCurrentPhotoFile).length());
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		createTime = simpleDateFormat.format(new Date());
		if (state == 0) {
			viewBitmap();
		}
	}

	/**
	 * Two-pass decode: the first pass reads only the bounds, so the sample size can be chosen
	 * before pixels are loaded. 384000 equals 480 * 800, the same value getUploadPhoto passes.
	 */
	public void viewBitmap() {
		if (myBitmap != null && !myBitmap.isRecycled()) {
			myBitmap.recycle();
			System.gc();
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		myBitmap = BitmapFactory.decodeFile(mCurrentPhotoFile, options);
		options.inSampleSize = ImageUtil.computeSampleSize(options, -1,
				 384000);
		options.inJustDecodeBounds = false;
		myBitmap = BitmapFactory.decodeFile(mCurrentPhotoFile, options);

		// A photo that cannot be decoded closes the screen. A landscape image is turned 90 degrees
		// before it is shown.
		if (myBitmap != null) {
			if (myBitmap.getHeight() < myBitmap.getWidth()) {
				// 照片调入时横着的情况(倾斜90°)
				myBitmap = hengPing(myBitmap);
			}
			imageView.setImageBitmap(myBitmap);
			myBitmap = null;
			if (myBitmap != null && !myBitmap.isRecycled()) {
				myBitmap.recycle();
				System.gc();
			}
		} else {
			finish();
		}
		if (myBitmap != null && !myBitmap.isRecycled()) {
			myBitmap.recycle();
			System.gc();
		}
		myBitmap = null;
	}

	/**
	 * Uses its own database helper, because dialog() closes txDb right after starting this thread.
	 * The lookup uses type 7, the type writeQuick stores; if several rows match, the last one
	 * fills txRecord. With a null cursor the data part stays empty.
	 */
	public void thread() {
		txdb1 = new TX_TimekeeperDB(getApplicationContext());
		new Thread() {
			public void run() {
				super.run();
				String json = "";
				Cursor c = txdb1.selectkp(fileName + "_" + comName, 7);
				if (c != null) {
					TX_Timekeeper txRecord = new TX_Timekeeper();
					while (c.moveToNext()) {
						txRecord.setId(c.getInt(c.getColumnIndex("id")));
						txRecord.setOwner(c.getString(c.getColumnIndex("owner")));
						txRecord.setPoi(c.getString(c.getColumnIndex("poi")));
						txRecord.setSign_date(c.getString(c.getColumnIndex("sign_date")));
						txRecord.setType(c.getInt(c.getColumnIndex("type")));
						txRecord.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
						txRecord.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
						txRecord.setPreset_date(c.getString(c.getColumnIndex("preset_date")));
						txRecord.setUpload_date(c.getString(c.getColumnIndex("upload_date")));
						txRecord.setUpload_flag(c.getInt(c.getColumnIndex("upload_flag")));
						// The stored name is fileName + "_" + comName, and the text after the
						// first underscore is kept; for "p1.jpg_Shop" this gives "Shop". An
						// underscore inside fileName would move that cut.
						txRecord.setName(c.getString(c.getColumnIndex("name")).substring(c.getString(c.getColumnIndex("name")).indexOf("_") + 1));
					}
					c.close();
					json = "{\"dtname\":\"tx_timekeeper\",\"row\":" + "{"
							+ "\"owner\":" + "\"" + txRecord.getOwner() + "\","
							+ "\"poi\":" + "\"" + txRecord.getPoi() + "\","
							+ "\"sign_date\":" + "\"" + txRecord.getSign_date()+ "\","
							+ "\"sign_type\":" + "\"" + txRecord.getType()+ "\","
							+ "\"latitude\":" + "\"" + txRecord.getLatitude()+ "\","
							+ "\"longitude\":" + "\"" + txRecord.getLongitude()+ "\","
							+ "\"preset_date\":" + "\"" + txRecord.getPreset_date() + "\","
							+ "\"upload_date\":" + "\"" + txRecord.getUpload_date()+ "\","
							+ "\"file_name\":" + "\"" + txRecord.getName()+ "\","
							+ "\"upload_flag\":" + "\"" + txRecord.getUpload_flag() + "\""
							+ "}}";
					txRecord.setLatitude(4.29);
					txRecord.setLongitude(4.29);
				}
				SharedPreferences sp1 = getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
				String sid = sp1.getString("sid", null);
				String ssn = sp1.getString("ssn", null);
				String ccn = sp1.getString("ccn", null);
				// A preference missing here is sent as the text "null".
				String str = "cmd=tx_sign&sid=" + sid + "&ssn=" + ssn + "&ccn="+ ccn + "&data=" + json + "&version=" + vercode;
				// getUploadPhoto names this file after the last path segment of mCurrentPhotoFile,
				// which is fileName, so both build the same path.
				File filephoto = new File(PHOTO64_64DIR + "480_" + fileName);
				String servString = sp1.getString("server_domain", null);
				String result = HttpUtil.httpPostBase64(servString,filephoto.getAbsolutePath(), str, handler);
				try {
					JSONObject resultJson = new JSONObject(result);
					// A one-key reply with this err text means the session expired. A three-key
					// reply counts as success, and its sign_date and did are written to the
					// record. Any other reply is a failure.
					if (resultJson.length() == 1&& resultJson.getString("err").equals("NO LOGIN未登录")) {
						handler.sendEmptyMessage(8);
					} else if (resultJson.length() == 3 || resultJson == null) {
						txdb1.updateflag(resultJson.getString("sign_date"),resultJson.getString("did"), fileName + "_" + comName);
						handler.sendEmptyMessage(7);
					} else {
						handler.sendEmptyMessage(6);
					}
				} catch (JSONException e) {
					// A reply that does not parse counts as a failed upload.
					e.printStackTrace();
					handler.sendEmptyMessage(6);
				}
				txdb1.close();
			};
		}.start();
	}

	/**
	 * Recycles any stale preview bitmap before two more full-size decodes.
	 */
	public void getPictrue() {
		if (myBitmap != null && !myBitmap.isRecycled()) {
			myBitmap.recycle();
			System.gc();
		}
		getYSpictrue(); // 得到缩放图
		getUploadPhoto(); // 得到上传图(短边480)
	}

	/**
	 * The decode is sampled toward 96 * 96, then the short side is scaled to 64 keeping the aspect
	 * ratio. If the long side is at least 74, a 64 by 64 square is cut starting 10 pixels in along
	 * it. For 4000 x 3000: 4000 / 3000 * 64 = 85.33, cast to 85, giving 85 x 64, and since 85 >=
	 * 74 the crop covers x 10 to 73. A write error is not reported and leaves no thumbnail.
	 */
	public void getYSpictrue() {// 该方法压缩图片大小至64*64的尺寸
		// 由于不进行图片的旋转，也就不会出现显示图片时的90°角的偏转
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoFile, options);
		options.inSampleSize = ImageUtil.computeSampleSize(options, -1,
				96 * 96);
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(mCurrentPhotoFile, options);
		// 对图片进行缩放，保持宽高比，从偏移10像素处提取64*64像素
		if (b.getWidth() > b.getHeight()) {
			b = Bitmap.createScaledBitmap(b, (int) ((float) b.getWidth()
					/ b.getHeight() * 64f), 64, false);
			if (b.getWidth() >= 64 + 10) {
				b = Bitmap.createBitmap(b, 10, 0, 64, 64);
			}
		} else {
			b = Bitmap.createScaledBitmap(b, 64, (int) ((float) b.getHeight()
					/ b.getWidth() * 64f), false);
			if (b.getHeight() >= 64 + 10) {
				b = Bitmap.createBitmap(b, 0, 10, 64, 64);
			}
		}
		File savePhoto = new File(PHOTO64_64DIR);
		try {
			if (!savePhoto.exists()) {
				savePhoto.mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(
					new File(PHOTO64_64DIR + fileName));
			if (b.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
		}
		if (b != null && !b.isRecycled()) {// 释放该Bitmap所占的内存
			b.recycle();
			System.gc();
		}
	}

	/**
	 * The short side is scaled to exactly 480, so small photos are enlarged as well. For 4000 x
	 * 3000 the width is 4000 / 3000 * 480 = 640, giving 640 x 480; for 300 x 200 it is 720 x 480.
	 * The file is stored as JPEG at quality 75 with the prefix "480_".
	 */
	public void getUploadPhoto() {// 该方法将图片缩放至短边480的尺寸，用于上传图
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(mCurrentPhotoFile, options);
		options.inSampleSize = ImageUtil.computeSampleSize(options, -1,
				480 * 800);
		options.inJustDecodeBounds = false;
		Bitmap b = BitmapFactory.decodeFile(mCurrentPhotoFile, options);
		if (b.getWidth() > b.getHeight()) {
			b = Bitmap.createScaledBitmap(b, (int) ((float) b.getWidth()
					/ b.getHeight() * 480f), 480, false);
		} else {
			b = Bitmap.createScaledBitmap(b, 480, (int) ((float) b.getHeight()
					/ b.getWidth() * 480f), false);
		}
		try {
			File f = new File(PHOTO64_64DIR + "480_"+ mCurrentPhotoFile.substring(mCurrentPhotoFile.lastIndexOf("/")+ 1));
			FileOutputStream fos = new FileOutputStream(f);
			if (b.compress(Bitmap.CompressFormat.JPEG, 75, fos)) {
				fos.flush();
				fos.close();
			}
		} catch (Exception e) {
		}
		if (b != null && !b.isRecycled()) {// 释放该Bitmap所占的内存
			b.recycle();
		}
	}

	/**
	 * Saves images and record unless the label is "重上传", since a failed earlier attempt already
	 * stored them. txDb is closed only when the thread starts; otherwise onDestroy closes it.
	 */
	public void dialog() {
		if (!uploadButton.getText().equals("重上传")) {
			getPictrue(); // 得到上传图片
			writeQuick();
			txDb.save(tx);
		}
		// 判断网络是否可用
		if (WifiUtil.HttpTest(this).equals("ok")) {
			uploadButton.setEnabled(false);// 点击上传按钮后，其它按钮不可点击
			dingweibtn.setEnabled(false);
			thread();
			txDb.close();
		} else {
			handler.sendEmptyMessage(5);
		}
	}

	/**
	 * Rotates the whole bitmap 90 degrees with filtering, which swaps width and height, so a
	 * landscape photo is shown in portrait.
	 */
	private Bitmap hengPing(Bitmap bitmap) {
		mMatrix.reset();
		mMatrix.setRotate(90);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mMatrix, true);
		return bitmap;
	}

	/**
	 * Cuts "yyyy-MM-dd HH:mm:ss" into month (5-7), day (8-10), hour (11-13), minute (14-16) and
	 * seconds (17 to the end), each followed by its unit character.
	 */
	private String getPhotoFileName() { // 获得时间命名的文件名称
		StringBuffer sb = new StringBuffer();
		sb.append(createTime.subSequence(5, 7));
		sb.append("月");
		sb.append(createTime.substring(8, 10));
		sb.append("日");
		sb.append(createTime.substring(11, 13));
		sb.append("时");
		sb.append(createTime.substring(14, 16));
		sb.append("分");
		sb.append(createTime.substring(17, createTime.length()));
		sb.append("秒");
		return sb.toString();
	}

	/**
	 * Type 7 is what the upload thread searches for. sign_date stays empty until a successful
	 * reply fills it, and preset_date holds the location fix time.
	 */
	public void writeQuick() {
		tx.setOwner(part);
		tx.setPoi(poi);
		tx.setSign_date("");
		tx.setType(7);
		tx.setLatitude(latitude_bz);
		tx.setLongitude(longitude_bz);
		tx.setPreset_date(time);
		tx.setUpload_date(createTime);
		tx.setName(fileName + "_" + comName);
		tx.setUpload_flag(0); // 0为未上传
	}

	/**
	 * Only the name editor and save button start visible; the location and upload views appear
	 * after savebtn is pressed.
	 */
	public void getById() {
		editText = (EditText) findViewById(R.id.wqpz_khm);
		imageView = (ImageView) findViewById(R.id.kuaipaiuploadphoto_imageview);
		uploadButton = (Button) findViewById(R.id.wqpz_scbtn);
		dingweibtn = (Button) findViewById(R.id.wqpz_dwbtton);
		uploadButton.setVisibility(View.GONE);
		dingweibtn.setVisibility(View.GONE);
		imageUtil = ImageUtil.getImageUtil();
		textView = (TextView) findViewById(R.id.wqpz_weizhi);
		comnameText = (TextView) findViewById(R.id.wqpz_comname);
		messageText = (TextView) findViewById(R.id.wqpz_message);
		messageText.setVisibility(View.GONE);
		textView.setVisibility(View.GONE);
		comnameText.setVisibility(View.GONE);
		savebtn = (Button) findViewById(R.id.wqpz_savebtn);
		txDb = new TX_TimekeeperDB(getApplicationContext());
		sp = getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
		part = sp.getString("part", null);//根据key：part获取用户的所在部门
		mMatrix = new Matrix();
	}

	/**
	 * The save prompt appears when the label is "暂存", when an address is ready and no upload is
	 * running, or while a location request is pending. After a successful upload the label is
	 * "返回", so the screen just closes.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (uploadButton.getText().equals("暂存")
					|| (uploadButton.getText().equals("上传") && dingweibtn
							.isEnabled())
					|| (!dingweibtn.isEnabled()
							&& textView.getText().equals("正在定位中..."))) {
				if (comName == null) {
					// 得到时间
					comName = getPhotoFileName();
					String s = editText.getText().toString().trim();
					if (!s.equals("")) {
						comName = s;
					}
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("确认保存:\n" + comName + "?");
				builder.setTitle("保存");
				builder.setPositiveButton("是",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								saveDate();
								dialog.dismiss();
								System.gc();
								WaiQinPZUploadPhotoActivity.this.finish();
							}
						});

				builder.setNegativeButton("否",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								System.gc();
								WaiQinPZUploadPhotoActivity.this.finish();
							}
						});
				builder.create().show();
				// The dialog finishes the screen; the base class must not finish it first.
				return true;
			} else {
				System.gc();
				finish();
			}
		}

		// The base class also handles BACK when there is nothing to save.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * txDb may already be closed by saveDate or dialog(), and this closes it again. The location
	 * client and geocoder exist only if a location request was started.
	 */
	@Override
	protected void onDestroy() {
		txDb.close();
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
		if (mSearch != null) {
			mSearch.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
	}

	/**
	 * poi is updated on every result, but after the first one later results change only the stored
	 * address, not the screen. A null address leaves upload limited to "暂存".
	 */
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		poi = result.getAddress();
		if (isFirst) {
			String add = "位置:" + poi;
			textView.setText(add);
			dingweibtn.setEnabled(true);
			dingweibtn.setText("重定位");
			uploadButton.setEnabled(true);
			if (poi == null) {
				uploadButton.setText("暂存");
			} else {
				uploadButton.setText("上传");
			}
			isFirst = false;
		}
	}

	/**
	 * Stores the position and fix time, then asks the geocoder for an address; mSearch is created
	 * in inintdwinfo before this listener is registered.
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			latitude_bz = location.getLatitude();
			longitude_bz = location.getLongitude();
			time = location.getTime();
			LatLng ptCenter = new LatLng(location.getLatitude(),
					location.getLongitude());
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(ptCenter));
		}
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
