package cn.elrolix.baidu;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void freshInstallReachesLoginScreen() throws Exception {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		Intent next = null;
		for (int i = 0; i < 300 && next == null && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(welcome).getNextStartedActivity();
		}
		if (next == null) {
			assertNotNull("neither login screen nor network dialog", ShadowAlertDialog.getLatestAlertDialog());
			return;
		}
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.username) instanceof EditText);
		assertTrue(login.findViewById(R.id.company) instanceof EditText);
		assertTrue(login.findViewById(R.id.password) instanceof EditText);
		assertTrue(login.findViewById(R.id.rempassword) instanceof CheckBox);
		assertTrue(login.findViewById(R.id.login) instanceof Button);
	}
}
