/*
 * Shows two tabs, unfinished and all, each hosting its own list activity inside a TabActivity.
 */
package cn.elrolix.baidu;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

/**
 * 外勤工单：“未完成”和“全部”两个标签页
 */
@SuppressWarnings("deprecation")
public class OutTaskActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.outtask);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("unfinished").setIndicator("未完成")
				.setContent(new Intent(this, OutTask_UnFinishedActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("all").setIndicator("全部")
				.setContent(new Intent(this, OutTask_AllActivity.class)));
	}

	// 返回（布局中返回按钮的onClick）
	public void back(View v) {
		// Called from the layout's back button onClick, so it must stay public and take a single
		// View.
		finish();
	}
}
