/*
 * Mutable holder for one file attached to an outtask, linked by outtask_id and without an id of
 * its own. It stores the file's name, path and duration as text plus an upload_flag. Accessors
 * copy values unchanged.
 */
package cn.elrolix.bean;

/**
 * 外勤文件，filetype 0 录音，1 照片（outtask_file表）
 */
public class OutTaskFile {

	private String owner;
	private int outtask_id;
	/**
	 * The setter accepts any int, and nothing here limits it to the two values in the class
	 * comment.
	 */
	private int filetype;
	private String filename;
	private String duration;
	private String filepath;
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

	public int getUpload_flag() {
		return upload_flag;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}
}
