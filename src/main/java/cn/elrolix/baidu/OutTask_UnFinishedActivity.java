/*
 * Shows the user's unfinished out-of-office tasks in a pull-to-refresh list and opens a detail
 * screen for a tapped task. getData fetches tasks for the "part" saved in the UserInfo
 * preferences, turns each into a map and appends it to dlist, the same list the adapter was built
 * on. A pull calls onRefresh, which sends requests whose replies reach handler. A GETOUTTASK reply
 * calls refresh, which after one second clears dlist, reloads it and stops the list's indicators.
 * Returning from a detail screen reloads the list in the same way.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.elrolix.action.doOutTask;
import cn.elrolix.bean.OutTask;
import cn.elrolix.pulltorefresh.XListView;
import cn.elrolix.util.DateUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OutTask_UnFinishedActivity extends Activity implements
		XListView.IXListViewListener {
	private SimpleAdapter mAdapter;

	private XListView mListView;
	
	/**
	 * Rows backing mAdapter. The adapter keeps this same list, so clearing and refilling it
	 * changes what is shown once the adapter is set again.
	 */
	private ArrayList<HashMap<String, Object>> dlist; 
	
	private Handler handler;
	
	public static final int GETOUTTASK = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outtask_unfinished);
		
		dlist = new ArrayList<HashMap<String, Object>>();

		mListView = (XListView) findViewById(R.id.techan_xListView);
		mListView.setPullLoadEnable(false);

		// 新建适配器
		String[] from = { "title" ,"owner_name","cu_name","day","month" };
		int[] to = { R.id.outtask_unfinished_title,R.id.outtask_unfinished_ownername,
			   R.id.outtask_unfinished_cuname,R.id.outtask_unfinished_day,R.id.outtask_unfinished_month};

		mAdapter = new SimpleAdapter(OutTask_UnFinishedActivity.this,
				getData(), R.layout.outtask_unfinished_item, from, to);

		mListView.setAdapter(mAdapter);
		// 设置监听器
		mListView.setXListViewListener(this);
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				// Each reply carries a JSONObject whose "type" picks the branch. Any type other
				// than GETOUTTASK is ignored.
				JSONObject json = (JSONObject)msg.obj;
				try {
					int type = json.getInt("type");
					switch(type){
					case GETOUTTASK:
						String res = json.getString("res");
						Log.i("res",res);
						// Both outcomes reload the list. A reply other than "ok" is also shown to
						// the user as the toast text.
						if(res.equals("ok")){
							refresh();
						}else{
							refresh();
							Toast.makeText(getApplicationContext(), res, Toast.LENGTH_LONG).show();
						}
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent();
				// List positions run one past dlist indices, so position 1 reads entry 0. Status
				// "4" opens the completed-task detail screen and any other status opens the
				// ordinary one. The task id goes along as an int extra.
				if(dlist.get(position-1).get("status").toString().equals("4"))
					intent.setClass(OutTask_UnFinishedActivity.this, OutTask_Complete_DetailActivity.class);
				else
					intent.setClass(OutTask_UnFinishedActivity.this, OutTask_DetailActivity.class);
				intent.putExtra("outtaskid", Integer.parseInt(dlist.get(position-1).get("id").toString()));
				// Request code 0 is the code onActivityResult checks before reloading the list.
				startActivityForResult(intent,0);
			}
			
		});
	}

	/**
	 * Appends to dlist without clearing it, so every call after the first must clear dlist
	 * beforehand, as refreshData does.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		doOutTask outTaskAction = new doOutTask(getApplicationContext());
		SharedPreferences sharedPreferences = this.getSharedPreferences("UserInfo", MODE_PRIVATE);
		String part = sharedPreferences.getString("part", "");
		List<OutTask> mList = outTaskAction.getUnCompleteOutTask(part);
		for (int i=0;i < mList.size();i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			OutTask outTask = mList.get(i);
			map.put("id", outTask.getId());
			map.put("status", outTask.getStatus());
			map.put("title", outTask.getTitle());
			map.put("owner_name", outTask.getOwner_name());
			map.put("cu_name", outTask.getCu_name());
			map.put("date_limit", outTask.getDate_limit());
			
			try {
				// month and day are set only when date_limit is non-empty and parses; otherwise
				// those keys are absent from the row. getMonth counts from 0, hence the +1: a
				// limit in March gives "3月", with the day of the month such as "15" stored
				// separately.
				if(outTask.getDate_limit().length() > 0){
					Date date =DateUtil.String2Date(outTask.getDate_limit());
					map.put("month", (date.getMonth()+1)+"月");
					map.put("day", date.getDate()+"");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			dlist.add(map);
		}

		return dlist;
	}

	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	private void refresh() {
		// The one-second wait runs on the thread that called refresh, which is handler's thread.
		// After it, refreshData rebuilds dlist and onLoad ends the pull animation.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshData();
				onLoad();
			}
		}, 1000);
	}
	
	private void refreshData(){
		dlist.clear();
		getData();
		// Setting the same adapter again makes the list redraw from the refilled dlist.
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onRefresh() {
		// Both requests share handler, and each reply of type GETOUTTASK triggers its own delayed
		// reload.
		new doOutTask(getApplicationContext()).getOutTask(handler);
		new doOutTask(getApplicationContext()).getInfos(handler);
	}

	@Override
	public void onLoadMore() {
		
	}
	
	// 处理返回键
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Only the first event of a held back key finishes the screen.
			if (keyCode == KeyEvent.KEYCODE_BACK
					&& event.getRepeatCount() == 0) {

				finish();

			}
			return false;
		}
		
		@Override
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	        Log.i("##debug", "unFinished_onActivityResult");
			// Any result from a request-0 detail screen reloads the list at once, without the
			// one-second delay that pulls use.
			if (requestCode == 0) {
				refreshData();
			}
	    }

}
