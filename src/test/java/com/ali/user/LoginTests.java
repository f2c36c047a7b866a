package com.ali.user;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;

import com.ali.user.mobile.ui.widget.AUAutoCompleteTextView;
import com.ali.user.mobile.ui.widget.AUInputBox;
import com.alibaba.easytest.R;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the login tests share: waiting on the main looper, started screens, typing a login. */
public final class LoginTests {

	private LoginTests() {
	}

	/** The support library keeps one LocalBroadcastManager per process: the next test's application gets its own. */
	public static void resetLocalBroadcasts() throws Exception {
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Runs the main looper while background work (gateway calls, history) goes on. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The next started screen of that class (others started before it are passed over). */
	public static Intent waitForStarted(Application app, String className) {
		Intent[] started = new Intent[1];
		waitFor(() -> {
			Intent intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && className.equals(intent.getComponent().getClassName())) {
				started[0] = intent;
			}
			return started[0] != null;
		});
		return started[0];
	}

	/** Types into the page's account and password inputs and presses the button. */
	public static void typeAndPress(Activity screen, String account, String password, int button) {
		((AUAutoCompleteTextView) screen.findViewById(R.id.accountInput)).getInputView().setText(account);
		((AUInputBox) screen.findViewById(R.id.passwordInput)).getEtContent().setText(password);
		Button pressed = screen.findViewById(button);
		assertTrue(pressed.isEnabled());
		pressed.performClick();
	}
}
