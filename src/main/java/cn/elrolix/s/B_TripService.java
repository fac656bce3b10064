/*
 * Connects the trip screens to local table helpers and to the server. Each local method creates
 * one helper from the B_TripDB family, makes a single call and closes the helper, so no connection
 * outlives a call. The network methods post through request, which adds a "res" field, and a few
 * also cache parts of the answer in the "UserInfo" preferences. getB_Trip(url, param) is the sync
 * step: it upserts trips first, then logs and costs that point to those trips by local id, and
 * finally records the sync time.
 */
package cn.elrolix.s;

import android.content.Context;
import android.content.SharedPreferences;

import cn.elrolix.baidu.R;
import cn.elrolix.bean.B_Trip;
import cn.elrolix.bean.B_Trip_Costdetail;
import cn.elrolix.bean.B_Trip_Log;
import cn.elrolix.bean.B_Trip_Log_File;
import cn.elrolix.bean.B_Trip_Summary;
import cn.elrolix.db.B_TripDB;
import cn.elrolix.db.B_Trip_CostdetailDB;
import cn.elrolix.db.B_Trip_LogDB;
import cn.elrolix.db.B_Trip_Log_FileDB;
import cn.elrolix.util.HttpUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公出：本地表（b_trip、b_trip_log、b_trip_log_file、b_trip_costdetail）和服务器（/inf2/b_trip.xt）
 */
public class B_TripService {

	/**
	 * Used to open a fresh DB helper on every call; no helper is cached between calls.
	 */
	private Context context;
	private SharedPreferences sp;

