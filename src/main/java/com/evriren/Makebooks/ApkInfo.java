/*
 * Holds the display label, file path and icon of one .apk file found by FindUtils.findapks, all
 * set once in the constructor.
 */
package com.evriren.Makebooks;

import android.graphics.drawable.Drawable;

/**
 * 仓库中的一个杂志安装包
 */
public class ApkInfo {
	private String appname;
	private String path;
	private Drawable icon;

	public ApkInfo(String appname, String path, Drawable icon) {
		this.appname = appname;
		this.path = path;
		this.icon = icon;
	}

	public String getAppname() {
		return appname;
	}

	public String getPath() {
		return path;
	}

	public Drawable getIcon() {
		return icon;
	}
}
