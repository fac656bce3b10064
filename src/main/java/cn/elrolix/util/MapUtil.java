/*
 * Great-circle distance in meters between two longitude/latitude points.
 */
package cn.elrolix.util;

public class MapUtil {
	// 地球平均半径（米）
	private static final double EARTH_RADIUS = 6371000;

	/**
	 * 两点间的距离（米），x为经度，y为纬度（haversine公式）
	 */
	public static double gps2m(double x1, double y1, double x2, double y2) {
		// Inputs are in degrees and are converted to radians before the formula.
		double lat1 = Math.toRadians(y1);
		double lat2 = Math.toRadians(y2);
		double dLat = lat2 - lat1;
		double dLng = Math.toRadians(x2 - x1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		// Example: two points one degree of latitude apart on the same longitude are about 6371000
		// × 0.017453 ≈ 111195 m apart.
		return EARTH_RADIUS * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
