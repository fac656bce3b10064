/*
 * Tests background location tracking under Robolectric, where services the app starts are only
 * recorded. started() waits for each recorded intent, run() creates and starts the service by
 * hand, and alarm() finds the repeating alarms for S_DingWei and S_Update. Points are stored in
 * TX_TimekeeperDB, and pois() lists the unsent type 4 ones for PART; skipWait() interrupts
 * S_DingWei threads to cut its waits. Some tests hold the server's monitor so an upload stays
 * unanswered while they act, then check wake locks and which points survive. The GuiJiKGActivity
 * screens cover parameters, the upload list, the switch and its log.
 */
package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.baidu.location.LocationClient;

import cn.elrolix.TestSupport;
import cn.elrolix.bean.TX_Timekeeper;
import cn.elrolix.bean.User;
import cn.elrolix.db.TX_TimekeeperDB;
import cn.elrolix.db.UserDB;
import cn.elrolix.server.CrmServer;
import cn.elrolix.util.DateUtil;

/** Job 8: track switch, background points (S_DingWei) and their upload (S_Update). */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	/**
	 * Owner value of every point written and read here.
	 */
	static final String PART = "1001";
	CrmServer server;
	Application app;

	@Before
	public void login() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		TestSupport.login();
	}

	@Test
	public void switchRecordsAndUploadsPoints() throws Exception {
		// Login started LBS_Service; running it posts notification 1 and schedules alarms of 5 and
		// 10 minutes for S_DingWei and S_Update.
		run(LBS_Service.class, started(LBS_Service.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(1));
		assertEquals(5 * 60000L, alarm(S_DingWei.class).getIntervalMs());
		assertEquals(10 * 60000L, alarm(S_Update.class).getIntervalMs());

		// 屏幕关闭时定位：显示悬浮窗，记下一个点（type 4）后关闭
		TestSupport.locate(39.915, 116.404);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		// Window count before the run, used to see the overlay added and later removed.
		int shown = windows().size();
		run(S_DingWei.class, shadowOf(alarm(S_DingWei.class).operation).getSavedIntent());
		assertEquals(shown + 1, windows().size());
		// skipWait is called on every poll, so each wait inside S_DingWei is cut short until the
		// point is stored.
		TestSupport.waitFor(() -> skipWait() && pois().size() == 1);
		assertEquals("61", pois().get(0));
		assertEquals(shown, windows().size());

		// 参数页
		GuiJiKGActivity a = Robolectric.buildActivity(GuiJiKGActivity.class).setup().get();
		// The parameter page shows the intervals as minutes, the default open and close times and
		// all seven workdays.
		assertEquals("5分钟", text(a, R.id.gjkg_dwpltv));
		assertEquals("10分钟", text(a, R.id.gjkg_sbpltv));
		assertEquals("00:00", text(a, R.id.gjkg_opentv));
		assertEquals("23:59", text(a, R.id.gjkg_closetv));
		assertEquals("(周)一二三四五六日", text(a, R.id.gjkg_gzrtv));

		// 上传页：列出未上传的点，上传后点留在服务器、本地删除
		a.findViewById(R.id.gjkg_upload).performClick();
		ListView lv = (ListView) a.findViewById(R.id.gjdetail_lv);
		// The single unsent point is listed as one row with a success status.
		assertEquals("成功", ((TextView) row(lv).findViewById(R.id.gjdetailBA_statu)).getText().toString());
		a.findViewById(R.id.gjdetail_titlebt).performClick();
		Intent up = started(S_Update.class);
		assertEquals("KGGJ", up.getStringExtra("guiji"));
		run(S_Update.class, up);
		TestSupport.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// The newest sign on the server is the uploaded point, sent as sign_type 4 with the
		// located latitude.
		JSONObject sent = server.signs().get(server.signs().size() - 1);
		assertEquals("tx_timekeeper", sent.getString("dtname"));
		assertEquals(PART, sent.getString("owner"));
		assertEquals("4", sent.getString("sign_type"));
		assertEquals(39.915, sent.getDouble("latitude"), 1e-6);
		// After the upload the list is empty and the local unsent points are deleted.
		assertEquals(0, lv.getAdapter().getCount());
		assertTrue(pois().isEmpty());

		// 开关：关闭写type 9、取消通知；打开写type 8、发通知、启动LBS_Service；日志页列出
		a.findViewById(R.id.gjdetail_gjcs).performClick();
		ToggleButton tb = (ToggleButton) a.findViewById(R.id.toggle);
		// Tracking starts switched on; off then on cancels and reposts notification 1 and starts
		// LBS_Service again.
		assertTrue(tb.isChecked());
		tb.performClick();
		assertNull(shadowOf(nm).getNotification(1));
		tb.performClick();
		assertNotNull(shadowOf(nm).getNotification(1));
		started(LBS_Service.class);
		a.findViewById(R.id.gjkg_log).performClick();
		ListView log = (ListView) a.findViewById(R.id.gjkg_lisetview);
		// Two log entries, newest first: the switch-on, then the switch-off.
		assertEquals(2, log.getAdapter().getCount());
		assertEquals("开启", ((Map<?, ?>) log.getAdapter().getItem(0)).get("type"));
		assertEquals("关闭", ((Map<?, ?>) log.getAdapter().getItem(1)).get("type"));
	}

	@Test
	public void outsideWorkHoursNothingIsRecorded() throws Exception {
		// 上下班时间都设在12小时后
		String t = DateUtil.TimeStamp2Date(System.currentTimeMillis() + 12 * 3600000L);
		// Open and close times both 12 h ahead put now outside the work window, while the cycle
		// still marks all seven days.
		User u = new User();
		u.setOpen_flag("1");
		u.setLocation_rate("5");
		u.setLocation_upload("10");
		u.setOpen_date(t);
		u.setClose_date(t);
		u.setTask_cycle("1111111");
		new UserDB(app).updateUser(TestSupport.USER, u);
		run(LBS_Service.class, started(LBS_Service.class));
		run(S_DingWei.class, shadowOf(alarm(S_DingWei.class).operation).getSavedIntent());
		TestSupport.waitFor(() -> true);
		// The location client is not left running and no point was stored.
		assertFalse(((MapApplication) app).mLocationClient.isStarted());
		assertTrue(pois().isEmpty());
	}

	@Test
	public void noFixAfterThreeTriesStoresPoi68() throws Exception {
		// 定位SDK一直没有回应
		((MapApplication) app).mLocationClient = new LocationClient(app) {
			boolean on;

			public void start() {
				on = true;
			}

			public void stop() {
				on = false;
			}

			public boolean isStarted() {
				return on;
			}

			public int requestLocation() {
				return 0;
			}
		};
		run(LBS_Service.class, started(LBS_Service.class));
		run(S_DingWei.class, shadowOf(alarm(S_DingWei.class).operation).getSavedIntent());
		// skipWait cuts each wait between tries; the single stored point then has poi 68.
		TestSupport.waitFor(() -> skipWait() && pois().size() == 1);
		assertEquals("68", pois().get(0));
	}

	@Test
	public void expiredSessionAtUploadAsksReloginAndKeepsPoints() throws Exception {
		run(LBS_Service.class, started(LBS_Service.class));
		// One unsent point, so the upload has something to send.
		point("61");
		server.expireSessions();
		int before = server.signs().size();
		GuiJiKGActivity a = Robolectric.buildActivity(GuiJiKGActivity.class).setup().get();
		a.findViewById(R.id.gjkg_upload).performClick();
		a.findViewById(R.id.gjdetail_titlebt).performClick();
		run(S_Update.class, started(S_Update.class));
		// BR_Login收到广播后重新登录
		TestSupport.waitFor(() -> ShadowToast.showedToast("重新登录成功"));
		// Both the failure toast and the relogin toast appeared; no sign reached the server and
		// the point is still stored locally.
		assertTrue(ShadowToast.showedToast("上传失败,您的登录过时,正在进行重新登录"));
		assertEquals(before, server.signs().size());
		assertEquals(1, pois().size());
	}

	@Test
	public void backgroundUploadWhileParametersShownDoesNotCrash() throws Exception {
		run(LBS_Service.class, started(LBS_Service.class));
		// 参数页打开着，上传页未显示过；没有待传的点时S_Update发消息1
		Robolectric.buildActivity(GuiJiKGActivity.class).setup();
		run(S_Update.class, shadowOf(alarm(S_Update.class).operation).getSavedIntent());
		// The test passes if nothing throws while the upload's message reaches the open parameter
		// page.
		TestSupport.waitFor(() -> true);
	}

	@Test
	public void secondStartDuringLocatingCycleStartsNoSecondCycle() throws Exception {
		run(LBS_Service.class, started(LBS_Service.class));
		TestSupport.locate(39.915, 116.404);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		// Built by hand so two start commands reach the same service instance.
		ServiceController<S_DingWei> s = Robolectric.buildService(S_DingWei.class,
				shadowOf(alarm(S_DingWei.class).operation).getSavedIntent()).create();
		s.startCommand(0, 1);
		// Lock taken by the first start; the wait below needs it released.
		PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
		s.startCommand(0, 2);
		// 第一次启动的唤醒锁在周期结束时释放，且只记下一个点
		TestSupport.waitFor(() -> skipWait() && !first.isHeld());
		assertEquals(Arrays.asList("61"), pois());
	}

	@Test
	public void pointSavedDuringUploadIsKept() throws Exception {
		run(LBS_Service.class, started(LBS_Service.class));
		point("61");
		int before = server.signs().size();
		PowerManager.WakeLock lock;
		synchronized (server) { // 服务器答复前记下新的点
			// While the monitor is held the upload gets no answer, so point 66 is written during
			// the upload.
			run(S_Update.class, shadowOf(alarm(S_Update.class).operation).getSavedIntent());
			lock = ShadowPowerManager.getLatestWakeLock();
			point("66");
		}
		// Once the lock is released, exactly one sign was sent and only the point saved mid-upload
		// stays unsent.
		TestSupport.waitFor(() -> !lock.isHeld());
		assertEquals(before + 1, server.signs().size());
		assertEquals(Arrays.asList("66"), pois());
	}

	@Test
	public void secondUploadStartReleasesTheFirstLock() throws Exception {
		run(LBS_Service.class, started(LBS_Service.class));
		point("61");
		ServiceController<S_Update> s = Robolectric.buildService(S_Update.class,
				shadowOf(alarm(S_Update.class).operation).getSavedIntent()).create();
		synchronized (server) { // 第一次上传未答复时再次启动
			s.startCommand(0, 1);
			PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
			s.startCommand(0, 2);
			// The second start releases the first start's lock while that request is still
			// unanswered.
			assertFalse(first.isHeld());
		}
		TestSupport.waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	/**
	 * Stores an unsent type 4 point for PART with a fixed date, the kind pois() returns.
	 */
	private void point(String poi) {
		TX_Timekeeper p = new TX_Timekeeper();
		p.setOwner(PART);
		p.setPoi(poi);
		p.setSign_date("2030-01-01 08:00:00");
		p.setType(4);
		p.setUpload_flag(0);
		TX_TimekeeperDB db = new TX_TimekeeperDB(app);
		db.save(p);
		db.close();
	}

	/* Robolectric only records startService: the test runs the service the app started. */
	private static void run(Class<? extends Service> cls, Intent i) {
		Robolectric.buildService(cls, i).create().startCommand(0, 1);
	}

	/**
	 * Each poll takes the next recorded start and drops starts of other classes, until one for cls
	 * appears.
	 */
	private Intent started(Class<?> cls) throws Exception {
		Intent[] i = new Intent[1];
		TestSupport.waitFor(() -> (i[0] = shadowOf(app).getNextStartedService()) != null
				&& i[0].getComponent().getClassName().equals(cls.getName()));
		return i[0];
	}

	/**
	 * The first scheduled alarm whose PendingIntent targets cls; none fails the test.
	 */
	private ScheduledAlarm alarm(Class<?> cls) {
		for (ScheduledAlarm s : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(s.operation).getSavedIntent().getComponent().getClassName().equals(cls.getName()))
				return s;
		throw new AssertionError("no alarm for " + cls);
	}

	// 跳过S_DingWei两次定位请求之间的10秒等待
	private static boolean skipWait() {
		// Interrupts every thread with a frame in S_DingWei or its inner classes, breaking its
		// sleep; it always returns true so it can sit inside a waitFor condition.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement s : e.getValue())
				if (s.getClassName().startsWith(S_DingWei.class.getName()))
					e.getKey().interrupt();
		return true;
	}

	// 未上传的轨迹点的poi
	private List<String> pois() {
		// Type 4 with flag 0 for PART; the cursor and database are closed after reading.
		TX_TimekeeperDB db = new TX_TimekeeperDB(app);
		Cursor c = db.selectType4(PART, 4, 0);
		List<String> l = new ArrayList<String>();
		while (c.moveToNext())
			l.add(c.getString(c.getColumnIndex("poi")));
		c.close();
		db.close();
		return l;
	}

	private List<View> windows() {
		// Views currently added to the window manager, used to watch the overlay appear and go.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private static String text(GuiJiKGActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static View row(ListView lv) {
		// Exactly one row is expected; its view is built from the adapter for position 0.
		assertEquals(1, lv.getAdapter().getCount());
		return lv.getAdapter().getView(0, null, (ViewGroup) lv);
	}
}
