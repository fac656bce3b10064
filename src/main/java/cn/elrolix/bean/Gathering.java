/*
 * Mutable holder for one gathering row tied to an outtask by outtask_id: money and type as text, a
 * key string, and an upload_flag. Accessors only copy values, and nothing is validated or
 * converted.
 */
package cn.elrolix.bean;

/**
 * 外勤款项（gathering表）
 */
public class Gathering {

	private String owner;
	private int outtask_id;
	/**
	 * The amount is kept as text and never parsed in this class.
	 */
	private String money;
	private String type;
	private String key;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public int getUpload_flag() {
		return upload_flag;
	}

	public void setUpload_flag(int upload_flag) {
		this.upload_flag = upload_flag;
	}
}
