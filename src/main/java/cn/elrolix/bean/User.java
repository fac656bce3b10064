/*
 * Mutable holder for a user's login fields and location upload settings. Most settings are
 * strings, so values such as rates and dates arrive and leave as text and must be parsed by
 * whoever uses them.
 */
package cn.elrolix.bean;

/**
 * 用户及定位上报设置（user_info表）
 */
public class User {

	private String username;
	private String cominput;
	private String password;
	private String part;
	/**
	 * wifi_up is text, not a boolean.
	 */
	private String wifi_up;
	/**
	 * location_flag is the only int setting and has a getter but no setter, so a User filled
	 * through these accessors reads 0 for it.
	 */
	private int location_flag;
	/**
	 * location_rate, location_upload, open_date, close_date, task_cycle and open_flag are all
	 * text. This class enforces no range or format on them.
	 */
	private String location_rate;
	private String location_upload;
	private String open_date;
	private String close_date;
	private String task_cycle;
	private String open_flag;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCominput() {
		return cominput;
	}

	public void setCominput(String cominput) {
		this.cominput = cominput;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPart() {
		return part;
	}

	public void setPart(String part) {
		this.part = part;
	}

	public String getWifi_up() {
		return wifi_up;
	}

	public void setWifi_up(String wifi_up) {
		this.wifi_up = wifi_up;
	}

	public int getLocation_flag() {
		return location_flag;
	}

	public String getLocation_rate() {
		return location_rate;
	}

	public void setLocation_rate(String location_rate) {
		this.location_rate = location_rate;
	}

	public String getLocation_upload() {
		return location_upload;
	}

	public void setLocation_upload(String location_upload) {
		this.location_upload = location_upload;
	}

	public String getOpen_date() {
		return open_date;
	}

	public void setOpen_date(String open_date) {
		this.open_date = open_date;
	}

	public String getClose_date() {
		return close_date;
	}

	public void setClose_date(String close_date) {
		this.close_date = close_date;
	}

	public String getTask_cycle() {
		return task_cycle;
	}

	public void setTask_cycle(String task_cycle) {
		this.task_cycle = task_cycle;
	}

	public String getOpen_flag() {
		return open_flag;
	}

	public void setOpen_flag(String open_flag) {
		this.open_flag = open_flag;
	}
}
