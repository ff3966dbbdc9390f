/*
 * Follows the main menu into the editor. A menu button starts ModDialog or OpenDialog; pickFrom
 * builds that screen from the started Intent, clicks one list item, and hands the screen's result
 * back to the menu. For a new magazine the menu then shows a dialog with name and page count, and
 * accepting it starts EMain; picking a saved project starts EMain directly. The
 * "com.evriren.makes" preferences and the folders under zFile carry the project from menu to
 * editor, and back again on reopening.
 */
package com.selterix.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cm.books.modes.ModDialog;
import cm.books.modes.OpenDialog;

import com.evriren.Makebooks.AppTest;
import com.evriren.Makebooks.MainActivity;
import com.evriren.Makebooks.R;
import com.evriren.Makebooks.zFile;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zeroturnaround.zip.ZipUtil;

/** From the main menu into the editor: new magazine, open project, open last. */
@RunWith(RobolectricTestRunner.class)
public class FlowTest extends AppTest {
	private MainActivity menu;
	private SharedPreferences sp;

	@Before
	public void openMenu() {
		makeFolders();
		menu = start(MainActivity.class);
		sp = prefs("com.evriren.makes");
	}

	/**
	 * The DrawView is the container's first child; other tests in this package use this helper
	 * too.
	 */
	static DrawView view(EMain e) {
		return (DrawView) ((FrameLayout) e.findViewById(R.id.container)).getChildAt(0);
	}

	/** Picks list item i of the screen that the menu button opened, and hands its result back. */
	private void pickFrom(int button, Class<? extends Activity> screen, int i) throws Exception {
		click(menu.findViewById(button));
		Intent request = nextStarted(menu);
		assertEquals(screen.getName(), request.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, request).setup().get();
		ListView list = a.findViewById(R.id.listViewnew);
		// The adapter appears only once the screen has loaded its items, so the click waits for
		// it.
		waitFor(() -> list.getAdapter() != null);
		shadowOf(list).performItemClick(i);
		// Delivers the screen's result code and Intent to the menu as if the screen had finished.
		shadowOf(menu).receiveResult(request, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
	}

	private EMain editorOpened() throws Exception {
		Intent[] next = new Intent[1];
		// EMain may start later than the click, so the started Intent is polled for.
		waitFor(() -> (next[0] = nextStarted(menu)) != null);
		assertEquals(EMain.class.getName(), next[0].getComponent().getClassName());
		return Robolectric.buildActivity(EMain.class, next[0]).setup().get();
	}

	private static String text(int id) {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void newBlankMagazine() throws Exception {
		// With Mod_PATH gone, the list holds only the blank template, at index 0.
		MainActivity.deleteDir(new File(zFile.Mod_PATH)); // no templates folder: the blank one is listed
		pickFrom(R.id.btntpnew, ModDialog.class, 0);
		assertEquals("模板类型：空白杂志", text(R.id.name_booklx));
		// A blank magazine defaults to 10 pages and a name of "空白杂志-" plus one digit.
		assertEquals("10", text(R.id.name_editb));
		assertTrue(text(R.id.name_edita).matches("空白杂志-\\d"));
		// Cancelling starts nothing and leaves bookys unset, read here as 0.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertNull(nextStarted(menu));
		assertEquals(0, sp.getInt("bookys", 0));

		pickFrom(R.id.btntpnew, ModDialog.class, 0);
		String name = text(R.id.name_edita);
		press(DialogInterface.BUTTON_POSITIVE);
		EMain e = editorOpened();
		assertEquals(name, sp.getString("name", null));
		assertEquals(10, sp.getInt("bookys", 0));
		// Accepting writes the name and page count and sets lambst to false. The icon under
		// RES_PATH shows the project resources were put in place.
		assertFalse(sp.getBoolean("lambst", true));
		assertTrue(new File(zFile.RES_PATH + "/res/drawable-hdpi/icon.png").isFile());
		// Page 0 begins with a title layer, flag 82, holding the magazine name.
		Point title = view(e).getLayers().get(0);
		assertEquals(82, title.flag);
		assertEquals(name, title.bit);
	}

	/** The sample template of the portal stand-in, as a download leaves it in Mod_PATH. */
	static void installTemplate() throws Exception {
		// The path is relative to the directory the tests run in.
		ZipUtil.pack(new File("stubs/portal/mode/sample"), new File(zFile.DOWN_PATH + "/sample.zip"));
		ZipUtil.unpack(new File(zFile.DOWN_PATH + "/sample.zip"), new File(zFile.Mod_PATH + "/sample"));
	}

	@Test
	public void templateMagazineWithATakenNameKeepsTheOldProject() throws Exception {
		installTemplate();
		// A project folder with this name already exists, holding a main.txt of "old".
		new File(zFile.WORK_PATH + "/旅行杂志").mkdirs();
		EditData.Savefile("old", zFile.WORK_PATH + "/旅行杂志/main.txt");
		pickFrom(R.id.btntpnew, ModDialog.class, 1);
		assertEquals("模板类型：旅行杂志", text(R.id.name_booklx));
		assertEquals("简介：一本示例旅行杂志模板", text(R.id.name_booklx2));
		assertEquals("4", text(R.id.name_editb));
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_edita)).setText("旅行杂志");
		press(DialogInterface.BUTTON_POSITIVE);
		EMain e = editorOpened();
		// The taken name gets "-" and three digits, and the old main.txt is left untouched.
		assertTrue(sp.getString("name", "").matches("旅行杂志-\\d{3}"));
		assertEquals("old", EditData.OpenFile(zFile.WORK_PATH + "/旅行杂志/main.txt"));

		DrawView v = view(e);
		android.view.View box = e.findViewById(R.id.container);
		assertTrue(v.getWidth() <= box.getWidth() && v.getHeight() <= box.getHeight());
		assertTrue(v.getLayers().get(3).y_i <= box.getHeight()); // the frame, placed at the page's bottom
		assertEquals(zFile.TRES_PATH + "/bj1.png", v.bitfile);
		int[] flags = new int[v.getLayers().size()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = v.getLayers().get(i).flag;
		}
		// Template page 0 yields title, vertical text, picture and rectangle, in that order. The
		// picture path resolves under the template's rs folder.
		assertEquals("[82, 83, 84, 81]", java.util.Arrays.toString(flags));
		assertEquals("旅行第0站", v.getLayers().get(0).bit);
		assertEquals(zFile.Mod_PATH + "/sample/rs/pic.png", v.getLayers().get(2).bit);
	}

