/*
 * Mutable holder for one sign record of an outtask: when it happened (sign_date as text), where
 * (longitude, latitude and a poi string), and an upload_flag. Accessors copy values without
 * checks.
 */
package cn.elrolix.bean;

/**
 * 外勤签到签出（sign表）
 */
public class Sign {

	private String owner;
	private int outtask_id;
	private String sign_date;
	/**
	 * Unset coordinates read as 0.0, which is the same as a real zero value.
	 */
	private double sign_longitude;
	private double sign_latitude;
	private String sign_poi;
	/**
	 * Starts at 0 for a new object until it is set.
	 */
	private int upload_flag;

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getOuttask_id() {
		return outtask_id;
	}

	public void setOuttask_id(int outtask_id) {
		this.outtask_id = outtask_id;
	}

	public String getSign_date() {
		return sign_date;
	}

	public void setSign_date(String sign_date) {
		this.sign_date = sign_date;
	}

	public double getSign_longitude() {
		return sign_longitude;
	}

	public void setSign_longitude(double sign_longitude) {
		this.sign_longitude = sign_longitude;
	}

	public double getSign_latitude() {
		return sign_latitude;
	}

	public void setSign_latitude(double sign_latitude) {
		this.sign_latitude = sign_latitude;
	}

	public String getSign_poi() {
		return sign_poi;
	}

	public void setSign_poi(String sign_poi) {
		this.sign_poi = sign_poi;
	}

	public int getUpload_flag() {
		return upload_flag;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}
}
