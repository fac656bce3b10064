/*
 * Connects business-trip records in a local store, reached through B_TripService, with a remote
 * endpoint built from the "server_domain" preference. Local reads and writes are passed straight
 * to the service on the caller's thread. Each remote operation builds a form-style query string
 * that ends with the sid, ssn and ccn values from the "UserInfo" preferences, then runs the
 * matching service call on a new thread. Most of these calls add a numeric "type" to the returned
 * JSON and post it to the caller's Handler. Type values repeat across operations, so a Handler
 * shared by several calls must know which request it issued.
 */
package cn.elrolix.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.elrolix.bean.B_Trip;
import cn.elrolix.bean.B_Trip_Costdetail;
import cn.elrolix.bean.B_Trip_Log;
import cn.elrolix.bean.B_Trip_Log_File;
import cn.elrolix.bean.B_Trip_Summary;
import cn.elrolix.s.B_TripService;
import cn.elrolix.util.FileUtil;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公出
 */
public class doB_Trip {

	/**
	 * The "UserInfo" preferences. They are read once in the constructor to build url, and again on
	 * every remote call for the current session values.
	 */
	private SharedPreferences sp ;
	/**
	 * Endpoint fixed at construction, so a later change to "server_domain" is not seen by an
	 * existing instance. If the key is missing, the path alone is used.
	 */
	String url;
	B_TripService b_TripService;

	/**
	 * Returns a new instance on every call, with nothing cached. The synchronized modifier only
	 * makes concurrent calls to this factory run one at a time.
	 */
	public static synchronized doB_Trip doB_Trip(Context context){
		return new doB_Trip(context); 
	}

	public doB_Trip(Context context){
		sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		url = sp.getString("server_domain", "") + "/inf2/b_trip.xt";
		b_TripService= new B_TripService(context);
	}


	/**
	 * The int result is whatever B_TripService.saveB_Trip returns; nothing else is done with it
	 * here.
	 */
	public int saveB_Trip(final B_Trip b_Trip){
		return b_TripService.saveB_Trip(b_Trip);
	}

	public List<B_Trip> getB_Trip(String deleted){
		return b_TripService.getB_Trip(deleted);
	}
	public int getTip_num(String did){
		return b_TripService.getTip_num(did);
	}

	/**
	 * Delegates with the sync marker unchanged; how it is matched is decided by the service.
	 */
	public List<B_Trip> getB_TripByUnFinished(final String newSync) {
		return b_TripService.getB_TripByUnFinished(newSync);
	}


	public void delB_TripByID(int did){
		b_TripService.delB_TripByID(did);
	}
	/**
	 * Passes the approval state and log text to the service in one call for the record with this
	 * id.
	 */
	public void updateApprovedByID(int id,int approved,String log){
		b_TripService.updateApprovedByID(id,approved,log);
	}

	public void updateB_TripByID(int id,int status){
		b_TripService.updateB_TripByID(id, status);
	}
	public void updateByid(B_Trip bt){
		b_TripService.updateB_TripByID(bt);
	}
	
	/**
	 * upflag is handed to the service with the log; the delete paths below use flag 0 to pick
	 * entries by this flag.
	 */
	public void updateB_Trip_LogByID(B_Trip_Log btl,int id,int upflag){
		b_TripService.updateB_Trip_LogByID(btl, id,upflag);
	}
	public void updateCostByID(int costdid,int tripdid){
		b_TripService.updateCostByID(costdid, tripdid);
	}
	
	public void updateRecord_LogByID(B_Trip_Summary bts,int id){
		b_TripService.updateRecord_LogByID(bts, id);
	}
	public void upTip_numByDid(int tripdid){
		b_TripService.upTip_numByDid(tripdid);
	}
	
	
	public int saveB_Trip_Log(final B_Trip_Log b_Trip_log){
		return b_TripService.saveB_Trip_Log(b_Trip_log);
	}
	public void saveB_Trip_Log_File(final List<B_Trip_Log_File> b_Trip_Log_File_mList){
		b_TripService.saveB_Trip_Log_File(b_Trip_Log_File_mList);
	}

