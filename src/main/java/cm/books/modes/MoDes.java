/*
 * Passes the template directory path from zFile to welcome.newdir.
 */
package cm.books.modes;

import com.evriren.Makebooks.welcome;
import com.evriren.Makebooks.zFile;

/**
 * 杂志模板目录
 */
public class MoDes {

	public static void newdir() {
		welcome.newdir(zFile.Mod_PATH);
	}
}
