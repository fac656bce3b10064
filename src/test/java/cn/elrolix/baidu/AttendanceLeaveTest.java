/*
 * Drives the attendance sign-in and the leave request under Robolectric against the test CRM
 * server that TestSupport provides. Each sign-in test places the phone with TestSupport.locate and
 * TestSupport.address. It then passes through locateAndPressSign (the range hint on
 * KaoQinQDActivity), sign (the upload from KaoQinQDQDActivity) and assertHistory (the history
 * list). The server's signs list is the shared record: checks read its size before acting and
 * expect exactly one new row afterwards. The leave test first waits for the superiors that login's
 * sync stores in PrDB, then walks QingJiaActivity's checks in the order the screen makes them.
 */
package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.elrolix.TestSupport;
import cn.elrolix.db.PrDB;
import cn.elrolix.server.CrmServer;

/** Jobs 9 and 10: attendance sign-in with its history, and the leave request. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceLeaveTest {
	/**
	 * Test server that records every uploaded sign row and can expire all sessions on demand.
	 */
	private CrmServer server;
	private Application app;

	/** Starts the app at its launcher (which names the sync folder that login's sync of the superiors uses), then logs in. */
	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Login starts only after the welcome screen has either shown a dialog or started its next
		// screen, so the two do not overlap.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(welcome).getNextStartedActivity() != null);
		TestSupport.login();
	}

	// 西单门店 is the second office: the first (总部) is out of range, so the loop must go on to it
	@Test
	public void signInInRangeOfOfficeReachesServerAndHistory() throws Exception {
		// The hint names 西单门店, which shows the matching office was found even though 总部 comes
		// first.
		Intent qd = locateAndPressSign(39.9105, 116.3735, "考勤点(西单门店)范围内，可以签到");
		Activity screen = Robolectric.buildActivity(KaoQinQDQDActivity.class, qd).setup().get();
		assertEquals("西单门店", ((TextView) screen.findViewById(R.id.kqqd_weizhi)).getText().toString());
		// The working hours on the second screen belong to the office that matched on the first.
		assertEquals("09:00-17:30", ((TextView) screen.findViewById(R.id.kqqd_sj)).getText().toString());
		JSONObject row = sign(screen);
		// sign_type "1" is the in-range sign-in, which the history lists as 有点签到; the out-of-range
		// case below uploads "5" with an empty sign_point and is listed as 无点签到.
		assertEquals("1", row.getString("sign_type"));
		assertEquals("西单门店", row.getString("sign_point"));
		assertEquals("1001", row.getString("owner"));
		// assertHistory expects exactly one history row, so each test relies on starting with no
		// earlier sign-ins.
		assertHistory("有点签到");
	}

	@Test
	public void signInOutsideAnyOfficeIsType5() throws Exception {
		Intent qd = locateAndPressSign(39.95, 116.46, "考勤点范围外，只能进行无点签到");
		JSONObject row = sign(Robolectric.buildActivity(KaoQinQDQDActivity.class, qd).setup().get());
		assertEquals("5", row.getString("sign_type"));
		assertEquals("", row.getString("sign_point"));
		assertHistory("无点签到");
	}

	// 200.2 m from 西单门店, whose range is 200 m
	@Test
	public void justOutsideRangeIsOutside() throws Exception {
		// Only the hint is checked here; a distance just over the 200 m range must already count
		// as outside.
		locateAndPressSign(39.9123, 116.3735, "考勤点范围外，只能进行无点签到");
	}

	@Test
	public void expiredSessionAsksForReLogin() throws Exception {
		Intent qd = locateAndPressSign(39.915, 116.404, "考勤点(总部)范围内，可以签到");
		Activity screen = Robolectric.buildActivity(KaoQinQDQDActivity.class, qd).setup().get();
		// Sessions expire after the sign-in screen is open, so only the upload itself meets the
		// expired session.
		server.expireSessions();
		int before = server.signs().size();
		screen.findViewById(R.id.kqqd_qd).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("登录过时"));
		// The app asks for a new login by broadcasting BR_Login.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "cn.elrolix.baidu.BR_Login".equals(i.getAction())));
		// Nothing reaches the server, and the screen stays open, unlike the successful sign-in,
		// which finishes it.
		assertEquals(before, server.signs().size());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void leaveRequestReachesServerAndSmsGoesToSuperior() throws Exception {
		// Polls the local PrDB until user 1001 has at least one stored superior; the leave screen
		// is built only then, so its spinner has someone to list.
		TestSupport.waitFor(() -> {
			PrDB db = new PrDB(app);
			Cursor c = db.selectByissuperior("1001");
			int n = c.getCount();
			c.close();
			db.close();
			return n > 0;
		});
		Activity qj = Robolectric.buildActivity(QingJiaActivity.class).setup().get();
		Spinner spinner = (Spinner) qj.findViewById(R.id.qingjia_spinner);
		// Position 0 is the entry that counts as no superior (pressing send with it selected gives
		// 请选择上级), and 李四 sits at position 1.
		assertEquals(2, spinner.getCount());
		assertEquals("李四", ((Map<?, ?>) spinner.getItemAtPosition(1)).get("name"));
		shadowOf(Looper.getMainLooper()).idle();

		// The content is checked before the superior, so an empty form reports the missing content
		// first.
		qj.findViewById(R.id.qingjia_fasong).performClick();
		assertEquals("请填写请假内容", ShadowToast.getTextOfLatestToast());
		((EditText) qj.findViewById(R.id.qingjia_qjnr)).setText("家中有事请假一天");
		qj.findViewById(R.id.qingjia_fasong).performClick();
		assertEquals("请选择上级", ShadowToast.getTextOfLatestToast());

		int before = server.signs().size();
		// Selecting 李四 and idling the main looper lets the spinner's selection listener run before
		// send is pressed.
		spinner.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Ticking this box makes send also text the superior; the SMS shadow then shows the
		// superior's number as the destination.
		qj.findViewById(R.id.shouquan_fsdx).performClick();
		qj.findViewById(R.id.qingjia_fasong).performClick();
		assertEquals("13800000002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		// The SMS goes out at once, but the server upload is asynchronous, so the test waits for
		// its success toast.
		TestSupport.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject row = server.signs().get(server.signs().size() - 1);
		assertEquals(before + 1, server.signs().size());
		// A leave request is stored as sign_type "3", with to_man holding the chosen superior's id
		// and note holding the typed text.
		assertEquals("3", row.getString("sign_type"));
		assertEquals("1002", row.getString("to_man"));
		assertEquals("家中有事请假一天", row.getString("note"));
	}

	/** Puts the phone at a place, opens the attendance screen, waits for the address and hint, presses 签到. */
	private Intent locateAndPressSign(double lat, double lng, String hint) throws Exception {
		// The address must be set before the screen is built so that the screen's reverse lookup
		// finds it.
		TestSupport.locate(lat, lng);
		TestSupport.address("北京市测试路" + lat);

		final Activity kq = Robolectric.buildActivity(KaoQinQDActivity.class).setup().get();
		final TextView poi = (TextView) kq.findViewById(R.id.kqqd_poi);
		// The address appearing on screen marks the end of the location lookup; only after that is
		// the range hint final.
		TestSupport.waitFor(() -> poi.getText().toString().equals("北京市测试路" + lat));
		assertEquals(hint, ((TextView) kq.findViewById(R.id.kqqd_tishi)).getText().toString());
		kq.findViewById(R.id.kqqd_qd).performClick();
		// This intent is the one started by pressing 签到; the caller builds the second screen from
		// it, so its extras carry the chosen office.
		Intent qd = shadowOf(kq).getNextStartedActivity();
		assertEquals(KaoQinQDQDActivity.class.getName(), qd.getComponent().getClassName());
		return qd;
	}

	/** Presses 签到 on the sign-in step and answers the row the server got. */
	private JSONObject sign(Activity screen) throws Exception {
		int before = server.signs().size();
		screen.findViewById(R.id.kqqd_qd).performClick();
		// A successful sign-in shows 签到成功 and finishes the screen.
		TestSupport.waitFor(() -> "签到成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(screen.isFinishing());
		List<JSONObject> signs = server.signs();
		assertEquals(before + 1, signs.size());
		// New rows are appended, so the last one is the sign-in just made.
		JSONObject row = signs.get(signs.size() - 1);
		assertEquals("tx_timekeeper", row.getString("dtname"));
		// Only the prefix is checked, because locateAndPressSign appends each test's latitude to
		// the address.
		assertTrue(row.getString("poi").startsWith("北京市测试路"));
		return row;
	}

	/** The history screen lists the newest sign-in first, with its type. */
	private void assertHistory(String type) {
		Activity ls = Robolectric.buildActivity(KaoQinQDLSActivity.class).setup().get();
		ListView list = (ListView) ls.findViewById(R.id.kqqdls_lisetview);
		// The history must hold exactly one entry, the one made by this test.
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals(type, item.get("type"));
		assertTrue(item.get("poi").toString().startsWith("北京市测试路"));
		assertFalse(item.get("sign_date").toString().isEmpty());
	}
}
