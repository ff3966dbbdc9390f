/*
 * Shows a two-button dialog that announces a new version with the given note, and reports the
 * user's pick to a PostChoiceListener as a JSON object with a choice key. The update button first
 * opens appUrl through an ACTION_VIEW intent, then reports update; the other button reports later.
 */
package com.evriren.Makebooks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.baidu.kirin.PostChoiceListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现新版本时的更新提示
 */
public class UpdateDialog {
	private Context context;
	private String title;
	private PostChoiceListener listener;

	public UpdateDialog(Context context, String title, PostChoiceListener listener) {
		this.context = context;
		this.title = title;
		this.listener = listener;
	}

	/**
	 * appUrl must parse into a URI that some installed activity can view, or startActivity throws
	 * before the choice is reported.
	 */
	public void doUpdate(final String appUrl, String note) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title + " 发现新版本");
		builder.setMessage(note);
		builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
				choice("update");
			}
		});
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				choice("later");
			}
		});
		builder.create().show();
	}

	//把用户的选择交给监听者
	private void choice(String c) {
		// If building the JSON fails, the error is logged and the listener is not called.
		try {
			listener.PostUpdateChoiceResponse(new JSONObject().put("choice", c));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
