/*
 * Drives EMain through its page buttons, touch events, menu items and dialogs. It checks
 * DrawView's layers and what is written to the "com.evriren.makes" preferences and the project
 * folder. Before each test the album is filled from data.zip, and the preferences describe a
 * project with pages 0 to 2 titled by name0, name1 and name2. Leaving a page and coming back
 * reloads it, so several tests turn away and back to prove a change was kept. Dialog choices go
 * through pick and press.
 */
package com.selterix.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.evriren.Makebooks.AppTest;
import com.evriren.Makebooks.MainActivity;
import com.evriren.Makebooks.R;
import com.evriren.Makebooks.zFile;
import com.example.videoview.VideoDig;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The editor on a blank magazine of three pages. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest extends AppTest {
	/**
	 * Set afresh in openEditor before every test.
	 */
	private SharedPreferences sp;
	private EMain e;
	private DrawView v;

	@Before
	public void openEditor() throws Exception {
		makeFolders();
		org.zeroturnaround.zip.ZipUtil.unpack(new File("src/main/assets/data.zip"), new File(zFile.ALBUM_PATH));
		sp = prefs("com.evriren.makes");
		sp.edit().putString("name", "测试").putString("name0", "测试").putInt("bookys", 2)
				.putString("name1", "这是标题1").putString("name2", "这是标题2").commit();
		e = start(EMain.class);
		v = FlowTest.view(e);
	}

	/**
	 * Lists the flags in layer order as a string, so one assertion checks both which layers exist
	 * and their order.
	 */
	private String flags() {
		ArrayList<Integer> f = new ArrayList<Integer>();
		for (Point p : v.getLayers()) {
			f.add(p.flag);
		}
		return f.toString();
	}

	/**
	 * Down time, event time and meta state are all zero.
	 */
	private void touch(int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void menu(int id) {
		shadowOf(e).clickMenuItem(id);
		// Idling the main looper lets whatever the menu item posted run before the next step.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private void turn(int button) {
		click(e.findViewById(button));
	}

	@Test
	public void pagesWalkAndStopAtBothEnds() {
		org.junit.Assert.assertNotNull(e.getActionBar()); // where the menu opens
		assertEquals("测试", v.getLayers().get(0).bit);
		turn(R.id.Opensang);
		// The counter reads current page over last page index, so with pages 0 to 2 the first page
		// shows 0/2.
		assertEquals("0/2", ((TextView) e.findViewById(R.id.textpt1)).getText().toString());
		turn(R.id.OpenNext);
		assertEquals("这是标题1", v.getLayers().get(0).bit);
		turn(R.id.OpenNext);
		// This press would pass the last page, so the editor stays on page 2.
		turn(R.id.OpenNext);
		assertEquals("这是标题2", v.getLayers().get(0).bit);
		assertEquals("2/2", ((TextView) e.findViewById(R.id.textpt1)).getText().toString());
	}

	@Test
	public void dragMovesAndCornerResizesAndBothAreKept() {
		Point p = v.getLayers().get(0);
		float cx = (p.x + p.x_i) / 2;
		// The first tap selects the layer, so the next touch can hit one of its marks.
		touch(MotionEvent.ACTION_DOWN, p.x + 20, p.y + 10); // tap selects
		touch(MotionEvent.ACTION_DOWN, cx, (p.y + p.y_i) / 2); // the move mark
		touch(MotionEvent.ACTION_MOVE, cx, 200);
		touch(MotionEvent.ACTION_UP, cx, 200);
		// With the pointer released at 200, the top edge sits at 175.
		assertEquals(175f, p.y, 0.01);
		touch(MotionEvent.ACTION_DOWN, p.x_i, p.y_i); // the corner mark
		touch(MotionEvent.ACTION_MOVE, p.x_i + 50, 300);
		touch(MotionEvent.ACTION_UP, p.x_i + 50, 300);
		// Keeps the right edge after the resize so it can be compared once the page has reloaded.
		float right = p.x_i;
		// Leaving and returning reloads page 0, so the asserts below read what was saved, not the
		// live Point.
		turn(R.id.OpenNext);
		turn(R.id.Opensang);
		Point back = v.getLayers().get(0);
		assertEquals(175f, back.y, 0.01);
		assertEquals(300f, back.y_i, 0.01);
		assertEquals(right, back.x_i, 0.01);

		menu(EMain.MENU_PREVIEW); // preview: the move mark no longer drags
		touch(MotionEvent.ACTION_DOWN, cx, (back.y + back.y_i) / 2);
		touch(MotionEvent.ACTION_MOVE, cx, 400);
		assertEquals(175f, back.y, 0.01);
	}

	@Test
	public void editMarkOpensTheTextDialog() {
		Point p = v.getLayers().get(0);
		touch(MotionEvent.ACTION_DOWN, p.x + 20, p.y + 10);
		// This is the second of two taps; the first selected the layer.
		touch(MotionEvent.ACTION_DOWN, p.x, p.y); // the edit mark, a plain tap
		touch(MotionEvent.ACTION_UP, p.x, p.y);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = d.findViewById(R.id.EditText01);
		assertEquals("测试", text.getText().toString());
		// In the dialog, the colour list's third item gives red and the size list's seventh gives
		// 40. After the third button the style reads 1. Empty text is kept as "".
		click(d.findViewById(R.id.buttxtys));
		pick(2);
		click(d.findViewById(R.id.buttxtzt));
		pick(6);
		click(d.findViewById(R.id.buttxtzh));
		text.setText("");
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		turn(R.id.OpenNext);
		turn(R.id.Opensang);
		Point back = v.getLayers().get(0);
		assertEquals("", back.bit);
		assertEquals(Color.RED, back.cor);
		assertEquals(40, back.size);
		assertEquals(1, back.style);
	}

	@Test
	public void menuAddsEachKindAndTheLayerListReordersAndDeletes() {
		// Kinds 0 to 6 add flags 82, 83, 84, 70, 80, 81 and 86 after the page's own title. Kinds 2
		// and 6 first ask for an album file.
		for (int kind = 0; kind < 7; kind++) {
			menu(EMain.MENU_ADD);
			pick(kind);
			if (kind == 2 || kind == 6) {
				pick(0); // a file of the album
			}
		}
		assertEquals("[82, 82, 83, 84, 70, 80, 81, 86]", flags());
		assertTrue(v.getLayers().get(3).bit.startsWith(zFile.ALBUM_PATH + "/"));
		// Three layer-list edits, traced: moving layer 7 up gives [82, 82, 83, 84, 70, 80, 86,
		// 81]. Moving layer 1 down then gives [82, 83, 82, 84, 70, 80, 86, 81]. Deleting layer 4
		// drops the 70.
		menu(EMain.MENU_LAYERS);
		pick(7);
		pick(0); // up
		menu(EMain.MENU_LAYERS);
		pick(1);
		pick(1); // down
		menu(EMain.MENU_LAYERS);
		pick(4);
		pick(2); // delete
		assertEquals("[82, 83, 82, 84, 80, 86, 81]", flags());
	}

	@Test
	public void pictureMediaAndShapeDialogs() {
		v.add(84, 0, 0, zFile.ALBUM_PATH + "/p1.png", "图片");
		// selectLayer returns the index that onPointTouch takes. For a picture, the first item
		// picks another file and the second turns it by 90.
		e.onPointTouch(84, 0, v.selectLayer(1));
		pick(1); // turn
		assertEquals(90, v.getSelectedLayer().angle);
		e.onPointTouch(84, 0, 1);
		pick(0);
		pick(0); // another picture
		assertTrue(new File(v.getSelectedLayer().bit).isFile());

		v.add(86, 0, 0, "", "媒体");
		v.selectLayer(2);
		e.onPointTouch(86, 0, 2);
		pick(0);
		pick(0);
		String media = v.getMediaPath();
		assertTrue(new File(media).isFile());
		e.onPointTouch(86, 0, 2);
		// Play stores the media path under "strVideoPath", where VideoDig looks for it.
		pick(1); // play
		Intent play = nextStarted(e);
		assertEquals(VideoDig.class.getName(), play.getComponent().getClassName());
		assertEquals(media, sp.getString("strVideoPath", null));

		v.add(80, 3, 0, null, "圆形");
		v.selectLayer(3);
		e.onPointTouch(80, 0, 3);
		// For a shape, the first item opens colours, the second widths, and the third deletes the
		// layer.
		pick(0);
		pick(2); // red
		e.onPointTouch(80, 0, 3);
		pick(1);
		pick(6); // width 40
		assertEquals(Color.RED, v.getSelectedLayer().cor);
		assertEquals(40, v.getSelectedLayer().size);
		e.onPointTouch(80, 0, 3);
		pick(2); // delete
		assertEquals("[82, 84, 86]", flags());
	}

	@Test
	public void backgroundAndPageCount() {
		// The background menu's first item sets a colour (blue is the fifth) and its second sets a
		// picture from TRES_PATH.
		menu(EMain.MENU_BACKGROUND);
		pick(0);
		pick(4); // blue
		assertEquals(Color.BLUE, v.getPageColor());
		menu(EMain.MENU_BACKGROUND);
		pick(1);
		pick(0);
		assertEquals(zFile.TRES_PATH + "/bj1.png", v.bitfile);

		menu(EMain.MENU_PAGES);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText pages = d.findViewById(R.id.name_editym);
		assertEquals("2", pages.getText().toString());
		// An empty count is not applied, so bookys stays 2.
		pages.setText("");
		click(d.getButton(DialogInterface.BUTTON_POSITIVE)); // no number: the count stays
		assertEquals(2, sp.getInt("bookys", 0));
		menu(EMain.MENU_PAGES);
		d = ShadowAlertDialog.getLatestAlertDialog();
		pages = d.findViewById(R.id.name_editym);
		pages.setText("4");
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		// Five presses from page 0 would pass page 4, but the counter stops at 4/4. Page 4 had no
		// title in the preferences, so "这是标题4" is made by the editor.
		for (int i = 0; i < 5; i++) {
			turn(R.id.OpenNext);
		}
		assertEquals("4/4", ((TextView) e.findViewById(R.id.textpt1)).getText().toString());
		assertEquals("这是标题4", v.getLayers().get(0).bit);
	}

	@Test
	public void backKeyAsksThenSavesAndReturnsAndOutputOpensApkActivity() {
		// Back only asks at first. Nothing starts until the positive button saves and opens
		// MainActivity.
		e.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(null, nextStarted(e));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), nextStarted(e).getComponent().getClassName());
		// Saving writes x2.xml to both the project folder and ASS_PATH.
		assertTrue(new File(zFile.WORK_PATH + "/测试/x2.xml").isFile());
		assertTrue(new File(zFile.ASS_PATH + "/x2.xml").isFile());
		menu(EMain.MENU_OUTPUT);
		assertEquals(com.evriren.Makebooks.ApkActivity.class.getName(), nextStarted(e).getComponent().getClassName());
		menu(EMain.MENU_HOME);
		assertEquals(MainActivity.class.getName(), nextStarted(e).getComponent().getClassName());
	}

	@Test
	public void videoDigPlaysTheMediaOrClosesWithoutOne() {
		VideoDig none = start(VideoDig.class);
		// Without "strVideoPath", VideoDig shows a toast and finishes at once.
		assertTrue(none.isFinishing());
		assertEquals("没有内容", ShadowToast.getTextOfLatestToast());

		sp.edit().putString("strVideoPath", zFile.ALBUM_PATH + "/a.mp4").commit();
		VideoDig d = Robolectric.buildActivity(VideoDig.class).setup().get();
		assertEquals(zFile.ALBUM_PATH + "/a.mp4", ((TextView) d.findViewById(R.id.videotext1)).getText().toString());
		TextView play = d.findViewById(R.id.butplay3);
		// Playback starts on open, so the button offers pause, and a click flips it.
		assertEquals("暂停", play.getText().toString());
		click(play);
		assertEquals("播放", play.getText().toString());
		// With external storage removed, the click only has to run without throwing; nothing else
		// is checked.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
		click(Robolectric.buildActivity(VideoDig.class).setup().get().findViewById(R.id.butplay3)); // no card
	}
}