	public void saveB_Trip_Costdetail(List<B_Trip_Costdetail> b_Trip_Costdetail_mList){
		b_TripService.saveB_Trip_Costdetail(b_Trip_Costdetail_mList);
	}


	public List<B_Trip_Log> getB_Trip_Log(int Did) {
		return b_TripService.getB_Trip_Log(Did);
	}
	public List<B_Trip_Log_File> getB_Trip_Log_File(int log_id) {
		return b_TripService.getB_Trip_Log_File(log_id);
	}
	
	public List<B_Trip_Costdetail> getCostdetail(int log_id) {
		return b_TripService.getB_Trip_Costdetail(log_id);
	}
	
	
	
	public void delB_Trip_CostdetailByB_Trip_ID(int b_Trip_ID) {
		b_TripService.delB_Trip_CostdetailByB_Trip_ID(b_Trip_ID);
	}
	
	
	/**
	 * The logs for did with flag 0 are fetched before anything is deleted, so each log's id is
	 * still known when its attached files are removed. If the list is empty, neither logs nor
	 * files are deleted.
	 */
	public void delNotUpB_Tri_Log(int did){
		List<B_Trip_Log> B_Trip_Log_mList = b_TripService.getNotUpB_Tri_LogByB_Trip_Id(did,0);
		for( int i=0;i<B_Trip_Log_mList.size();i++){
			B_Trip_Log b_Trip_Log = B_Trip_Log_mList.get(i);
			// The arguments are the same on every pass: all flag-0 logs of did, not only the
			// current one.
			delB_Trip_LogByB_Trip_ID(did, 0);
			delB_Trip_Log_FileByLog_ID(b_Trip_Log.getId());
		}
		
	}
	
	private void delB_Trip_LogByB_Trip_ID(int did, int up_flag) {
		b_TripService.delB_Trip_LogByB_Trip_ID(did, up_flag);
	}
	private void delB_Trip_Log_FileByLog_ID(int id) {
		b_TripService.delB_Trip_Log_FileByLog_ID(id);
	}


	/**
	 * 相关审批
	 */
	public void getAprv_Trip(final Handler handler){
		// Concatenating a missing preference appends the text "null", because Java turns a null
		// reference into that word in string concatenation.
		final String param = "cmd=aprv_trip&" +
				"sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		// The service call runs off the caller's thread, and its return value is not kept or
		// posted, so the Handler receives nothing from this method.
		new Thread(){
			public void run() {
				b_TripService.getAprv_Trip(url, param);
			}
		}.start();
	}


