/*
 * Tests field photos: taken through WaiQinPZActivity's camera button, named and located on
 * WaiQinPZUploadPhotoActivity, then uploaded, kept locally, or kept because the upload failed.
 * setUp logs in, sets the position and builds the photo home screen pz, which every helper uses.
 * takePhotoAndLocate plays the camera's part, writing a real JPEG to the path the app asks for,
 * and returns the upload screen once its upload button is enabled. openList opens the uploaded or
 * the not-uploaded list, and Row asserts that list holds exactly one photo with a 64×64 thumbnail.
 * uploaded checks that exactly one server row was added, with a 640×480 JPEG copy.
 */
package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.elrolix.TestSupport;
import cn.elrolix.server.CrmServer;

import com.sun.net.httpserver.HttpServer;

/** Job 7: field photos taken, named, located, then uploaded at once, kept and uploaded later, or kept for lack of network. */
@RunWith(RobolectricTestRunner.class)
public class FieldPhotoTest {
	/**
	 * The address that TestSupport.address makes lookups return in most tests.
	 */
	private static final String ADDRESS = "上海市徐汇区漕溪北路88号";
	private CrmServer server;
	private Application app;
	private Activity pz;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		TestSupport.login();
		// The position is set before pz is built, so the screens it opens can locate.
		TestSupport.locate(31.19, 121.44);
		pz = Robolectric.buildActivity(WaiQinPZActivity.class).setup().get();
	}

	@Test
	public void photoUploadedAtOnceIsListedAsUploaded() throws Exception {
		TestSupport.address(ADDRESS);
		Activity up = takePhotoAndLocate("门店门头");
		int before = server.signs().size();
		up.findViewById(R.id.wqpz_scbtn).performClick();
		// The upload is asynchronous; its result is shown in the message text.
		TestSupport.waitFor(() -> text(up, R.id.wqpz_message).equals("上传成功"));
		JSONObject row = uploaded(before, "门店门头");
		assertEquals(ADDRESS, row.getString("poi"));
		assertEquals(31.19, row.getDouble("latitude"), 1e-6);

		// Row requires the uploaded list to hold exactly this one photo.
		Row first = new Row(openList(R.id.wqpz_lishibtn));
		assertEquals("门店门头", first.text(R.id.wqlistphoto_name));
		assertEquals(ADDRESS, first.text(R.id.wqlistphoto_poi));
		Activity photo = first.open();
		// An uploaded photo's screen hides its upload button and shows the stored address.
		assertEquals(View.GONE, photo.findViewById(R.id.wqpz_photoscbtn).getVisibility());
		assertEquals("位置:" + ADDRESS, text(photo, R.id.wqpz_photopoi));
	}

	@Test
	public void keptPhotoIsUploadedLaterFromUnsentList() throws Exception {
		// 没有地址时只能暂存
		TestSupport.address(null);
		// With no address the photo cannot be uploaded, and the upload button offers 暂存 instead.
		Activity up = takePhotoAndLocate(null);
		// 不起名时用拍照时间命名
		String name = text(up, R.id.wqpz_comname);
		// With no name typed, the name is the capture time as two-digit month, day, hour, minute
		// and second, for example 03月07日14时05分09秒.
		assertTrue(name, name.matches("\\d\\d月\\d\\d日\\d\\d时\\d\\d分\\d\\d秒"));
		assertEquals("暂存", ((Button) up.findViewById(R.id.wqpz_scbtn)).getText().toString());
		up.findViewById(R.id.wqpz_scbtn).performClick();
		assertTrue(up.isFinishing());
		assertEquals("相片已保存，未上传", ShadowToast.getTextOfLatestToast());

		Activity photo = new Row(openList(R.id.wqpz_wscbtn)).open();
		Button upload = (Button) photo.findViewById(R.id.wqpz_photoscbtn);
		// The kept photo has no address yet, so upload stays off until locating succeeds with the
		// address now set.
		assertFalse(upload.isEnabled());
		TestSupport.address(ADDRESS);
		photo.findViewById(R.id.wqpz_photodwbtn).performClick();
		TestSupport.waitFor(() -> upload.isEnabled() && upload.getText().toString().equals("上传"));
		int before = server.signs().size();
		upload.performClick();
		TestSupport.waitFor(() -> text(photo, R.id.wqpz_photomessage).equals("上传成功"));
		assertEquals(ADDRESS, uploaded(before, name).getString("poi"));

		// Once its only photo is uploaded, the not-uploaded list has nothing to show and finishes
		// with a toast.
		assertTrue(openList(R.id.wqpz_wscbtn).isFinishing());
		assertEquals("没有相片，请开始拍照吧", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noNetworkAtUploadKeepsPhotoForRetry() throws Exception {
		TestSupport.address(ADDRESS);
		Activity up = takePhotoAndLocate("展台");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so that it can be restored for the retry.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		int before = server.signs().size();
		Button upload = (Button) up.findViewById(R.id.wqpz_scbtn);
		upload.performClick();
		// The button turning back on marks the end of the failed attempt, which leaves the photo
		// in the not-uploaded list.
		TestSupport.waitFor(() -> upload.isEnabled());
		assertEquals("没有网络，请检查网络!!!", text(up, R.id.wqpz_message));
		assertEquals("重上传", upload.getText().toString());
		assertEquals(before, server.signs().size());
		assertEquals("展台", new Row(openList(R.id.wqpz_wscbtn)).text(R.id.wqlistphoto_name));

		// 重上传不再存一条
		shadowOf(cm).setActiveNetworkInfo(net);
		// The retry must add one server row, and the uploaded list's single-row check shows no
		// second local copy was made.
		upload.performClick();
		TestSupport.waitFor(() -> text(up, R.id.wqpz_message).equals("上传成功"));
		uploaded(before, "展台");
		new Row(openList(R.id.wqpz_lishibtn));
	}

	@Test
	public void cancelledCameraOpensNoUploadScreen() throws Exception {
		pz.findViewById(R.id.wqpz_pzscbtn).performClick();
		Intent camera = shadowOf(pz).getNextStartedActivity();
		shadowOf(pz).receiveResult(camera, Activity.RESULT_CANCELED, null);
		// A cancelled camera result starts no upload screen.
		assertNull(shadowOf(pz).getNextStartedActivity());
	}

	@Test
	public void backWithUnsavedPhotoAsksBeforeClosing() throws Exception {
		TestSupport.address(ADDRESS);
		Activity up = takePhotoAndLocate("仓库");
		// Back is sent as a down and up pair; with an unsaved photo the screen asks first and
		// stays open.
		up.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		up.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertFalse(up.isFinishing());
		// The positive answer keeps the photo unsent and closes the screen.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> up.isFinishing());
		assertEquals("仓库", new Row(openList(R.id.wqpz_wscbtn)).text(R.id.wqlistphoto_name));
	}

	@Test
	public void uploadRetriedAfterExpiredLoginIsSentOnce() throws Exception {
		TestSupport.address(ADDRESS);
		Activity up = takePhotoAndLocate("样品");
		server.expireSessions();
		up.findViewById(R.id.wqpz_scbtn).performClick();
		// The first press meets the expired session and leads to a new login; the count is taken
		// only after that, so the second press must add exactly one row.
		TestSupport.waitFor(() -> "重新登录成功".equals(ShadowToast.getTextOfLatestToast()));
		int before = server.signs().size();
		up.findViewById(R.id.wqpz_scbtn).performClick();
		TestSupport.waitFor(() -> text(up, R.id.wqpz_message).equals("上传成功"));
		uploaded(before, "样品");
		new Row(openList(R.id.wqpz_lishibtn));
	}

	@Test
	public void emptyReplyCountsAsFailedUploadOnBothScreens() throws Exception {
		TestSupport.address(ADDRESS);
		Activity up = takePhotoAndLocate("货架");
		// A local HTTP server on a free port answers 200 with no body, since -1 means no response
		// body; pointing server_domain at it makes the next upload get an empty reply.
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		empty.createContext("/", ex -> { ex.sendResponseHeaders(200, -1); ex.close(); });
		empty.start();
		app.getSharedPreferences("UserInfo", 0).edit().putString("server_domain", "http://127.0.0.1:" + empty.getAddress().getPort()).commit();
		Button upload = (Button) up.findViewById(R.id.wqpz_scbtn);
		upload.performClick();
		TestSupport.waitFor(() -> upload.isEnabled());
		// The upload screen and the photo screen report the empty reply with different messages.
		assertEquals("上传失败，请检查网络!!!", text(up, R.id.wqpz_message));

		Activity photo = new Row(openList(R.id.wqpz_wscbtn)).open();
		Button again = (Button) photo.findViewById(R.id.wqpz_photoscbtn);
		again.performClick();
		TestSupport.waitFor(() -> again.isEnabled());
		assertEquals("上传失败。请检查网络。", text(photo, R.id.wqpz_photomessage));
		empty.stop(0);
	}

	/** Plays the camera for the 拍照上传 button, opens the upload screen, names the photo (null: no name typed) and locates it. */
	private Activity takePhotoAndLocate(String name) throws Exception {
		pz.findViewById(R.id.wqpz_pzscbtn).performClick();
		// The result intent holds EXTRA_OUTPUT, the file the app wants the photo in.
		IntentForResult camera = shadowOf(pz).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// A 1280×960 image is halved to the 640×480 copy that uploaded expects; the orange block
		// gives the JPEG some content.
		BufferedImage img = new BufferedImage(1280, 960, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.ORANGE);
		g.fillRect(100, 100, 600, 400);
		// ImageIO.write returns false when no writer handles the format, so the assert shows the
		// file was actually written.
		assertTrue(ImageIO.write(img, "jpg", out));
		shadowOf(pz).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent next = shadowOf(pz).getNextStartedActivity();
		assertEquals(WaiQinPZUploadPhotoActivity.class.getName(), next.getComponent().getClassName());
		// The upload screen receives the photo's file URI as its data.
		assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), next.getData());

		Activity up = Robolectric.buildActivity(WaiQinPZUploadPhotoActivity.class, next).setup().get();
		assertFalse(up.isFinishing());
		if (name != null) {
			((EditText) up.findViewById(R.id.wqpz_khm)).setText(name);
		}
		// The photo is saved first, then located; the upload button turns on once both are done.
		up.findViewById(R.id.wqpz_savebtn).performClick();
		up.findViewById(R.id.wqpz_dwbtton).performClick();
		Button upload = (Button) up.findViewById(R.id.wqpz_scbtn);
		TestSupport.waitFor(() -> upload.isEnabled());
		return up;
	}

	/** The row the server got for the photo: type 7, its name, the 480 copy as a real JPEG; the local row is marked uploaded. */
	private JSONObject uploaded(int before, String name) throws Exception {
		List<JSONObject> signs = server.signs();
		assertEquals(before + 1, signs.size());
		// The row at index before is the first one added after the count was taken.
		JSONObject row = signs.get(before);
		assertEquals("7", row.getString("sign_type"));
		assertEquals(name, row.getString("file_name"));
		assertEquals("1001", row.getString("owner"));
		// The server stores the sent image under sign/ plus the row's did; decoding it checks that
		// it is a real JPEG of the right size.
		BufferedImage sent = ImageIO.read(new ByteArrayInputStream(server.file("sign/" + row.getInt("did"))));
		assertEquals(640, sent.getWidth());
		assertEquals(480, sent.getHeight());
		return row;
	}

	private Activity openList(int button) {
		pz.findViewById(button).performClick();
		return Robolectric.buildActivity(WaiQinPZListPhotoActivity.class, shadowOf(pz).getNextStartedActivity()).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The only row of a photo list, with the photo's 64 copy as its picture. */
	private static class Row {
		final Activity list;
		final View row;

		Row(Activity list) {
			this.list = list;
			ListView lv = (ListView) list.findViewById(R.id.waiqin_listview);
			assertEquals(1, lv.getAdapter().getCount());
			// The row view is built straight from the adapter, outside any laid-out list.
			row = lv.getAdapter().getView(0, null, lv);
			BitmapDrawable thumb = (BitmapDrawable) ((ImageView) row.findViewById(R.id.wqlistphoto_image)).getDrawable();
			assertEquals(64, thumb.getBitmap().getWidth());
			assertEquals(64, thumb.getBitmap().getHeight());
		}

		String text(int id) {
			return ((TextView) row.findViewById(id)).getText().toString();
		}

		Activity open() {
			row.performClick();
			// Tapping the row starts the single-photo screen from the list, which is built from
			// that intent.
			return Robolectric.buildActivity(WaiQinPZPhotoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		}
	}
}
