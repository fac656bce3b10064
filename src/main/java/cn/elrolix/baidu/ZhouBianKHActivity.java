/*
 * Shows the user's position on a Baidu map and, on request, places markers for customers within a
 * chosen radius of that position. The location listener stores each fix, enables both buttons and
 * starts a reverse geocode whose address fills a text view. Choosing a radius starts a worker
 * thread that queries the server, downloads and unpacks a gzip file into a sync folder on external
 * storage, and parses it into listitems. The thread reports a result code through the handler,
 * which either draws markers or shows a message. Tapping a marker looks up the matching row by its
 * coordinates and shows that row's details in an info window.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.elrolix.util.FileManager;
import cn.elrolix.util.FileUtil;
import cn.elrolix.util.GZIP;
import cn.elrolix.util.HttpUtil;
import cn.elrolix.util.JsonUtil;
import cn.elrolix.util.WifiUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own geocoder listener, so reverse geocode results arrive in
 * onGetReverseGeoCodeResult.
 */
public class ZhouBianKHActivity extends Activity implements
		OnGetGeoCoderResultListener{
	BaiduMap mBaiduMap;
	private static MapView mMapView;
	/**
	 * Latest fix from the location listener, read by the recentre button, which is enabled only
	 * after a fix arrives.
	 */
	private BDLocation loc;
	private SharedPreferences sp;
	private ProgressDialog pBar;
	private Button cxdw, ckzb;
	private TextView jingduTV;
	TextView weizhiTV;
	/**
	 * Position sent with a radius query; it is refreshed by each fix and again when the recentre
	 * button is pressed.
	 */
	private double latitude;;
	private double longitude;;
	private String SDpath;
	/**
	 * Customer rows from the last successful query, each map holding id, cu_name, m_name, address,
	 * x, y and tel as strings; it is replaced only on the main thread.
	 */
	private ArrayList<HashMap<String, Object>> listitems = new ArrayList<HashMap<String, Object>>();
	// 定位相关
	LocationClient mLocClient;
	MyLocationData locData = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Makes the map recentre automatically only on the first fix, so later fixes do not move a map
	 * the user has panned.
	 */
	boolean isFirstLoc = true;// 是否首次定位
	GeoCoder mSearch = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pBar = new ProgressDialog(this);
		// Holds the session values sid, ssn, ccn and server_domain, which are used for the query
		// and the sync folder path.
		sp = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		SDpath = Environment.getExternalStorageDirectory() + File.separator
				+ "xtools/dtx/" + sp.getString("ccn", null) + "/sync/";
		setContentView(R.layout.zhoubiankh);
		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);
		// inint must run after setContentView and after mSearch is created, because the listener
		// it registers uses the views and mSearch.
		inint();
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(final Marker marker) {
				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(R.drawable.pop);
				// Compares each row's decoded coordinates with the marker position; the last row
				// that matches exactly sets the text, and if none matches, the button stays blank.
				for (int i = 0; i < listitems.size(); i++) {

					String y = listitems.get(i).get("y").toString();
					String x = listitems.get(i).get("x").toString();

					// Example: y "3912345" becomes 39.12345 and x "11612345" becomes 116.12345, so
					// the decimal point goes after two latitude digits and three longitude digits.
					if (Double.parseDouble(y.substring(0, 2) + "."
							+ y.substring(2, y.length())) == marker.getPosition().latitude
							&& Double.parseDouble(x.substring(0, 3) + "."
									+ x.substring(3, x.length())) == marker
									.getPosition().longitude)
						button.setText("公司："
								+ listitems.get(i).get("cu_name").toString()
								+ "\r\n" + "地址："
								+ listitems.get(i).get("address").toString()
								+ "\r\n" + "电话："
								+ listitems.get(i).get("tel").toString());

				}
				button.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mBaiduMap.hideInfoWindow();
					}
				});
				LatLng ll = marker.getPosition();
				InfoWindow mInfoWindow = new InfoWindow(button, ll, -47);
				mBaiduMap.showInfoWindow(mInfoWindow);
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * Both buttons start disabled and are enabled by the location listener once a fix arrives; the
	 * location client is the shared one held by MapApplication.
	 */
	private void inint() {
		mMapView = (MapView) findViewById(R.id.zbkh_bmapsView);
		cxdw = (Button) findViewById(R.id.zbkh_cxdw);
		ckzb = (Button) findViewById(R.id.zbkh_zb);
		ckzb.setEnabled(false);
		cxdw.setEnabled(false);
		weizhiTV = (TextView) findViewById(R.id.zbkh_poi);
		jingduTV = (TextView) findViewById(R.id.zbkh_jd);
		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		mLocClient = ((MapApplication) getApplication()).mLocationClient;
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		mLocClient.start();
		mLocClient.requestLocation();
		handler.sendEmptyMessage(5);
		cxdw.setOnClickListener(new click());
		ckzb.setOnClickListener(new click());
	}

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Requests a location once the client reports it has started; until then, the message
			// is posted again so the check repeats on the main thread.
			case 5:
				if (null != mLocClient && mLocClient.isStarted()) {
					int a = mLocClient.requestLocation();
					Log.i("######mLocClient_requestLocation", a + "");
				} else {
					handler.sendEmptyMessage(5);
				}
				break;
			// Codes 0 to 4 are find's results, delivered after the worker thread finishes; each
			// one closes the progress dialog first.
			case 0:
				pBar.cancel();
				for (int i = 0; i < listitems.size(); i++) {
					new Button(getApplicationContext())
							.setBackgroundResource(R.drawable.iconmarka);
					String y = listitems.get(i).get("y").toString();
					String x = listitems.get(i).get("x").toString();
					// Uses the same digit split as the marker click handler, whose lookup relies
					// on these values being equal.
					LatLng pt = new LatLng(Double.parseDouble(y.substring(0, 2)
							+ "." + y.substring(2, y.length())),
							Double.parseDouble(x.substring(0, 3) + "."
									+ x.substring(3, x.length())));
					// 构建Marker图标
					BitmapDescriptor bitmap = BitmapDescriptorFactory
							.fromResource(R.drawable.iconmarka);
					// 构建MarkerOption，用于在地图上添加Marker
					OverlayOptions option = new MarkerOptions().position(pt)
							.icon(bitmap).zIndex(9).draggable(true);
					// 在地图上添加Marker，并显示
					mBaiduMap.addOverlay(option);
				}
				break;
			case 1:
				pBar.cancel();
				Toast.makeText(ZhouBianKHActivity.this, "数据获取失败," + "可能跟您的网络有关。",
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				pBar.cancel();
				Toast.makeText(ZhouBianKHActivity.this, "没有查找到周边客户",
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pBar.cancel();
				Toast.makeText(getApplicationContext(), "未插入SD卡，周边客户信息未能保存",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				pBar.cancel();
				Toast.makeText(ZhouBianKHActivity.this, "上传失败," + "您的登录过时,正在进行重新登录",
						Toast.LENGTH_LONG).show();
				// A login expiry is passed on to whatever receiver listens for this action.
				Intent intent = new Intent("cn.elrolix.baidu.BR_Login");
				sendBroadcast(intent);
				break;

			default:
				break;
			}
		};
	};

	public class click implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zbkh_cxdw:
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
				if (loc != null)
					jingduTV.setText(loc.getRadius() + "米");
				break;
			case R.id.zbkh_zb:
				// Clearing the list and the map before the dialog opens removes the old markers
				// even if the new query fails.
				listitems.clear();
				mBaiduMap.clear();
				final String[] listitem = { "500米", "1000米", "2000米", "5000米",
						"10000米" };
				new AlertDialog.Builder(ZhouBianKHActivity.this)
						.setTitle("选择范围")
						.setItems(listitem,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Drops the trailing unit character, so "2000米" is sent as
										// the range "2000".
										getData(
												listitem[which].substring(0,
														listitem[which]
																.length() - 1),
												latitude, longitude);
										dialog.dismiss();
									}
								}).show();
				break;
			}
		}
	}

	private void getData(final String range, final double latitude,
			final double longitude) {
		// Only an "ok" answer from the connectivity check starts the query; any other answer just
		// shows a toast.
		String net = WifiUtil.HttpTest(ZhouBianKHActivity.this);
		if (net.equals("ok")) {
			initProgressDialog();
			new Thread(){
				public void run() {
					// find does network and file work, so it runs off the main thread, and its
					// return value becomes the handler's message code.
					int find=find(range, latitude, longitude);
					handler.sendEmptyMessage(find);
				};
			}.start();
		} else {
			Toast.makeText(ZhouBianKHActivity.this, "网络连接异常",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Result codes: 0 rows loaded, 1 no data or unparsable data, 2 the server's no-match row, 3 no
	 * SD card, 4 session expired.
	 */
	private int find(String range,double latitude,double longitude){
		int i=0;
		String array = sync_d_cu(range, latitude, longitude);
		final ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		Log.i("#######",array+"########");
		if ("SD".equals(array)) {
			i=3;
		} else if ("no login".equals(array)) {
			i=4;
		} else {
			// If the download or unpacking failed, array is still the empty string; parsing it
			// throws JSONException, which ends in code 1.
			if (array != null) {
				try {
					JSONObject json = new JSONObject(array.toString());
					// The JSON holds a count plus entries under keys "0", "1" and so on, each with
					// a row that is itself JSON text.
					for (int j = 0; j < json.getInt("count"); j++) {
						final HashMap<String, Object> m = new HashMap<String, Object>();
						JSONObject item = new JSONObject(
								json.getString(j + ""));

						JSONObject row = new JSONObject(
								item.getString("row"));
						// The no-match row ends the loop at once and returns 2 without touching
						// listitems.
						if (row.getString("cu_name").equals("没有符合条件的客户")) {
							return 2;
						}
						m.put("id", row.getString("id"));
						m.put("cu_name", row.getString("cu_name"));
						m.put("m_name", row.getString("m_name"));
						m.put("address", row.getString("address"));
						m.put("x", row.getString("x"));
						m.put("y", row.getString("y"));
						m.put("tel", row.getString("tel"));
						items.add(m);
					}
					// 在主线程换上新列表
					handler.post(new Runnable() {
						public void run() {
							listitems = items;
						}
					});
					return 0;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			i=1;
		}
		return i;
	}

	// 根据范围返回查询到的周边客户
	public String sync_d_cu(String range, double latitude, double longitude) {
		String param = "cmd=sync_near_cu" + "&sid="
				+ sp.getString("sid", null) + "&ssn="
				+ sp.getString("ssn", null) + "&ccn="
				+ sp.getString("ccn", null) + "&r=" + range + "&y=" + latitude + "&x="
				+ longitude + "&ls_stamp=" + new Date().getTime();
		String result = HttpUtil.sync_d_mp(sp.getString("server_domain", null),
				param);
		String array = "";
		try {
			JSONObject json = new JSONObject(result);
			// A reply with exactly one key is treated as an error carried in err; only the
			// not-logged-in text maps to "no login".
			if (json.length() == 1) {
				if (json.getString("err").equals("NO LOGIN未登录"))
					array = "no login";
				else
					array = null;
			} else {
				// filemd names the file to fetch and is used for both the .gz path and the
				// unpacked path.
				String filemd = json.getString("filemd");
				if (!FileManager.isSD()) {
					array = "SD";
				} else {
					// 新建文件夹sync
					FileManager.createDir(SDpath);
					String savepath = SDpath + filemd + ".gz";
					// Both paths must resolve directly inside the sync folder, so a filemd with
					// separators or .. segments fails the check and nothing is downloaded.
					boolean isTrue = isInSyncDir(savepath)
							&& isInSyncDir(SDpath + filemd)
							&& HttpUtil.sync_d_mp_file(
									sp.getString("server_domain", null),
									filemd, savepath);
					if (isTrue) {
						// 判断是否下载.gz文件成功,解压文件
						boolean isGzip = GZIP.doUncompressFile(savepath);
						if (isGzip) {
							String path = SDpath + filemd;
							array = JsonUtil.sync_d_cu(path);
							// 删除.gz
							FileUtil.deleteFile(savepath);
							// 删除解压文件
							FileUtil.deleteFile(path);

						}
					}
				}
			}

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return array;
	}

	/**
	 * Compares canonical forms, so .. segments and links are resolved before the check; an I/O
	 * error counts as outside the folder.
	 */
	private boolean isInSyncDir(String path) {
		try {
			File base = new File(SDpath).getCanonicalFile();
			File parent = new File(path).getCanonicalFile().getParentFile();
			return base.equals(parent);
		} catch (IOException e) {
			return false;
		}
	}

	private void initProgressDialog() {
		pBar.setTitle("正在进行查找");
		pBar.setMessage("请稍候...");
		pBar.show();
	}

	/**
	 * Formats milliseconds since the epoch in the default time zone as yyyy-MM-dd HH:mm:ss.
	 */
	public static String TimeStamp2Date(long timestamp) {
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date(timestamp));
		return date;
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			// Each fix replaces loc and the query position, so a later radius search uses the
			// newest position.
			loc = location;
			cxdw.setEnabled(true);
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// The direction is fixed at 100 degrees rather than read from the fix.
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100)
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);
			if (isFirstLoc) {
				isFirstLoc = false;
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);
			}
			jingduTV.setText(location.getRadius() + "米");
			// Radius search is enabled only after a fix, so latitude and longitude are set before
			// getData can run.
			ckzb.setEnabled(true);
			LatLng ptCenter = new LatLng(location.getLatitude(),
					location.getLongitude());
			// 反Geo搜索
			mSearch.reverseGeoCode(new ReverseGeoCodeOption()
					.location(ptCenter));
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	@Override
	protected void onPause() {
		// MapView的生命周期与Activity同步，当activity挂起时需调用MapView.onPause()
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// MapView的生命周期与Activity同步，当activity恢复时需调用MapView.onResume()
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// MapView的生命周期与Activity同步，当activity销毁时需调用MapView.onDestroy()
		mLocClient.stop();
		mLocClient.unRegisterLocationListener(myListener);
		mSearch.destroy();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		mMapView = null;
		super.onDestroy();
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		weizhiTV.setText(result.getAddress());
	}
}
