/*
 * Packs the SDK directory into the input file named by the intent, signs it with a PKCS12 key from
 * the assets, and writes the signed output file, all on a worker thread. Progress, success and
 * failure reach the UI through the handler as what codes 0, 1 and 2, and the result code tells the
 * caller the outcome. Cancelling sets a flag that makes the handler drop later messages, but the
 * worker thread keeps running.
 */
package com.evriren.Makebooks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.zeroturnaround.zip.ZipUtil;

/**
 * 打包SDK目录并签名，生成杂志应用安装包
 */
public class ZipActivity extends Activity {
	/**
	 * Used both to open the keystore and to unlock its key, so both must share this one password.
	 */
	private static final char[] KEY_PASSWORD = "android".toCharArray();// 随程序发布的测试密钥
	private TextView text;
	private ProgressBar bar;
	private String name;
	/**
	 * Set by the cancel button; once true, the handler ignores every message, so a late result
	 * cannot call setResult or finish again.
	 */
	private boolean cancel = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (cancel) {
				return;
			}
			switch (msg.what) {
			case 0:// 进度
				bar.setProgress(msg.arg1);
				text.setText(name + "  " + msg.arg1 + "%");
				break;
			case 1:// 完成
				setResult(RESULT_OK);
				finish();
				break;
			case 2:// 失败
				Toast.makeText(ZipActivity.this, "签名失败：" + msg.obj, Toast.LENGTH_LONG).show();
				// The caller can pick the failure result code through the autoKeyFailRC extra;
				// without it, RESULT_CANCELED is returned.
				setResult(getIntent().getIntExtra("autoKeyFailRC", RESULT_CANCELED));
				finish();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zip_signer);
		setTitle("正在生成杂志应用");
		final Intent intent = getIntent();
		name = intent.getStringExtra("inputname");
		text = (TextView) findViewById(R.id.SigningZipItemTextView);
		bar = (ProgressBar) findViewById(R.id.SigningZipProgressBar);
		text.setText(name);
		// Any value other than the exact string true hides the bar, including a missing extra; the
		// text still shows the percentages.
		if (!"true".equals(intent.getStringExtra("showProgressItems"))) {
			bar.setVisibility(View.GONE);
		}
		findViewById(R.id.SigningZipCancelButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel = true;
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		new Thread() {
			public void run() {
				try {
					File input = new File(intent.getStringExtra("inputFile"));
					// Writes a zip of the whole SDK folder to input; progress jumps to 50 after
					// packing and to 100 after signing, with no steps in between.
					ZipUtil.pack(new File(zFile.RES_PATH), input);
					Message.obtain(handler, 0, 50, 0).sendToTarget();
					// keyMode picks the asset to load: keyMode testkey reads testkey.p12.
					sign(input, new File(intent.getStringExtra("outputFile")), intent.getStringExtra("keyMode"));
					Message.obtain(handler, 0, 100, 0).sendToTarget();
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					e.printStackTrace();
					Message.obtain(handler, 2, e.toString()).sendToTarget();
				}
			}
		}.start();
	}

	// 用assets中的密钥（keyMode.p12）签名
	private void sign(File input, File output, String keyMode) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A missing asset throws here, and the worker turns that into the failure message.
		InputStream in = getAssets().open(keyMode + ".p12");
		ks.load(in, KEY_PASSWORD);
		in.close();
		// Takes the first alias in the store; any further entries are ignored.
		String alias = ks.aliases().nextElement();
		ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT",
				(PrivateKey) ks.getKey(alias, KEY_PASSWORD),
				Collections.singletonList((X509Certificate) ks.getCertificate(alias))).build();
		// Fixes the minimum SDK at 9 instead of reading it from the manifest, which sets the
		// signing schemes and digests apksig uses.
		new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(input)
				.setOutputApk(output).setMinSdkVersion(9).build().sign();
	}
}
