/*
 * Defines the work directories under Makebooks on external storage, each built from APK_PATH. It
 * also has helpers for random digit and letter strings and for writing text to files through
 * EditData. BSavefile writes into the SDK assets, so it must run before ZipActivity packs that
 * folder if the name is to end up in the built app.
 */
package com.evriren.Makebooks;

import android.os.Environment;

import com.selterix.Main.EditData;

import java.util.Random;

/**
 * 存储卡上的工作目录和文件工具
 */
public class zFile {

	/**
	 * Ends with a slash, so direct children append their names as they are, while deeper paths add
	 * their own slash.
	 */
	public static final String APK_PATH = Environment.getExternalStorageDirectory() + "/Makebooks/";//程序根目录，也是杂志应用仓库
	public static final String ALBUM_PATH = APK_PATH + "album";//图片素材
	public static final String TRES_PATH = ALBUM_PATH + "/bj";//背景图片
	public static final String DATARES_PATH = ALBUM_PATH + "/zs";//装饰图片
	public static final String BIN_PATH = APK_PATH + "bin";//SDK和输出的临时文件
	public static final String WORK_PATH = APK_PATH + "work";//杂志项目
	public static final String DOWN_PATH = APK_PATH + "down";//下载
	public static final String Mod_PATH = APK_PATH + "mode";//杂志模板
	public static final String RES_PATH = APK_PATH + "sdk";//解压的SDK
	public static final String ASS_PATH = RES_PATH + "/assets";//SDK的assets

	/**
	 * One shared generator serves both helpers; n of zero or less gives an empty string.
	 */
	private static Random random = new Random();

	//n位随机数字
	public static String genRandomN(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	//n位随机小写字母，用作包名
	public static String genRandomNum(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			// Each character is one of a to z, so n=3 can give qkd.
			s.append((char) ('a' + random.nextInt(26)));
		}
		return s.toString();
	}

	public static void Savefile(String text, String path) {
		EditData.Savefile(text, path);
	}

	//把注册的包名写进SDK，随杂志应用打包
	public static void BSavefile(String bm) {
		// Fixed name bm.txt in the SDK assets folder, which ZipActivity packs into the built app.
		Savefile(bm, ASS_PATH + "/bm.txt");
	}
}
