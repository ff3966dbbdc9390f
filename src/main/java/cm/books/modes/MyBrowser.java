/*
 * Shows the server's template page in a WebView and turns each .zip download the page starts into
 * a background fetch. The archive is saved in the download directory and then unpacked into a
 * subfolder of the template directory named after it. The worker thread reports success or failure
 * only by posting a String to the handler, which shows it as a toast.
 */
package cm.books.modes;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evriren.Makebooks.Config;
import com.evriren.Makebooks.NetworkTool;
import com.evriren.Makebooks.R;
import com.evriren.Makebooks.zFile;

import java.io.File;

import org.zeroturnaround.zip.ZipUtil;

/**
 * 模板管理：浏览服务器上的模板，下载后解压到模板目录
 */
public class MyBrowser extends Activity {

	/**
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch views;
	 * msg.obj must be a String.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(MyBrowser.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browser);
		setTitle("模板管理");
		WebView webView = (WebView) findViewById(R.id.browser);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// Downloads whose URL does not end in .zip are ignored.
				if (url.endsWith(".zip")) {
					download(url);
				}
			}
		});
		webView.loadUrl(Config.UPDATE_SERVER + Config.UPDATE_MODE);
	}

	//下载模板并解压到模板目录
	private void download(final String url) {
		new Thread() {
			public void run() {
				// Cutting four characters off the end depends on the .zip check above:
				// .../t/red.zip gives red, saved as down/red.zip.
				String name = url.substring(url.lastIndexOf('/') + 1, url.length() - 4);
				File zip = new File(zFile.DOWN_PATH + "/" + name + ".zip");
				try {
					NetworkTool.getFile(url, zip);
					// Unpacks into mode/<name>, so a template with the same name lands in the same
					// folder as before.
					ZipUtil.unpack(zip, new File(zFile.Mod_PATH + "/" + name));
					Message.obtain(handler, 0, "模板下载完成：" + name).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					Message.obtain(handler, 0, "模板下载失败！").sendToTarget();
				}
			}
		}.start();
	}
}
