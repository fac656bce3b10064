/*
 * Connects the field-task screens to the local tables and the server. Each table helper opens a
 * new DB helper, runs one save loop, select or delete by task id or part, and closes it again, so
 * no database stays open between calls. The three server calls all go through request, which turns
 * any network or parse failure into an object with an "err" key. getOutTask then merges the
 * downloaded tasks into the outtask table and records the server timestamp, getInfos caches two
 * lists in the "UserInfo" prefs, and upOutTask hands the reply back.
 */
package cn.elrolix.s;

import android.content.Context;
import android.content.SharedPreferences;

import cn.elrolix.baidu.R;
import cn.elrolix.bean.Costdetail;
import cn.elrolix.bean.Gathering;
import cn.elrolix.bean.Libout;
import cn.elrolix.bean.OutTask;
import cn.elrolix.bean.OutTaskFile;
import cn.elrolix.bean.Sign;
import cn.elrolix.db.CostdetailDB;
import cn.elrolix.db.GatheringDB;
import cn.elrolix.db.LiboutDB;
import cn.elrolix.db.OutTaskDB;
import cn.elrolix.db.OutTaskFileDB;
import cn.elrolix.db.SignDB;
import cn.elrolix.util.HttpUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外勤任务：本地表（outtask、sign、outtask_file、libout、costdetail、gathering）和服务器（/inf/txaction.xt）
 */
public class OutTaskService {

	private Context context;
	private SharedPreferences sp;

