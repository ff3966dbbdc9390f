/*
 * Runs the start screen, welcome, under Robolectric and checks which files and folders it leaves
 * and which screen it opens next. Each test goes through launch. The tests cover four cases: a
 * first start, a second start, a start with no card, and a start whose copy failed.
 */
package com.evriren.Makebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

	/**
	 * The one-element array carries the Intent out of the lambda, which may only capture
	 * effectively final variables.
	 */
	private Intent launch() throws Exception {
		final welcome w = start(welcome.class);
		// Advancing three seconds of main-looper time lets work that welcome delays run before
		// polling starts.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		final Intent[] next = new Intent[1];
		// waitFor returns once nextStarted gives a non-null Intent.
		waitFor(() -> (next[0] = nextStarted(w)) != null);
		return next[0];
	}

	@Test
	public void firstStartMakesFoldersUnpacksDataAndOpensMenu() throws Exception {
		portalUp();
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		for (String dir : new String[] {zFile.ALBUM_PATH, zFile.BIN_PATH, zFile.WORK_PATH, zFile.DOWN_PATH, zFile.Mod_PATH}) {
			assertTrue(dir, new File(dir).isDirectory());
		}
		assertTrue(new File(zFile.DOWN_PATH + "/data.zip").isFile());
		assertTrue(new File(zFile.TRES_PATH).isDirectory());
		assertTrue(new File(zFile.DATARES_PATH).isDirectory());
		// p1.png in ALBUM_PATH shows that the unpacking ran.
		assertTrue(new File(zFile.ALBUM_PATH + "/p1.png").isFile());

		// the main menu it opens, as a person sees it
		MainActivity menu = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// Collects the text of each visible child of the menu container; the cast assumes every
		// visible child is a Button.
		android.view.ViewGroup buttons = menu.findViewById(R.id.maincontainer);
		StringBuilder shown = new StringBuilder("主菜单:");
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (buttons.getChildAt(i).getVisibility() == android.view.View.VISIBLE) {
				shown.append(" [").append(((android.widget.Button) buttons.getChildAt(i)).getText()).append("]");
			}
		}
		System.out.println(shown);
		assertTrue(shown.toString().contains("[新建杂志]"));
		waitFor(NetworkTest.announcement(menu)::isShowing); // the start reaches the portal
	}

	@Test
	public void secondStartSkipsUnpacking() throws Exception {
		launch();
		// If the second start unpacked again, p1.png would come back, so its absence proves the
		// unpacking was skipped.
		new File(zFile.ALBUM_PATH + "/p1.png").delete();
		Intent next = launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(new File(zFile.ALBUM_PATH + "/p1.png").exists());
	}

	@Test
	public void withoutACardItSaysSoAndOpensNothing() throws Exception {
		// sdCardExist is static and set through reflection; the finally block puts it back to true
		// even when an assertion fails.
		java.lang.reflect.Field card = welcome.class.getDeclaredField("sdCardExist");
		card.setAccessible(true);
		card.set(null, false);
		try {
			welcome w = start(welcome.class);
			shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
			waitFor(() -> "存储空间不可用！请插入外部SD存储卡！".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
			// The short sleep and extra idle give the delayed finish time to run before
			// isFinishing is checked.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(w.isFinishing());
			assertEquals(null, nextStarted(w));
		} finally {
			card.set(null, true);
		}
	}

	@Test
	public void aFailedCopyIsDoneAgainNextStart() throws Exception {
		makeFolders();
		// The first start must then leave no p1.png and the second must still make it, so a failed
		// copy is never counted as done.
		new File(zFile.DOWN_PATH + "/data.zip").mkdir(); // the copy can't be written
		launch();
		assertFalse(new File(zFile.ALBUM_PATH + "/p1.png").exists());
		launch();
		assertTrue(new File(zFile.ALBUM_PATH + "/p1.png").isFile());
	}
}
