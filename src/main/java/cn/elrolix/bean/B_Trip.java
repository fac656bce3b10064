/*
 * Plain holder for one trip's fields, filled from the local store and the detail screen, with no
 * logic of its own.
 */
package cn.elrolix.bean;

/**
 * 出差（b_trip表）
 */
public class B_Trip {

	/**
	 * Local row id; 0 until saveB_Trip stores the trip and sets the returned id.
	 */
	private int id;
	/**
	 * Server id; 0 until the server's insert reply supplies it, and the detail screen uses 0 to
	 * skip the server on delete.
	 */
	private int did;
	private String owner;
	private String createdate;
	private String title;
	private String stdate;
	private String endate;
	private String eaddress;
	/**
	 * Comma-separated names shown to the user, in the same order as traffic_id.
	 */
	private String traffic;
	private String together;
	/**
	 * JSON object mapping customer id to customer name, for example {"7":"A"}.
	 */
	private String cu_name;
	private String content;
	private String bmoney;
	private int status;
	/**
	 * Shown as HTML in the detail screen's WebView.
	 */
	private String cfm_log;
	/**
	 * Set to 1 once the server has accepted the insert.
	 */
	private int up_flag;
	/**
	 * 0 for a new trip; the detail screen shows 1 to 4 as 待申请, 同意, 未通过 and 待审批 and picks its
	 * button action from this value.
	 */
	private int approved;
	/**
	 * Comma-separated ids of the chosen transport options.
	 */
	private String traffic_id;
	private int tip_num;
	private String record_log;
	private int cu_id;
	private int op_id;
	private int prj_id;
	private String cu_ids_name;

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

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getStdate() {
		return stdate;
	}

	public void setStdate(String stdate) {
		this.stdate = stdate;
	}

	public String getEndate() {
		return endate;
	}

	public void setEndate(String endate) {
		this.endate = endate;
	}

	public String getEaddress() {
		return eaddress;
	}

	public void setEaddress(String eaddress) {
		this.eaddress = eaddress;
	}

	public String getTraffic() {
		return traffic;
	}

	public void setTraffic(String traffic) {
		this.traffic = traffic;
	}

	public String getTogether() {
		return together;
	}

	public void setTogether(String together) {
		this.together = together;
	}

	public String getCu_name() {
		return cu_name;
	}

	public void setCu_name(String cu_name) {
		this.cu_name = cu_name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getBmoney() {
		return bmoney;
	}

	public void setBmoney(String bmoney) {
		this.bmoney = bmoney;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getCfm_log() {
		return cfm_log;
	}

	public void setCfm_log(String cfm_log) {
		this.cfm_log = cfm_log;
	}

	public int getUp_flag() {
		return up_flag;
	}

	public void setUp_flag(int up_flag) {
		this.up_flag = up_flag;
	}

	public int getApproved() {
		return approved;
	}

	public void setApproved(int approved) {
		this.approved = approved;
	}

	public String getTraffic_id() {
		return traffic_id;
	}

	public void setTraffic_id(String traffic_id) {
		this.traffic_id = traffic_id;
	}

	public int getTip_num() {
		return tip_num;
	}

	public void setTip_num(int tip_num) {
		this.tip_num = tip_num;
	}

	public String getRecord_log() {
		return record_log;
	}

	public void setRecord_log(String record_log) {
		this.record_log = record_log;
	}

	public int getCu_id() {
		return cu_id;
	}

	public void setCu_id(int cu_id) {
		this.cu_id = cu_id;
	}

	public int getOp_id() {
		return op_id;
	}

	public void setOp_id(int op_id) {
		this.op_id = op_id;
	}

	public int getPrj_id() {
		return prj_id;
	}

	public void setPrj_id(int prj_id) {
		this.prj_id = prj_id;
	}

	public String getCu_ids_name() {
		return cu_ids_name;
	}

	public void setCu_ids_name(String cu_ids_name) {
		this.cu_ids_name = cu_ids_name;
	}
}
