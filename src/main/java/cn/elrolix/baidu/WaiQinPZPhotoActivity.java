/*
 * Shows one captured field photo with its company name, address and shooting time, gets a location
 * fix on request and uploads the sign-in record with the photo. onCreate fills the screen through
 * getById, decodes a scaled-down image and wires both buttons. The locate button starts the
 * application's shared location client; each fix is stored and reverse-geocoded, and
 * onGetReverseGeoCodeResult shows the address. Upload writes the fix to the local table, then a
 * worker thread reads the row back and posts it with the photo, and handler codes set the button
 * captions, which the click handlers branch on.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

import org.json.JSONException;
import org.json.JSONObject;

public class WaiQinPZPhotoActivity extends Activity implements
		OnGetGeoCoderResultListener {

	private int vercode;
	private String comName;
	private String file;
	/**
	 * Stays 0.0 until a fix arrives; dialog treats 0.0 as no fix and then skips writing the
	 * position.
	 */
	private double longitude_bz;
	private double latitude_bz;
	private float accuracy;
	private String time;
	private ImageView imageView;
	/**
	 * These static views are shared by all instances and reassigned by getById each time one is
	 * created.
	 */
	static TextView textView;
	private String poi;
	private Button dingweibtn;
	private Button uploadbtn;
	private Bitmap bitmap;
	private TX_TimekeeperDB txDb;
	private ImageUtil imageUtil;
	private String dingweitime;
	static TextView paishetimeText;
	static TextView dingweitimeTexe;
	private String poitime;
	/**
	 * Full path of the original photo shown on screen, while file holds the bare name used in the
	 * database key and for the 480_ upload copy.
	 */
	private String fileName;
	private Matrix mMatrix;
	private String PHOTO64_64DIR = FileManager.kpPath;
	static TextView poiText;
	static TextView photomessageText;
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	GeoCoder mSearch = null;
	MapApplication app = null;
	/**
	 * Lets only the first reverse-geocode result after a (re)locate update the screen; the locate
	 * button sets it back to true.
	 */
	boolean isFirst = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waiqinpzphoto);
		app = (MapApplication) this.getApplication();
		// 地址解析
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		try {
			// If the lookup fails, vercode stays 0 and 0 is sent as the version.
			vercode = this.getPackageManager().getPackageInfo(
					"cn.elrolix.baidu", 0).versionCode;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		// Must run before decoding, because it builds fileName.
		getById();

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass with inJustDecodeBounds reads only the dimensions; computeSampleSize gets
		// them with 800*480 (384000), and the second decode is the one kept.
		opts.inJustDecodeBounds = true;
		bitmap = BitmapFactory.decodeFile(fileName, opts);
		opts.inSampleSize = ImageUtil
				.computeSampleSize(opts, -1, 800 * 480);
		opts.inJustDecodeBounds = false;
		bitmap = BitmapFactory.decodeFile(fileName, opts);

		// Landscape images are turned 90 degrees, so a 640x480 picture becomes 480x640.
		if (bitmap.getHeight() < bitmap.getWidth()) {
			bitmap = hengPing(bitmap);
		}

		imageView.setImageBitmap(bitmap);
		// Only this field is cleared; the ImageView still holds the bitmap.
		bitmap = null;
		listener();
	}

	public void listener() {

		dingweibtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// After "重定位" the code falls through to the else branch below, so it both rearms
				// isFirst and starts a new fix, blocking upload until a new address arrives.
				if (dingweibtn.getText().equals("重定位")) {
					isFirst = true;
					paishetimeText.setText("拍摄:" + poitime);
					photomessageText.setVisibility(View.GONE);
					uploadbtn.setEnabled(false);
				}
				if (dingweibtn.getText().equals("返回")) {
					WaiQinPZPhotoActivity.this.finish();
				} else {
					poiText.setText("正在定位中...");
					poiText.setTextColor(Color.YELLOW);
					// Re-enabled by the reverse-geocode callback or a handler code.
					dingweibtn.setEnabled(false);
					inintdwinfo();
				}

			}

		});

		uploadbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Both buttons are disabled before anything else, so a second tap cannot start a
				// second upload until a handler message re-enables them.
				uploadbtn.setEnabled(false);
				dingweibtn.setEnabled(false);
				if (uploadbtn.getText().equals("返回")) {
					WaiQinPZPhotoActivity.this.finish();
				} else {
					paishetimeText.setText("拍摄:" + poitime + "\n      ");
					photomessageText.setVisibility(View.VISIBLE);
					photomessageText.setText("正在上传");
					dialog();
				}
			}
		});

	}

	public void dialog() {
		// Only the first attempt, captioned "上传", writes the fix; "重上传" retries go straight to the
		// network check.
		if (uploadbtn.getText().equals("上传")) {
			if (longitude_bz != 0.0) {
				txDb.updatePoi(poi, longitude_bz + "", latitude_bz + "",
						dingweitime, file + "_" + comName);
				txDb.close();
			}
		}
		// Any result other than "ok" ends in code 5 without a request.
		if (WifiUtil.HttpTest(WaiQinPZPhotoActivity.this).equals("ok")) {

			thread();
		} else
			handler.sendEmptyMessage(5);
	}

	public void thread() {
		new Thread() {
			@Override
			public void run() {
				super.run();
				String json = "";
				// A separate helper for this thread, since txDb may already be closed by dialog.
				TX_TimekeeperDB txdb1 = new TX_TimekeeperDB(
						getApplicationContext());
				// Same file_comName key that updatePoi used.
				Cursor cursor = txdb1.selectkp(file + "_" + comName, 7);
				if (cursor != null) {
					TX_Timekeeper tx1 = new TX_Timekeeper();
					// One bean is reused, so if several rows match, the last row's values are
					// sent.
					while (cursor.moveToNext()) {

						tx1.setId(cursor.getInt(cursor.getColumnIndex("id")));
						tx1.setOwner(cursor.getString(cursor
								.getColumnIndex("owner")));
						tx1.setPoi(cursor.getString(cursor
								.getColumnIndex("poi")));
						tx1.setSign_date(cursor.getString(cursor
								.getColumnIndex("sign_date")));
						tx1.setType(cursor.getInt(cursor.getColumnIndex("type")));
						tx1.setLatitude(cursor.getDouble(cursor
								.getColumnIndex("latitude")));
						tx1.setLongitude(cursor.getDouble(cursor
								.getColumnIndex("longitude")));
						tx1.setPreset_date(cursor.getString(cursor
								.getColumnIndex("preset_date")));
						tx1.setUpload_date(cursor.getString(cursor
								.getColumnIndex("upload_date")));
						tx1.setUpload_flag(cursor.getInt(cursor
								.getColumnIndex("upload_flag")));
						// Drops everything up to the first underscore: "12_a.jpg" becomes "a.jpg";
						// with no underscore indexOf gives -1, +1 is 0, and the whole name is
						// kept.
						tx1.setName(cursor.getString(cursor.getColumnIndex(
								"name")).substring(
										cursor.getString(
												cursor.getColumnIndex("name"))
												.indexOf("_") + 1));
					}
					cursor.close();
					// Every value, numbers included, is written as a quoted string; when the
					// cursor is null, json is sent as an empty data parameter.
					json = "{\"dtname\":\"tx_timekeeper\",\"row\":{"
							+"\"owner\":\""+ tx1.getOwner()+"\","
							+"\"poi\":\""+ tx1.getPoi()+"\","
							+"\"sign_date\":\""+ tx1.getSign_date()+"\","
							+"\"sign_type\":\""+ tx1.getType()+"\","
							+"\"latitude\":\""+ tx1.getLatitude()+"\","
							+"\"longitude\":\""+ tx1.getLongitude()+"\","
							+"\"preset_date\":\""+ tx1.getPreset_date()+"\","
							+"\"upload_date\":\""+ tx1.getUpload_date()+"\","
							+"\"file_name\":\""+ tx1.getName()+"\","
							+"\"upload_flag\":\""+ tx1.getUpload_flag()+"\"}}";

				}

				// Session values saved at login; a missing key is concatenated as the text "null".
				SharedPreferences sp1 = getSharedPreferences("UserInfo", 0);
				String sid = sp1.getString("sid", null);
				String ssn = sp1.getString("ssn", null);
				String ccn = sp1.getString("ccn", null);

				String str = "cmd=tx_sign&sid=" + sid + "&ssn=" + ssn
						+ "&ccn=" + ccn + "&data=" + json + "&version="
						+ vercode;
				// The upload sends the 480_ copy in the kpPath directory, not the _yt original
				// shown on screen.
				File filephoto = new File(PHOTO64_64DIR + "480_" + file);

				String result = HttpUtil.httpPostBase64(sp1.getString(
						"server_domain", null), filephoto.getAbsolutePath(),
						str, handler);
				try {
					JSONObject o = new JSONObject(result);
					// A single key is expected to be err with the login message (code 8); exactly
					// three keys mean success, and sign_date and did are stored through updateflag
					// (code 7); anything else gives 6. If a single key is not err, getString
					// throws and the catch also sends 6.
					if (o.length() == 1
							&& o.getString("err").equals("NO LOGIN未登录")) {
						handler.sendEmptyMessage(8);
					} else if (o.length() == 3) {
						o.getString("did");
						txdb1.updateflag(
								o.getString("sign_date"), o.getString("did"),
								file + "_" + comName);
						handler.sendEmptyMessage(7);
					} else {
						handler.sendEmptyMessage(6);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(6);
				}
				// Reached after both the parsed and the JSONException paths.
				txdb1.close();

			}
		}.start();
	}

	// 启动定位
	private void inintdwinfo() {
		mLocClient = ((MapApplication) this.getApplication()).mLocationClient;
		// Unregistering first keeps repeated relocates from attaching the listener twice and
		// getting duplicate callbacks.
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.registerLocationListener(myListener);
		mLocClient.start();
		// The fix arrives in MyLocationListenner.onReceiveLocation.
		mLocClient.requestLocation();
	}

	private Bitmap hengPing(Bitmap bitmap) {
		mMatrix.reset();
		mMatrix.setRotate(90);
		// Returns a new bitmap with width and height swapped; the passed one is not changed.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), mMatrix, true);
		return bitmap;
	}

	public void getById() {
		imageView = (ImageView) findViewById(R.id.kuaipaiphoto_imageview);
		textView = (TextView) findViewById(R.id.wqpz_photoweizhi);
		dingweibtn = (Button) findViewById(R.id.wqpz_photodwbtn);
		uploadbtn = (Button) findViewById(R.id.wqpz_photoscbtn);
		paishetimeText = (TextView) findViewById(R.id.wqpz_paishetime);
		dingweitimeTexe = (TextView) findViewById(R.id.wqpz_dingweitime);
		poiText = (TextView) findViewById(R.id.wqpz_photopoi);
		photomessageText = (TextView) findViewById(R.id.wqpz_photomessage);
		photomessageText.setVisibility(View.GONE);
		Intent intent = this.getIntent();
		txDb = new TX_TimekeeperDB(getApplicationContext());
		// The intent must carry extras; upload_flag in particular must be present, or equals below
		// throws.
		comName = intent.getExtras().getString("comname");
		poi = intent.getExtras().getString("poi");
		time = intent.getExtras().getString("uploadtime");
		poitime = intent.getExtras().getString("time");
		imageUtil = ImageUtil.getImageUtil();
		mMatrix = new Matrix();
		file = intent.getExtras().getString("filename");
		// If kpPath were "/a/kp/", the last slash is the final character, the prefix is "/a/kp"
		// and the result is "/a/kp_yt/<filename>".
		fileName = PHOTO64_64DIR.substring(0,
				PHOTO64_64DIR.lastIndexOf("/"))
				+ "_yt"
				+ File.separator
				+ intent.getExtras().getString("filename");
		// "upload" marks a record already sent: a read-only view with both buttons hidden.
		// Otherwise a saved poi disables locating, and a missing poi disables upload until a fix
		// arrives.
		if (intent.getExtras().getString("upload_flag").equals("upload")) {
			dingweibtn.setVisibility(View.GONE);
			uploadbtn.setVisibility(View.GONE);
			textView.setText(comName);
			poiText.setText("位置:" + poi);
			paishetimeText.setText("拍摄:" + poitime);
		} else {
			dingweitimeTexe.setVisibility(View.GONE);
			textView.setText(comName);
			paishetimeText.setText("拍摄:" + poitime);
			if (poi == null) {
				poiText.setText("位置:");
				uploadbtn.setEnabled(false);
			} else {
				poiText.setText("位置:" + poi);
				dingweibtn.setEnabled(false);
			}

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			System.gc();
			// Closes the helper and finishes; super still runs afterwards.
			txDb.close();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// mLocClient is set only once locate was pressed; only this listener is removed before
		// stopping the shared client.
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
		mSearch.destroy();
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		Log.i("##debug", result.getAddress() + "##");
		// poi is overwritten by every result, even when isFirst is false; only the screen update
		// is gated.
		poi = result.getAddress();
		if (isFirst) {
			poiText.setText("位置:" + poi);
			dingweibtn.setEnabled(true);
			dingweibtn.setText("重定位");
			uploadbtn.setEnabled(true);
			// With no address, upload becomes "返回", so pressing it closes the screen.
			if (poi == null)
				uploadbtn.setText("返回");
			else
				uploadbtn.setText("上传");
			isFirst = false;
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// In this activity, code 5 comes from dialog, and 6, 7 and 8 come from the upload
			// thread.
			switch (msg.what) {
			case 0:
				poiText.setText("位置:" + poi);
				dingweibtn.setEnabled(true);
				dingweibtn.setText("重定位");
				uploadbtn.setEnabled(true);
				if (poi == null)
					uploadbtn.setText("返回");
				else
					uploadbtn.setText("上传");
				break;
			case 8:// 重新登陆
				uploadbtn.setEnabled(true);
				// "重上传" skips updatePoi, since the first attempt closed txDb.
				uploadbtn.setText("重上传");
				photomessageText.setText("");
				Toast.makeText(WaiQinPZPhotoActivity.this,
						"上传失败,您的登录过时,正在进行重新登录", Toast.LENGTH_LONG).show();
				// Sends a broadcast with this action so a new login can take place while this
				// screen stays open.
				Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
				sendBroadcast(intent);
				break;
			// Cases 3 and 4 set the same state; upload becomes "返回", so its next press closes the
			// screen.
			case 3:// 网络异常
				photomessageText.setVisibility(View.VISIBLE);
				poiText.setText("位置");
				paishetimeText.setText("拍摄:" + poitime + "\n      ");
				photomessageText.setText("网络异常，请检查网络。");
				dingweibtn.setEnabled(true);
				dingweibtn.setText("重定位");
				uploadbtn.setEnabled(true);
				uploadbtn.setText("返回");
				break;
			case 4:
				dingweibtn.setEnabled(true);
				dingweibtn.setText("重定位");
				photomessageText.setVisibility(View.VISIBLE);
				poiText.setText("位置");
				paishetimeText.setText("拍摄:" + poitime + "\n      ");
				photomessageText.setText("网络异常，请检查网络。");

				uploadbtn.setEnabled(true);
				uploadbtn.setText("返回");
				break;
			// Sent when the network test fails; locate turns into "返回" and upload into "重上传", so a
			// retry skips updatePoi.
			case 5:
				dingweibtn.setEnabled(true);
				dingweibtn.setText("返回");
				paishetimeText.setText("拍摄:" + poitime + "\n      ");
				photomessageText.setText("网络异常。请检查网络。");
				uploadbtn.setEnabled(true);
				uploadbtn.setText("重上传");
				break;
			case 6:// 上传失败
				dingweibtn.setEnabled(true);
				dingweibtn.setText("返回");
				paishetimeText.setText("拍摄:" + poitime + "\n      ");
				photomessageText.setText("上传失败。请检查网络。");
				uploadbtn.setEnabled(true);
				uploadbtn.setText("重上传");
				break;
			// The locate button stays disabled from the upload click, leaving "返回" as the only
			// action.
			case 7:// 上传成功
				uploadbtn.setEnabled(true);
				uploadbtn.setText("返回");
				paishetimeText.setText("拍摄:" + poitime + "\n      ");
				photomessageText.setText("上传成功");

				break;
			default:
				break;
			}
		}
	};

	/***
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {

			if (location != null) {
				// Stored first so that dialog can write them later; accuracy is kept but not sent.
				latitude_bz = location.getLatitude();
				longitude_bz = location.getLongitude();
				accuracy = location.getRadius();
				dingweitime = location.getTime();
				LatLng ptCenter = new LatLng(location.getLatitude(),
						location.getLongitude());
				// Asynchronous; the result goes to onGetReverseGeoCodeResult because onCreate
				// registered this activity on mSearch.
				mSearch.reverseGeoCode(new ReverseGeoCodeOption()
						.location(ptCenter));
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}
}
