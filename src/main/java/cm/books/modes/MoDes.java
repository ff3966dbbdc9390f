package cm.books.modes;

import com.evriren.Makebooks.zFile;

import java.io.File;

/**
 * 杂志模板目录
 */
public class MoDes {

	public static void newdir() {
		File dirFile = new File(zFile.Mod_PATH);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
	}
}
