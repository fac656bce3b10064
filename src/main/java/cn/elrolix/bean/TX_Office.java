/*
 * Mutable holder for one office row: name, address, coordinates, a range, working hours and a
 * note. The accessors copy every value unchanged.
 */
package cn.elrolix.bean;

/**
 * 网点（tx_office表）
 */
public class TX_Office {

	private String owner;
	private String name;
	private String addr;
	private double longitude;
	private double latitude;
	/**
	 * range is text, so callers must parse any number it holds before comparing with it.
	 */
	private String range;
	/**
	 * work_start and work_end are text and are never compared or validated here, so an end earlier
	 * than the start is accepted.
	 */
	private String work_start;
	private String work_end;
	private String note;

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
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

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	public String getWork_start() {
		return work_start;
	}

	public void setWork_start(String work_start) {
		this.work_start = work_start;
	}

	public String getWork_end() {
		return work_end;
	}

	public void setWork_end(String work_end) {
		this.work_end = work_end;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
