/*
 * Shows field tasks for the user's department in a pull-to-refresh XListView. getData turns the
 * OutTask list from doOutTask into the row maps that SimpleAdapter binds. Pulling down asks
 * doOutTask to fetch tasks and info with the handler; a GETOUTTASK reply schedules a reload of the
 * local list one second later and stops the refresh header. Tapping a row opens a detail screen,
 * and coming back reloads the list.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

public class OutTask_AllActivity extends Activity implements
		XListView.IXListViewListener
{

	private XListView mListView;
	private SimpleAdapter mAdapter;
	/**
	 * The adapter's backing list: getData appends to it and returns it, so a reload must clear it
	 * first or rows would repeat.
	 */
	private ArrayList<HashMap<String, Object>> dlist;
	private Handler handler;
	/**
	 * Used both as the "type" value in handler messages and as the request code for the detail
	 * screens.
	 */
	public static final int GETOUTTASK = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.outtask_all);

		dlist = new ArrayList<HashMap<String, Object>>();
		/**
		 * 1、实例化ListView对象 2、设置监听事件 3、onLoad()：完成加载
		 */
		mListView = (XListView) findViewById(R.id.techan_xListView);
		/** 禁用底部“more..”选项 设置可以刷新和加载更多监听器 */
		mListView.setPullLoadEnable(false);
		// Each key feeds the view at the same position in the id array; "img" holds a drawable
		// resource id.
		mAdapter = new SimpleAdapter(this, getData(),
				R.layout.outtask_all_item, new String[]
				{ "title", "owner_name", "cu_name", "day", "month", "img" },
				new int[]
				{ R.id.outtask_title, R.id.outtask_ownername,
						R.id.outtask_cuname, R.id.outtask_day,
						R.id.outtask_month, R.id.outtask_status_img });
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);

		handler = new Handler()
		{

			@Override
			public void handleMessage(Message msg)
			{
				// The message object is a JSONObject carrying "type" and "res".
				JSONObject json = (JSONObject) msg.obj;
				try
				{
					int type = json.getInt("type");

					switch (type)
					{
					case OutTask_AllActivity.GETOUTTASK:

						String res = json.getString("res");
						if (res.equals("ok"))
						{
							refresh();
						}
						else if (res.equals(R.string.walink + ""))
						{
							Intent intent = new Intent(
									"cn.elrolix.baidu.BR_Login");

							sendBroadcast(intent);

							Toast.makeText(
									getApplicationContext(),
									res + getString(R.string.autologin),
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// Any other result still reloads the list and then shows res as a
							// message.
							refresh();
							Toast.makeText(getApplicationContext(), res,
									Toast.LENGTH_LONG).show();
						}
						break;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

		};

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Intent intent = new Intent();
				// List positions are one ahead of dlist indices, so position 1 reads dlist entry
				// 0.
				int status = (Integer) dlist.get(position - 1).get("status");
				// Status 3 only shows a cancelled message, status 4 opens the completed-task
				// detail and any other status opens the normal detail.
				if (status == 3)
				{
					Toast.makeText(getApplicationContext(), "外勤工单已取消",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					if (status == 4)
					{
						intent.setClass(OutTask_AllActivity.this,
								OutTask_Complete_DetailActivity.class);
					}
					else
					{
						intent.setClass(OutTask_AllActivity.this,
								OutTask_DetailActivity.class);
					}
					// The id is passed as an int parsed from its string form.
					intent.putExtra("outtaskid", Integer.parseInt(dlist
							.get(position - 1).get("id").toString()));
					OutTask_AllActivity.this.startActivityForResult(intent,
							OutTask_AllActivity.GETOUTTASK);
				}

			}
		});
	}

	/**
	 * 从OutTask中获取生成SimpleAdapter所需的数据类型
	 */
	private ArrayList<HashMap<String, Object>> getData()
	{
		doOutTask doOutTask = new doOutTask(getApplicationContext());
		SharedPreferences sp = this.getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);
		// 传入user对应的部门
		List<OutTask> mList = doOutTask.getOutTask(sp.getString("part", ""));

		for (int i = 0; i < mList.size(); i++)
		{

			HashMap<String, Object> map = new HashMap<String, Object>();

			OutTask outTask = mList.get(i);
			map.put("id", outTask.getId());
			map.put("status", outTask.getStatus());
			map.put("title", outTask.getTitle());
			map.put("owner_name", outTask.getOwner_name());
			map.put("cu_name", outTask.getCu_name());
			map.put("date_limit", outTask.getDate_limit());
			try
			{
				Date date = DateUtil.String2Date(outTask.getDate_limit());
				// Date.getMonth is zero-based, so getMonth() 2 becomes "3月"; if the date fails to
				// parse, month and day stay unset and those cells show blank.
				map.put("month", (date.getMonth() + 1) + "月");
				map.put("day", date.getDate() + "");
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}

			// A non-zero upload flag always gets the upload icon; only rows with flag 0 get an
			// icon chosen by status.
			if (outTask.getUpload_flag() == 0)
			{
				if (outTask.getStatus() == 4)
				{
					map.put("img", R.drawable.outtask_status_wc);
				}
				else if (outTask.getStatus() == 3)
				{

					map.put("img", R.drawable.outtask_status_qx);
				}
				else
				{
					map.put("img", R.drawable.outtask_status_zx);
				}
			}
			else
			{
				map.put("img", R.drawable.outtask_status_sc);
			}

			dlist.add(map);
		}

		return this.dlist;
	}

	/**
	 * 完成刷新、加载，刷新时间显示为“刚刚”
	 */
	private void onLoad()
	{
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	private void refresh()
	{
		// 主线程开启  1s后重新装载数据
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// The Handler is created on the main thread (handleMessage calls refresh), so
				// after 1000 ms the reload and the header reset run there.
				refreshData();
				onLoad();
			}
		}, 1000);
	}

	private void refreshData()
	{

		// Clearing before getData keeps the rows from piling up, since getData appends to the same
		// list.
		dlist.clear();
		getData();
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 刷新 XListView提供刷新，加载监听
	 */
	@Override
	public void onRefresh()
	{

		// Both requests report back to handler as messages; only a GETOUTTASK type is acted on.
		new doOutTask(getApplicationContext()).getOutTask(handler);
		new doOutTask(getApplicationContext()).getInfos(handler);

	}

	/**
	 * 上拉加载()
	 */
	@Override
	public void onLoadMore()
	{
	}

	/**
	 * 返回监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		// Only the first back event closes the screen; false is returned for every key, so no
		// event is marked as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{

			finish();

		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is ignored: any return from a detail screen reloads the list from local
		// data.
		if (requestCode == OutTask_AllActivity.GETOUTTASK)
		{
			refreshData();
		}
	}

}
