/*
 * Robolectric tests of the network features against the local HTTP server that portalUp starts;
 * without it, requests fail through the unreachable proxy. The tests cover the announcement popup,
 * login and the user space, registration followed by login, and a downloaded template showing up
 * in the template list. Network answers come back on the main looper, so the checks wait with
 * waitFor.
 */
package com.evriren.Makebooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cm.books.modes.ModDialog;
import cm.books.modes.MyBrowser;
import cm.books.modes.ZCBrowser;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest extends AppTest {

	@Before
	public void folders() {
		makeFolders();
	}

	/**
	 * Reads MainActivity's private popup field by reflection, since the activity offers no getter
	 * for it.
	 */
	static PopupWindow announcement(MainActivity m) throws Exception {
		Field f = MainActivity.class.getDeclaredField("popup");
		f.setAccessible(true);
		return (PopupWindow) f.get(m);
	}

	@Test
	public void announcementPopsUpWithThePortalUp() throws Exception {
		portalUp();
		MainActivity m = start(MainActivity.class);
		PopupWindow popup = announcement(m);
		waitFor(popup::isShowing);
		WebView web = popup.getContentView().findViewById(R.id.ggbrowser);
		assertEquals("http://stats.example/gg.html", shadowOf(web).getLastLoadedUrl());
		assertEquals("stats.example/gg.html", prefs("com.evriren.spdl").getString("ggweb", null));
	}

	@Test
	public void noAnnouncementWithThePortalDown() throws Exception {
		MainActivity m = start(MainActivity.class);
		// There is no condition to wait on, so the test sleeps a fixed 500 ms and drains the
		// looper before checking that the popup stays hidden.
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(announcement(m).isShowing());
		// With the server unreachable, getServerVerCode falls back to 0.
		assertEquals(0, NetworkTool.getServerVerCode(prefs("com.evriren.spdl")));
	}

	/** Fills the login dialog and waits for the answer's Toast. */
	private static String login(MainActivity m, String name, String pwd) throws Exception {
		click(m.findViewById(R.id.btnlong));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.name_edita)).setText(name);
		((EditText) d.findViewById(R.id.name_editb)).setText(pwd);
		// The reset makes the wait below see only the toast for this login.
		ShadowToast.reset();
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void loginThenUserSpace() throws Exception {
		portalUp();
		MainActivity m = start(MainActivity.class);
		assertEquals("登陆完成！", login(m, "demo", "123456"));
		// A successful login stores the id and keys from the server's answer, here 7 and "k7demo".
		assertEquals(7, prefs("com.evriren.spdl").getInt("id", 1));
		assertEquals("k7demo", prefs("com.evriren.spdl").getString("keys", null));
		assertEquals("进入用户空间", ((Button) m.findViewById(R.id.btnlong)).getText().toString());
		assertEquals(View.VISIBLE, m.findViewById(R.id.btnlong2).getVisibility());

		click(m.findViewById(R.id.btnlong));
		Intent space = nextStarted(m);
		// The user-space address carries the login name and password in its query.
		assertEquals("http://portal.example//logins.php?action=login&username=demo&pwd=123456", space.getDataString());
		assertTrue(NetworkTool.getContent(space.getDataString()).contains("用户空间"));
	}

	@Test
	public void loginRefusedOrUnreachableStoresNothing() throws Exception {
		MainActivity m = start(MainActivity.class);
		// The first attempt runs before the server is up and gets the network error; the second,
		// with a wrong password, is refused. Neither stores an id or shows btnlong2.
		assertEquals("无网络或服务器错误！", login(m, "demo", "123456"));
		portalUp();
		assertEquals("无此用户或密码错误！", login(m, "demo", "wrong"));
		assertFalse(prefs("com.evriren.spdl").contains("id"));
		assertEquals(View.GONE, m.findViewById(R.id.btnlong2).getVisibility());
	}

	@Test
	public void registeredUserCanLogIn() throws Exception {
		portalUp();
		MainActivity m = start(MainActivity.class);
		click(m.findViewById(R.id.btnlong));
		// The login dialog's negative button opens the registration browser.
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		Intent reg = nextStarted(m);
		ZCBrowser z = Robolectric.buildActivity(ZCBrowser.class, reg).setup().get();
		String url = shadowOf((WebView) z.findViewById(R.id.browser)).getLastLoadedUrl();
		assertTrue(NetworkTool.getContent(url).contains("<form action=\"logins.php\""));
		// the page's form, as the WebView submits it
		NetworkTool.getContent(url.substring(0, url.indexOf('?')) + "?action=add&username=%E5%B0%8F%E6%98%8E&pwd=pw1");
		assertEquals("登陆完成！", login(m, "小明", "pw1"));
	}

	@Test
	public void downloadedTemplateIsListedForNewMagazines() throws Exception {
		portalUp();
		MyBrowser b = start(MyBrowser.class);
		WebView web = b.findViewById(R.id.browser);
		String page = shadowOf(web).getLastLoadedUrl();
		String html = NetworkTool.getContent(page);
		// Takes the first href that ends in .zip and resolves it against the folder of the page.
		String link = html.substring(html.indexOf("href=\"") + 6, html.indexOf(".zip\"") + 4);
		String zip = page.substring(0, page.lastIndexOf('/') + 1) + link;
		// Calls the WebView's download listener directly with the zip address.
		shadowOf(web).getDownloadListener().onDownloadStart(zip, "", "", "application/zip", 0);
		waitFor(() -> "模板下载完成：sample".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(new File(zFile.Mod_PATH + "/sample/m4.xml").isFile());

		new File(zFile.Mod_PATH + "/坏").mkdirs(); // no main.txt: not listed
		ModDialog d = start(ModDialog.class);
		ListView list = d.findViewById(R.id.listViewnew);
		waitFor(() -> list.getAdapter() != null);
		// Two templates are listed, so the folder without main.txt is left out.
		assertEquals(2, list.getAdapter().getCount());
		View item = list.getAdapter().getView(1, null, list);
		// Row 1 shows the name and description read for its template.
		assertEquals("名称：旅行杂志", ((TextView) item.findViewById(R.id.ntitleView)).getText().toString());
		assertEquals("简介：一本示例旅行杂志模板", ((TextView) item.findViewById(R.id.ncontentView)).getText().toString());
	}
}
