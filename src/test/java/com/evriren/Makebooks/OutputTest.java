/*
 * Robolectric tests of ApkActivity, which outputs the magazine as an app. Each test unpacks the
 * SDK archive, saves a two-page magazine through EMain and opens ApkActivity. The tests cover the
 * settings dialog, a signed test build through ZipActivity and its failure result code, the output
 * flow stopping at the trial check, and the back and return buttons.
 */
package com.evriren.Makebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selterix.Main.EMain;

import java.io.File;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.zeroturnaround.zip.ZipUtil;

/** Output the magazine as an app: settings, test build, output behind the trial check. */
@RunWith(RobolectricTestRunner.class)
public class OutputTest extends AppTest {
	private ApkActivity a;

	@Before
	public void magazineSaved() {
		makeFolders();
		// The SDK archive is unpacked directly with ZipUtil into RES_PATH.
		ZipUtil.unpack(new File("src/main/assets/app.SDK"), new File(zFile.RES_PATH));
		// bookys = 1 means pages 0 and 1, so save writes x0.xml and x1.xml, which the signed apk
		// is checked for.
		prefs("com.evriren.makes").edit().putString("name", "我的书").putInt("bookys", 1).commit();
		// start idles the main looper, so the posted layout callback has already created the
		// DrawView when save runs.
		start(EMain.class).save();
		a = start(ApkActivity.class);
	}

	@Test
	public void screenAndSettings() {
		assertEquals("我的书", ((TextView) a.findViewById(R.id.item_text)).getText().toString());
		assertNotNull(((ImageView) a.findViewById(R.id.item_image)).getDrawable());
		// The settings dialog writes the name to the preferences and the title label, and writes
		// the about text to gy.txt in the assets folder.
		click(a.findViewById(R.id.butjf2));
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_editnn)).setText("新书");
		((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.name_editgy1)).setText("作者：小明");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("新书", prefs("com.evriren.makes").getString("name", null));
		assertEquals("新书", ((TextView) a.findViewById(R.id.item_text)).getText().toString());
		assertEquals("作者：小明", com.selterix.Main.EditData.OpenFile(zFile.ASS_PATH + "/gy.txt"));
	}

	@Test
	public void testBuildIsSignedAndOpensTheInstaller() throws Exception {
		// butcs starts ZipActivity with a request intent; the test builds ZipActivity from that
		// same intent.
		click(a.findViewById(R.id.butcs));
		Intent request = nextStarted(a);
		ZipActivity z = Robolectric.buildActivity(ZipActivity.class, request).setup().get();
		waitFor(z::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(z).getResultCode());
		try (ZipFile apk = new ZipFile(zFile.BIN_PATH + "/ok.apk")) {
			for (String entry : new String[] {"META-INF/MANIFEST.MF", "META-INF/CERT.SF", "META-INF/CERT.RSA",
					"res/drawable-hdpi/icon.png", "assets/main.txt", "assets/x0.xml", "assets/x1.xml"}) {
				assertNotNull(entry, apk.getEntry(entry));
			}
		}
		// Passing RESULT_OK back to ApkActivity makes it start the package installer for ok.apk.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, null);
		Intent install = nextStarted(a);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getDataString().endsWith("/bin/ok.apk"));
	}

	@Test
	public void zipActivityFailsWithItsResultCodeOnABadKey() throws Exception {
		// With keyMode "nokey" signing fails, and the activity finishes with the code given in
		// autoKeyFailRC, here 2.
		Intent request = new Intent().putExtra("inputFile", zFile.BIN_PATH + "/DZS.apk")
				.putExtra("outputFile", zFile.BIN_PATH + "/x.apk").putExtra("keyMode", "nokey").putExtra("autoKeyFailRC", 2);
		ZipActivity z = Robolectric.buildActivity(ZipActivity.class, request).setup().get();
		waitFor(z::isFinishing);
		assertEquals(2, shadowOf(z).getResultCode());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("签名失败"));
	}

	/**
	 * Taps the output button, confirms, and returns the first toast that follows.
	 */
	private String output() throws Exception {
		ShadowToast.reset();
		click(a.findViewById(R.id.buthc));
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void outputStopsAtTheTrialCheck() throws Exception {
		// The sequence is: not logged in; login data but no server; server up, where the toast is
		// followed by the trial-expired dialog and no apk is kept; then an unknown webname, which
		// is refused.
		assertEquals("未登录服务器", output());
		prefs("com.evriren.spdl").edit().putInt("id", 7).putString("webname", "demo").commit();
		assertEquals("无网络，网络不稳定或服务器错误！", output());
		portalUp();
		assertEquals("杂志应用添加完成！", output());
		assertEquals("软件试用到期！点击确定了解详情！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Config.UPDATE_SERVER + "rjdq.php", nextStarted(a).getDataString());
		assertTrue(new File(zFile.APK_PATH).list((d, n) -> n.endsWith(".apk")).length == 0);
		prefs("com.evriren.spdl").edit().putString("webname", "nobody").commit();
		assertEquals("无此用户或密码错误！请重新登陆", output());
	}

	@Test
	public void backAsksThenOpensTheMenuAndBapkReturnsToTheEditor() {
		// Back, abutfh and bapk1 are checked in turn: the first two ask and then start
		// MainActivity, while bapk1 returns to EMain.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		click(a.findViewById(R.id.abutfh));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(MainActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		click(a.findViewById(R.id.bapk1));
		assertEquals(EMain.class.getName(), nextStarted(a).getComponent().getClassName());
	}
}
