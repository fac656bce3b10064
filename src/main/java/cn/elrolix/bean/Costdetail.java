/*
 * Mutable holder for one expense row tied to an outtask by outtask_id. It keeps the amount and
 * use_path as text plus an upload_flag, and its accessors do no checks.
 */
package cn.elrolix.bean;

/**
 * 外勤费用（costdetail表）
 */
public class Costdetail {

	private String owner;
	private int outtask_id;
	private String money;
	private String use_path;
	/**
	 * Upload state is a plain int that starts at 0 and is never validated here.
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

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getUse_path() {
		return use_path;
	}

	public void setUse_path(String use_path) {
		this.use_path = use_path;
	}

	public int getUpload_flag() {
		return upload_flag;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}
}
