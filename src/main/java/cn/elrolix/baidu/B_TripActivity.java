/*
 * Shows the user's business trips in a pull-to-refresh list with two tabs, unfinished and all,
 * read from local storage through doB_Trip using the "part" value saved in the "UserInfo"
 * preferences. getData turns each trip into a row map and appends it to dlist, which is the same
 * list object the SimpleAdapter holds, so refreshData can clear it, refill it and notify the
 * adapter. Pulling down starts server requests whose replies arrive on handler. A successful
 * GETB_TRIP reply schedules refresh, which reloads the rows, stops the list's refresh indicators
 * and redraws the badge on the all tab. Tapping a row opens one of two screens chosen by trip
 * status, and returning from any screen this activity starts reloads the rows.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.action.doB_Trip;
import cn.elrolix.bean.B_Trip;
import cn.elrolix.pulltorefresh.XListView;

import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 差旅
 */
public class B_TripActivity extends Activity implements XListView.IXListViewListener,
		android.view.View.OnClickListener {
	/**
	 * Reply type that the handler acts on; replies with any other type are ignored.
	 */
	public static final int GETB_TRIP = 0;
	SharedPreferences sp;
	doB_Trip tripAction;
	private TextView unFinished, all;
	private ImageView back, add;
	private XListView mListView;
	private Handler handler;
	private SimpleAdapter mAdapter;
	private ArrayList<HashMap<String, Object>> dlist;
	/**
	 * currentView holds UNFINISHED or ALL and picks which query getData runs; it starts as
	 * UNFINISHED to match the tab highlighted in onCreate.
	 */
	private final static int UNFINISHED = 0;
	private final static int ALL = 1;
	private int currentView;
	/**
	 * Badge attached to the all tab, showing the count from getTip_num; it is created once and
	 * then reused.
	 */
	BadgeView badge;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.b_trip);
		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		tripAction = new doB_Trip(getApplicationContext());

		currentView = UNFINISHED;
		all = (TextView) findViewById(R.id.b_trip_all);
		all.setOnClickListener(this);
		unFinished = (TextView) findViewById(R.id.b_trip_unfinished);
		unFinished.setOnClickListener(this);
		unFinished.setTextColor(Color.parseColor("#6289bf"));

		add = (ImageView) findViewById(R.id.b_trip_add);
		add.setOnClickListener(this);

		back = (ImageView) findViewById(R.id.b_trip_back);
		back.setOnClickListener(this);

		doB_Trip.doB_Trip(getApplicationContext()).getAprv_Trip(handler);
		doB_Trip.doB_Trip(getApplicationContext()).get_Fvalue(handler);

		initBadgeView();

		// dlist must exist before the adapter is built, because getData appends to it and returns
		// it, which makes it the adapter's backing list.
		dlist = new ArrayList<HashMap<String, Object>>();

		mListView = (XListView) findViewById(R.id.b_trip_xListView);
		mListView.setPullLoadEnable(false);// 设置是否自动加载更多
		mAdapter = new SimpleAdapter(this, getData(), R.layout.b_trip_item,
				new String[] { "title", "approved", "approved_img",
						"eaddress", "stdate_endate", "cu_name", "status",
						"tip_num" }, new int[] { R.id.b_trip_item_title,
						R.id.b_trip_item_approved,
						R.id.b_trip_item_approved_status,
						R.id.b_trip_item_eaddress,
						R.id.b_trip_item_stdate_endate,
						R.id.b_trip_item_cu_name, R.id.b_trip_item_status,
						R.id.b_trip_item_tip_num });
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(this);

		// Replies carry a JSON object with an int "type" and a string "res"; for GETB_TRIP, "ok"
		// schedules a refresh and anything else goes to toastErr. A reply missing either key is
		// logged and dropped.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject json = (JSONObject) msg.obj;
				try {
					int type = json.getInt("type");
					String res = json.getString("res");
					switch (type) {
					case B_TripActivity.GETB_TRIP:
						if (res.equals("ok")) {
							refresh();

						} else {
							toastErr(res);
						}

						break;
					default:
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			private void toastErr(String res) {
				// The reply "2131034156" is handled separately: it broadcasts the BR_Login action
				// and shows that text followed by the autologin string. Any other message still
				// schedules a refresh before it is shown.
				if (res.equals("2131034156")) {

					Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
					sendBroadcast(intent);

					Toast.makeText(getApplicationContext(),
							res + getString(R.string.autologin),
							Toast.LENGTH_LONG).show();
				} else {

					refresh();
					Toast.makeText(getApplicationContext(), res,
							Toast.LENGTH_LONG).show();
				}
			}
		};

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Intent intent = new Intent();
				// Row positions are reduced by one before indexing dlist, so position 1 maps to
				// the first trip. A trip_status of 0 opens B_Trip_DetailActivity and any other
				// status opens B_Trip_IngActivity, both with the trip id and request code 0, so
				// onActivityResult reloads on return.
				int trip_status = (Integer) dlist.get(index - 1).get(
						"trip_status");
				if (trip_status == 0) {
					intent.setClass(B_TripActivity.this,
							B_Trip_DetailActivity.class);
				} else {
					intent.setClass(B_TripActivity.this,
							B_Trip_IngActivity.class);
				}
				intent.putExtra("b_TripID",
						(Integer) dlist.get(index - 1).get("b_TripID"));
				startActivityForResult(intent, 0);
			}
		});

	}

	/**
	 * Hides any existing badge first and shows it again only when the count is above zero, so a
	 * count of 0 leaves it hidden.
	 */
	private void initBadgeView() {
		if (badge != null) {
			badge.hide();
		} else {
			badge = new BadgeView(B_TripActivity.this, all);
		}

		int count = getTip_num();
		if (count > 0) {
			badge.setText(count + "");
			badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
			badge.show();
		}
	}

	private int getTip_num() {
		return tripAction.getTip_num(sp.getString("part", ""));
	}

	/**
	 * Appends one row map per trip to dlist without clearing it, so a caller that reloads must
	 * clear dlist first, as refreshData does. A key absent from a map leaves the bound view empty.
	 */
	private ArrayList<HashMap<String, Object>> getData() {
		List<B_Trip> mList = null;
		switch (currentView) {
		case B_TripActivity.UNFINISHED:
			mList = tripAction.getB_TripByUnFinished(sp.getString("part", ""));
			break;
		case B_TripActivity.ALL:
			mList = tripAction.getB_Trip(sp.getString("part", ""));
			break;
		}
		for (int i = 0; i < mList.size(); i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			B_Trip b_Trip = mList.get(i);
			map.put("title", b_Trip.getTitle());
			// Approval values 1 to 4 each set the label and a matching icon; any other value
			// leaves both keys unset.
			switch (b_Trip.getApproved()) {
			case 1:
				map.put("approved", "审:");
				map.put("approved_img", R.drawable.approved1);
				break;
			case 2:
				map.put("approved", "审:");
				map.put("approved_img", R.drawable.approved2);
				break;
			case 3:
				map.put("approved", "审:");
				map.put("approved_img", R.drawable.approved3);
				break;
			case 4:
				map.put("approved", "审:");
				map.put("approved_img", R.drawable.approved4);
				break;
			}
			map.put("eaddress", b_Trip.getEaddress());
			// The date range is shown only when both dates are present, with start and end joined
			// by "至".
			if (b_Trip.getStdate() != null && b_Trip.getEndate() != null) {
				map.put("stdate_endate",
						b_Trip.getStdate() + "至" + b_Trip.getEndate());
			}

			try {
				// cu_name is parsed as a JSON object and all its values are joined with trailing
				// spaces, e.g. {"a":"X","b":"Y"} gives "客户:X Y " in names() order. Text that fails
				// to parse ends in the catch and leaves the client label unset.
				JSONObject cu_name = new JSONObject(b_Trip.getCu_name());
				JSONArray names = cu_name.names();
				String name = "";
				for (int j = 0; j < names.length(); j++) {
					name += cu_name.getString(names.getString(j)) + " ";
				}
				map.put("cu_name", "客户:" + name);
			} catch (Exception e) {
			}
			// Status 1 and 2 also store the did value; any other status leaves the status text
			// unset. trip_status is stored below for the row click handler.
			switch (b_Trip.getStatus()) {
			case 0:
				map.put("status", "未出差");
				break;
			case 1:
				map.put("status", "出差中");
				map.put("did", b_Trip.getDid());
				break;
			case 2:
				map.put("status", "出差结束");
				map.put("did", b_Trip.getDid());
				break;
			}
			map.put("approved_status", b_Trip.getApproved());
			map.put("trip_status", b_Trip.getStatus());
			map.put("b_TripID", b_Trip.getId());
			// Tip counts 1 to 9 pick the matching icon and larger counts reuse the 9 icon, e.g. 12
			// shows tip_num_9. Counts of 0 or below show no icon.
			switch (b_Trip.getTip_num()) {
			case 0:
				break;
			case 1:
				map.put("tip_num", R.drawable.tip_num_1);
				break;
			case 2:
				map.put("tip_num", R.drawable.tip_num_2);
				break;
			case 3:
				map.put("tip_num", R.drawable.tip_num_3);
				break;
			case 4:
				map.put("tip_num", R.drawable.tip_num_4);
				break;
			case 5:
				map.put("tip_num", R.drawable.tip_num_5);
				break;
			case 6:
				map.put("tip_num", R.drawable.tip_num_6);
				break;
			case 7:
				map.put("tip_num", R.drawable.tip_num_7);
				break;
			case 8:
				map.put("tip_num", R.drawable.tip_num_8);
				break;
			case 9:
				map.put("tip_num", R.drawable.tip_num_9);
				break;
			default:
				if (b_Trip.getTip_num() > 9) {
					map.put("tip_num", R.drawable.tip_num_9);
				}
				break;
			}
			dlist.add(map);
		}
		return dlist;
	}

	/**
	 * 停止刷新
	 */
	private void onLoad() {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		mListView.setRefreshTime("刚刚");
	}

	/**
	 * 刷新
	 */
	private void refresh() {
		// Runs the reload 1000 ms later on a Handler bound to the calling thread's looper. The
		// reload, stopping the refresh indicators and redrawing the badge happen together, in that
		// order.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 刷新数据
				refreshData();
				onLoad();// 刷新完毕后停止刷新
				initBadgeView();
			}
		}, 1000);
	}

	/**
	 * 刷新数据
	 */
	private void refreshData() {
		Log.i("##debug", "refreshData()");
		// Clearing first stops getData from appending duplicates of the rows already shown.
		dlist.clear();
		getData();
		// This works because the adapter holds dlist itself, which getData refilled in place.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh() {
		// Each request reports back through handler; only GETB_TRIP replies cause a refresh, which
		// also ends the pull indicator through onLoad.
		doB_Trip.doB_Trip(getApplicationContext()).getB_Trip(handler);
		doB_Trip.doB_Trip(getApplicationContext()).getAprv_Trip(handler);
		doB_Trip.doB_Trip(getApplicationContext()).get_Fvalue(handler);

	}

	/**
	 * 上拉加载 未执行
	 */
	@Override
	public void onLoadMore() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first back key event finishes the screen; key repeats are ignored. Returning
		// false leaves the event unconsumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads for every request and result code, including a cancelled return.
		refreshData();
	}

	@Override
	protected void onRestart() {
		// Schedules the delayed reload from local storage, so the rows and the badge reflect
		// changes made while the screen was stopped.
		refresh();
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.b_trip_back:
			finish();
			break;
		case R.id.b_trip_all:
			// Switching to the all tab hides the badge before reloading; switching back to
			// unfinished leaves the badge as it is.
			all.setTextColor(Color.parseColor("#6289bf"));
			unFinished.setTextColor(Color.parseColor("#ffffff"));
			Log.i("##debug", "onClick(View view)");
			if (badge != null)
				badge.hide();
			currentView = ALL;
			refreshData();
			break;
		case R.id.b_trip_unfinished:
			all.setTextColor(Color.parseColor("#ffffff"));
			unFinished.setTextColor(Color.parseColor("#6289bf"));
			currentView = UNFINISHED;
			refreshData();
			break;
		case R.id.b_trip_add:
			Intent intent = new Intent(B_TripActivity.this,
					B_Trip_DetailActivity.class);
			// The add button opens the detail screen with id -1 instead of a stored trip id, under
			// the same request code, so the list reloads on return.
			intent.putExtra("b_TripID", -1);
			startActivityForResult(intent, 0);
			break;
		}
	}

}
