/*
 * Stores timekeeping records in tx_timekeeper and reads them back by owner, type, name, sign_date
 * and upload_flag. Updates find rows by their name column. updateflag sets upload_flag to "1", and
 * selectFile and selectStatu filter on that flag. updatePoi, updateflag, selectFile and
 * selectStatu close the database before returning, so each must be the last call on its instance;
 * the other queries leave it open and return cursors the caller closes.
 */
package cn.elrolix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.elrolix.bean.TX_Timekeeper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TX_TimekeeperDB {
	private static DBHelper dbHelper;
	private SQLiteDatabase db;

	public TX_TimekeeperDB(Context context) {
		dbHelper = new DBHelper(context);
		db = dbHelper.getWritableDatabase();
	}

	public void close() {
		db.close();
	}

	public void save(TX_Timekeeper t) {
		db.execSQL(
				"insert into tx_timekeeper (owner,poi,sign_date,type,longitude,latitude,upload_date,preset_date,name,did,upload_flag) "
						+ "values(?,?,?,?,?,?,?,?,?,?,?)",
				new Object[] { t.getOwner(), t.getPoi(), t.getSign_date(), t.getType(), t.getLongitude(),
						t.getLatitude(), t.getUpload_date(), t.getPreset_date(), t.getName(), t.getDid(),
						t.getUpload_flag() });
	}

	/**
	 * Finds the rows by name and fills in the location fields, with every value bound as a string.
	 */
	public void updatePoi(String poi, String lon, String lat, String presetDate, String filename) {

		db.execSQL("UPDATE tx_timekeeper SET poi=?,longitude=?,latitude=?,preset_date=? WHERE name=?",
				new String[] { poi, lon, lat, presetDate, filename });
		db.close();

	}

	/**
	 * Besides storing the new sign_date and did, marks the row as uploaded by setting upload_flag
	 * to "1".
	 */
	public void updateflag(String sign_date, String did, String filename) {

		System.out.println(sign_date + "   " + did);
		db.execSQL("UPDATE tx_timekeeper SET sign_date=?,did=?,upload_flag=? WHERE name=?",
				new String[] { sign_date, did, "1", filename });
		db.close();

	}

	/**
	 * type is bound as text, e.g. 4 becomes "4"; null is returned if the query throws.
	 */
	public Cursor select(String owner, int type) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from tx_timekeeper where owner=? and type =?",
					new String[] { owner, type + "" });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;

	}

	public Cursor selectTime(String sign_date) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from tx_timekeeper where sign_date=?", new String[] { sign_date });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;

	}

	public Cursor selectkp(String filename, int type) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from tx_timekeeper where name=? and type =?",
					new String[] { filename, type + "" });
		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	/**
	 * All of the owner's rows, whatever their type, newest id first.
	 */
	public Cursor select(String owner) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from tx_timekeeper where owner=? order by id desc", new String[] { owner });

		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	/**
	 * Returns only rows whose type is 7, newest id first; flag selects the upload_flag value, e.g.
	 * 1 for rows already marked by updateflag.
	 */
	public List<TX_Timekeeper> selectFile(String owner, int flag) {
		List<TX_Timekeeper> list = new ArrayList<TX_Timekeeper>();
		// Not wrapped in a try block, so a query error goes to the caller; upload_flag, type and
		// owner are bound in that order.
		Cursor c = db.rawQuery(
				"SELECT * FROM tx_timekeeper WHERE  upload_flag=? AND type=? AND owner=? order by id desc",
				new String[] { flag + "", "7", owner });
		while (c.moveToNext()) {
			TX_Timekeeper tx = new TX_Timekeeper();
			tx.setId(c.getInt(c.getColumnIndex("id")));
			tx.setOwner(c.getString(c.getColumnIndex("owner")));
			tx.setPoi(c.getString(c.getColumnIndex("poi")));
			tx.setSign_date(c.getString(c.getColumnIndex("sign_date")));
			tx.setType(c.getInt(c.getColumnIndex("type")));
			tx.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
			tx.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
			tx.setPreset_date(c.getString(c.getColumnIndex("preset_date")));
			tx.setUpload_date(c.getString(c.getColumnIndex("upload_date")));
			tx.setName(c.getString(c.getColumnIndex("name")));
			list.add(tx);
		}
		c.close();
		db.close();
		return list;
	}
	/**
	 * Lists the owner's type 4 rows with upload_flag 0 as maps holding a "date" and a "statu"
	 * label, newest first.
	 */
	public List<Map<String, Object>> selectStatu(String owner) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Cursor c = db.rawQuery(
				"SELECT * FROM tx_timekeeper WHERE  upload_flag=? AND type=? AND owner=? order by id desc",
				new String[] { "0", "4", owner });
		while (c.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			String date = c.getString(c.getColumnIndex("sign_date"));
			map.put("date", date);
			// poi must hold an integer string here; otherwise parseInt throws
			// NumberFormatException out of the method.
			int poi = Integer.parseInt(c.getString(c.getColumnIndex("poi")));
			double laa = c.getDouble(c.getColumnIndex("latitude"));
			double logg = c.getDouble(c.getColumnIndex("longitude"));
			System.out.println("" + poi + " poi " + laa + " " + logg);
			// Only these five poi codes label the row "成功"; e.g. poi "66" gives "成功", while "62"
			// gives "失败".
			if (poi == 61 || poi == 65 || poi == 66 || poi == 68 || poi == 161) {
				map.put("statu", "成功");
			} else {
				map.put("statu", "失败");
			}
			list.add(map);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * Filters by whatever type is passed in, plus owner and upload_flag, all bound as text; null
	 * is returned on failure.
	 */
	public Cursor selectType4(String owner, int type, int uflag) {
		Cursor r = null;
		try {
			r = db.rawQuery("select * from tx_timekeeper where owner=? and type=? and upload_flag=?",
					new String[] { owner, type + "", uflag + "" });

		} catch (Exception e) {
			e.printStackTrace();
			if (r != null)
				r.close();
			r = null;
		}
		return r;
	}

	/**
	 * Deletes every row of the owner with this type; errors are only printed.
	 */
	public void delByType4(int type, String owner) {
		try {

			db.execSQL("delete from tx_timekeeper where owner=? and type=?", new String[] { owner, type + "" });

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * No try block, so an SQL error reaches the caller.
	 */
	public void delById(String id) {
		db.execSQL("delete from tx_timekeeper where id=?", new String[] { id });
	}

}
