/*
 * Checks the rules of the local tables through their DB classes under Robolectric. User rows are
 * updated either by name and company or by name alone, and each way changes different columns.
 * Track points get status labels and are deleted by type. People and superiors are imported from a
 * sync file. Office rows are imported only when all eight keys are present. setUp points
 * DBHelper.DB_NAME at a test database before any DB object is built.
 */
package cn.elrolix.db;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.elrolix.bean.Pr;
import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.bean.User;
import cn.elrolix.util.JsonUtil;

/** The local tables' rules that login, sync and tracking rest on. */
@RunWith(RobolectricTestRunner.class)
public class DbRulesTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// The static name must be set before any DB class is constructed, so every helper opened
		// in the test uses the same test file.
		DBHelper.DB_NAME = "t_xtcrm.db";
	}

	private static String column(Cursor c, String name) {
		return c.getString(c.getColumnIndex(name));
	}

	@Test
	public void userUpdatesMatchTheirKeys() throws Exception {
		User u = new User();
		u.setUsername("u1");
		u.setCominput("c1");
		u.setPassword("p1");
		u.setOpen_flag("1");
		u.setLocation_rate("5");
		new UserDB(context).save(u);
		u.setPassword("p2");
		u.setLocation_rate("9");
		// Company "other" does not match "c1", so nothing changes and the password stays p1.
		new UserDB(context).updateByusercom("u1", "other", u);
		Cursor c = new UserDB(context).queryUserbyName("u1");
		assertTrue(c.moveToFirst());
		assertEquals("p1", column(c, "pass"));
		new UserDB(context).updateByusercom("u1", "c1", u);
		c = new UserDB(context).queryUserbyName("u1");
		c.moveToFirst();
		assertEquals("p2", column(c, "pass"));
		assertEquals("9", column(c, "location_rate"));
		u.setPassword("p3");
		u.setLocation_rate("3");
		// An update by name alone changes location_rate to 3 but leaves the password at p2.
		new UserDB(context).updateUser("u1", u);
		c = new UserDB(context).queryUserbyName("u1");
		c.moveToFirst();
		assertEquals("p2", column(c, "pass"));
		assertEquals("3", column(c, "location_rate"));
	}

	private static TX_Timekeeper point(String poi, int type, int flag) {
		TX_Timekeeper t = new TX_Timekeeper();
		t.setOwner("1001");
		t.setPoi(poi);
		t.setType(type);
		t.setUpload_flag(flag);
		// The minute comes from the length of poi: "161" gives "2026-12-12 10:03", while "68",
		// "62" and "61" all give 10:02.
		t.setSign_date("2026-12-12 10:0" + poi.length());
		return t;
	}

	@Test
	public void trackPointsLabelsAndDeletion() {
		TX_TimekeeperDB db = new TX_TimekeeperDB(context);
		db.save(point("161", 4, 0));
		db.save(point("68", 4, 0));
		db.save(point("62", 4, 0));
		db.save(point("61", 4, 1));
		db.save(point("61", 1, 0));
		// Owner 1001 has four type-4 points and one type-1 point. Three rows come back: the first
		// is labelled failed (失败), the next two succeeded (成功).
		List<Map<String, Object>> rows = new TX_TimekeeperDB(context).selectStatu("1001");
		assertEquals(3, rows.size());
		assertEquals("失败", rows.get(0).get("statu"));
		assertEquals("成功", rows.get(1).get("statu"));
		assertEquals("成功", rows.get(2).get("statu"));
		db = new TX_TimekeeperDB(context);
		// The three type-4 points with upload flag 0 are "161", "68" and "62".
		assertEquals(3, db.selectType4("1001", 4, 0).getCount());
		// Type-4 rows are deleted whatever their upload flag, including "61" with flag 1, and the
		// type-1 point stays.
		db.delByType4(4, "1001");
		assertEquals(0, db.select("1001", 4).getCount());
		assertEquals(1, db.select("1001", 1).getCount());
	}

	@Test
	public void peopleAndSuperiorsFromTheSyncFile() throws Exception {
		File f = new File(context.getCacheDir(), "su.json");
		FileWriter w = new FileWriter(f);
		// "pr" maps person ids to names, and "su" maps ids to phone numbers. Id "9" in "su" has no
		// person in "pr".
		w.write("{\"pr\":{\"1001\":\"张三\",\n\"1002\":\"李四\"},\"su\":{\"1002\":\"13800000002\",\"9\":\"1\"}}");
		w.close();
		PrDB old = new PrDB(context);
		Pr pr = new Pr();
		pr.setOwner("1001");
		pr.setPart("7");
		pr.setName("旧");
		old.save(pr);
		JsonUtil.jsonFile(f.getPath(), context, "1001");
		PrDB db = new PrDB(context);
		// Two rows, not three, so the row saved before the import does not remain next to the
		// file's two people.
		assertEquals(2, db.select("1001").getCount());
		Cursor c = db.selectByissuperior("1001");
		// Only 1002 is both a person and listed in "su", so it is the single superior, with its
		// phone.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("李四", column(c, "name"));
		assertEquals("13800000002", column(c, "phone"));
	}

	@Test
	public void officesNeedTheirEightKeys() {
		// Each office is JSON text placed as a string value in the outer JSON, so its quotes are
		// escaped. The Java literal \\\" yields \" in that text.
		String office = "{\\\"name\\\":\\\"总部\\\",\\\"addr\\\":\\\"a\\\",\\\"longitude\\\":\\\"116.404\\\",\\\"latitude\\\":\\\"39\\\","
				+ "\\\"range\\\":\\\"300\\\",\\\"work_start\\\":\\\"08:30\\\",\\\"work_end\\\":\\\"18:00\\\",\\\"note\\\":\\\"\\\"}";
		String seven = "{\\\"name\\\":\\\"缺\\\",\\\"addr\\\":\\\"a\\\",\\\"longitude\\\":\\\"1\\\",\\\"latitude\\\":\\\"1\\\","
				+ "\\\"range\\\":\\\"1\\\",\\\"work_start\\\":\\\"1\\\",\\\"work_end\\\":\\\"1\\\"}";
		// This office lacks "note", so the whole call stores nothing.
		JsonUtil.tx_locate_name("{\"1\":\"" + seven + "\"}", context, "1001");
		// Of the three entries, only key "1" has all eight keys. Key "2" is missing "note", and
		// key "3" is an empty string.
		JsonUtil.tx_locate_name("{\"1\":\"" + office + "\",\"2\":\"" + seven + "\",\"3\":\"\"}", context, "1001");
		Cursor c = new TX_OfficeDB(context).select("1001");
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("总部", column(c, "name"));
		// Longitude and latitude arrive as strings and are stored so that they read back as
		// doubles.
		assertEquals(116.404, c.getDouble(c.getColumnIndex("longitude")), 1e-9);
		assertEquals(39, c.getDouble(c.getColumnIndex("latitude")), 1e-9);
	}
}
