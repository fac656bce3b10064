/*
 * Shows the user's position on a Baidu map, marks the stored attendance points of the user's
 * department, and decides whether a check-in falls inside one of their radii. onCreate starts the
 * reverse geocoder, dingwei binds the views and starts the location client, and addMyOverlay draws
 * the points. Each location fix enables the buttons, moves the location layer and re-runs the
 * point scan, which writes the hint text. It also requests a reverse geocode whose address fills
 * weizhiTV. The check-in button reads that hint to choose type 1 or type 5 and hands position,
 * accuracy and address to KaoQinQDQDActivity.
 */
package cn.elrolix.baidu;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationListener;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.elrolix.db.TX_OfficeDB;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class KaoQinQDActivity extends Activity implements OnGetGeoCoderResultListener{
	static MapView mMapView;
	BaiduMap mBaiduMap;
	Button cxdw,qiandao,lishi;
	static TextView weizhiTV;
	TextView jingduTV,tishiTV;
	StringBuilder sb = null;
	/**
	 * In meters, so gps2m returns meters.
	 */
	private static final double EARTH_RADIUS = 6372797.0;//地球半径
	
	/**
	 * Name and "start-end" working hours of the row last scanned by inint_tx_office; the check-in
	 * button sends them only for type 1.
	 */
	private String sign_point,bz_sj;
	private SharedPreferences sp;
	/**
	 * One map per attendance point with keys latitude2, longitude2, sign_point, bz_sj and range;
	 * markers are drawn from it and marker clicks look points up in it.
	 */
	private ArrayList<HashMap<String, Object>> listitems = new ArrayList<HashMap<String, Object>>();
	/**
	 * Latest fix from the listener; null until the first fix arrives.
	 */
	private BDLocation loc;
	// 定位相关
	LocationClient mLocClient;
	MyLocationData locData = null;
    public MyLocationListenner myListener = new MyLocationListenner();
    /**
     * Only the first fix recenters the map, so later fixes don't pull the view away from where the
     * user panned.
     */
    boolean isFirstLoc = true;// 是否首次定位
    static LocationListener listener;
    ProgressDialog pBar;
    /**
     * latitude/longitude hold the current position; latitude2, longitude2 and range describe the
     * point being tested, and distance is the last result of gps2m.
     */
    double longitude,latitude,latitude2,longitude2,distance,range;
    float accuracy;
    double latitude_bz,longitude_bz;
    
    GeoCoder mSearch = null; // 搜索模块
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kaoqinqd);
		sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		// 初始化搜索模块，注册事件监听
	    mSearch = GeoCoder.newInstance();
	    mSearch.setOnGetGeoCodeResultListener(this);
	    dingwei();
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

			 @Override
			 public boolean onMarkerClick(Marker marker) {
				Button button = new Button(getApplicationContext());
				button.setBackgroundResource(R.drawable.pop);
				//获取当前点击的覆盖物的纬度、经度
				for (int i = 0; i < listitems.size(); i++) {
					String la = listitems.get(i).get("latitude2").toString();
					String lo = listitems.get(i).get("longitude2").toString();
					// Compares the marker position and the stored Double by their text form; both
					// come from the same double, so an exact match is found. If nothing matches,
					// the button keeps only its background.
					if (la.equals(new StringBuilder().append(marker.getPosition().latitude).toString())
							&&lo.equals(new StringBuilder().append(marker.getPosition().longitude).toString())) {
						button.setText("    考  勤  点："+listitems.get(i).get("sign_point").toString()+"\r\n"
								+"    工作时间："+listitems.get(i).get("bz_sj").toString()+"\r\n"
								+"    有效范围："+listitems.get(i).get("range").toString()+"米");
					}
				}
				button.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mBaiduMap.hideInfoWindow();
					}					
				});
				LatLng ll = marker.getPosition();
				// The window is shifted -47 pixels vertically from the marker position.
				InfoWindow mInfoWindow = new InfoWindow(button, ll, -47);
				mBaiduMap.showInfoWindow(mInfoWindow);
				return true;
			 }
		});

	}
	private void dingwei(){
		mMapView = (MapView) findViewById(R.id.bmapsView);
		cxdw = (Button) findViewById(R.id.kqqd_cxdw);
		qiandao = (Button) findViewById(R.id.kqqd_qd);
		// Both buttons stay disabled until onReceiveLocation enables them, so they are never used
		// before a fix.
		qiandao.setEnabled(false);
		cxdw.setEnabled(false);
		weizhiTV = (TextView) findViewById(R.id.kqqd_poi);
		jingduTV = (TextView) findViewById(R.id.kqqd_jd);
		tishiTV = (TextView) findViewById(R.id.kqqd_tishi);
		mBaiduMap = mMapView.getMap();
	    
		 // 开启定位图层
	    mBaiduMap.setMyLocationEnabled(true);
		
		// The client belongs to the application object, so onDestroy must unregister this
		// listener.
		mLocClient = ((MapApplication) getApplication()).mLocationClient;
        mLocClient.registerLocationListener(myListener);
        mLocClient.start();
        mLocClient.requestLocation();
        addMyOverlay();
        cxdw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
				LatLng ll = new LatLng(loc.getLatitude(),loc.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
				if(loc !=null){
					jingduTV.setText(new StringBuilder().append(loc.getRadius()).append("米").toString());
					accuracy = loc.getRadius();
				}
			}
        });
        qiandao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(KaoQinQDActivity.this, KaoQinQDQDActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("owner", sp.getString("part", null));
				bundle.putString("poi", weizhiTV.getText().toString());
				// Type 5 (check-in without a point) is chosen by matching the exact hint strings
				// set in issign_point and inint_tx_office. Any other hint means type 1, with the
				// matched point's name and hours.
				if(tishiTV.getText().equals("考勤点范围外，只能进行无点签到")){
					bundle.putInt("type", 5);
					bundle.putString("sign_point", "");
				}else if (tishiTV.getText().equals("考勤点数据为空，只能进行无点签到")) {
					bundle.putInt("type", 5);
					bundle.putString("sign_point", "");
				}else {
					bundle.putInt("type", 1);
					bundle.putString("sign_point", sign_point);
					bundle.putString("bz_sj", bz_sj);
				}
				bundle.putString("sign_date", "");
				bundle.putDouble("latitude", latitude);
				bundle.putDouble("longitude", longitude);
				bundle.putString("preset_date", "");
				bundle.putString("note", "");
				bundle.putFloat("accuracy", accuracy);
				intent.putExtras(bundle);
				KaoQinQDActivity.this.startActivity(intent);
			}
		});
        
        lishi = (Button) findViewById(R.id.kqqd_lishi);
        lishi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(KaoQinQDActivity.this, KaoQinQDLSActivity.class);
				KaoQinQDActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Loads the points, then adds one draggable marker at z-index 9 for each stored entry.
	 */
	private void addMyOverlay(){
		inint_tx_office();
		//覆盖物
		for (int i = 0; i < listitems.size(); i++) {
			Button button = new Button(getApplicationContext());
			button.setBackgroundResource(R.drawable.iconmarka);
			LatLng llA = new LatLng(Double.parseDouble(listitems.get(i).get("latitude2").toString()),
					Double.parseDouble(listitems.get(i).get("longitude2").toString()));
			OverlayOptions ooA = new MarkerOptions()
			.position(llA)
			.icon(BitmapDescriptorFactory.fromResource(R.drawable.iconmarka))
			.zIndex(9)
			.draggable(true);
			mBaiduMap.addOverlay(ooA);	
		}
	}
	/**
	 * Reads the department's points (pref "part") and appends each row to listitems. It tests each
	 * row's distance and stops at the first row in range, so the shared fields name that point.
	 * When none is in range, they hold the last row and the hint says out of range. Once the inner
	 * while has used up the cursor, moveToNext returns false, so later passes of the for loop do
	 * nothing.
	 */
	private void inint_tx_office(){
		TX_OfficeDB tx_officeDB = new TX_OfficeDB(this);
		Cursor cur = tx_officeDB.select(sp.getString("part", null));
		if (cur.getCount() != 0) {
			for (int i = 0; i <= cur.getCount(); i++) {
				while (cur.moveToNext()) {
					HashMap<String, Object> item = new HashMap<String, Object>(); 
					latitude2 = cur.getDouble(cur.getColumnIndex("latitude"));
					longitude2 = cur.getDouble(cur.getColumnIndex("longitude"));
					sign_point = cur.getString(cur.getColumnIndex("name"));
					bz_sj = cur.getString(cur.getColumnIndex("work_start"))+"-"+cur.getString(cur.getColumnIndex("work_end"));
					range = cur.getDouble(cur.getColumnIndex("range"));
					item.put("latitude2", latitude2);
					item.put("longitude2", longitude2);
					item.put("sign_point", sign_point);
					item.put("bz_sj", bz_sj);
					item.put("range",range);
					listitems.add(item);
					if (issign_point()) {//考勤点范围内
						// This early return skips the closing calls at the end, so it closes the
						// cursor and database here.
						cur.close();
						tx_officeDB.close();
						return;
					}		
				}
			}
		}else {
			// This text is matched by the check-in button to force type 5.
			tishiTV.setText("考勤点数据为空，只能进行无点签到");
			tishiTV.setTextColor(Color.RED);
		}
		cur.close();
		tx_officeDB.close();
	}
	/**
	 * 范围内考勤返回true,反之返回false
	 */
	private boolean issign_point(){
		boolean re;
    	distance = gps2m(latitude, longitude, latitude2, longitude2);
    	// A distance equal to the range counts as inside: with range 200, a distance of 200.0
    	// returns true.
    	if (distance<=range) {
    		tishiTV.setText("考勤点("+sign_point+")范围内，可以签到");
			re = true;
		}else {
    		tishiTV.setText("考勤点范围外，只能进行无点签到");
			re = false;
		}	   	 	
		return re;
    }
	//计算两点间距离
	public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b) {
	    double radLat1 = (lat_a * Math.PI / 180.0);
	    double radLat2 = (lat_b * Math.PI / 180.0);
	    double a = radLat1 - radLat2;
	    double b = (lng_a - lng_b) * Math.PI / 180.0;
	    double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
	    s = s * EARTH_RADIUS;
	    // Rounds to four decimal places; dividing by the double 10000.0 keeps the fraction, so
	    // 123.45674 m gives 1234567 / 10000.0 = 123.4567.
	    s = Math.round(s * 10000) / 10000.0;
	    return s;
	  }
	//Long型时间日期格式化
	public static String TimeStamp2Date(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date(timestamp));
		return date;
	}
	@Override
	protected void onPause() {
		// The MapView must get the activity's pause, resume and destroy calls to manage its
		// rendering.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// 退出时销毁定位
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		mSearch.destroy();
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// These fields are static and would otherwise keep the destroyed views reachable.
		mMapView = null;
		weizhiTV = null;
		super.onDestroy();
	}
	// 定位SDK监听函数
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			cxdw.setEnabled(true);
			qiandao.setEnabled(true);
			loc = location;
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(100).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);
            inint_tx_office();
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
                mBaiduMap.animateMapStatus(u);
            }
            jingduTV.setText(new StringBuilder().append(location.getRadius()).append("米").toString());
			accuracy = location.getRadius();
			// 反Geo搜索
		    LatLng ptCenter = new LatLng(location.getLatitude(),
		    		location.getLongitude());
		    mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ptCenter));
		}

		public void onReceivePoi(BDLocation poiLocation) {
			
			
		}
	}
	@Override
	public void onGetGeoCodeResult(GeoCodeResult arg0) {
		
	}
	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		// 获取反向地理编码结果
		weizhiTV.setText(result.getAddress());
	}

}
