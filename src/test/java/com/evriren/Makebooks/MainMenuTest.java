/*
 * Robolectric tests of MainActivity's main menu. A first start unpacks the SDK and hides two
 * buttons, a stored page count shows the open-last button, and the site, about and back-key paths
 * are checked. The update dialog is driven by calling checkUpdateResponse directly with a prepared
 * result.
 */
package com.evriren.Makebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.kirin.objects.KirinCheckState;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends AppTest {

	@Before
	public void folders() {
		makeFolders();
	}

	@Test
	public void menuUnpacksSdkAndHidesOpenLastOnFreshInstall() {
		MainActivity m = start(MainActivity.class);
		// A non-empty a.class in BIN_PATH shows that the SDK was unpacked on start.
		assertTrue(new File(zFile.BIN_PATH + "/a.class").length() > 0);
		assertEquals(View.GONE, m.findViewById(R.id.btntpjxb).getVisibility());
		assertEquals(View.GONE, m.findViewById(R.id.btnlong2).getVisibility());
		// Without portalUp the network is unreachable, so no alert dialog is left on screen.
		assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the update check found nothing newer
	}

	@Test
	public void openLastShownOnceAMagazineExistsAndOpensTheEditor() {
		// bookys is set before the activity starts, so the open-last button is visible on the
		// first layout.
		prefs("com.evriren.makes").edit().putInt("bookys", 3).commit();
		MainActivity m = start(MainActivity.class);
		assertEquals(View.VISIBLE, m.findViewById(R.id.btntpjxb).getVisibility());
		click(m.findViewById(R.id.btntpjxb));
		// Open-last starts the EMain editor.
		assertEquals(com.selterix.Main.EMain.class.getName(), nextStarted(m).getComponent().getClassName());
	}

	@Test
	public void officialSiteAboutAndBackKey() {
		MainActivity m = start(MainActivity.class);
		click(m.findViewById(R.id.btngfwz));
		Intent site = nextStarted(m);
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		assertEquals("http://www.portal.example/", site.getDataString());

		click(m.findViewById(R.id.btngyzz));
		android.app.Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals("电子杂志制作精灵", ((TextView) about.findViewById(R.id.about_title_view)).getText().toString());
		assertEquals("版本：1.0", ((TextView) about.findViewById(R.id.about_version_view)).getText().toString());
		click(about.findViewById(R.id.AboutCloseButton));
		assertFalse(about.isShowing());

		// onKeyDown is called directly with a back key-down event to raise the exit dialog.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要退出吗?", shadowOf(exit).getMessage().toString());
		// The negative button closes the dialog and leaves the activity running.
		click(exit.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertFalse(exit.isShowing());
		assertFalse(m.isFinishing());
	}

	@Test
	public void newerVersionShowsUpdateDialogThatOpensTheAppUrl() {
		MainActivity m = start(MainActivity.class);
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("appurl", "http://portal.example/app.apk");
		data.put("note", "修正了一些问题");
		// The callback is fed NEWER_VERSION_FOUND with a map: note becomes the dialog message, and
		// appurl is the address the positive button opens.
		m.checkUpdateResponse(KirinCheckState.NEWER_VERSION_FOUND, data);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修正了一些问题", shadowOf(update).getMessage().toString());
		click(update.getButton(DialogInterface.BUTTON_POSITIVE));
		assertEquals("http://portal.example/app.apk", nextStarted(m).getDataString());
	}
}