	/**
	 * 获取公出审批范围
	 */
	public void get_Fvalue(final Handler handler){
		final String param = "cmd=get_fvalue&" +
				"sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		new Thread(){
			public void run() {
				b_TripService.get_Fvalue(url, param);
			}
		}.start();
	}

	/*
		新建公出
			cmd:insert_b_trip
			dt:b_trip
			data:{'title':,'des_address':,'traffic':,'startdate':,'enddate':,'together':,'bmoney':,'cu_ids':,'content':}
	 */
	public void insert_b_trip(final Handler handler, B_Trip bt){
		// Only optional fields that are non-null and non-empty are added; title is always put. The
		// same field-building block appears in aprv_sub and start_trip.
		JSONObject data = new JSONObject();
		try {
			data.put("title", bt.getTitle());

		
				if(bt.getEaddress()!=null&&bt.getEaddress().length()>0){
					data.put("des_address", bt.getEaddress());
				}
			
			
			if(bt.getTraffic_id()!=null&&bt.getTraffic_id().length()>0){
				data.put("traffic", bt.getTraffic_id());
			}
			if(bt.getStdate()!=null&&bt.getStdate().length()>0){
				data.put("startdate", bt.getStdate());
			}
			if(bt.getEndate()!=null&&bt.getEndate().length()>0){
				data.put("enddate", bt.getEndate());
			}
			if(bt.getTogether()!=null&&bt.getTogether().length()>0){
				data.put("together", bt.getTogether());
			}
			if(bt.getBmoney()!=null&&bt.getBmoney().length()>0){
				data.put("bmoney", bt.getBmoney());
			}
			if(bt.getCu_name()!=null&&bt.getCu_name().length()>0){
				// cu_name must hold JSON object text; only its keys are sent. For example,
				// {"12":"A","15":"B"} gives cu_ids ["12","15"], in whatever order names() returns
				// them. If the text is not valid JSON, the exception jumps to the catch below,
				// content is never added, and the request is still sent.
				JSONObject cu_ids = new JSONObject(bt.getCu_name());
				data.put("cu_ids", cu_ids.names());
			}
			if(bt.getContent()!=null&&bt.getContent().length()>0){
				data.put("content", bt.getContent());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Only the data payload is URL-encoded; the session values are appended as they are
		// stored. The one-argument URLEncoder.encode uses the platform default charset.
		final String param = "cmd=insert_b_trip&dt=b_trip"+"&data="+URLEncoder.encode(data.toString())+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);

		new Thread(){
			public void run() {
				try {
					// The reply is tagged type 1 before it is posted. A JSONException here is
					// printed and nothing is posted.
					JSONObject json = b_TripService.insert_b_trip(url, param);
					json.put("type", 1);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}.start();
	}


	/*
		(id:记录id,path:审批方式(数字id),who:操作者姓名,data:json表示提交数据)
	 */
	public void aprv_sub(final Handler handler ,int did,int approve_path,String who, B_Trip bt){
		JSONObject data = new JSONObject();
		try {
			data.put("title", bt.getTitle());

			if(bt.getEaddress()!=null&&bt.getEaddress().length()>0){
				data.put("des_address", bt.getEaddress());
			}

			if(bt.getTraffic_id()!=null&&bt.getTraffic_id().length()>0){
				data.put("traffic", bt.getTraffic_id());
			}
			if(bt.getStdate()!=null&&bt.getStdate().length()>0){
				data.put("startdate", bt.getStdate());
			}
			if(bt.getEndate()!=null&&bt.getEndate().length()>0){
				data.put("enddate", bt.getEndate());
			}
			if(bt.getTogether()!=null&&bt.getTogether().length()>0){
				data.put("together", bt.getTogether());
			}
			if(bt.getBmoney()!=null&&bt.getBmoney().length()>0){
				data.put("bmoney", bt.getBmoney());
			}
			if(bt.getCu_name()!=null&&bt.getCu_name().length()>0){
				JSONObject cu_ids = new JSONObject(bt.getCu_name());
				data.put("cu_ids", cu_ids.names());
			}
			if(bt.getContent()!=null&&bt.getContent().length()>0){
				data.put("content", bt.getContent());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// id is the remote record id and path is the numeric approval method; data carries the
		// same trip fields that insert_b_trip builds.
		final String param = "cmd=aprv_sub&id="+did
				+"&data="+URLEncoder.encode(data.toString())
				+"&path="+approve_path
				+"&who="+(who == null ? who : URLEncoder.encode(who))+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.aprv_sub(url, param);
					// Tagged type 0, which getB_Trip and upB_Trip_Log also use.
					json.put("type", 0);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}



		/*
		取消申请
		cmd:aprv_cancel
		id:oid
	 */
	public void aprv_cancel(final Handler handler,int did){
		// Only the record id and session values are sent; no trip data is included.
		final String param = "cmd=aprv_cancel&id="+did+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);

		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.aprv_cancel(url, param);
					// Tagged type 2, the same tag end_trip uses.
					json.put("type", 2);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}



	/**
	 * 开始出差
	 */
	public void start_trip(final Handler handler, B_Trip bt){
		JSONObject data = new JSONObject();
		try {
			data.put("title", bt.getTitle());

			if(bt.getEaddress()!=null&&bt.getEaddress().length()>0){
				data.put("des_address", bt.getEaddress());
			}

			if(bt.getTraffic_id()!=null&&bt.getTraffic_id().length()>0){
				data.put("traffic", bt.getTraffic_id());
			}
			if(bt.getStdate()!=null&&bt.getStdate().length()>0){
				data.put("startdate", bt.getStdate());
			}
			if(bt.getEndate()!=null&&bt.getEndate().length()>0){
				data.put("enddate", bt.getEndate());
			}
			if(bt.getTogether()!=null&&bt.getTogether().length()>0){
				data.put("together", bt.getTogether());
			}
			if(bt.getBmoney()!=null&&bt.getBmoney().length()>0){
				data.put("bmoney", bt.getBmoney());
			}
			if(bt.getCu_name()!=null&&bt.getCu_name().length()>0){
				JSONObject cu_ids = new JSONObject(bt.getCu_name());
				data.put("cu_ids", cu_ids.names());
			}
			if(bt.getContent()!=null&&bt.getContent().length()>0){
				data.put("content", bt.getContent());
			}

			// status 1 is the only field this method adds beyond the shared trip fields. It is
			// sent through the generic update command below.
			data.put("status", 1);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The record is addressed by bt.getDid(), so the B_Trip must already carry its remote id.
		final String param = "cmd=update&dt=b_trip&id="+bt.getDid()+"&data="+URLEncoder.encode(data.toString())+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);

		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.start_trip(url, param);
					json.put("type", 3);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/*
		删除公出记录
		cmd=del&dt=b_trip&id=[公出记录id]
	 */
	public void del_trip(final Handler handler ,int  did){
		final String param = "cmd=del&dt=b_trip&id="+did+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);

		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.del_trip(url, param);
					// Tagged type 4; no other method here uses this tag.
					json.put("type", 4);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/*
		结束出差
		cmd:end_trip
		id:
		costs:{'0':{'id':,'money':,'type':,'memo':,'date':,'cu_name_id':}...}
	 */
	public void end_trip(final Handler handler ,int did,int id){
		// Cost details are read from the local store by the id argument, while did addresses the
		// remote record. Entries are keyed by their list index: two details give
		// {"0":{...},"1":{...}}, and none gives {}.
		JSONObject costs = new JSONObject();
		try {
			List<B_Trip_Costdetail> B_Trip_Costdetail_mList = getCostdetail(id);
			for(int i=0;i<B_Trip_Costdetail_mList.size();i++){
				B_Trip_Costdetail bt = B_Trip_Costdetail_mList.get(i);
				JSONObject json = new JSONObject();
				// Keys sent are id, money, type, memo, date and cu_name_id. type comes from
				// getType_id and memo from getPurpose.
				json.put("id", bt.getId());
				json.put("money", bt.getMoney());
				json.put("type", bt.getType_id());
				json.put("memo", bt.getPurpose());
				json.put("date", bt.getDate());
				json.put("cu_name_id", bt.getCu_name_id());
				costs.put(i+"", json);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final String param = "cmd=end_trip&dt=b_trip"+"&id="+did
				+"&costs="+URLEncoder.encode(costs.toString())+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.end_trip(url, param);
					// Logs the full reply before the type tag is added.
					Log.i("##debug", "结束出差"+json.toString());
					json.put("type", 2);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/*
		cmd=sub_log
		id
		content
		log_date
	 */
	public void sub_log(final Handler handler,int did,B_Trip_Summary b_Trip_Summary){
		// content and log_date are URL-encoded; did and the session values are sent as they are.
		final String param = "cmd=sub_log&"+
				"id="+did+
				"&content="+URLEncoder.encode(b_Trip_Summary.getContent())+
				"&log_date="+URLEncoder.encode(b_Trip_Summary.getDate())+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		new Thread(){
			@Override
			public void run() {
				try {
					JSONObject json = b_TripService.sub_log(url, param);
					// Tagged type 1, the same as insert_b_trip.
					json.put("type", 1);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}



	/*
		cmd:all_list
		sync_time:同步时间
	 */
	public void getB_Trip(final Handler handler){
		// Sends the stored sync time, or "0" if none has been saved. This method does not update
		// "b_Trip_sync_time" itself.
		final String param = "cmd=all_list&"+
				"sync_time="+sp.getString("b_Trip_sync_time", "0")+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.getB_Trip(url, param);
					json.put("type", 0);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}


	/*
		cmd:insert_b_log
		dt:b_log
		data:{'content':,'x':,'y':,'poi':,'date':,'mp3':{},'pic':{}}
		id:b_trip表id
	 */
	public void upB_Trip_Log(int did,B_Trip_Log b_Trip_log,List<B_Trip_Log_File> b_Trip_Log_File_mList,final Handler handler){
		// Builds the log payload: coordinates go under x (longitude) and y (latitude). Attachments
		// are split by file type into mp3 and pic maps.
		JSONObject data = new JSONObject();

		try {
			data.put("content", b_Trip_log.getContent());
			data.put("x", b_Trip_log.getLongitude());
			data.put("y",b_Trip_log.getLatitude());
			data.put("poi", b_Trip_log.getPoi());
			data.put("date", b_Trip_log.getDate());

			JSONObject mp3 = new JSONObject();
			JSONObject pic = new JSONObject();

			// Keys use the index in the whole file list, so [pic, mp3, pic] gives pic keys "0" and
			// "2" and mp3 key "1". Files with any type other than 0 or 1 are skipped.
			for(int i = 0 ; i< b_Trip_Log_File_mList.size() ; i ++){
				B_Trip_Log_File b_Trip_Log_File= b_Trip_Log_File_mList.get(i);
				if(b_Trip_Log_File.getFiletype()==0){
					JSONObject itemmp3 = new JSONObject();
					// Path and name are joined with no separator, so filepath must already end
					// with one for the file to be found.
					itemmp3.put("data", FileUtil.getFileBase64(b_Trip_Log_File.getFilepath()+b_Trip_Log_File.getFilename()));
					itemmp3.put("name", b_Trip_Log_File.getFilename());
					// Each entry is stored as the JSON text of the item, not as a nested object.
					mp3.put(i+"",itemmp3.toString());
				}else if (b_Trip_Log_File.getFiletype()==1) {
					JSONObject itempic = new JSONObject();
					itempic.put("data", FileUtil.getFileBase64(b_Trip_Log_File.getFilepath()+b_Trip_Log_File.getFilename()));
					itempic.put("name", b_Trip_Log_File.getFilename());
					pic.put(i+"",itempic.toString());
				}
			}

			// The mp3 and pic keys are left out when they have no entries.
			if(mp3.length()>0){
				data.put("mp3", mp3);
			}
			if(pic.length()>0){
				data.put("pic", pic);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// id here is the trip record the log belongs to, while dt names the log table.
		final String param = "cmd=insert_b_log"+"&dt=b_log"+"&id="+did
				+"&data="+URLEncoder.encode(data.toString())+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);
		new Thread(){
			@Override
			public void run() {
				try {
					// Catches Exception, so errors from the upload are printed and nothing is
					// posted.
					JSONObject json = b_TripService.insert_b_log(url, param);
					json.put("type", 0);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	public void upTip_num(final Handler handler,int did){
		// Uses the look_trip command for the record did; this method does not touch the local tip
		// count.
		final String param = "cmd=look_trip&id="+did+
				"&sid="+sp.getString("sid", null)+
				"&ssn="+sp.getString("ssn", null)+
				"&ccn="+sp.getString("ccn", null);

		new Thread(){
			public void run() {
				try {
					JSONObject json = b_TripService.upTip_num(url, param);
					// Tagged type 3, the same as start_trip, so a shared Handler cannot tell these
					// replies apart by the tag alone.
					json.put("type", 3);
					Message msg = handler.obtainMessage();
					msg.obj = json;
					msg.sendToTarget();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}




}
