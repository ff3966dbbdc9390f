/*
 * Opens the update server's UPDATE_kj page with the action=reg query in a WebView that has
 * JavaScript enabled.
 */
package cm.books.modes;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evriren.Makebooks.Config;
import com.evriren.Makebooks.R;

/**
 * 新用户注册页面
 */
public class ZCBrowser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		setTitle("新用户注册");
		WebView webView = (WebView) findViewById(R.id.browser);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an outside browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(Config.UPDATE_SERVER + Config.UPDATE_kj + "?action=reg");
	}
}
