/*
 * Lists location photos of one kind, chosen by the type extra, and rebuilds the adapter on every
 * resume.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

/**
 * 位置拍照列表：type为upload（已上传）或noupload（未上传）
 */
public class WaiQinPZListPhotoActivity extends Activity {
	private ListView listView;
	private SharedPreferences sp;
	private String type;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.winqinpzlistview);
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// Passed to the adapter unchanged; expected values are upload or noupload.
		type = getIntent().getStringExtra("type");
		listView = (ListView) findViewById(R.id.waiqin_listview);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 每次回到列表都重新查询，照片界面里上传的照片从未上传列表移到已上传列表
		listView.setAdapter(new WQPZListPhotoBaseAdapter(this, sp, type));
	}
}
