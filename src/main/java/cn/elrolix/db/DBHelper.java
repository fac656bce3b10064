/*
 * Defines the SQLite schema that the table classes in this package share. onCreate runs one CREATE
 * TABLE IF NOT EXISTS statement for each of fourteen tables: attendance, user settings, offices,
 * staff, field tasks with their sign-ins, files, stock-outs, costs and payments, and business
 * trips with their logs, log files and costs. GatheringDB, LiboutDB, OutTaskDB and OutTaskFileDB
 * each build their own DBHelper and take a writable database from it, so they all work on the file
 * named by DB_NAME. Because every statement is guarded, running onCreate again only adds the
 * tables that are missing, and onUpgrade relies on this.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteOpenHelper calls onCreate when it first opens a new database. It calls onUpgrade when the
 * stored version is lower than DB_VERSION.
 */
public class DBHelper extends SQLiteOpenHelper {

	// 数据库的名称
	public static String DB_NAME = null;
	// 数据库版本
	private static int DB_VERSION = 3;

	/**
	 * DB_NAME is read here, at construction time, so it must be assigned before the first helper
	 * is built. While it is null, SQLiteOpenHelper opens an in-memory database instead of a file.
	 */
	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	//创建数据库的表
	@Override
	public void onCreate(SQLiteDatabase db) {
		//考勤记录表
		db.execSQL("CREATE TABLE IF NOT EXISTS tx_timekeeper (id INTEGER PRIMARY KEY autoincrement,"
				+"owner TEXT,"
				+ "poi TEXT,"
				+ "sign_date TEXT," 
				+ "type INTEGER," 
				+ "longitude TEXT,"
				+ "latitude TEXT," 
				+ "sign_point TEXT,"
				+ "preset_date TEXT,"
				+ "upload_date TEXT," 
				+ "machine_code TEXT," 
				+ "to_man TEXT," 
				+ "customer_id TEXT," 
				+ "name TEXT," 
				+ "note TEXT,"
				+ "dtname TEXT,"
				+ "did INTEGER," 
				+ "upload_flag INTEGER)");
		//配置表，用于存放企业ID，用户名和密码和地址上报频率等相关信息
		db.execSQL("CREATE TABLE IF NOT EXISTS user_info (id INTEGER PRIMARY KEY autoincrement," + "user TEXT," + "com TEXT," + "pass TEXT," + "part TEXT," + "location_flag INTEGER," + "location_rate TEXT,"+ "location_upload TEXT,"+ "open_date TEXT,"+ "close_date TEXT,"+ "task_cycle TEXT,"+ "open_flag TEXT,"+ "wifi_up TEXT)");
		//创建表office 用于保存公司等有效地址坐标等相关信息
		db.execSQL("CREATE TABLE IF NOT EXISTS tx_office("
				+"id INTEGER PRIMARY KEY autoincrement,"
				+ "owner TEXT,"
				+ "name TEXT,"
				+ "addr TEXT,"
				+ "longitude TEXT,"
				+ "latitude TEXT,"
				+ "range TEXT,"
				+ "work_start TEXT,"
				+ "work_end TEXT,"
				+ "note TEXT" + ")");
		//用于存放人员信息
		db.execSQL("CREATE TABLE IF NOT EXISTS pr (" + "id INTEGER PRIMARY KEY autoincrement," + "owner TEXT," + "part TEXT," + "name TEXT," + "phone TEXT," + "issuperior INTEGER)");
		//A创建外勤任务表
		db.execSQL("CREATE TABLE IF NOT EXISTS outtask (" + "id INTEGER PRIMARY KEY autoincrement,"+ "did TEXT,"+ "part TEXT,"+ "owner TEXT,"+ "title TEXT," + "cu_name TEXT," + "con_name TEXT,"+ "con_tel TEXT,"+ "address TEXT,"+ "owner_name TEXT,"+ "owner_tel TEXT,"+ "date_limit TEXT,"+ "detail TEXT,"+ "execute_note TEXT,"+ "status  INTEGER,"+ "x TEXT,"+ "y TEXT,"+ "complete_x TEXT,"+ "complete_y TEXT,"+ "complete_poi TEXT,"+ "complete_date TEXT,"+ "addr_len TEXT,"+ "upload_flag INTEGER)");
		//B签到签出表
		db.execSQL("CREATE TABLE IF NOT EXISTS sign (" + "id INTEGER PRIMARY KEY autoincrement,"+ "owner TEXT,"+ "outtask_id INTEGER,"+ "sign_date TEXT,"+ "sign_longitude TEXT," + "sign_latitude TEXT," + "sign_poi TEXT,"+ "upload_flag INTEGER)");
		//C文件表
		db.execSQL("CREATE TABLE IF NOT EXISTS outtask_file (" + "id INTEGER PRIMARY KEY autoincrement,"+ "owner TEXT,"+ "outtask_id INTEGER,"+ "filetype INTEGER,"+ "filename TEXT," + "duration TEXT,"+ "filepath TEXT," + "upload_flag INTEGER)");
		//D出库表
		db.execSQL("CREATE TABLE IF NOT EXISTS libout (" + "id INTEGER PRIMARY KEY autoincrement,"+ "owner TEXT,"+ "outtask_id INTEGER,"+ "pro_id TEXT,"+ "pro_name TEXT," + "num TEXT," + "upload_flag INTEGER)");
		//E费用表
		db.execSQL("CREATE TABLE IF NOT EXISTS costdetail (" + "id INTEGER PRIMARY KEY autoincrement,"+ "owner TEXT,"+ "outtask_id INTEGER,"+ "money TEXT,"+ "use_path TEXT," + "upload_flag INTEGER)");
		//F款项表
		db.execSQL("CREATE TABLE IF NOT EXISTS gathering (" + "id INTEGER PRIMARY KEY autoincrement,"+ "owner TEXT,"+ "outtask_id INTEGER,"+ "money TEXT,"+ "type TEXT," + "key TEXT," + "upload_flag INTEGER)");
		
		//创建出差表
		db.execSQL("CREATE TABLE IF NOT EXISTS b_trip (" + "id INTEGER PRIMARY KEY autoincrement,"
		    + "did TEXT,"
		    //所有人
			+ "owner TEXT,"
			//登记时间
			+ "createdate TEXT,"
			//标题
			+ "title TEXT," 
			//开始时间
			+ "stdate TEXT,"
			//结束时间
			+ "endate TEXT,"
			//结束位置
			+ "eaddress TEXT," 
			//交通工具
			+ "traffic TEXT," 
			//同行人身份证信息
			+ "together TEXT," 
			//客户名称
			+ "cu_name TEXT,"
			//计划内容文字记录
			+ "content TEXT," 
			//补助金额：
			+ "bmoney TEXT,"
			//任务发布 5，待审批 1,审批完成  2，执行完成  3，返回
			+ "status  INTEGER,"
			+ "cfm_log TEXT,"
			//上传标志
			+ "up_flag INTEGER,"
			//是否被拒绝
			+ "approved INTEGER,"
			//id，逗号分隔
			+ "traffic_id TEXT,"
			//历史记录条数
			+ "tip_num INTEGER,"
			+"record_log TEXT,"
			//客户编号
			+ "cu_id TEXT,"
			//操作员id
			+ "op_id TEXT,"
			//项目id
			+ "prj_id TEXT,"
			//同行人ids cu_ids_name
			+ "cu_ids_name TEXT" + ")");
		
		//创建出差表 轨迹
		db.execSQL("CREATE TABLE IF NOT EXISTS b_trip_log ("
				+ "id INTEGER PRIMARY KEY autoincrement,"
				+ "b_trip_id TEXT,"
				+ "owner TEXT,"
				+ "date TEXT,"
				+ "content TEXT,"
				+ "poi TEXT," 
				+ "longitude TEXT," 
				+ "latitude TEXT," 
				+ "up_flag INTEGER,"//上传标志
				+ "did TEXT" + ")");
		
        //创建出差轨迹文件表
		db.execSQL("CREATE TABLE IF NOT EXISTS b_trip_log_file (" 
				+ "id INTEGER PRIMARY KEY autoincrement,"
				+ "b_trip_log_id TEXT,"
				+ "owner TEXT,"
				+ "filetype INTEGER,"
				+ "filename TEXT,"
				+ "duration TEXT,"
				+ "filepath TEXT"
				+ ")");
		//创建b_trip_costdetail
		db.execSQL("CREATE TABLE IF NOT EXISTS b_trip_costdetail ("
				+ "id INTEGER PRIMARY KEY autoincrement,"
				+ "b_trip_id TEXT,"
				+ "owner TEXT,"
				//费用类型
				+ "type TEXT,"
				+ "type_id TEXT,"
				//费用用途
				+ "purpose TEXT,"
				//接待客户
				+ "cu_name TEXT,"
				+ "cu_name_id TEXT,"
				//发生日期
				+ "date TEXT,"
				//金额
				+ "money TEXT,"
				+ "status INTEGER,"
				+ "did TEXT,"
				//上传标志
				+ "up_flag TEXT" + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The branch depends only on the target version, and oldVersion is ignored, so an upgrade
		// from 1 to 3 and one from 2 to 3 take the same path.
		switch (newVersion) {
		case 3:	// 建立缺少的表
			// Running onCreate again creates any table an older file lacks. Tables that already
			// exist are skipped by IF NOT EXISTS, so a column added to an existing table's
			// definition never reaches a file that already has that table.
			onCreate(db) ;
			Log.i("onUpgrade:", "数据库升级") ;
			break;
		// Any target version other than 3 leaves the schema as it is.
		default:
			break;
		}
	}
	
	/**
	 * Delegates to SQLiteOpenHelper.close. The table classes close their SQLiteDatabase handle
	 * directly instead of calling this.
	 */
	public synchronized void close() {
		super.close();
	}
	
	
}