	public B_TripService(Context context) {
		this.context = context;
		// The "UserInfo" file is shared: sync reads "part" from it, and several server answers are
		// written into it.
		sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	public int saveB_Trip(B_Trip b_Trip) {
		B_TripDB b_TripDB = new B_TripDB(context);
		// Returns the new local row id, which is the value that logs and costs later store as
		// b_trip_id.
		int id = b_TripDB.saveAndGetID(b_Trip);
		b_TripDB.close();
		return id;
	}

	public List<B_Trip> getB_Trip(String owner) {
		B_TripDB b_TripDB = new B_TripDB(context);
		List<B_Trip> mList = b_TripDB.selectAllToList(owner);
		b_TripDB.close();
		return mList;
	}

	public List<B_Trip> getB_TripByUnFinished(String owner) {
		B_TripDB b_TripDB = new B_TripDB(context);
		List<B_Trip> mList = b_TripDB.selectUnFinishedToList(owner);
		b_TripDB.close();
		return mList;
	}

	public int getTip_num(String owner) {
		B_TripDB b_TripDB = new B_TripDB(context);
		int tip_num = b_TripDB.getTip_num(owner);
		b_TripDB.close();
		return tip_num;
	}

	public void delB_TripByID(int id) {
		B_TripDB b_TripDB = new B_TripDB(context);
		b_TripDB.delByID(id);
		b_TripDB.close();
	}

	public void updateApprovedByID(int id, int approved, String cfm_log) {
		B_TripDB b_TripDB = new B_TripDB(context);
		b_TripDB.updateApprovedByID(id, approved, cfm_log);
		b_TripDB.close();
	}

	/**
	 * This overload changes only the status of the row with the given id; the next one writes the
	 * whole bean by its own id.
	 */
	public void updateB_TripByID(int id, int status) {
		B_TripDB b_TripDB = new B_TripDB(context);
		b_TripDB.updateB_TripByID(id, status);
		b_TripDB.close();
	}

	public void updateB_TripByID(B_Trip b_Trip) {
		B_TripDB b_TripDB = new B_TripDB(context);
		b_TripDB.updateByid(b_Trip);
		b_TripDB.close();
	}

	/**
	 * Writes the summary onto the trip row whose local id is given.
	 */
	public void updateRecord_LogByID(B_Trip_Summary b_Trip_Summary, int id) {
		B_TripDB b_TripDB = new B_TripDB(context);
		b_TripDB.updateRecord_LogByid(b_Trip_Summary, id);
		b_TripDB.close();
	}

	public void upTip_numByDid(int did) {
		B_TripDB b_TripDB = new B_TripDB(context);
		b_TripDB.upTip_numByDid(did);
		b_TripDB.close();
	}

	public int saveB_Trip_Log(B_Trip_Log b_Trip_Log) {
		B_Trip_LogDB logDB = new B_Trip_LogDB(context);
		int id = logDB.saveAndGetID(b_Trip_Log);
		logDB.close();
		return id;
	}

	public List<B_Trip_Log> getB_Trip_Log(int b_trip_id) {
		B_Trip_LogDB logDB = new B_Trip_LogDB(context);
		List<B_Trip_Log> mList = logDB.selectByB_TripId(b_trip_id);
		logDB.close();
		return mList;
	}

	/**
	 * Filters by both trip and up_flag. Sync stores 1 on rows it receives from the server.
	 */
	public List<B_Trip_Log> getNotUpB_Tri_LogByB_Trip_Id(int b_trip_id, int up_flag) {
		B_Trip_LogDB logDB = new B_Trip_LogDB(context);
		List<B_Trip_Log> mList = logDB.selectByUp_flag(b_trip_id, up_flag);
		logDB.close();
		return mList;
	}

	public void updateB_Trip_LogByID(B_Trip_Log b_Trip_Log, int did, int up_flag) {
		B_Trip_LogDB logDB = new B_Trip_LogDB(context);
		logDB.updateB_Trip_LogByID(b_Trip_Log, did, up_flag);
		logDB.close();
	}

	/**
	 * Deletes only the trip's log rows that also match the given up_flag.
	 */
	public void delB_Trip_LogByB_Trip_ID(int b_trip_id, int up_flag) {
		B_Trip_LogDB logDB = new B_Trip_LogDB(context);
		logDB.deleteByB_Trip_Id(b_trip_id, up_flag);
		logDB.close();
	}

	/**
	 * Saves the items one at a time in list order through a single open helper. An empty list
	 * opens and closes the helper without writing anything.
	 */
	public void saveB_Trip_Log_File(List<B_Trip_Log_File> mList) {
		B_Trip_Log_FileDB fileDB = new B_Trip_Log_FileDB(context);
		for (int i = 0; i < mList.size(); i++) {
			fileDB.save(mList.get(i));
		}
		fileDB.close();
	}

	public List<B_Trip_Log_File> getB_Trip_Log_File(int log_id) {
		B_Trip_Log_FileDB fileDB = new B_Trip_Log_FileDB(context);
		List<B_Trip_Log_File> mList = fileDB.selectByB_Trip_Log_ID(log_id);
		fileDB.close();
		return mList;
	}

	public void delB_Trip_Log_FileByLog_ID(int log_id) {
		B_Trip_Log_FileDB fileDB = new B_Trip_Log_FileDB(context);
		fileDB.deleteByB_Trip_Log_ID(log_id);
		fileDB.close();
	}

	/**
	 * Same pattern as the file list: one helper for all items, each saved in order.
	 */
	public void saveB_Trip_Costdetail(List<B_Trip_Costdetail> mList) {
		B_Trip_CostdetailDB costDB = new B_Trip_CostdetailDB(context);
		for (int i = 0; i < mList.size(); i++) {
			costDB.save(mList.get(i));
		}
		costDB.close();
	}

	public List<B_Trip_Costdetail> getB_Trip_Costdetail(int b_trip_id) {
		B_Trip_CostdetailDB costDB = new B_Trip_CostdetailDB(context);
		List<B_Trip_Costdetail> mList = costDB.selectByB_Trip_ID(b_trip_id);
		costDB.close();
		return mList;
	}

	public void delB_Trip_CostdetailByB_Trip_ID(int b_trip_id) {
		B_Trip_CostdetailDB costDB = new B_Trip_CostdetailDB(context);
		costDB.deleteByB_Trip_ID(b_trip_id);
		costDB.close();
	}

	/**
	 * Stores a did on the cost row with the given local id.
	 */
	public void updateCostByID(int id, int did) {
		B_Trip_CostdetailDB costDB = new B_Trip_CostdetailDB(context);
		costDB.updateCostByID(id, did);
		costDB.close();
	}

	/**
	 * 审批路径（cmd=aprv_trip）：答复 {"data":{..}} 原样存入 prefs "b_trip_aprv"（B_Trip_ApprovedActivity 读）
	 */
	public JSONObject getAprv_Trip(String url, String param) {
		// The stored string includes the "res" field added by request. Nothing is stored when
		// "data" is absent, for example on a network failure, so the previously cached value
		// stays.
		JSONObject json = request(url, param);
		if (json.has("data")) {
			sp.edit().putString("b_trip_aprv", json.toString()).commit();
		}
		return json;
	}

	/**
	 * 交通工具和费用类型（cmd=get_fvalue）：{"traffic":{..},"costdetail_type":{..}} 存入
	 * prefs "b_trip_traffic"、"b_trip_costdetail_type"（B_Trip_IngActivity 读）
	 */
	public JSONObject get_Fvalue(String url, String param) {
		// Each key is cached separately with its own commit, and a missing key leaves its old
		// cached value. getString returns a nested object as its JSON text.
		JSONObject json = request(url, param);
		try {
			if (json.has("traffic")) {
				sp.edit().putString("b_trip_traffic", json.getString("traffic")).commit();
			}
			if (json.has("costdetail_type")) {
				sp.edit().putString("b_trip_costdetail_type", json.getString("costdetail_type")).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * These pass-through methods return request's result unchanged, and callers read "res" to tell
	 * success from failure.
	 */
	public JSONObject insert_b_trip(String url, String param) {
		return request(url, param);
	}

	public JSONObject aprv_sub(String url, String param) {
		return request(url, param);
	}

	public JSONObject aprv_cancel(String url, String param) {
		return request(url, param);
	}

	public JSONObject start_trip(String url, String param) {
		return request(url, param);
	}

	public JSONObject del_trip(String url, String param) {
		return request(url, param);
	}

	public JSONObject end_trip(String url, String param) {
		return request(url, param);
	}

	public JSONObject sub_log(String url, String param) {
		return request(url, param);
	}

	public JSONObject insert_b_log(String url, String param) {
		return request(url, param);
	}

	public JSONObject upTip_num(String url, String param) {
		return request(url, param);
	}

	/**
	 * 同步（cmd=all_list）：{"sync_time":..,"b_trip":[..],"b_log":[..],"costs":[..]}，
	 * 按 did 新增或更新本地出差、日志和费用（含 tip_num），并记下 prefs "b_Trip_sync_time"
	 */
	public JSONObject getB_Trip(String url, String param) throws JSONException {
		JSONObject json = request(url, param);
		// A missing "res" throws JSONException. Any value other than "ok" returns the answer with
		// no local writes and no new sync time.
		if (!json.getString("res").equals("ok")) {
			return json;
		}
		// Every synced row gets this owner, or "" when the preference is missing.
		String owner = sp.getString("part", "");
		B_TripDB b_TripDB = new B_TripDB(context);
		// "b_trip", "b_log", "costs" and "sync_time" are all required. A missing one throws
		// JSONException to the caller after any earlier arrays have already been written.
		JSONArray trips = json.getJSONArray("b_trip");
		for (int i = 0; i < trips.length(); i++) {
			JSONObject t = trips.getJSONObject(i);
			B_Trip b_Trip = new B_Trip();
			// Only "id" is mandatory for each item; the other fields use opt defaults of "" and 0.
			b_Trip.setDid(t.getInt("id"));
			b_Trip.setOwner(owner);
			b_Trip.setCreatedate(t.optString("createdate"));
			b_Trip.setTitle(t.optString("title"));
			b_Trip.setStdate(t.optString("stdate"));
			b_Trip.setEndate(t.optString("endate"));
			b_Trip.setEaddress(t.optString("eaddress"));
			b_Trip.setTraffic(t.optString("traffic"));
			b_Trip.setTraffic_id(t.optString("traffic_id"));
			b_Trip.setTogether(t.optString("together"));
			b_Trip.setCu_name(t.optString("cu_name"));
			b_Trip.setContent(t.optString("content"));
			b_Trip.setBmoney(t.optString("bmoney"));
			b_Trip.setStatus(t.optInt("status"));
			b_Trip.setApproved(t.optInt("approved"));
			b_Trip.setCfm_log(t.optString("cfm_log"));
			b_Trip.setRecord_log(t.optString("record_log"));
			b_Trip.setTip_num(t.optInt("tip_num"));
			b_Trip.setUp_flag(1);
			// Upsert keyed by did: an existing row is updated, otherwise a new one is inserted. If
			// the same id appears twice, the later element overwrites the earlier one.
			if (b_TripDB.isHaveDid(b_Trip.getDid())) {
				b_TripDB.updateByDid(b_Trip);
			} else {
				b_TripDB.save(b_Trip);
			}
		}

		// Trips are stored first, and b_TripDB stays open, so that getIdByDid can map each log's
		// server trip id to the local row saved above.
		B_Trip_LogDB logDB = new B_Trip_LogDB(context);
		JSONArray logs = json.getJSONArray("b_log");
		for (int i = 0; i < logs.length(); i++) {
			JSONObject l = logs.getJSONObject(i);
			B_Trip_Log log = new B_Trip_Log();
			log.setDid(l.getInt("id"));
			// Converts the server's b_trip_id into the local trip id. What comes back for a trip
			// that is not stored locally depends on getIdByDid.
			log.setB_trip_id(b_TripDB.getIdByDid(l.getInt("b_trip_id")));
			log.setOwner(owner);
			log.setDate(l.optString("date"));
			log.setContent(l.optString("content"));
			log.setPoi(l.optString("poi"));
			// optDouble falls back to 0 for missing or non-numeric values.
			log.setLongitude(l.optDouble("longitude", 0));
			log.setLatitude(l.optDouble("latitude", 0));
			log.setUp_flag(1);
			if (logDB.isHaveDid(log.getDid())) {
				logDB.updateByDid(log);
			} else {
				logDB.save(log);
			}
		}
		logDB.close();

		B_Trip_CostdetailDB costDB = new B_Trip_CostdetailDB(context);
		JSONArray costs = json.getJSONArray("costs");
		for (int i = 0; i < costs.length(); i++) {
			JSONObject c = costs.getJSONObject(i);
			B_Trip_Costdetail cost = new B_Trip_Costdetail();
			cost.setDid(c.getInt("id"));
			// Costs use the same server-to-local trip id mapping as logs, which is why b_TripDB is
			// closed only after this loop.
			cost.setB_trip_id(b_TripDB.getIdByDid(c.getInt("b_trip_id")));
			cost.setOwner(owner);
			cost.setType(c.optString("type"));
			cost.setType_id(c.optString("type_id"));
			cost.setPurpose(c.optString("purpose"));
			cost.setCu_name(c.optString("cu_name"));
			cost.setCu_name_id(c.optString("cu_name_id"));
			cost.setDate(c.optString("date"));
			cost.setMoney(c.optString("money"));
			cost.setStatus(c.optInt("status"));
			cost.setUp_flag(1);
			if (costDB.isHaveDid(cost.getDid())) {
				costDB.updateByDid(cost);
			} else {
				costDB.save(cost);
			}
		}
		costDB.close();
		b_TripDB.close();

		// Written last, so the stored sync time advances only after all three arrays have been
		// processed.
		sp.edit().putString("b_Trip_sync_time", json.getString("sync_time")).commit();
		return json;
	}

	// 答复加 "res"：没有 "err" 为 "ok"；未登录为 R.string.nologin 的数字文字（界面和 "2131034156" 比较）；否则为 err
	private JSONObject request(String url, String param) {
		// Starts as an empty object so a failed call still returns one. For example, a network
		// error produces "err" and "res" both set to "网络异常！".
		JSONObject json = new JSONObject();
		try {
			try {
				// Both transport errors and a body that is not JSON end up in this catch, which
				// adds "err" to the still-empty object.
				json = new JSONObject(HttpUtil.post(url, param));
			} catch (Exception e) {
				e.printStackTrace();
				json.put("err", "网络异常！");
			}
			// Example: an answer with only "data" gets "res" set to "ok", and one with "err" set
			// to "busy" gets "res" set to "busy".
			if (!json.has("err")) {
				json.put("res", "ok");
			} else if (json.getString("err").equals("NO LOGIN未登录")) {
				json.put("res", String.valueOf(R.string.nologin));
			} else {
				json.put("res", json.getString("err"));
			}
		} catch (JSONException e) {
			// If a put or getString fails here, the object is returned as built so far, possibly
			// without "res".
			e.printStackTrace();
		}
		return json;
	}
}
