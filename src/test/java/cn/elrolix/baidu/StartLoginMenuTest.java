/*
 * Covers the welcome, login and main-menu screens under Robolectric with a local CrmServer.
 * Activities are built by hand from the intents the app starts, and results are read from toasts,
 * dialogs, the UserInfo preferences and the local databases. startWelcome and tryLogin wrap
 * repeated launches, and TestSupport.login gives a logged-in state plus the menu intent. The tests
 * check field validation, refused logins, what a good login stores, auto-login at start, relogin
 * after sessions expire, and each menu tile, options item and logout.
 */
package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.elrolix.TestSupport;
import cn.elrolix.bean.User;
import cn.elrolix.db.PrDB;
import cn.elrolix.db.TX_OfficeDB;
import cn.elrolix.db.UserDB;
import cn.elrolix.server.CrmServer;
import cn.elrolix.util.MD;

/** Jobs 1-4: start and auto-login, login, re-login, main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartLoginMenuTest {
	private Application app;
	private SharedPreferences sp;
	private CrmServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		sp = app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}

	/**
	 * Returns the next screen the welcome activity started, or null when a dialog appeared first;
	 * callers reset ShadowAlertDialog beforehand so an older dialog does not end the wait.
	 */
	private Intent startWelcome() throws Exception {
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// One-slot array because the lambda may only write through an effectively final reference.
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * A fresh login screen each call; the toast is read right after the click, so it catches
	 * messages shown at once, while a server answer arrives later.
	 */
	private String tryLogin(String user, String com, String pass) {
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.company)).setText(com);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.login).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void freshStartReachesLoginWhichRefusesThenStoresTheUser() throws Exception {
		Intent next = startWelcome();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		assertTrue(login.findViewById(R.id.rempassword) instanceof android.widget.CheckBox);
		assertTrue(login.findViewById(R.id.login) instanceof android.widget.Button);
		assertEquals("请填写用户名", tryLogin("", "shifan", "1"));
		assertEquals("请填写公司名", tryLogin("zhangsan", "", "1"));
		assertEquals("请填密码", tryLogin("zhangsan", "shifan", ""));
		// This pair is refused before any server answer and with a different message from the
		// server's refusal below.
		assertEquals("用户名密码错误", tryLogin("boss", "demo", "1"));
		tryLogin("zhangsan", "shifan", "wrong");
		// The wrong password is answered by the server, so the test waits for the toast text to
		// change.
		TestSupport.waitFor(() -> !"用户名密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());

		Intent menu = TestSupport.login();
		assertEquals(ElroLixActivity.class.getName(), menu.getComponent().getClassName());
		// A successful login stores the part code, display name and session id in UserInfo, and
		// two office rows for that part.
		assertEquals("1001", sp.getString("part", null));
		assertEquals("张三", sp.getString("username", null));
		assertNotNull(sp.getString("sid", null));
		assertEquals(2, new TX_OfficeDB(app).select("1001").getCount());
		// The stored password is the MD5 of the typed one, not the plain text.
		assertEquals(MD.getMD5Str("123456"), column(new UserDB(app), "pass"));
		// PrDB rows arrive in the background after login, hence the wait.
		TestSupport.waitFor(() -> new PrDB(app).selectByissuperior("1001").getCount() == 1);
		assertEquals(LBS_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Reads one column of the user's first UserDB row; moveToFirst is not checked, so a missing
	 * row fails inside getString.
	 */
	private static String column(UserDB db, String name) throws Exception {
		android.database.Cursor c = db.queryUserbyName("zhangsan");
		c.moveToFirst();
		return c.getString(c.getColumnIndex(name));
	}

	@Test
	public void rememberedUserLogsInAtStart() throws Exception {
		TestSupport.login();
		// Emptying PrDB lets the wait below show that the start-up login fetched two rows again.
		new PrDB(app).deleteAll("1001");
		// Reset so startWelcome waits for this run's own dialog or started screen.
		ShadowAlertDialog.reset();
		Intent next = startWelcome();
		assertEquals(ElroLixActivity.class.getName(), next.getComponent().getClassName());
		TestSupport.waitFor(() -> new PrDB(app).select("1001").getCount() == 2);

		User u = new User();
		u.setPassword("0");
		// Overwriting the stored password with "0" makes the remembered login fail, so a dialog
		// appears instead of a started screen.
		new UserDB(app).updateByusercom("zhangsan", "shifan", u);
		ShadowAlertDialog.reset();
		assertNull(startWelcome());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("登录失败", shadowOf(dialog).getTitle());
		assertEquals("用户名或密码错误", shadowOf(dialog).getMessage());
	}

	@Test
	public void expiredSessionLogsInAgain() throws Exception {
		TestSupport.login();
		String sid = sp.getString("sid", null);
		// With sessions expired, the BR_Login broadcast logs in again; a changed sid shows a new
		// session was issued.
		server.expireSessions();
		app.sendBroadcast(new Intent("cn.elrolix.baidu.BR_Login"));
		TestSupport.waitFor(() -> "重新登录成功".equals(ShadowToast.getTextOfLatestToast()));
		assertNotEquals(sid, sp.getString("sid", null));
	}

	@Test
	public void mainMenuOpensEachJobAndLogsOut() throws Exception {
		// a device without Wi-Fi has no Wi-Fi network info
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
		Activity menu = Robolectric.buildActivity(ElroLixActivity.class, TestSupport.login()).setup().get();
		assertEquals("张三", ((TextView) menu.findViewById(R.id.uinfo)).getText().toString());
		GridView grid = (GridView) menu.findViewById(R.id.gridView);
		// Tiles in grid order; null marks the tile that opens a URL instead of a screen.
		Class<?>[] screens = { ZhouBianKHActivity.class, DingDianBFActivity.class, WaiQinPZActivity.class,
				GuiJiKGActivity.class, KaoQinQDActivity.class, QingJiaActivity.class, null, OutTaskActivity.class,
				B_TripActivity.class };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(null, i, i);
			Intent started = shadowOf(menu).getNextStartedActivity();
			if (screens[i] != null) {
				assertEquals(screens[i].getName(), started.getComponent().getClassName());
			} else {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				android.net.Uri uri = started.getData();
				// md must be the GBK MD5 of the username and company strings, the t parameter and
				// the password's MD5, joined in that order.
				assertEquals(MD.getMD5Strgbk("zhangsanshifan" + uri.getQueryParameter("t") + MD.getMD5Str("123456")),
						uri.getQueryParameter("md"));
			}
		}
		// Menu.FIRST and FIRST+2 show the two about texts; FIRST+1 asks to log out and the
		// positive button confirms.
		menu.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
		assertEquals(app.getString(R.string.abouttext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		menu.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 2));
		assertEquals(app.getString(R.string.dwabouttext), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		menu.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Logout completes asynchronously; once finishing, the login screen has been started and
		// sid removed.
		TestSupport.waitFor(menu::isFinishing);
		assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		assertNull(sp.getString("sid", null));
		assertTrue(menu.isFinishing());
	}
}
