// Stand-in for the map vendor's location SDK: the callback that receives each fix from LocationClient.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
