/*
 * Scans one directory for .apk files and returns one ApkInfo per file, using the label and icon
 * read from the archive when the package manager can parse it.
 */
package com.evriren.Makebooks;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 查找目录中的安装包
 */
public class FindUtils {

	public List<ApkInfo> findapks(Context context, String dir) {
		List<ApkInfo> apks = new ArrayList<ApkInfo>();
		File[] files = new File(dir).listFiles();
		// listFiles gives null for a missing or unreadable directory; an empty list is returned
		// then.
		if (files == null) {
			return apks;
		}
		PackageManager pm = context.getPackageManager();
		for (File f : files) {
			String path = f.getPath();
			if (!f.isFile() || !path.endsWith(".apk")) {
				continue;
			}
			// Fallbacks used when the archive can't be parsed: the file name without .apk, and
			// this app's own icon.
			String name = f.getName().substring(0, f.getName().length() - 4);
			Drawable icon = context.getApplicationInfo().loadIcon(pm);
			PackageInfo info = pm.getPackageArchiveInfo(path, 0);
			if (info != null && info.applicationInfo != null) {
				ApplicationInfo ai = info.applicationInfo;
				// getPackageArchiveInfo leaves these paths unset, and loadLabel and loadIcon need
				// them to read resources from the archive.
				ai.sourceDir = path;
				ai.publicSourceDir = path;
				name = ai.loadLabel(pm).toString();
				icon = ai.loadIcon(pm);
			}
			apks.add(new ApkInfo(name, path, icon));
		}
		return apks;
	}
}
