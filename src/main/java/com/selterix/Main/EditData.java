/*
 * Keeps page layers, which are lists of Point records, in SharedPreferences and converts them to
 * and from tab-separated text. For page y, "ylong"+y holds the layer count, and each field of
 * layer i sits under its own key, such as "x"+y+"_"+i. YMSave turns those keys into text with one
 * "B" background line followed by one "M" line per layer, and YMLoad writes that text back into
 * keys. OpenXml builds layers from a template with its own column layout, scaled from 480x800 to
 * the screen size. It keeps the text and pictures already stored by matching the template against
 * the role keys that getLayerKeys finds. The file helpers read and write whole files as strings.
 */
package com.selterix.Main;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.evriren.Makebooks.zFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class EditData {
	/**
	 * Builds a one-layer list holding the main title (flag 82), whose text comes from "name"+pn.
	 * OpenXml writes that key. The title is centred on x and 200 wide.
	 */
	public static ArrayList<Point> titleLayer(SharedPreferences sp,int pn, int x) {
		ArrayList<Point> list = new ArrayList<Point>();
		Point point = new Point();
		point.angle = 0;
		point.flag = 82;
		point.bit = sp.getString("name" + pn, "标题：");
		point.bib = "宋体";
		point.ids = "主标题";
		point.id = 0;
		point.y = 50f;
		// Integer division: x=481 gives 240-100=140 on the left and 340 on the right.
		point.x = x / 2 - 100;
		point.y_i = 100f;
		point.x_i = x / 2 + 100;
		point.size = 25;
		point.cor = Color.BLUE;
		point.style = 0;
		list.add(point);
		return list;
	}

	/**
	 * Writes the count first, then every field. Keys from an earlier, longer list stay behind, but
	 * readers ignore them because the count bounds every loop. The id is not stored, because
	 * OpenSp rebuilds it from the index. Style is stored under "stye", and every method here uses
	 * that spelling.
	 */
	public static void SaveSp(SharedPreferences sp, ArrayList<Point> points,
			int y) {
		sp.edit().putInt("ylong" + y, points.size()).commit();
		for (int i = 0; i < points.size(); i++) {
			sp.edit().putInt("flag" + y + "_" + i, points.get(i).flag).commit();
			sp.edit().putFloat("x" + y + "_" + i, points.get(i).x).commit();
			sp.edit().putFloat("y" + y + "_" + i, points.get(i).y).commit();
			sp.edit().putFloat("xi" + y + "_" + i, points.get(i).x_i).commit();
			sp.edit().putFloat("yi" + y + "_" + i, points.get(i).y_i).commit();
			sp.edit().putString("bit" + y + "_" + i, points.get(i).bit).commit();
			sp.edit().putString("ids" + y + "_" + i, points.get(i).ids).commit();
			sp.edit().putInt("cor" + y + "_" + i, points.get(i).cor).commit();
			sp.edit().putInt("angle" + y + "_" + i, points.get(i).angle).commit();
			sp.edit().putInt("size" + y + "_" + i, points.get(i).size).commit();
			sp.edit().putInt("stye" + y + "_" + i, points.get(i).style).commit();
			sp.edit().putString("bib" + y + "_" + i, points.get(i).bib).commit();
		}

	}

	/**
	 * A missing count gives an empty list. Missing string fields come back as null, and id is set
	 * to the list index.
	 */
	public static ArrayList<Point> OpenSp(SharedPreferences sp, int y) {
		ArrayList<Point> list = new ArrayList<Point>();
		int row = sp.getInt("ylong" + y, 0);
		for (int i = 0; i < row; i++) {
			Point point = new Point();
			point.id = i;
			point.flag = sp.getInt("flag" + y + "_" + i, 0);
			point.x = sp.getFloat("x" + y + "_" + i, 0);
			point.y = sp.getFloat("y" + y + "_" + i, 0);
			point.x_i = sp.getFloat("xi" + y + "_" + i, 0);
			point.y_i = sp.getFloat("yi" + y + "_" + i, 0);
			point.bit = sp.getString("bit" + y + "_" + i, null);
			point.ids = sp.getString("ids" + y + "_" + i, null);
			point.angle = sp.getInt("angle" + y + "_" + i, 0);
			point.cor = sp.getInt("cor" + y + "_" + i, 0);
			point.size = sp.getInt("size" + y + "_" + i, 0);
			point.style = sp.getInt("stye" + y + "_" + i, 0);
			point.bib = sp.getString("bib" + y + "_" + i, null);
			list.add(point);
		}
		return list;
	}

	/**
	 * Resets page y to a single flag-82 layer holding data. No "ids" key is written, so OpenSp
	 * reads null and YMSave reads "".
	 */
	public static void YMnew(SharedPreferences sp, int y, String data) {
		sp.edit().putInt("ylong" + y, 1).commit();
		int i = 0;
		sp.edit().putInt("flag" + y + "_" + i, 82).commit();
		sp.edit().putFloat("x" + y + "_" + i, 10f).commit();
		sp.edit().putFloat("y" + y + "_" + i, 100f).commit();
		sp.edit().putFloat("xi" + y + "_" + i, 60f).commit();
		sp.edit().putFloat("yi" + y + "_" + i, 250f).commit();
		sp.edit().putString("bit" + y + "_" + i, data).commit();
		sp.edit().putInt("cor" + y + "_" + i, Color.BLACK).commit();
		sp.edit().putInt("angle" + y + "_" + i, 0).commit();
		sp.edit().putInt("size" + y + "_" + i, 18).commit();
		sp.edit().putInt("stye" + y + "_" + i, 0).commit();
		sp.edit().putString("bib" + y + "_" + i, "").commit();
	}

	/**
	 * Each M line holds flag, x, y, xi, yi, angle, cor, size, style, ids, bib and bit, then a
	 * trailing tab. Every line ends with "\r\n".
	 */
	public static String YMSave(SharedPreferences sp, int ym) {
		String rs = "";
		int row =sp.getInt("ylong"+ym, 0);
		int bcor=sp.getInt("bcor"+ym, Color.WHITE);
		String bitfile=sp.getString("bbit"+ym, "");
		// Background colour defaults to white and the background image defaults to "".
		rs=rs+"B\t"+bcor+"\t"+bitfile+"\t"+"\r\n";
		for (int i = 0; i < row; i++) {
			int flag = sp.getInt("flag" + ym + "_" + i, 0);
			float x = sp.getFloat("x" + ym + "_" + i, 0);
			float y = sp.getFloat("y" + ym + "_" + i, 0);
			float x_i = sp.getFloat("xi" + ym + "_" + i, 0);
			float y_i = sp.getFloat("yi" + ym + "_" + i, 0);
			// "\r\n" is replaced before "\n" so it becomes one "<br>" instead of "\r<br>". Tabs
			// become spaces so the text cannot split into extra columns. For example, "a\tb\nc" is
			// saved as "a b<br>c".
			String bit=sp.getString("bit" + ym + "_" + i, "").replace("\r\n", "<br>").replace("\n", "<br>").replace("\t", " ");
			int angle=sp.getInt("angle" + ym + "_" + i, 0);
			int cor=sp.getInt("cor" + ym + "_" + i, 0);
			int size=sp.getInt("size" + ym + "_" + i, 0);
			int style=sp.getInt("stye" + ym + "_" + i, 0);
			String bib=sp.getString("bib" + ym + "_" + i, "");
			String ids=sp.getString("ids" + ym + "_" + i, "");
			rs=rs+"M\t"+flag+"\t"+x+"\t"+y+"\t"+x_i+"\t"+y_i +
					"\t"+angle+ "\t"+cor+ "\t"+size+ "\t"+style+"\t"+ids+"\t"+bib+"\t"+bit+"\t"+"\r\n";
		}
		return rs;

	}

	/**
	 * Inverse of YMSave. Splitting on "\n" leaves a "\r" at the end of each line, but the trailing
	 * tab puts it in a column of its own, so temp[12] stays clean. For "B..\r\nM..\r\n", split
	 * drops the empty tail, giving 2 lines and so 1 layer.
	 */
	public static void YMLoad(SharedPreferences sp,String data,int ym) {
		String[] arr = data.split("\n");
		int row = arr.length - 1;	
		// The count is committed before any row is parsed. A NumberFormatException on a bad row
		// stops the load with the earlier rows already written.
		sp.edit().putInt("ylong"+ym, row).commit();
		String[] b  = arr[0].split("\t");
		int bcor =  Integer.parseInt(b[1]);
		sp.edit().putInt("bcor"+ym, bcor).commit();
		sp.edit().putString("bbit"+ym, b[2]).commit();
		for (int i = 0; i < row; i++) {
			String[] temp = arr[i + 1].split("\t");			
			int flag = Integer.parseInt(temp[1]);
			float x = Float.parseFloat(temp[2]);
			float y = Float.parseFloat(temp[3]);
			float x_i = Float.parseFloat(temp[4]);
			float y_i = Float.parseFloat(temp[5]);
			int angle =  Integer.parseInt(temp[6]);
			int cor =  Integer.parseInt(temp[7]);
			int size =  Integer.parseInt(temp[8]);
			int style =  Integer.parseInt(temp[9]);
			String ids =  temp[10];
			String bib=temp[11];
			// Line breaks are restored, but tabs that YMSave turned into spaces are not.
			String bit=temp[12].replace("<br>", "\r\n");
			sp.edit().putInt("flag" + ym + "_" + i, flag).commit();
			sp.edit().putFloat("x" + ym + "_" + i, x).commit();
			sp.edit().putFloat("y" + ym + "_" + i, y).commit();
			sp.edit().putFloat("xi" + ym + "_" + i, x_i).commit();
			sp.edit().putFloat("yi" + ym + "_" + i, y_i).commit();
			sp.edit().putInt("cor" + ym + "_" + i, cor).commit();
			sp.edit().putInt("angle" + ym + "_" + i, angle).commit();
			sp.edit().putInt("size" + ym + "_" + i, size).commit();
			sp.edit().putInt("stye" + ym + "_" + i, style).commit();
			sp.edit().putString("bib" + ym + "_" + i, bib).commit();
			sp.edit().putString("bit" + ym + "_" + i, bit).commit();
			sp.edit().putString("ids" + ym + "_" + i, ids).commit();
		}
	}

	/**
	 * arr[0] is skipped as the header, lines with one column are skipped, and unknown flags are
	 * dropped. Column 4 and column 5 are width and height added to x and y. For example, wid=720
	 * and x=240 give 360.
	 */
	public static ArrayList<Point> OpenXml(String[] arr,int wid,int hei, SharedPreferences sp,int yy) {
		ArrayList<Point> list = new ArrayList<Point>();
		int t=0;int p=0;
		// Maps role names to the keys of layers already stored for page yy, so text and pictures
		// the user set override the template defaults.
		HashMap<String, String> lt=getLayerKeys(sp, yy);		
		int row = arr.length - 1;
		for (int i = 0; i < row; i++) {
			String[] temp = arr[i + 1].split("\t");
			if(temp.length>1){
			Point point = new Point();
			point.id = i;
			point.x = Float.parseFloat(temp[2])*wid/480;
			point.y = Float.parseFloat(temp[3])*hei/800;
			point.x_i = point.x + Float.parseFloat(temp[4])*wid/480;
			point.y_i = point.y + Float.parseFloat(temp[5])*hei/800;

			int d = Integer.parseInt(temp[1]);
			switch (d) {
			case 70:// 直线
				point.flag = 70;
				point.ids = "直线";
				point.bit = null;
				point.angle = 0;
				point.cor = Integer.parseInt(temp[6]);
				point.size = Integer.parseInt(temp[7]);
				point.style = 0;
				list.add(point);
				break;
			case 80:// 圆形
				point.flag = 80;
				point.ids = "圆形";
				point.bit = null;
				point.angle = 0;
				point.cor = Integer.parseInt(temp[6]);
				point.size = Integer.parseInt(temp[7]);
				point.style = Integer.parseInt(temp[8]);
				list.add(point);
				break;

			case 81:// 矩形
				point.flag = 81;
				point.ids = "矩形";
				point.bit = null;
				point.angle = 0;
				point.cor = Integer.parseInt(temp[6]);
				point.size = Integer.parseInt(temp[7]);
				point.style = Integer.parseInt(temp[8]);
				list.add(point);
				break;
				
			case 82:// 主标题
				point.flag = 82;
				point.ids = "主标题";
				// The stored title text is used, or else column 6. It is also copied to "name"+yy
				// for titleLayer.
				point.bit = sp.getString(lt.get("pt"), temp[6])
						.replace("<br>", "\r\n").replace(" ", "\t");
				sp.edit().putString("name"+yy, point.bit).commit();
				point.bib = temp[7];
				point.angle = 0;
				point.cor = Integer.parseInt(temp[9]);
				point.size = Integer.parseInt(temp[8]);
				list.add(point);
				break;
			case 83:// 文字
				point.flag = 83;
				point.ids = "文字";
				// Text layers are matched by order: the t-th text line in the template takes
				// "tx"+t.
				point.bit = sp.getString(lt.get("tx"+t), temp[6])
						.replace("<br>", "\r\n").replace(" ", "\t");
				point.bib = temp[7];
				point.angle = 0;
				point.cor = Integer.parseInt(temp[9]);
				point.size = Integer.parseInt(temp[8]);
				list.add(point);
				t++;
				break;
			case 84:// 图片
				point.flag = 84;
				point.angle = Integer.parseInt(temp[7]);
				point.style = Integer.parseInt(temp[8]);
				// Only style 0 takes a user picture and advances p, which matches how getLayerKeys
				// counts "p" keys. The default path is "bookmds"+"/rs/"+column 6 when both parts
				// are longer than 3 characters, and null otherwise.
				if(point.style==0){
					point.ids = "图片";
					String mpath = sp.getString("bookmds","");
					
					if(mpath.length()>3&&temp[6].length()>3){
					mpath=mpath +"/rs/"+	temp[6];
					point.bit = sp.getString(lt.get("p"+p), mpath);
					}else{
						point.bit = sp.getString(lt.get("p"+p), null);
					}
					p++;
				}else {
					// Any other style is a decoration image taken from the data resource folder,
					// with no stored override.
					point.bit = zFile.DATARES_PATH+"/"+temp[6];
					point.ids = "装饰图";
				}
				point.cor = 0;
				point.size = 0;		
				list.add(point);
				break;
			case 86:// 媒体
				point.flag = 86;
				point.ids = "媒体";
				// Media is read directly by template line index i, not through the role map.
				point.bit = sp.getString("bit" + yy + "_" + i, "");					
				point.style = sp.getInt("stye" + yy + "_" + i, 0);
				point.angle = 0;
				point.cor = 0;
				point.size = 0;
				list.add(point);	
				break;				
			}
			}
		}
		return list;
	}

	/**
	 * Gives roles by stored order. "pt" is the last flag-82 layer, "tx0", "tx1" and so on are
	 * flag-83 layers, "p0" and on are style-0 flag-84 layers, and "m0" and on are flag-86 layers.
	 * For example, flags 82, 83, 84(style 1), 84(style 0), 83 map pt to _0, tx0 to _1, p0 to _3
	 * and tx1 to _4.
	 */
	public static HashMap<String, String> getLayerKeys(SharedPreferences sp, int y) {
		HashMap<String, String> st =new HashMap<String, String>();
		int t=0;int p=0;int m=0;
		int row = sp.getInt("ylong" + y, 0);
			for (int i = 0; i < row; i++) {
				int f=sp.getInt("flag" + y + "_" + i, 0);
				int s=sp.getInt("stye" + y + "_" + i, 0);
				if (f == 82) {
					st.put("pt", "bit" + y + "_" + i);
				}else if (f == 83) {
					st.put("tx"+t, "bit" + y + "_" + i);
					t++;
				}else if (f == 84 && s == 0) {				
					st.put("p"+p, "bit" + y + "_" + i);
					p++;
				}else if (f == 86) {
					st.put("m"+m, "bit" + y + "_" + i);
					m++;
				}
		
	}return st;}

	/**
	 * Overwrites the file with the UTF-8 bytes of ini. IOExceptions are printed and not rethrown.
	 */
	public static void Savefile(String ini, String input) {
		try {
			byte[] buffer = ini.getBytes("utf-8");
			int fileLength = buffer.length;
			File book_file = new File(input);
			if (!book_file.exists())
				book_file.createNewFile();
			FileOutputStream fots = new FileOutputStream(book_file, false);
			try {
				fots.write(buffer, 0, fileLength);
			} finally {
				fots.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static String OpenFile(String fileName) {
		String keyini = "";
		try {
			InputStream its = new FileInputStream(fileName);
			try {
				// Sizes the buffer from available() and decodes whatever one read fills. On
				// IOException, the method returns "".
				int fileLength = its.available();
				byte[] buffer = new byte[fileLength];
				its.read(buffer);
				keyini = EncodingUtils.getString(buffer, "utf-8");
			} finally {
				its.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return keyini;
	}
	/**
	 * Same as OpenFile, but decodes with the charset name the caller passes in.
	 */
	public static String OpenTxt(String fileName,String utf) {
		String keyini = "";
		try {
			InputStream its = new FileInputStream(fileName);
			try {
				int fileLength = its.available();
				byte[] buffer = new byte[fileLength];
				its.read(buffer);
				keyini = EncodingUtils.getString(buffer, utf);
			} finally {
				its.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return keyini;
	}
}