	@Test
	public void savedProjectOpensWithItsPagesAndLayers() throws Exception {
		pickFrom(R.id.btntpnew, ModDialog.class, 0);
		String name = text(R.id.name_edita);
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_editb)).setText("2");
		press(DialogInterface.BUTTON_POSITIVE);
		EMain e = editorOpened();
		view(e).add(81, 3, 1, null, "矩形");
		// Selecting layer 0 and touching it with its flag 82 opens the text dialog.
		e.onPointTouch(82, 0, view(e).selectLayer(0)); // the title typed on two lines
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditText01)).setText("秋日\n随笔");
		press(DialogInterface.BUTTON_POSITIVE);
		click(e.findViewById(R.id.OpenNext));
		// Whatever layer is selected on page 1 has its text changed directly, without the dialog,
		// before save.
		view(e).getSelectedLayer().bit = "第一页";
		e.save();
		// The page strings are kept and the preferences cleared, so the reopen must rebuild
		// everything from files.
		String page0 = EditData.YMSave(sp, 0);
		String page1 = EditData.YMSave(sp, 1);
		sp.edit().clear().commit();

		pickFrom(R.id.btnopen1, OpenDialog.class, 0);
		e = editorOpened();
		assertEquals(name, sp.getString("name", null));
		assertEquals(2, sp.getInt("bookys", 0));
		// Reopening restores the name, both pages exactly, page 0's two layers, and the line break
		// stored as "\r\n".
		assertEquals(page0, EditData.YMSave(sp, 0));
		assertEquals(page1, EditData.YMSave(sp, 1));
		assertEquals(2, view(e).getLayers().size());
		assertEquals(81, view(e).getLayers().get(1).flag);
		assertEquals("秋日\r\n随笔", view(e).getLayers().get(0).bit);
	}

	@Test
	public void openDialogListsProjectsAndNothingWhenEmpty() throws Exception {
		MainActivity.deleteDir(new File(zFile.WORK_PATH));
		OpenDialog empty = start(OpenDialog.class);
		ListView list = empty.findViewById(R.id.listViewnew);
		waitFor(() -> list.getAdapter() != null);
		// With WORK_PATH deleted, the adapter is still set but holds no items.
		assertEquals(0, list.getAdapter().getCount());

		new File(zFile.WORK_PATH + "/书").mkdirs();
		new File(zFile.WORK_PATH + "/坏").mkdirs(); // no main.txt: not listed
		// main.txt's first line is tab-separated: "M", the name, the page count, a time, then
		// further fields. The list item is built from the name, the count and the time.
		EditData.Savefile("M\t书\t3\t2026-12-01 10:00\tKB\t\n1\n2\n3\n", zFile.WORK_PATH + "/书/main.txt");
		OpenDialog d = start(OpenDialog.class);
		ListView l = d.findViewById(R.id.listViewnew);
		waitFor(() -> l.getAdapter() != null);
		assertEquals(1, l.getAdapter().getCount());
		android.view.View item = l.getAdapter().getView(0, null, l);
		assertEquals("项目名称：书", ((TextView) item.findViewById(R.id.optitleView)).getText().toString());
		assertEquals("信息：<3页>时间:2026-12-01 10:00", ((TextView) item.findViewById(R.id.opcontentView)).getText().toString());
	}
}
