/*
 * Runs a photo screen with three buttons: one launches the camera, and the other two open the
 * photo list activity with "type" set to "upload" or "noupload". onCreate must call findViewById
 * before buttonListener, because findViewById fills the button fields and PHOTO_DIR that the click
 * handlers use. The capture handler names each photo from the current millisecond time and saves
 * the name in the "UserInfo" preferences. It also keeps the target Uri in a static field so
 * onActivityResult can pass it on to the upload activity.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import cn.elrolix.util.FileManager;

import java.io.File;
import java.util.Date;

public class WaiQinPZActivity extends Activity {
	private Button lishibtn;
	private Button pzscbtn;
	private Button wscbtn;
	private File mCurrentPhotoFile;
	private ListView kuaiPaiListView;
	private String ccn;
	public static String picName;
	/**
	 * Static so the Uri set in the capture click is still readable when the camera result comes
	 * back.
	 */
	private static Uri photoUri;
	public static File PHOTO_DIR;
	private static SharedPreferences sp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waiqinpz);
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		findViewById();
		buttonListener();
	}

	public void buttonListener() {
		pzscbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The camera app writes into this folder, so the nested path is created before
				// each capture.
				if (!PHOTO_DIR.exists()) {
					PHOTO_DIR.mkdirs();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A clock reading of 1234 ms gives "1234.jpg".
				picName = String.valueOf(new Date().getTime()) + ".jpg";
				// commit() writes the name synchronously before the camera starts.
				sp.edit().putString("picName", picName).commit();
				intent.putExtra("picName", picName);
				// The Uri is stored as it is passed, so the result handler can reuse it.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri = Uri.fromFile(new File(
						PHOTO_DIR.getAbsolutePath(), picName)));
				startActivityForResult(intent, 0);
			}
		});
		lishibtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WaiQinPZActivity.this,
						WaiQinPZListPhotoActivity.class);
				intent.putExtra("type", "upload");
				startActivity(intent);
			}
		});
		wscbtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(WaiQinPZActivity.this,
						WaiQinPZListPhotoActivity.class);
				intent.putExtra("type", "noupload");
				startActivity(intent);
			}
		});
	}

	private String getPhotoFileName() {
		return String.valueOf(new Date().getTime()) + ".jpg";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i) {
		// A cancelled capture wrote no photo, so it opens nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		// For request 0, each branch builds the same upload intent from photoUri, so the returned
		// data is never used.
		if (i != null) {
			System.out.println("   DD  " + i.getData());
			if (requestCode == 0) {
				if (i.getData() != null) {
					i = new Intent();
					i.setClass(WaiQinPZActivity.this,
							WaiQinPZUploadPhotoActivity.class);
					i.putExtra("photo", "0");
					i.setData(photoUri);
					startActivityForResult(i, 2);
				} else {
					i = new Intent();
					i.setClass(WaiQinPZActivity.this,
							WaiQinPZUploadPhotoActivity.class);
					i.putExtra("photo", "0");
					i.setData(photoUri);
					startActivityForResult(i, 2);
				}
			}
		} else {
			if (requestCode == 0) {
				i = new Intent();
				i.setClass(WaiQinPZActivity.this,
						WaiQinPZUploadPhotoActivity.class);
				i.putExtra("photo", "0");
				i.setData(photoUri);
				startActivityForResult(i, 2);
			}
		}

	}

	public void findViewById() {
		lishibtn = (Button) findViewById(R.id.wqpz_lishibtn);
		pzscbtn = (Button) findViewById(R.id.wqpz_pzscbtn);
		wscbtn = (Button) findViewById(R.id.wqpz_wscbtn);
		kuaiPaiListView = (ListView) findViewById(R.id.kuaipai_listview);
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// ccn is read before PHOTO_DIR is built, because ccn forms a segment of that path.
		ccn = sp.getString("ccn", null);
		/**
		 * 获得快拍路径
		 */
		FileManager.getPathKuaiPai(ccn);
		PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "elrolix" + File.separator + ccn
				+ File.separator + "kuaipai_yt" + File.separator);
	}

	/**
	 * Passes every key to the default handling unchanged.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

}
