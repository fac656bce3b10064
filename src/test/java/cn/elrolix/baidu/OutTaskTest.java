/*
 * Drives the out-task screens under Robolectric against a local CrmServer. Each test opens a tab
 * of OutTaskActivity, pulls its list to refresh it from the server, and taps a task row. It then
 * walks the detail, completion and upload screens by clicking views and handing activity results
 * back by hand. setUp starts the server, logs in and fixes the location and geocoded address that
 * sign-in and completion read. Assertions read the task back from the server's stored JSON and the
 * local OutTaskDB upload flag; tests that stop the server or upload task 2 start a new server
 * afterwards.
 */
package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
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
import cn.elrolix.db.OutTaskDB;
import cn.elrolix.server.CrmServer;

/** Job 11: out tasks from the server, worked on in the detail, completed and uploaded. */
@RunWith(RobolectricTestRunner.class)
public class OutTaskTest {
	/**
	 * Reassigned whenever a test restarts the server, so later calls such as server.task and
	 * server.file reach the running instance.
	 */
	private CrmServer server;
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Order matters: the server must run before login, and the fixed position and address set
		// here are what sign-in and completion pick up later in the tests.
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		TestSupport.login();
		TestSupport.locate(39.9166, 116.4056);
		TestSupport.address("北京市东城区南河沿大街8号");
	}

	@Test
	public void taskGetsItsWorkIsCompletedAndUploaded() throws Exception {
		// Position 0 holds no task (click and refreshedTab both skip it), so the count minus one
		// is the number of task rows.
		ListView list = refreshedTab("unfinished", OutTask_UnFinishedActivity.class);
		assertEquals(2, list.getCount() - 1); // the cancelled task is not among the unfinished
		// Waits until the payment types are stored in UserInfo under gathering, because pick on
		// the gathering-type chooser lists entries from that stored list.
		TestSupport.waitFor(() -> app.getSharedPreferences("UserInfo", 0).getString("gathering", "").contains("转账"));
		Intent open = click(list, "空调送货安装");
		assertEquals(OutTask_DetailActivity.class.getName(), open.getComponent().getClassName());
		// Robolectric only records the started intent, so the detail activity is built from it by
		// hand.
		Activity detail = Robolectric.buildActivity(OutTask_DetailActivity.class, open).setup().get();

		detail.findViewById(R.id.outtask_detail_sign_add).performClick();
		// The button being enabled again is taken as the end of the sign-in, after which the poi
		// text must equal the fixed address.
		TestSupport.waitFor(() -> detail.findViewById(R.id.outtask_detail_sign_add).isEnabled());
		assertEquals("北京市东城区南河沿大街8号", ((TextView) detail.findViewById(R.id.outtask_detail_sign_poi)).getText().toString());

		detail.findViewById(R.id.outtask_detail_photo_add).performClick();
		// The chooser's positive button starts the camera intent that is read on the next line.
		press(ShadowAlertDialog.getLatestAlertDialog());
		Intent camera = shadowOf(detail).getNextStartedActivity();
		// No real camera runs: the test writes a 640x480 JPEG to the file named by EXTRA_OUTPUT
		// and then returns RESULT_OK, giving the single photo counted later as pic 1.
		FileOutputStream shot = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, shot);
		shot.close();
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, null);
		// a second shot cancelled adds no photo; a recorder closed without stopping returns nothing
		detail.findViewById(R.id.outtask_detail_photo_add).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		detail.findViewById(R.id.outtask_detail_record_add).performClick();
		shadowOf(detail).receiveResult(shadowOf(detail).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		detail.findViewById(R.id.outtask_detail_record_x).performClick();

		detail.findViewById(R.id.outtask_detail_record_add).performClick();
		Intent rec = shadowOf(detail).getNextStartedActivity();
		// Built from the recorder intent so its result code and result intent can be passed back
		// to the detail as the camera result was.
		Activity record = Robolectric.buildActivity(RecordActivity.class, rec).setup().get();
		// the chronometer past an hour shows h:mm:ss
		((Chronometer) record.findViewById(R.id.sulu_chrononmeter)).setBase(SystemClock.elapsedRealtime() - 3725000);
		// The base set 3725000 ms back makes the elapsed time 3725 s, which is 1 h 2 min 5 s;
		// stopping returns it, and the uploaded mp3 entry is asserted to be "3725".
		record.findViewById(R.id.sulu_imagebutton).performClick();
		shadowOf(detail).receiveResult(rec, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());

		detail.findViewById(R.id.outtask_detail_libout_add).performClick();
		// The first library entry with num 2 becomes the libout item asserted after upload with id
		// 1 and num "2".
		pick(detail, R.id.outtask_detail_libout_name, 0);
		((EditText) detail.findViewById(R.id.outtask_detail_libout_num)).setText("2");
		detail.findViewById(R.id.outtask_detail_costdetail_add).performClick();
		((EditText) detail.findViewById(R.id.outtask_detail_costdetail_money)).setText("35");
		((EditText) detail.findViewById(R.id.outtask_detail_costdetail_use_path)).setText("打车");
		detail.findViewById(R.id.outtask_detail_gathering_add).performClick();
		((EditText) detail.findViewById(R.id.outtask_detail_gathering_money)).setText("5000");
		// Entry 1 of the stored gathering types is uploaded as income type "2".
		pick(detail, R.id.outtask_detail_gathering_type, 1);
		((EditText) detail.findViewById(R.id.outtask_detail_zxqk)).setText("已安装");

		TestSupport.locate(39.9300, 116.4200); // the phone has moved on when the task is completed
		detail.findViewById(R.id.outtask_detail_complete).performClick();
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog fills its poi text asynchronously, so the press waits for it; the uploaded
		// timekeeper row still carries the sign-in's latitude 39.9166, not the moved position.
		TestSupport.waitFor(() -> ((TextView) done.findViewById(R.id.outtask_dialog_poi)).getText().toString().startsWith("北京"));
		press(done);
		// The press is delivered through the main looper inside press, so the completion screen's
		// intent is already recorded here.
		Intent completed = shadowOf(detail).getNextStartedActivity();
		assertEquals(OutTask_Complete_DetailActivity.class.getName(), completed.getComponent().getClassName());

		Activity complete = Robolectric.buildActivity(OutTask_Complete_DetailActivity.class, completed).setup().get();
		complete.findViewById(R.id.outtask_complete_detail_up).performClick();
		// The upload finishes off the main thread; the success toast is the signal that the server
		// now holds the result.
		TestSupport.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject task = server.task(1);
		assertEquals(4, task.getInt("status"));
		JSONObject up = task.getJSONObject("upload");
		// Each field traces a form input above: zxqk text to detail, the cost's use_path and the
		// gathering choice to income type.
		assertEquals("已安装", up.getString("detail"));
		assertEquals("北京市东城区南河沿大街8号", up.getJSONArray("timekeeper").getJSONObject(0).getString("poi"));
		assertEquals(39.9166, up.getJSONArray("timekeeper").getJSONObject(0).getDouble("y"), 1e-6);
		assertEquals("{\"id\":\"1\",\"name\":\"空调\",\"num\":\"2\"}", up.getJSONArray("libout").get(0).toString());
		assertEquals("打车", up.getJSONArray("cost").getJSONObject(0).getString("use_path"));
		assertEquals("2", up.getJSONArray("income").getJSONObject(0).getString("type"));
		assertEquals(1, up.getJSONArray("mp3").length());
		assertEquals("3725", up.getJSONArray("mp3").getString(0));
		assertEquals(1, up.getInt("pic"));
		// The recording and the photo both arrived as non-empty files under the task's path.
		assertTrue(server.file("task/1/mp3/0").length > 0);
		assertTrue(server.file("task/1/pic/0").length > 0);
		OutTaskDB db = new OutTaskDB(app);
		// Upload flag 1 on the local row marks the task as sent; the network-failure test expects
		// 0 for the same lookup.
		assertEquals(1, db.selectById(completed.getIntExtra("outtaskid", -1)).getUpload_flag());
		db.close();
	}

	@Test
	public void cancelledTaskIsRefusedAtTheList() throws Exception {
		ListView list = refreshedTab("all", OutTask_AllActivity.class);
		// A cancelled task starts no screen, so click returns null and only a toast is shown.
		assertNull(click(list, "合同回访"));
		assertEquals("外勤工单已取消", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void networkFailureAtUploadLeavesTaskUnsent() throws Exception {
		ListView list = refreshedTab("all", OutTask_AllActivity.class);
		Activity detail = Robolectric.buildActivity(OutTask_DetailActivity.class, click(list, "冰箱巡检")).setup().get();
		detail.findViewById(R.id.outtask_detail_complete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog());
		Activity complete = Robolectric.buildActivity(OutTask_Complete_DetailActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		// Stopping the server makes the upload fail; the finally block starts a new one so the
		// server field and later tests work even when the wait fails.
		CrmServer.stop();
		try {
			complete.findViewById(R.id.outtask_complete_detail_up).performClick();
			TestSupport.waitFor(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			server = TestSupport.server();
		}
		OutTaskDB db = new OutTaskDB(app);
		// The local row keeps flag 0 after the network error, so the task can still be uploaded
		// later.
		assertEquals(0, db.selectById(complete.getIntent().getIntExtra("outtaskid", -1)).getUpload_flag());
		db.close();
	}

	@Test
	public void noteIsSentWholeAndEarlyCompletionStoresNoDistance() throws Exception {
		ListView list = refreshedTab("all", OutTask_AllActivity.class);
		Activity detail = Robolectric.buildActivity(OutTask_DetailActivity.class, click(list, "冰箱巡检")).setup().get();
		((EditText) detail.findViewById(R.id.outtask_detail_zxqk)).setText("换压缩机&加氟=2次");
		detail.findViewById(R.id.outtask_detail_complete).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog()); // before the location is known
		Activity complete = Robolectric.buildActivity(OutTask_Complete_DetailActivity.class,
				shadowOf(detail).getNextStartedActivity()).setup().get();
		complete.findViewById(R.id.outtask_complete_detail_up).performClick();
		TestSupport.waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		// Read before the restart, since a new server no longer holds this upload.
		JSONObject up = server.task(2).getJSONObject("upload");
		CrmServer.stop(); // the other cases find the task unfinished
		server = TestSupport.server();
		// The note's & and = characters arrive unchanged in one field.
		assertEquals("换压缩机&加氟=2次", up.getString("detail"));
		// Pressing before the location was known leaves addr_len empty rather than storing a
		// distance.
		assertEquals("", up.getString("addr_len"));
	}

	/** Opens the out-task screen's tab, pulls its list down and waits for the tasks from the server. */
	private ListView refreshedTab(String tag, Class<? extends Activity> page) throws Exception {
		Activity tabs = Robolectric.buildActivity(OutTaskActivity.class).setup().get();
		// The tab's content is only an intent; the page activity is built from it so its list can
		// be driven.
		Intent content = shadowOf(shadowOf(((OutTaskActivity) tabs).getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ListView list = (ListView) Robolectric.buildActivity(page, content).setup().get().findViewById(R.id.techan_xListView);
		// Down at y 10, a 390-pixel move to y 400 and an up act as a pull-down that starts the
		// refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		// the list reloads 1 s after the answer
		TestSupport.waitFor(() -> {
			// Each poll advances the main looper by 1 s so the delayed reload can run; more than
			// one row means tasks arrived beyond row 0.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return list.getCount() > 1;
		});
		return list;
	}

	/** Taps the row with this title and answers the screen it starts (null for none). */
	private Intent click(ListView list, String title) {
		// Rows from position 1 are maps with a title key; an unknown title fails the test with
		// that title as the message.
		for (int p = 1; p < list.getCount(); p++) {
			if (title.equals(((Map<?, ?>) list.getItemAtPosition(p)).get("title"))) {
				list.performItemClick(null, p, 0);
				// The list's context is the page activity, whose recorded starts hold the screen
				// the tap opened.
				return shadowOf((Activity) list.getContext()).getNextStartedActivity();
			}
		}
		throw new AssertionError(title);
	}

	/** Presses the dialog's positive button (the dialog hands the press on through the main looper). */
	private void press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper delivers the posted press, so anything the listener starts is
		// recorded before the caller looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a row's chooser and picks an entry of the list getinfos stored. */
	private void pick(Activity detail, int id, int item) {
		detail.findViewById(id).performClick();
		// The tapped view opens a list dialog, and clickOnItem selects an entry by its index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
