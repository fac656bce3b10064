/*
 * Appends timestamped lines to a log file for the current day under external storage, named by the
 * yyyy-MM-dd form of the date. Each write also deletes the file named for the date exactly three
 * days earlier, so only that one day is pruned per call.
 */
package cn.elrolix.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteLog 
{

/** 
 *  把字符串追加写入当天的日志文件，并删除三天前的日志文件
 * @param str 内容 
 */ 
public static void  WriteStringToFile(String str) {

	        String fileName;
	        String savepath;
	        savepath = Environment.getExternalStorageDirectory()+File.separator+ "/xtools/dtx/";
	        fileName=TimeStamp2Date1(new Date().getTime())+".log";
	        
	        // 3*24*3600*1000 is 259,200,000 ms. This fits in an int before it is subtracted from
	        // the long time.
	        long time=new Date().getTime()-3*24*3600*1000;
	        String Filename=TimeStamp2Date1(time)+".log";
	        File dfile = new File(savepath+Filename);
	        if(dfile.exists()){
	        	FileUtil.deleteFile(savepath+Filename) ;
	        }
	        // 生成文件夹之后，再生成文件，不然会出错 
	        File file1 = new File(savepath);  
	        if(!file1.exists()){
	        	file1.mkdirs();
	        }
            //在指定的文件夹中创建文件 
	        File file = new File(savepath+fileName); 
            try 
            {
                file.createNewFile(); 
            }
            catch (IOException e) 
            { 
              e.printStackTrace(); 
            } 

            try 
            { 
                FileWriter fw = new FileWriter(file,true); 
                BufferedWriter bw=new BufferedWriter(fw);
                String time1=TimeStamp2Date(new Date().getTime()); 
                bw.append(time1);
                // Each entry is the timestamp followed directly by str, with no separator. The
                // space after the line break becomes the first character of the next entry.
                bw.write(str+"\r\n "); 
                bw.close(); 
                fw.close();
            }
            catch (Exception e) 
            { 
                e.printStackTrace(); 
            }
         
      
  } 

  /*  
   *时间戳转换为  yyyy-MM-dd HH:mm:ss
   */
  public static String TimeStamp2Date(long timestamp){
      String date = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(timestamp));	       
      return date;		   
     }

  /*  
   *时间戳转换为  yyyy-MM-dd
   */
  public static String TimeStamp2Date1(long timestamp){
      String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(timestamp));	       
      return date;		   
  }
}
