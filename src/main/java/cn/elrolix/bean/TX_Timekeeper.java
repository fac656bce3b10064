/*
 * Mutable holder for one tx_timekeeper row. It records who signed and where (poi and coordinates),
 * a type code, three date strings, the to_man, customer and name fields, two notes, did and
 * upload_flag. Accessors copy values with no checks.
 */
package cn.elrolix.bean;

/**
 * 考勤记录（tx_timekeeper表）
 */
public class TX_Timekeeper {

	/**
	 * id is write-only: setId exists but there is no getter, so code that reads this bean cannot
	 * get the id back. did is a separate field with full accessors.
	 */
	private int id;
	private String owner;
	private String poi;
	/**
	 * sign_date, preset_date and upload_date are separate text fields, and none of them is derived
	 * from another or parsed here.
	 */
	private String sign_date;
	/**
	 * type is an int, and this class defines no allowed values for it.
	 */
	private int type;
	private double longitude;
	private double latitude;
	private String preset_date;
	private String upload_date;
	private String to_man;
	/**
	 * Reads 0 when it has not been set.
	 */
	private int customer_id;
	private String name;
	private String note;
	/**
	 * kq_note is kept apart from note, and both are plain text.
	 */
	private String kq_note;
	private int did;
	private int upload_flag;

	public void setId(int id) {
		this.id = id;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getPoi() {
		return poi;
	}

	public void setPoi(String poi) {
		this.poi = poi;
	}

	public String getSign_date() {
		return sign_date;
	}

	public void setSign_date(String sign_date) {
		this.sign_date = sign_date;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getPreset_date() {
		return preset_date;
	}

	public void setPreset_date(String preset_date) {
		this.preset_date = preset_date;
	}

	public String getUpload_date() {
		return upload_date;
	}

	public void setUpload_date(String upload_date) {
		this.upload_date = upload_date;
	}

	public String getTo_man() {
		return to_man;
	}

	public void setTo_man(String to_man) {
		this.to_man = to_man;
	}

	public int getCustomer_id() {
		return customer_id;
	}

	public void setCustomer_id(int customer_id) {
		this.customer_id = customer_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getKq_note() {
		return kq_note;
	}

	public void setKq_note(String kq_note) {
		this.kq_note = kq_note;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public int getUpload_flag() {
		return upload_flag;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}
}
