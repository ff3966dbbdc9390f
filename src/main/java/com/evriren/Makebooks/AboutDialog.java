/*
 * Inflates the about layout, fills in the app name and the installed version name read from the
 * package manager, and shows it as a dialog that its own close button dismisses.
 */
package com.evriren.Makebooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

/**
 * 关于对话框：程序名称和版本
 */
public class AboutDialog {

	public static void show(Activity activity) {
		View root = activity.getLayoutInflater().inflate(R.layout.about_dialog, null);
		// Stays empty if the package lookup fails, so the label then shows only the prefix.
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) root.findViewById(R.id.about_title_view)).setText(activity.getString(R.string.app_name));
		((TextView) root.findViewById(R.id.about_version_view)).setText("版本：" + version);
		// Declared final so the close button's listener can dismiss this same dialog.
		final AlertDialog dialog = new AlertDialog.Builder(activity).setView(root).create();
		root.findViewById(R.id.AboutCloseButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
