/*
 * Shows one photo full screen, reading the file named by the filename extra from a fixed photo
 * folder on external storage.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 显示图片
 *
 */
public class ShowImageViewActivity extends Activity {
	ImageView imageview;
	/**
	 * Ends with a separator, so the file name is appended directly.
	 */
	String photo_FilePath = Environment.getExternalStorageDirectory()+ File.separator + "xtools/dtx/btrip/photo/";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showimageview);
		// 获得传过来的值
		String filename = this.getIntent().getStringExtra("filename");
		imageview = (ImageView) findViewById(R.id.showimageview_imageview);
		try {
			// If the file is missing, the image view stays empty.
			FileInputStream fis = new FileInputStream(photo_FilePath + filename);
			// decodeStream returns null for data it cannot decode, which leaves the view empty.
			imageview.setImageBitmap(BitmapFactory.decodeStream(fis));
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
