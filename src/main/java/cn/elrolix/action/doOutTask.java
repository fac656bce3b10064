/*
 * Wraps an OutTaskService for field tasks: it stores a task and its child lists locally, and it
 * talks to one server endpoint built from the configured "URL" property. saveOutTaskDate replaces
 * every child list of a task by deleting that task's stored rows and then saving the given list.
 * The network methods read session values (sid, ssn, ccn) from the "UserInfo" preferences and run
 * the request on a new thread. getOutTask(Handler) and upOutTask return their JSONObject to the
 * caller's Handler in Message.obj. upOutTask turns the child lists into JSON arrays, URL-encodes
 * them into a POST body, and sends the task fields in the query string.
 */
package cn.elrolix.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.elrolix.bean.Costdetail;
import cn.elrolix.bean.Gathering;
import cn.elrolix.bean.Libout;
import cn.elrolix.bean.OutTask;
import cn.elrolix.bean.OutTaskFile;
import cn.elrolix.bean.Sign;
import cn.elrolix.s.OutTaskService;
import cn.elrolix.util.BaseUtils;
import cn.elrolix.util.FileUtil;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class doOutTask  {
    
    /**
     * Created once in the constructor and shared by all local and network methods of this
     * instance.
     */
    OutTaskService outTaskService; 
    /**
     * The single endpoint for every request: the local "URL" property followed by
     * "/inf/txaction.xt".
     */
    String url ;
    /**
     * Source of the session parameters sid, ssn and ccn and of the stored task timestamp.
     */
    private SharedPreferences sp;
    
    public doOutTask(Context context){
        
        url = BaseUtils.getLocalProperty("URL", context)+"/inf/txaction.xt";
        sp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        outTaskService = new OutTaskService(context);
    }
    
    
    
    /**
     * The task row is updated first. Then, for each child type, the rows stored under
     * outTask.getId() are deleted before the new list is saved. The stored children therefore
     * become exactly the lists passed in; they are not merged with the old rows.
     */
    public void saveOutTaskDate(OutTask outTask , List<Sign> sign_mList, List<OutTaskFile> outTaskFile_mList,List<Libout> libout_mList,List<Costdetail> costdetail_mList,List<Gathering> gathering_mList){
        
        updateOutTask(outTask);
        outTaskService.delSignByOutTaskId(outTask.getId());
        saveSign(sign_mList);
        outTaskService.delOutTaskFileByOutTaskId(outTask.getId());
        saveOutTaskFile(outTaskFile_mList);
        outTaskService.delLiboutByOutTaskId(outTask.getId());
        saveLibout(libout_mList);
        outTaskService.delCostdetailByOutTaskId(outTask.getId());
        saveCostdetail(costdetail_mList);
        outTaskService.delGatheringByOutTaskId(outTask.getId());
        saveGathering(gathering_mList);
    }

  
    public void updateOutTask(OutTask outTask){
        outTaskService.updateOutTaskById(outTask);
    }
    
    public void saveSign(List<Sign> mList){
        outTaskService.saveSign(mList);
    }
    
    public void saveOutTaskFile(List<OutTaskFile> mList){
        outTaskService.saveOutTaskFile(mList);
    }
    
    public void saveLibout(List<Libout> mList){
        outTaskService.saveLibout(mList);
    }
    
    
    public void saveCostdetail(List<Costdetail> mList){
        outTaskService.saveCostdetail(mList);
    }
    
    
    public void saveGathering(List<Gathering> mList){
        outTaskService.saveGathering(mList);
    }
    
    
    /**
     * Local overload that reads stored tasks filtered by part. The Handler overload below fetches
     * tasks from the server instead.
     */
    public List<OutTask> getOutTask(String part){
        return outTaskService.getOutTask(part);
    }
    
    /**
     * 获取未完成任务
     */
    public List<OutTask> getUnCompleteOutTask(String part){
        return outTaskService.getUnCompleteOutTask(part);
    }
    
    public List<Sign> getSign(int OutTask_id){
        return outTaskService.getSign(OutTask_id);
    }
    
    
    public List<OutTaskFile> getOutTaskFile(int OutTask_id){
        return outTaskService.getOutTaskFile(OutTask_id);
    }
    
    public List<Libout> getLibout(int OutTask_id){
        return outTaskService.getLibout(OutTask_id);
    }
    
    public List<Costdetail> getCostdetail(int OutTask_id){
        return outTaskService.getCostdetail(OutTask_id);
    }
    
    
    public List<Gathering> getGathering(int OutTask_id){
        return outTaskService.getGathering(OutTask_id);
    }
    
    
    
    
    public  void  getOutTask(final Handler handler){
        
        // The timestamp defaults to "0" when "outtask_timestamp" is not stored. A missing sid, ssn
        // or ccn defaults to null, and string concatenation writes it as the text "null".
        final String param = "cmd=gettasks&flag=0&sid="+sp.getString("sid", null)+"&ssn="+sp.getString("ssn", null)+"&ccn="+sp.getString("ccn", null)+"&timestamp="+sp.getString("outtask_timestamp", "0");
        new Thread() {
            @Override
            public void run() {
                try {
                    // Runs on the worker thread so the network call stays off the caller's thread;
                    // the Handler delivers msg on its own looper.
                    JSONObject outTask = outTaskService.getOutTask(url,param);
                    // Both the success and the failure message carry "type" 0, so the receiver
                    // finds the same key either way.
                    outTask.put("type", 0);
                    Message msg = handler.obtainMessage();
                    msg.obj = outTask;
                    msg.sendToTarget();
                } catch (Exception e) {
                    // Any exception lands here, including one thrown by put on a null result, and
                    // the UI still receives a message.
                    e.printStackTrace();
                    // 答复不能解析时也通知界面（res 为错误文字）
                    Message msg = handler.obtainMessage();
                    try {
                        msg.obj = new JSONObject().put("type", 0).put("res", "网络异常！");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    msg.sendToTarget();
                }
            };
            
        }.start();
        
    }

    
    public void getInfos(final Handler handler){
        // Unlike gettasks, no timestamp or flag is sent.
        final String param = "cmd=getinfos&sid="+sp.getString("sid", null)+"&ssn="+sp.getString("ssn", null)+"&ccn="+sp.getString("ccn", null);
        new Thread() {
            @Override
            public void run() {
                outTaskService.getInfos(url, param);
            };
            
        }.start();
    }
    
    
    public  void  upOutTask(final Handler handler ,OutTask outTask, List<Sign> sign_mList, List<OutTaskFile> outTaskFile_mList,List<Libout> libout_mList,List<Costdetail> costdetail_mList,List<Gathering> gathering_mList){
        
        // Uses getDid() rather than the local getId(). Text fields go through
        // URLEncoder.encode(String), which uses the platform default charset; the +"" turns a null
        // value into "null". The fields x, y and addr_len are appended unencoded.
        final String getParam = "cmd=uploadtask&sid="+sp.getString("sid", null)+"&ssn="+sp.getString("ssn", null)+"&ccn="+sp.getString("ccn", null) +"&id="+outTask.getDid()+"&address="+URLEncoder.encode(outTask.getComplete_poi() + "")+"&x="+outTask.getComplete_x()+"&y="+outTask.getComplete_y()+"&addr_len="+outTask.getAddr_len()+
                "&end_date="+URLEncoder.encode(outTask.getComplete_date() + "")+"&detail="+URLEncoder.encode(outTask.getExecute_note() + "");
          
        // Each sign becomes {x: longitude, y: latitude, poi, dtime}. A JSONException drops only
        // that entry.
        JSONArray sign_arr = new JSONArray();
        for (int i = 0; i < sign_mList.size(); i++) {
            JSONObject sign_json = new JSONObject();
            try {
                sign_json.put("x", sign_mList.get(i).getSign_longitude());
                sign_json.put("y", sign_mList.get(i).getSign_latitude());
                sign_json.put("poi", sign_mList.get(i).getSign_poi());
                sign_json.put("dtime", sign_mList.get(i).getSign_date());
                sign_arr.put(sign_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // Files are split by getFiletype. Type 0 goes to mp3_arr as {data: Base64 of path+name,
        // dtime: duration}. Type 1 goes to pic_arr as a bare Base64 string. Any other type is not
        // sent. The path and name are joined directly, so getFilepath must end with a separator.
        JSONArray mp3_arr = new JSONArray();
        JSONArray pic_arr = new JSONArray();
       for (int i = 0; i < outTaskFile_mList.size(); i++) {
            OutTaskFile outTaskFile = outTaskFile_mList.get(i);
            if(outTaskFile.getFiletype() == 0){
                JSONObject mp3_json = new JSONObject();
                try {
                    mp3_json.put("data", FileUtil.getFileBase64(outTaskFile.getFilepath()+outTaskFile.getFilename()));
                    mp3_json.put("dtime", outTaskFile.getDuration());
                    mp3_arr.put(mp3_json);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }else if(outTaskFile.getFiletype() == 1){
                pic_arr.put(FileUtil.getFileBase64(outTaskFile.getFilepath()+outTaskFile.getFilename()));
            }
        }

        // Each libout entry becomes {id: pro_id, name, num}.
        JSONArray libout_arr = new JSONArray();

        for (int i = 0; i < libout_mList.size(); i++) {
            JSONObject libout_json = new JSONObject();
            try {
                libout_json.put("id", libout_mList.get(i).getPro_id());
                libout_json.put("name", libout_mList.get(i).getPro_name());
                libout_json.put("num", libout_mList.get(i).getNum());
                libout_arr.put(libout_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        
        // Each cost entry becomes {money, use_path}.
        JSONArray costdetail_arr = new JSONArray();

        for (int i = 0; i < costdetail_mList.size(); i++) {
            JSONObject costdetail_json = new JSONObject();
            try {
                costdetail_json.put("money", costdetail_mList.get(i).getMoney());
                costdetail_json.put("use_path", costdetail_mList.get(i).getUse_path());
                costdetail_arr.put(costdetail_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        
        // Each income entry becomes {money, type: getKey()}.
        JSONArray gathering_arr = new JSONArray();

        for (int i = 0; i < gathering_mList.size(); i++) {
            JSONObject  gathering_json = new JSONObject();
            try {
                gathering_json.put("money", gathering_mList.get(i).getMoney());
                gathering_json.put("type", gathering_mList.get(i).getKey());
                gathering_arr.put(gathering_json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // The body holds only non-empty arrays, in a fixed order: timekeeper, libout, cost,
        // income, mp3, pic. Example: one sign and no other data gives "timekeeper=" followed by
        // the encoded array.
        String header = "";
        if(sign_arr.length()>0){
            header+="timekeeper="+URLEncoder.encode(sign_arr.toString());
        }
        
        if(libout_arr.length()>0){
            header+="&libout="+URLEncoder.encode(libout_arr.toString());
        }
        
        if(costdetail_arr.length()>0){
            header+="&cost="+URLEncoder.encode(costdetail_arr.toString());
        }
        
        if(gathering_arr.length()>0){
            header+="&income="+URLEncoder.encode(gathering_arr.toString());
        }
        
        if(mp3_arr.length()>0){
            header+="&mp3="+URLEncoder.encode(mp3_arr.toString());
        }
        
        if(pic_arr.length()>0){
            header+="&pic="+URLEncoder.encode(pic_arr.toString());
        }
        
        // A final copy is needed so the anonymous Thread can capture it.
        final String postParam = header;
        
        // getParam carries the session ids (sid/ssn), so it is not logged
        Log.i("##debug", "postParam:"+postParam);
        new Thread() {
            @Override
            public void run() {
                // getParam goes in the query string and postParam in the body. Unlike getOutTask,
                // no "type" key is added and nothing here catches exceptions.
                JSONObject upOutTask = outTaskService.upOutTask(url, getParam, postParam);
                Message msg = handler.obtainMessage();
                msg.obj = upOutTask;
                msg.sendToTarget();
            };
            
        }.start();
        
    }  
}
