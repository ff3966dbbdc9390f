/*
 * Robolectric tests for CankuActivity, the APK warehouse. Each test creates the app folders, opens
 * the activity and waits until the count label is filled in, then checks the listing, the install,
 * share and delete actions in the item dialog, and the close button.
 */
package com.evriren.Makebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selterix.Main.EditData;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The APK warehouse lists, installs, shares and deletes the magazine apps. */
@RunWith(RobolectricTestRunner.class)
public class CankuTest extends AppTest {

	@Before
	public void folders() {
		makeFolders();
	}

	/**
	 * Drives the main looper until the count label starts with "数量", which marks the list as
	 * loaded.
	 */
	private static CankuActivity open() throws Exception {
		CankuActivity c = start(CankuActivity.class);
		TextView count = c.findViewById(R.id.apk_pnum);
		waitFor(() -> count.getText().toString().startsWith("数量"));
		return c;
	}

	@Test
	public void listsTheApksAndInstallsSharesDeletes() throws Exception {
		// Two .apk files and one .txt: only the .apk files are counted, giving "数量(2)". One apk
		// holds plain text; the other is a copy of the built resources.ap_ package.
		EditData.Savefile("x", zFile.APK_PATH + "书一.apk");
		java.nio.file.Files.copy(new File("target/resources.ap_").toPath(), new File(zFile.APK_PATH + "书二.apk").toPath());
		EditData.Savefile("x", zFile.APK_PATH + "说明.txt");
		CankuActivity c = open();
		TextView count = c.findViewById(R.id.apk_pnum);
		assertEquals("数量(2)", count.getText().toString());
		ListView list = c.findViewById(R.id.apklist);
		java.util.TreeSet<String> names = new java.util.TreeSet<String>();
		// Rows are gathered into a TreeSet, so the comparison does not depend on the order in
		// which the adapter lists them.
		for (int i = 0; i < 2; i++) {
			View item = list.getAdapter().getView(i, null, list);
			names.add(((TextView) item.findViewById(R.id.apkname)).getText() + " " + ((TextView) item.findViewById(R.id.apksize)).getText());
			assertNotNull(((android.widget.ImageView) item.findViewById(R.id.apkicon)).getDrawable());
		}
		// a file that reads as an app shows its label, another its file name
		assertEquals("[书一 " + zFile.APK_PATH + "书一.apk, 电子杂志制作精灵 " + zFile.APK_PATH + "书二.apk]", names.toString());
		// The path of row 0 is reused to check each of the three actions.
		String path = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.apksize)).getText().toString();

		// An item click opens a dialog whose rows 0, 1 and 2 are install, share and delete.
		org.robolectric.Shadows.shadowOf(list).performItemClick(0);
		pick(0);
		Intent install = nextStarted(c);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(path)), install.getData());
		org.robolectric.Shadows.shadowOf(list).performItemClick(0);
		pick(1);
		Intent share = nextStarted(c);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(path)), share.getParcelableExtra(Intent.EXTRA_STREAM));
		org.robolectric.Shadows.shadowOf(list).performItemClick(0);
		pick(2);
		// Delete asks for confirmation; after the positive button the file is gone and both the
		// label and the adapter count drop to 1.
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(path).exists());
		assertEquals("数量(1)", count.getText().toString());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void emptyFolderAndCloseButton() throws Exception {
		CankuActivity c = open();
		assertEquals("数量(0)", ((TextView) c.findViewById(R.id.apk_pnum)).getText().toString());
		// The close button finishes the activity.
		click(c.findViewById(R.id.simple_btn));
		assertTrue(c.isFinishing());
	}
}