	public OutTaskService(Context context) {
		this.context = context;
		// These prefs supply the "part" stamped on every downloaded task and receive the task
		// timestamp and the cached product and gathering lists.
		sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	public void updateOutTaskById(OutTask outTask) {
		OutTaskDB outTaskDB = new OutTaskDB(context);
		outTaskDB.updateById(outTask);
		outTaskDB.close();
	}

	public List<OutTask> getOutTask(String part) {
		OutTaskDB outTaskDB = new OutTaskDB(context);
		List<OutTask> mList = outTaskDB.selectAllToList(part);
		outTaskDB.close();
		return mList;
	}

	public List<OutTask> getUnCompleteOutTask(String part) {
		OutTaskDB outTaskDB = new OutTaskDB(context);
		List<OutTask> mList = outTaskDB.selectUnCompleteToList(part);
		outTaskDB.close();
		return mList;
	}

	/**
	 * Items are saved one at a time in list order, as in the other save methods below; an empty
	 * list only opens and closes the table.
	 */
	public void saveSign(List<Sign> mList) {
		SignDB signDB = new SignDB(context);
		for (int i = 0; i < mList.size(); i++) {
			signDB.save(mList.get(i));
		}
		signDB.close();
	}

	public List<Sign> getSign(int outTask_id) {
		SignDB signDB = new SignDB(context);
		List<Sign> mList = signDB.selectByOutTaskId(outTask_id);
		signDB.close();
		return mList;
	}

	public void delSignByOutTaskId(int outTask_id) {
		SignDB signDB = new SignDB(context);
		signDB.deleteByOutTaskID(outTask_id);
		signDB.close();
	}

	public void saveOutTaskFile(List<OutTaskFile> mList) {
		OutTaskFileDB outTaskFileDB = new OutTaskFileDB(context);
		for (int i = 0; i < mList.size(); i++) {
			outTaskFileDB.save(mList.get(i));
		}
		outTaskFileDB.close();
	}

	public List<OutTaskFile> getOutTaskFile(int outTask_id) {
		OutTaskFileDB outTaskFileDB = new OutTaskFileDB(context);
		List<OutTaskFile> mList = outTaskFileDB.selectByOutTaskId(outTask_id);
		outTaskFileDB.close();
		return mList;
	}

	public void delOutTaskFileByOutTaskId(int outTask_id) {
		OutTaskFileDB outTaskFileDB = new OutTaskFileDB(context);
		outTaskFileDB.deleteByOutTaskID(outTask_id);
		outTaskFileDB.close();
	}

	public void saveLibout(List<Libout> mList) {
		LiboutDB liboutDB = new LiboutDB(context);
		for (int i = 0; i < mList.size(); i++) {
			liboutDB.save(mList.get(i));
		}
		liboutDB.close();
	}

	public List<Libout> getLibout(int outTask_id) {
		LiboutDB liboutDB = new LiboutDB(context);
		List<Libout> mList = liboutDB.selectByOutTaskId(outTask_id);
		liboutDB.close();
		return mList;
	}

	public void delLiboutByOutTaskId(int outTask_id) {
		LiboutDB liboutDB = new LiboutDB(context);
		liboutDB.deleteByOutTaskID(outTask_id);
		liboutDB.close();
	}

	public void saveCostdetail(List<Costdetail> mList) {
		CostdetailDB costdetailDB = new CostdetailDB(context);
		for (int i = 0; i < mList.size(); i++) {
			costdetailDB.save(mList.get(i));
		}
		costdetailDB.close();
	}

	public List<Costdetail> getCostdetail(int outTask_id) {
		CostdetailDB costdetailDB = new CostdetailDB(context);
		List<Costdetail> mList = costdetailDB.selectByOutTaskId(outTask_id);
		costdetailDB.close();
		return mList;
	}

	public void delCostdetailByOutTaskId(int outTask_id) {
		CostdetailDB costdetailDB = new CostdetailDB(context);
		costdetailDB.deleteByOutTaskID(outTask_id);
		costdetailDB.close();
	}

	public void saveGathering(List<Gathering> mList) {
		GatheringDB gatheringDB = new GatheringDB(context);
		for (int i = 0; i < mList.size(); i++) {
			gatheringDB.save(mList.get(i));
		}
		gatheringDB.close();
	}

	public List<Gathering> getGathering(int outTask_id) {
		GatheringDB gatheringDB = new GatheringDB(context);
		List<Gathering> mList = gatheringDB.selectByOutTaskId(outTask_id);
		gatheringDB.close();
		return mList;
	}

	public void delGatheringByOutTaskId(int outTask_id) {
		GatheringDB gatheringDB = new GatheringDB(context);
		gatheringDB.deleteByOutTaskID(outTask_id);
		gatheringDB.close();
	}

	/**
	 * 下载任务（cmd=gettasks）：服务器答 {"timestamp":..,"tasks":[{"id":..,..}]}，新任务存入，已有的按did更新。
	 * 答 {"res":"ok"}、{"res":错误文字}，会话过期时 res 为 R.string.walink 的数字文字（OutTask_AllActivity 这样比较）。
	 */
	public JSONObject getOutTask(String url, String param) throws JSONException {
		// request never returns null; a failure comes back as {"err":..}, so the check below
		// covers network errors, non-JSON bodies and server errors alike.
		JSONObject json = request(url, param);
		JSONObject result = new JSONObject();
		if (json.has("err")) {
			String err = json.getString("err");
			// Only this exact err text is mapped; any other text, including the network error
			// message, is returned unchanged as res.
			result.put("res", err.equals("NO LOGIN未登录") ? R.string.walink + "" : err);
			return result;
		}
		// getJSONArray throws JSONException when "tasks" is missing, and getInt below throws when
		// a task has no "id"; in both cases the exception reaches the caller and no timestamp is
		// saved.
		JSONArray tasks = json.getJSONArray("tasks");
		OutTaskDB outTaskDB = new OutTaskDB(context);
		for (int i = 0; i < tasks.length(); i++) {
			JSONObject t = tasks.getJSONObject(i);
			OutTask outTask = new OutTask();
			outTask.setDid(t.getInt("id"));
			// Each task gets the "part" held in prefs, or "" when none is stored; missing text
			// fields become "" through optString, a missing status becomes 0, and a missing x or y
			// becomes 0.0.
			outTask.setPart(sp.getString("part", ""));
			outTask.setOwner(t.optString("owner"));
			outTask.setTitle(t.optString("title"));
			outTask.setCu_name(t.optString("cu_name"));
			outTask.setCon_name(t.optString("con_name"));
			outTask.setCon_tel(t.optString("con_tel"));
			outTask.setAddress(t.optString("address"));
			outTask.setOwner_name(t.optString("owner_name"));
			outTask.setOwner_tel(t.optString("owner_tel"));
			outTask.setDate_limit(t.optString("date_limit"));
			outTask.setDetail(t.optString("detail"));
			outTask.setStatus(t.optInt("status"));
			outTask.setX(t.optDouble("x", 0));
			outTask.setY(t.optDouble("y", 0));
			// The server id (did) decides between insert and update, so downloading the same task
			// twice updates its row instead of adding a second one.
			if (outTaskDB.isHaveDid(outTask.getDid())) {
				outTaskDB.updateByDid(outTask);
			} else {
				outTaskDB.save(outTask);
			}
		}
		outTaskDB.close();
		// The timestamp is written only after every task has been stored; getString throws if
		// "timestamp" is absent, and by then the tasks are already saved.
		sp.edit().putString("outtask_timestamp", json.getString("timestamp")).commit();
		result.put("res", "ok");
		return result;
	}

	/**
	 * 产品和回款方式（cmd=getinfos）：服务器答 {"product":[{"id":..,"name":..}],"gathering":[{"key":..,"val":..}]}，
	 * 两个数组原样存入 prefs "product"、"gathering"（OutTask_DetailActivity 读）。
	 */
	public void getInfos(String url, String param) {
		// After a network failure json holds only "err", so neither key is written and the
		// previously cached lists stay in place.
		JSONObject json = request(url, param);
		try {
			if (json.has("product")) {
				sp.edit().putString("product", json.getString("product")).commit();
			}
			if (json.has("gathering")) {
				sp.edit().putString("gathering", json.getString("gathering")).commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 上传完成的任务（cmd=uploadtask）：get 和 post 两段参数一起放在请求体里。
	 * 答服务器的 {"ok":1} 或带 "err" 的对象（没有 "ok" 时补 "ok":0，OutTask_Complete_DetailActivity 读）。
	 */
	public JSONObject upOutTask(String url, String get, String post) {
		// The two parts are joined by "&" into one form body and are not re-encoded here. For
		// example, "cmd=uploadtask&sid=1" and "data=x" become "cmd=uploadtask&sid=1&data=x".
		JSONObject json = request(url, get + "&" + post);
		try {
			// A failed request returns {"err":..} with no "ok", so it gets "ok":0 as well, and
			// callers can test "ok" alone.
			if (!json.has("ok")) {
				json.put("ok", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	// 网络或答复出错时为 {"err":"网络异常！"}
	private JSONObject request(String url, String param) {
		try {
			// HttpUtil.post returns its own error JSON on an IO failure, which parses into the
			// same {"err":..} shape; a body that is not JSON throws here and is caught below.
			return new JSONObject(HttpUtil.post(url, param));
		} catch (Exception e) {
			e.printStackTrace();
			JSONObject json = new JSONObject();
			try {
				json.put("err", "网络异常！");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return json;
		}
	}
}
