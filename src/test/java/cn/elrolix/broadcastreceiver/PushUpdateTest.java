/*
 * Checks two flows of the app under Robolectric. The first test logs in and waits until the push
 * client id stored on the device reaches the server. It then sends pass-through push messages to
 * PushReceiver and checks the saved messages, the notification and the floating window: its texts,
 * dragging, clicks that open screens, stacking of two messages, and closing. The second test
 * publishes a newer version and starts the welcome screen. It then accepts the update dialog and
 * compares the downloaded package and install intent with the expected file.
 */
package cn.elrolix.broadcastreceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import cn.elrolix.TestSupport;
import cn.elrolix.baidu.B_TripActivity;
import cn.elrolix.baidu.ElroLixActivity;
import cn.elrolix.baidu.OutTaskActivity;
import cn.elrolix.baidu.R;
import cn.elrolix.baidu.WelcomeActivity;
import cn.elrolix.server.CrmServer;
import cn.elrolix.util.UpdateConfig;
import cn.elrolix.view.FloatView;
import cn.elrolix.view.ShowView;

/** Jobs 13 (push messages) and 14 (software update). */
@RunWith(RobolectricTestRunner.class)
public class PushUpdateTest {

	@Test
	public void clientIdReachesServerAndMessageIsShownAndOpensItsScreen() throws Exception {
		CrmServer server = TestSupport.server();
		Robolectric.buildActivity(ElroLixActivity.class, TestSupport.login()).setup();
		Application app = RuntimeEnvironment.getApplication();
		// The id must already be stored when setup returns, because the wait below calls equals on
		// it.
		String cid = app.getSharedPreferences("push_sdk", 0).getString("clientid", null);
		// The condition is polled through TestSupport.waitFor rather than asserted once, so the id
		// may arrive at the server after setup returns.
		TestSupport.waitFor(() -> cid.equals(server.clientId("1001")));

		SharedPreferences sp = app.getSharedPreferences("UserInfo", 0);
		// The url type 7 is the one expected to lead to OutTaskActivity, both from the
		// notification and from a click in the window.
		push(app, 7, "新工单");
		// The stored message set is a JSON object, and one push gives exactly one key.
		assertEquals(1, new JSONObject(sp.getString("message", "{}")).length());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// The ticker is the four alert texts in key order, each followed by two spaces: "新工单" + "
		// " + "张三派单" + "  " + "空调安装" + "  " + "今天" + "  ".
		assertEquals("新工单  张三派单  空调安装  今天  ", n.tickerText.toString());
		assertEquals(OutTaskActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		View root = window();
		// Each section is read through firstText, so the check does not depend on how deeply its
		// TextView is nested.
		assertEquals("新工单", firstText(root.findViewById(R.id.n_linearlayout)));
		assertEquals("空调安装", firstText(root.findViewById(R.id.three)));
		assertEquals("今天", firstText(root.findViewById(R.id.four)));
		// FloatView.params is read before the gesture, so the check only concerns the change in
		// position: down at x=10 and move to x=30 is a drag of 20 pixels.
		int x = FloatView.params.x;
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 10, 0));
		assertEquals(x + 20, FloatView.params.x);
		root.findViewById(R.id.three).performClick();
		assertEquals(OutTaskActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		push(app, 8, "出差审批");
		// The window is looked up again, so the checks apply to whichever floating view is
		// attached now.
		root = window();
		assertEquals("出差审批", firstText(root.findViewById(R.id.n_linearlayout)));
		// The newer message takes the first slot, and the earlier one moves down to the second.
		assertEquals("新工单", firstText(root.findViewById(R.id.n_linearlayout1)));
		// The logo opens the screen for the newest message, type 8.
		root.findViewById(R.id.nlogo).performClick();
		assertEquals(B_TripActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		root.findViewById(R.id.floatCloseIB).performClick();
		assertEquals("{}", sp.getString("message", null));
		// Closing clears the stored messages and removes the floating view from the window
		// manager, so no view with a close button is left.
		assertNull(window());
	}

	@Test
	public void newerVersionIsDownloadedAndHandedToInstaller() throws Exception {
		CrmServer server = TestSupport.server();
		Application app = RuntimeEnvironment.getApplication();
		// A version code one above the installed one is what makes the app offer the update.
		server.publishVersion(UpdateConfig.getVerCode(app) + 1, "9.9");
		try {
			Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
			TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(shadowOf(dialog).getMessage().toString().contains("发现新版本:9.9"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// A one-element array lets the lambda keep the intent it polls for, since captured
			// locals must be effectively final.
			Intent[] install = new Intent[1];
			TestSupport.waitFor(() -> (install[0] = shadowOf(welcome).getNextStartedActivity()) != null);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			File apk = new File(Environment.getExternalStorageDirectory(), "xtools/dtx/ElroLix.apk");
			assertEquals(apk.getPath(), install[0].getData().getPath());
			JSONObject data = new JSONObject(new String(CrmServer.class.getResourceAsStream("data.json").readAllBytes(), "UTF-8"));
			// The MIME decoder accepts line breaks in the base64 text, so the file must equal the
			// decoded "apk" field byte for byte.
			assertArrayEquals(Base64.getMimeDecoder().decode(data.getString("apk")), Files.readAllBytes(apk.toPath()));
		} finally {
			// Puts the published version back to the installed code even when an assertion above
			// fails.
			server.publishVersion(UpdateConfig.getVerCode(app), "1.0");
		}
	}

	// 推送服务送来的透传消息（action 10001，payload为字节）
	private static void push(Context app, int tp, String title) throws Exception {
		// Keys "1" to "4" each hold an object with "m". alert and url go into msg as JSON text,
		// not as nested objects.
		JSONObject alert = new JSONObject().put("1", new JSONObject().put("m", title))
				.put("2", new JSONObject().put("m", "张三派单")).put("3", new JSONObject().put("m", "空调安装"))
				.put("4", new JSONObject().put("m", "今天"));
		JSONObject msg = new JSONObject().put("ver", "v1").put("type", "1").put("alert", alert.toString())
				.put("url", new JSONObject().put("tp", tp).toString());
		Intent intent = new Intent().setComponent(new ComponentName(app, PushReceiver.class));
		intent.putExtra("action", 10001);
		// The payload is the message's JSON text as bytes in the platform default charset.
		intent.putExtra("payload", msg.toString().getBytes());
		app.sendBroadcast(intent);
		// Running the main looper until idle makes onReceive, and all it posts there, finish
		// before push returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 悬浮窗（WindowManager里除各Activity窗口外带关闭按钮的那个）
	private static View window() {
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(ShowView.wm)).getViews()) {
			// Only the floating view contains the close button, which sets it apart from the
			// activity windows.
			if (v.findViewById(R.id.floatCloseIB) != null) {
				return v;
			}
		}
		return null;
	}

	private static String firstText(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		// The loop condition checks for a ViewGroup on each pass, so any other non-text view gives
		// null straight away. Children are searched depth first, in order.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = firstText(((ViewGroup) v).getChildAt(i));
			if (t != null) {
				return t;
			}
		}
		return null;
	}
}
