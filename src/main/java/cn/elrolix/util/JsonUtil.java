/*
 * Loads JSON text into the local database tables for one owner. jsonFile replaces the owner's PrDB
 * rows with the part-to-name pairs in "pr", then applies the part-to-time values in "su" as
 * updates. sync_d_cu only returns a file's text. tx_locate_name replaces the owner's TX_Office
 * rows with one row per valid office entry. Each database helper is opened for a single operation
 * and closed right after.
 */
package cn.elrolix.util;

import android.content.Context;

import cn.elrolix.bean.Pr;
import cn.elrolix.bean.TX_Office;
import cn.elrolix.db.PrDB;
import cn.elrolix.db.TX_OfficeDB;

import java.io.BufferedReader;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	// 读取json文件，把pr和su数据写入PrDB
	 public static void jsonFile(String fileName,Context context,String owner) {
	  String buffer = null;
	  try {
      BufferedReader in = new BufferedReader(new FileReader(fileName));
      StringBuffer sb = new StringBuffer();
      for (;;) {
       String s = in.readLine();
       if (s == null)
        break;
       sb.append(s.toString());
      }
      in.close();
      buffer = sb.toString();
      JSONObject jsonObject=new JSONObject(buffer.toString());
      //获取pr
      JSONObject pr=new JSONObject(jsonObject.getString("pr"));
       if(pr.length()>0){
        JSONArray prnames=pr.names();
        PrDB pramsDB=new PrDB(context);
        // Existing rows are deleted only when "pr" has at least one key, so an empty object leaves
        // the old rows in place.
        pramsDB.deleteAll(owner);
        pramsDB.close();
        // One Pr object is reused for every row; each pass sets all three fields again before
        // save.
        Pr prdb=new Pr();
        for(int i = 0; i < prnames.length() ; i++){
         String part=prnames.getString(i);
         String name=pr.getString(part);
         prdb.setPart(part);
         prdb.setName(name);
         prdb.setOwner(owner);
         PrDB pramsDB1=new PrDB(context);
         pramsDB1.save(prdb);
         pramsDB1.close();
        }

       }
       //根据su更新PrDB表
       JSONObject su=new JSONObject(jsonObject.getString("su"));
       if(su.length()>0){
        JSONArray sus=su.names();
        for(int i = 0; i < sus.length() ; i++){
         String part=sus.getString(i);
         String stime=su.getString(part);
         PrDB prDBdb=new PrDB(context);
         prDBdb.updateBypart(part, owner, stime);
         prDBdb.close();
        }
       }
     } catch (Exception e) {
      e.printStackTrace();
     }
    }
	 
	// 读取文件内容并返回字符串
	 public static String sync_d_cu(String fileName) {
		 StringBuffer sb = new StringBuffer();
		 try {
			 BufferedReader in = new BufferedReader(new FileReader(fileName));
			 for (;;) {
				 String s = in.readLine();
				 if (s == null)
					 break;
				 sb.append(s.toString());
			 }
			 in.close();
		 } catch (Exception e) {
			 e.printStackTrace();
		 }
		 // On a read failure the text gathered so far is returned, which is empty if the file
		 // could not be opened.
		 return sb.toString();
	 }
	 
	 //整理TX_Office里针对网点导航的数据
	 public static void tx_locate_name(String jsonObject,Context context,String owner) {
			 try {
				 JSONObject all=new JSONObject(jsonObject);
				 if (all.length()>0) {
						//把网点所有数据都删掉
						TX_OfficeDB tx_officeDB1 = new TX_OfficeDB(context);
						// The owner's rows are removed before any entry is checked. If a later
						// entry fails to parse, the loop stops and the table keeps only the rows
						// saved up to that point.
						tx_officeDB1.deleteByOwner(owner);
						tx_officeDB1.close();
						//循环取出每个网点的数据
						JSONArray prnames=all.names();
						TX_Office tx_office=new TX_Office();
						for (int i = 0; i < prnames.length(); i++) {
							String j=prnames.getString(i);
							if (all.getString(j).length()>0) {
								JSONObject json=new JSONObject(all.getString(j));
								// Only entries with exactly eight keys are saved; an entry with
								// one key more or fewer is skipped silently.
								if (json.length()==8) {
									tx_office.setOwner(owner);
							    	tx_office.setName(json.getString("name")+"");
							    	tx_office.setAddr(json.getString("addr")+"");
							    	// An empty value counts as 0.0.
							    	tx_office.setLongitude(json.optDouble("longitude", 0));
							    	tx_office.setLatitude(json.optDouble("latitude", 0));
							    	tx_office.setRange(json.getString("range")+"");
							    	tx_office.setWork_start(json.getString("work_start")+"");
							    	tx_office.setWork_end(json.getString("work_end")+"");
							    	tx_office.setNote(json.getString("note")+"");
							    	//保存
							    	TX_OfficeDB tx_officeDB = new TX_OfficeDB(context);
							    	tx_officeDB.save(tx_office);
							    	tx_officeDB.close();
							    }
						    }
					    }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
	 }	 	 
}
