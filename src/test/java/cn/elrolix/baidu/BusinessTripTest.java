/*
 * Walks a business trip through B_TripActivity (the list), B_Trip_DetailActivity,
 * B_Trip_ApprovedActivity and B_Trip_IngActivity against the test server. A test creates and
 * submits a trip, or stores one on the phone only with localTrip. It then drives the screens
 * through helpers: newTrip and submit for the request, pull, row and open for the list,
 * dialogAfter for any dialog a click raises, and takePhoto for the camera. State is shared three
 * ways: the list built in setUp, the server's trip records read by server id (did), and the local
 * B_TripDB read by local id through trip. Asynchronous work is awaited with waitFor, never assumed
 * done after a click.
 */
package cn.elrolix.baidu;

import static cn.elrolix.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.elrolix.TestSupport;
import cn.elrolix.bean.B_Trip;
import cn.elrolix.bean.B_Trip_Costdetail;
import cn.elrolix.db.B_TripDB;
import cn.elrolix.db.B_Trip_CostdetailDB;
import cn.elrolix.pulltorefresh.XListView;
import cn.elrolix.server.CrmServer;

/** Job 12: business trips, from the list through the request, approval, the trip itself and its end. */
@RunWith(RobolectricTestRunner.class)
public class BusinessTripTest {
	private CrmServer server;
	private Application app;
	/**
	 * The one list screen per test; newTrip, pull, row and open all work on it, and the activities
	 * it starts are read from its shadow.
	 */
	private B_TripActivity list;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		TestSupport.login();
		list = Robolectric.buildActivity(B_TripActivity.class).setup().get();
		SharedPreferences sp = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Building the list leads to both keys being stored in UserInfo; the test waits for them
		// because the approval screen and the cost-type dialog read them later.
		waitFor(() -> sp.contains("b_trip_aprv") && sp.contains("b_trip_costdetail_type"));
	}

	// 新建 -> 提交审批 -> 审批人同意（列表和角标随服务器）-> 开始 -> 带照片的日志、费用 -> 结束 -> 总结
	@Test
	public void tripFromRequestToSummary() throws Exception {
		B_Trip_DetailActivity detail = newTrip("上海参展");
		// DatePickerDialog months start at 0, so month 4 is May, and the server receives
		// "2030-05-10" as checked below.
		pickDate(detail.findViewById(R.id.b_trip_detail_stdate), 2030, 4, 10);
		pickDate(detail.findViewById(R.id.b_trip_detail_endate), 2030, 4, 12);
		text(detail, R.id.b_trip_detail_eaddress, "上海");
		// Ticking item 0 of the traffic dialog and confirming sets the traffic to 火车.
		AlertDialog traffic = dialogAfter(() -> detail.findViewById(R.id.b_trip_detail_traffic).performClick());
		shadowOf(traffic).clickOnItem(0);
		traffic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		text(detail, R.id.b_trip_detail_search, "东方");
		// The search text is typed first; pressing the search area then lists matching customers,
		// and item 0 is 东方商贸, sent as a JSON object keyed by the customer id "1".
		shadowOf(dialogAfter(() -> detail.findViewById(R.id.b_trip_detail_layout_search).performClick())).clickOnItem(0);
		// submit returns the local id; the trip's server id (did) is read from the local row,
		// because the server addresses trips by did.
		int id = submit(detail);
		int did = trip(id).getDid();
		JSONObject t = server.trip(did);
		// Right after submission the server holds approved 4, and its who map gives approver 1002
		// the value 1.
		assertEquals(4, t.getInt("approved"));
		assertEquals(1, t.getJSONObject("who").getInt("1002"));
		assertEquals("火车", t.getString("traffic"));
		assertEquals("{\"1\":\"东方商贸\"}", t.getString("cu_name"));
		assertEquals("2030-05-10", t.getString("stdate"));

		// The approval happens on the server only, so the list shows it after a pull: the
		// approved2 image on the row and a badge counting 1.
		server.approveTrip(did, true);
		pull();
		assertEquals(R.drawable.approved2, row("上海参展").get("approved_img"));
		assertEquals(View.VISIBLE, list.badge.getVisibility());
		assertEquals("1", list.badge.getText().toString());

		// This intent is kept so that its result can be passed back to the list after the trip
		// starts.
		Intent tap = open("上海参展");
		B_Trip_DetailActivity start = Robolectric.buildActivity(B_Trip_DetailActivity.class, tap).setup().get();
		Button btn = (Button) start.findViewById(R.id.b_trip_detail_btn);
		assertEquals("开始出差", btn.getText().toString());
		btn.performClick();
		// Pressing 开始出差 finishes the detail screen once the server holds status 1.
		waitFor(start::isFinishing);
		assertEquals(1, server.trip(did).getInt("status"));

		// The list gets RESULT_OK before the row is tapped again; the second tap then opens the
		// running-trip screen.
		shadowOf(list).receiveResult(tap, Activity.RESULT_OK, null);
		B_Trip_IngActivity ing = Robolectric.buildActivity(B_Trip_IngActivity.class, open("上海参展")).setup().get();
		// Opening the running trip brings the server's tip_num to 0.
		waitFor(() -> server.trip(did).getInt("tip_num") == 0);
		// 一笔费用先只填金额；日志上传后在重画的行里选类型（type_id 为所选序号，即 costdetail_type 的键）
		ing.findViewById(R.id.b_trip_costdetail_add).performClick();
		text(ing, R.id.b_trip_costdetail_money, "120");
		ing.findViewById(R.id.b_trip_log_add).performClick();
		text(ing, R.id.b_trip_log_content, "布展完成");
		takePhoto(ing);
		// Position and address are set just before the log upload, so the log carries this address
		// as its poi.
		TestSupport.locate(31.2304, 121.4737);
		TestSupport.address("上海市黄浦区南京东路1号");
		ing.findViewById(R.id.b_trip_log_up).performClick();
		ViewGroup logs = (ViewGroup) ing.findViewById(R.id.b_trip_layout_log);
		// One drawn log row marks the end of the upload.
		waitFor(() -> logs.getChildCount() == 1);
		JSONObject log = server.trip(did).getJSONArray("logs").getJSONObject(0);
		assertEquals("布展完成", log.getString("content"));
		assertEquals("上海市黄浦区南京东路1号", log.getString("poi"));
		String photo = ((TextView) logs.findViewById(R.id.b_trip_log_photo_up_filename)).getText().toString();
		// The server keeps the photo under b_log/, then the log id, then the file name shown in
		// the log row.
		assertNotNull(server.file("b_log/" + log.getInt("id") + "/" + photo));

		// Item 1 of the type dialog reaches the server as 交通费, and customer item 0 as 东方商贸.
		shadowOf(dialogAfter(() -> ing.findViewById(R.id.b_trip_costdetail_type).performClick())).clickOnItem(1);
		shadowOf(dialogAfter(() -> ing.findViewById(R.id.b_trip_costdetail_cu_name).performClick())).clickOnItem(0);
		// The end button asks for confirmation first; only the positive answer ends the trip.
		dialogAfter(() -> ing.findViewById(R.id.b_trip_ing_btn).performClick())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Button end = (Button) ing.findViewById(R.id.b_trip_ing_btn);
		waitFor(() -> end.getText().toString().equals("出差已结束"));
		JSONObject cost = server.trip(did).getJSONArray("costs").getJSONObject(0);
		assertEquals("交通费", cost.getString("type"));
		assertEquals("东方商贸", cost.getString("cu_name"));
		assertEquals("120", cost.getString("money"));
		assertEquals(2, server.trip(did).getInt("status"));
		// The total is shown as a double, so an amount of "120" reads "120.0".
		assertEquals("120.0", ((TextView) ing.findViewById(R.id.b_trip_costdetail_total)).getText().toString());

		ing.findViewById(R.id.b_trip_summary_add).performClick();
		text(ing, R.id.b_trip_summary_content, "展会顺利");
		ing.findViewById(R.id.b_trip_summary_btn).performClick();
		TextView record = (TextView) ing.findViewById(R.id.b_trip_ing_record_log);
		// The summary is appended to record_log after an arrow, both on screen and on the server.
		waitFor(() -> record.getText().toString().endsWith("→展会顺利"));
		assertTrue(server.trip(did).getString("record_log").endsWith("→展会顺利"));
	}

	@Test
	public void expiredSessionAnswersNologin() throws Exception {
		server.expireSessions();
		// An expired session during refresh ends the pull with a toast rather than with the header
		// closing.
		pull();
		assertEquals("2131034156" + app.getString(R.string.autologin), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "cn.elrolix.baidu.BR_Login".equals(i.getAction())));
	}

	// 没有保存过审批设置（无 data 键）时提示设置审批路径
	@Test
	public void noApprovalSetupAsksForPath() throws Exception {
		// "{}" has no data key; commit writes it at once, before the approval screen reads it.
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putString("b_trip_aprv", "{}").commit();
		// A phone-only trip is enough here, since the screen reports the missing path while
		// starting.
		Robolectric.buildActivity(B_Trip_ApprovedActivity.class, new Intent().putExtra("b_TripID", localTrip(0, new String[0], new int[0]))).setup();
		assertEquals("请设置审批路径", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tripDeletedBeforeApproval() throws Exception {
		B_Trip_DetailActivity detail = newTrip("临时出差");
		int id = submit(detail);
		int did = trip(id).getDid();
		assertNotNull(server.trip(did));
		// The trip is reopened by its local id, and its delete button needs a confirmation.
		detail = Robolectric.buildActivity(B_Trip_DetailActivity.class, new Intent().putExtra("b_TripID", id)).setup().get();
		Activity d = detail;
		dialogAfter(() -> d.findViewById(R.id.b_trip_detail_del).performClick()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(d::isFinishing);
		assertNull(server.trip(did));
		// Deletion removes the server record and the local row; selectById then returns a trip
		// whose id is 0.
		assertEquals(0, trip(id).getId());
	}

	// 已结束的出差：金额为空或非数字的费用不使画面崩溃，也不清零已累计的合计
	@Test
	public void endedTripSkipsBadAmounts() throws Exception {
		// Worked case: the amounts 12.5, "", 30 and "abc" give a total of 12.5 + 30 = 42.5, since
		// the blank and non-numeric amounts are skipped. The reimbursed sum takes only cost status
		// 2 rows, so 30 (status 1) drops out and it is 12.5.
		int id = localTrip(2, new String[] { "12.5", "", "30", "abc" }, new int[] { 2, 2, 1, 2 });
		Activity ing = Robolectric.buildActivity(B_Trip_IngActivity.class, new Intent().putExtra("b_TripID", id)).setup().get();
		assertEquals("42.5", ((TextView) ing.findViewById(R.id.b_trip_costdetail_total)).getText().toString());
		assertEquals("12.5", ((TextView) ing.findViewById(R.id.b_trip_costdetail_reimburse)).getText().toString());
	}

	// 进行中的出差：取消拍照不给照片行命名，取消录音不崩溃；定位后查不到地址时关掉“正在进行定位”
	@Test
	public void cancelledPhotoAndNoAddress() throws Exception {
		int id = localTrip(1, new String[0], new int[0]);
		B_Trip_IngActivity ing = Robolectric.buildActivity(B_Trip_IngActivity.class, new Intent().putExtra("b_TripID", id)).setup().get();
		ing.findViewById(R.id.b_trip_log_add).performClick();
		text(ing, R.id.b_trip_log_content, "拜访");
		AlertDialog choose = dialogAfter(() -> ing.findViewById(R.id.b_trip_log_photo_add).performClick());
		// The positive button chooses the camera; idling lets the camera intent start before its
		// cancelled result is fed back.
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ing).receiveResult(shadowOf(ing).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("", ((TextView) ing.findViewById(R.id.b_trip_log_photo_filename)).getText().toString());
		ing.findViewById(R.id.b_trip_log_record_add).performClick(); // 录音没完成就离开：没有结果数据
		shadowOf(ing).receiveResult(shadowOf(ing).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

		// The location is set but no address is given, so the lookup finds none.
		TestSupport.locate(31.2304, 121.4737);
		ing.findViewById(R.id.b_trip_log_up).performClick();
		// The latest dialog right after the click is the locating progress dialog; the test passes
		// only if it closes.
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !pd.isShowing());
	}

	/** A trip stored on the phone only, with the given status and cost rows (amount, cost status). */
	private int localTrip(int status, String[] money, int[] costStatus) {
		B_Trip t = new B_Trip();
		t.setTitle("本地出差");
		t.setStatus(status);
		B_TripDB db = new B_TripDB(app);
		// saveAndGetID returns the local row id; the cost rows below point to it through
		// b_trip_id, and callers pass it as the b_TripID extra.
		int id = db.saveAndGetID(t);
		db.close();
		B_Trip_CostdetailDB costs = new B_Trip_CostdetailDB(app);
		for (int i = 0; i < money.length; i++) {
			B_Trip_Costdetail c = new B_Trip_Costdetail();
			c.setB_trip_id(id);
			c.setMoney(money[i]);
			c.setStatus(costStatus[i]);
			costs.save(c);
		}
		costs.close();
		return id;
	}

	/** The list's add button, then the title on the new trip's screen. */
	private B_Trip_DetailActivity newTrip(String title) {
		list.findViewById(R.id.b_trip_add).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		// A b_TripID of -1 marks a new trip.
		assertEquals(-1, add.getIntExtra("b_TripID", 0));
		B_Trip_DetailActivity detail = Robolectric.buildActivity(B_Trip_DetailActivity.class, add).setup().get();
		text(detail, R.id.b_trip_detail_title, title);
		return detail;
	}

	/** 提交审批: the trip reaches the server, the approval screen opens and is sent on the first path and approver. */
	private int submit(B_Trip_DetailActivity detail) throws Exception {
		// The approval screen is started asynchronously, so the loop polls for it; the one-element
		// array lets the lambda keep the intent it found.
		detail.findViewById(R.id.b_trip_detail_btn).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(detail).getNextStartedActivity()) != null);
		Activity aprv = Robolectric.buildActivity(B_Trip_ApprovedActivity.class, next[0]).setup().get();
		((RadioGroup) aprv.findViewById(R.id.b_trip_approved_path)).getChildAt(0).performClick();
		((ViewGroup) aprv.findViewById(R.id.b_trip_approved_people)).getChildAt(0).performClick();
		// Sending on the first path and the first approver finishes the approval screen once the
		// server has answered.
		aprv.findViewById(R.id.b_trip_approved_btn).performClick();
		waitFor(aprv::isFinishing);
		// The b_TripID extra of the approval intent is the local id that the detail screen saved.
		return next[0].getIntExtra("b_TripID", 0);
	}

	/** Pull to refresh on the list; done when the header is put away (after the list's one-second delay) or a toast shows. */
	private void pull() throws Exception {
		XListView lv = (XListView) list.findViewById(R.id.b_trip_xListView);
		// Position 0 of the adapter is the pull header; its top padding shows the refresh state: 0
		// while refreshing, negative once it is put away.
		View header = ((HeaderViewListAdapter) lv.getAdapter()).getView(0, null, lv);
		// The old toast is compared by reference, so any newly shown toast ends the wait, even one
		// with the same text.
		CharSequence toast = ShadowToast.getTextOfLatestToast();
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 600, 0));
		// A downward drag of 600 pixels followed by release is far enough to start a refresh,
		// which the zero padding asserts.
		lv.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 600, 0));
		assertEquals(0, header.getPaddingTop());
		waitFor(() -> {
			// Each poll advances the main looper 200 ms, so the list's one-second delay passes
			// within a few polls.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return header.getPaddingTop() < 0 || ShadowToast.getTextOfLatestToast() != toast;
		});
	}

	private Map<?, ?> row(String title) {
		XListView lv = (XListView) list.findViewById(R.id.b_trip_xListView);
		// The scan starts at 1 to skip the header at position 0.
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			if (title.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("title"))) {
				return (Map<?, ?>) lv.getAdapter().getItem(i);
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Taps the list row and answers the screen it opens. */
	private Intent open(String title) {
		XListView lv = (XListView) list.findViewById(R.id.b_trip_xListView);
		for (int i = 1; i < lv.getAdapter().getCount(); i++) {
			// Rows are matched by identity with the map that row finds.
			if (lv.getAdapter().getItem(i) == row(title)) {
				lv.performItemClick(null, i, 0);
			}
		}
		return shadowOf(list).getNextStartedActivity();
	}

	/** The camera's part: a photo in the file the app names, then the result. */
	private void takePhoto(B_Trip_IngActivity ing) throws Exception {
		AlertDialog choose = dialogAfter(() -> ing.findViewById(R.id.b_trip_log_photo_add).performClick());
		choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent camera = shadowOf(ing).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG is written to the EXTRA_OUTPUT path the app chose, as a camera would, before
		// RESULT_OK is returned.
		FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(ing).receiveResult(camera, Activity.RESULT_OK, null);
	}

	private static void pickDate(View field, int y, int m, int d) {
		field.performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// updateDate takes a zero-based month, as in the calls above.
		dlg.updateDate(y, m, d);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the action and waits for the next dialog it opens (progress dialogs aside). */
	private static AlertDialog dialogAfter(Runnable action) throws Exception {
		AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		// Progress dialogs are AlertDialogs too, so they are skipped; a click may show one before
		// the dialog the test wants.
		Callable<Boolean> opened = () -> ShadowAlertDialog.getLatestAlertDialog() != old
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		waitFor(opened);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void text(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/**
	 * Each call reads the local database afresh, so it sees the latest writes from the screens.
	 */
	private B_Trip trip(int id) {
		B_TripDB db = new B_TripDB(app);
		B_Trip t = db.selectById(id);
		db.close();
		return t;
	}
}
