package com.evriren.Makebooks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Shared set-up: a phone with its card in, on a clean card. */
public abstract class AppTest {

	@Before
	public void mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the portal is down unless a test starts its stand-in: nothing listens on port 1
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "1");
		// The APK folder is removed so each test starts with it empty.
		MainActivity.deleteDir(new File(zFile.APK_PATH));
	}

	private com.sun.net.httpserver.HttpServer server;

	/** Starts the portal stand-in and points the proxy setting at it. */
	protected void portalUp() throws java.io.IOException {
		// Port 0 picks a free port. Since all plain HTTP goes through the proxy setting, every
		// host name ends up at this local server.
		server = portal.PortalServer.start(0, new File("stubs/portal"));
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@org.junit.After
	public void portalDown() {
		// server stays null in tests that never call portalUp.
		if (server != null) {
			server.stop(0);
		}
	}

	/** The folders that welcome makes on a first start. */
	protected static void makeFolders() {
		// Only initFile runs; the activity is never created.
		Robolectric.buildActivity(welcome.class).get().initFile();
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** Runs the main looper until the condition holds (worker threads post back to it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 15 seconds. Each round idles the main looper so results posted by worker
		// threads get handled, then sleeps to let those threads run.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** A tap, and what it posts to the main looper. */
	protected static void click(android.view.View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks item i of the dialog list on screen. */
	protected static void pick(int i) {
		shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a button of the dialog on screen. */
	protected static void press(int which) {
		click(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which));
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T start(Class<T> c) {
		// setup() runs create, start and resume. Idling afterwards runs posted work such as layout
		// callbacks.
		ActivityController<T> controller = Robolectric.buildActivity(c).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}
}
