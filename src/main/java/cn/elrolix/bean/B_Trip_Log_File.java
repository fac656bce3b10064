/*
 * Mutable holder for one media file attached to a trip log entry. It is keyed only by
 * b_trip_log_id and has no id of its own. B_TripService saves these in lists and loads or deletes
 * them by log id.
 */
package cn.elrolix.bean;

/**
 * 出差轨迹文件，filetype 0 录音，1 照片（b_trip_log_file表）
 */
public class B_Trip_Log_File {

	private int b_trip_log_id;
	private String owner;
	/**
	 * The setter accepts any int, and nothing here limits it to the two values listed in the class
	 * comment.
	 */
	private int filetype;
	private String filename;
	private String duration;
	private String filepath;

	public int getB_trip_log_id() {
		return b_trip_log_id;
	}

	public void setB_trip_log_id(int b_trip_log_id) {
		this.b_trip_log_id = b_trip_log_id;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public int getFiletype() {
		return filetype;
	}

	public void setFiletype(int filetype) {
		this.filetype = filetype;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
}
