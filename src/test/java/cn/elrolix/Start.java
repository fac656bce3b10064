/*
 * Starts the replacement server, launches the welcome screen under Robolectric and waits until it
 * either shows a dialog or starts another activity. For a dialog it prints the title and message.
 * Otherwise it builds the started activity from its intent and prints every visible text view on
 * that screen.
 */
package cn.elrolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.elrolix.baidu.WelcomeActivity;

/** The start: the server replacement, then the launcher under Robolectric; prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The server must be running before the welcome screen is built, because the screen's work
		// begins in setup.
		TestSupport.server();
		final Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		// The assignment inside the condition captures the started intent; when a dialog already
		// exists, short-circuiting skips that check, so next[0] stays null. waitFor gives up after
		// 1200 rounds and throws AssertionError.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				|| (next[0] = shadowOf(welcome).getNextStartedActivity()) != null);
		if (next[0] == null) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("== dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
			return;
		}
		// The activity class is loaded from the intent's component name and built with that same
		// intent, so its extras reach onCreate.
		Activity screen = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get();
		System.out.println("== screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View v) {
		// isShown skips hidden views; EditText and Button are TextView subclasses and are printed
		// too, showing the hint in parentheses when the text is empty.
		if (v instanceof TextView && v.isShown()) {
			TextView t = (TextView) v;
			System.out.println(v.getClass().getSimpleName() + ": " + (t.getText().length() > 0 ? t.getText() : "(" + t.getHint() + ")"));
		}
		// Children are visited depth-first in layout order, so the output follows the view tree.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
