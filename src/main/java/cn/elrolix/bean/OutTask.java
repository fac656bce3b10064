/*
 * Serializable holder for one outtask row. It carries the task text, customer and contact fields,
 * owner details, a deadline, an execute note, a status, and two coordinate groups: x and y, plus
 * the complete_ group with its poi and date. Each accessor copies a single value with no checks.
 * Because it implements Serializable, the whole task can move as one object through Java
 * serialization.
 */
package cn.elrolix.bean;

import java.io.Serializable;

/**
 * 外勤任务（outtask表）
 */
public class OutTask implements Serializable {

	/**
	 * Fixed at 1L. Java serialization compares this value when reading a stored copy and throws
	 * InvalidClassException on a mismatch, so change it only when old serialized copies should
	 * stop loading.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int did;
	private String part;
	private String owner;
	private String title;
	private String cu_name;
	private String con_name;
	private String con_tel;
	private String address;
	private String owner_name;
	private String owner_tel;
	private String date_limit;
	private String detail;
	private String execute_note;
	private int status;
	/**
	 * Unset doubles read as 0.0, which cannot be told apart from a real zero coordinate here.
	 */
	private double x;
	private double y;
	/**
	 * complete_x, complete_y, complete_poi and complete_date are set one at a time, so a caller
	 * can leave this group partly filled. Nothing here keeps the four values in step.
	 */
	private double complete_x;
	private double complete_y;
	private String complete_poi;
	private String complete_date;
	/**
	 * addr_len is text, and no unit or number parsing happens in this class.
	 */
	private String addr_len;
	/**
	 * Upload state is an int and reads 0 until something sets it.
	 */
	private int upload_flag;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public String getPart() {
		return part;
	}

	public void setPart(String part) {
		this.part = part;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCu_name() {
		return cu_name;
	}

	public void setCu_name(String cu_name) {
		this.cu_name = cu_name;
	}

	public String getCon_name() {
		return con_name;
	}

	public void setCon_name(String con_name) {
		this.con_name = con_name;
	}

	public String getCon_tel() {
		return con_tel;
	}

	public void setCon_tel(String con_tel) {
		this.con_tel = con_tel;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public void setOwner_name(String owner_name) {
		this.owner_name = owner_name;
	}

	public String getOwner_tel() {
		return owner_tel;
	}

	public void setOwner_tel(String owner_tel) {
		this.owner_tel = owner_tel;
	}

	public String getDate_limit() {
		return date_limit;
	}

	public void setDate_limit(String date_limit) {
		this.date_limit = date_limit;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getExecute_note() {
		return execute_note;
	}

	public void setExecute_note(String execute_note) {
		this.execute_note = execute_note;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getComplete_x() {
		return complete_x;
	}

	public void setComplete_x(double complete_x) {
		this.complete_x = complete_x;
	}

	public double getComplete_y() {
		return complete_y;
	}

	public void setComplete_y(double complete_y) {
		this.complete_y = complete_y;
	}

	public String getComplete_poi() {
		return complete_poi;
	}

	public void setComplete_poi(String complete_poi) {
		this.complete_poi = complete_poi;
	}

	public String getComplete_date() {
		return complete_date;
	}

	public void setComplete_date(String complete_date) {
		this.complete_date = complete_date;
	}

	public String getAddr_len() {
		return addr_len;
	}

	public void setAddr_len(String addr_len) {
		this.addr_len = addr_len;
	}

	public int getUpload_flag() {
		return upload_flag;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}
}
