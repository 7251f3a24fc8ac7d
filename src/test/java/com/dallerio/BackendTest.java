/*
 * Base for screen tests. Before each test it starts a HospitalBackend, points GetDataTask.baseUrl
 * at it and signs in through AppStart; after each test it stops the backend. The helpers wait by
 * polling: until idles the main looper so posted onPostExecute callbacks run, and untilToast,
 * untilStarted and untilDialog build on it.
 */
package com.dallerio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.dallerio.util.GetDataTask;

import hospital.AppStart;
import hospital.HospitalBackend;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh stand-in backend, signed in as the start signs in. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

	protected HospitalBackend backend;
	protected Application app;

	@Before
	public void startBackend() throws Exception {
		backend = new HospitalBackend();
		GetDataTask.baseUrl = backend.baseUrl();
		app = RuntimeEnvironment.getApplication();
		AppStart.signIn(app, "");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Idles the main looper while GetDataTasks reach the backend, until the condition holds. */
	protected static void until(Callable<Boolean> condition) throws Exception {
		// Checks the condition first, then fails once 10 seconds have passed; otherwise it idles
		// the looper and sleeps 5 ms before checking again.
		for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void untilToast(String text) throws Exception {
		until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Waits for the activity to start the given screen and returns its intent. */
	protected Intent untilStarted(Class<?> screen) throws Exception {
		until(() -> {
			// Peeking leaves the intent queued until it matches; getNextStartedActivity then
			// consumes it, so the next call sees only later starts.
			Intent next = shadowOf(app).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(screen.getName());
		});
		return shadowOf(app).getNextStartedActivity();
	}

	/** Waits for an alert dialog with the given title to show. */
	protected static AlertDialog untilDialog(String title) throws Exception {
		until(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The latest dialog must be showing and carry the exact title, so an older dialog with
			// another title is not mistaken for it.
			return d != null && d.isShowing() && title.equals(shadowOf(d).getTitle().toString());
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
