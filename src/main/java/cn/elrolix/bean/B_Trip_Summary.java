/*
 * Mostly write-only holder for a trip summary: only date and content can be read back, while the
 * other four fields can only be set. B_TripService passes it, together with a trip id, to
 * updateRecord_LogByid.
 */
package cn.elrolix.bean;

/**
 * 出差总结
 */
public class B_Trip_Summary {

	private int b_trip_id;
	private String owner;
	private String name;
	private String date;
	private String content;
	private int up_flag;

	public void setB_trip_id(int b_trip_id) {
		this.b_trip_id = b_trip_id;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setUp_flag(int up_flag) {
		this.up_flag = up_flag;
	}
}
