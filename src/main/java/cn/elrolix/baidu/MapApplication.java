/*
 * Runs once when the process starts: keeps itself in a static field for getInstance, initializes
 * the Baidu map SDK, creates a location client set to battery-saving mode with bd09ll coordinates
 * and a periodic request interval, and installs the CrashHandler.
 */
package cn.elrolix.baidu;

import android.app.Application;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.baidu.mapapi.SDKInitializer;

public class MapApplication extends Application{
	/**
	 * Stays null until onCreate has run, so getInstance returns null before then.
	 */
	private static Application mInstance = null;
	public LocationClient mLocationClient = null;
    public static final String strKey = "YOUR_BAIDU_MAP_KEY";

    @Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
        // 在使用 SDK 各组件之前初始化 context 信息
        SDKInitializer.initialize(this);
		//定位初始化
		mLocationClient = new LocationClient(this);
		setLocationOption(mLocationClient);
		//CrashHandler初始化设置（设置捕捉异常）
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
	
	public static Application getInstance() {
		return mInstance;
	}

	public void setLocationOption(LocationClient mLocationClient) {
    	LocationClientOption option = new LocationClientOption();
    	option.setLocationMode(LocationMode.Battery_Saving);// 低功耗
		option.setCoorType("bd09ll");// 设置返回的定位结果坐标系
		
		// 5 * 1000 ms gives one location request every 5 seconds.
		int span = 5 * 1000;
		option.setScanSpan(span);// 发起定位请求的间隔
		mLocationClient.setLocOption(option);
    }
}
