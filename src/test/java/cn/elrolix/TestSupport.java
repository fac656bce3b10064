package cn.elrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import cn.elrolix.baidu.LoginActivity;
import cn.elrolix.baidu.R;
import cn.elrolix.server.CrmServer;

/** Shared steps of the job tests: the server replacement, waiting on the app's threads, logging in. */
public final class TestSupport {
	public static final String USER = "zhangsan", COM = "shifan", PASS = "123456";

	private TestSupport() {
	}

	/** Starts the server replacement (once per JVM) and mounts the card, as a device with one has. */
	public static CrmServer server() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return CrmServer.start();
	}

	/** Idles the main looper until the condition holds (the app's worker threads post their results there). */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(25);
		}
		throw new AssertionError("timed out");
	}

	/** Logs in through the login screen and answers the intent it starts (the main menu). */
	public static Intent login(String user, String com, String pass) throws Exception {
		final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.company)).setText(com);
		((EditText) login.findViewById(R.id.password)).setText(pass);
		login.findViewById(R.id.login).performClick();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
		return next[0];
	}

	public static Intent login() throws Exception {
		return login(USER, COM, PASS);
	}
}
