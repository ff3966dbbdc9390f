/*
 * Runs under native graphics mode, so the pixels are real, and checks three things. The first is
 * what ImageUtil.drawLayers paints for each layer kind on a transparent 120×180 bitmap. The second
 * is the thumbnail m.jpg that EMain.save writes. The third is EditData's page formats: SaveSp and
 * OpenSp keep one page's layers in SharedPreferences under a page number, YMSave and YMLoad turn a
 * page into a string and back, OpenXml reads tab-separated template lines scaled to the page, and
 * OpenTxt decodes a file in a given charset.
 */
package com.selterix.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.evriren.Makebooks.AppTest;
import com.evriren.Makebooks.zFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** What ImageUtil draws, the saved thumbnail, and EditData's page formats. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest extends AppTest {

	/**
	 * Builds a layer Point. Going by these tests, flag 81 is a rectangle, 80 an oval, 70 a line,
	 * 82 a wrapping title, 83 vertical text, 84 a picture whose path is bit, and 86 a media mark.
	 */
	private static Point layer(int flag, float x, float y, float xi, float yi, int cor, int size, int style, String bit) {
		Point p = new Point();
		p.flag = flag;
		p.x = x;
		p.y = y;
		p.x_i = xi;
		p.y_i = yi;
		p.cor = cor;
		p.size = size;
		p.style = style;
		p.bit = bit;
		return p;
	}

	/** Pixels drawn (not transparent) in the rectangle. */
	private static int inked(Bitmap b, int x0, int y0, int x1, int y1) {
		// Counts over the half-open rectangle [x0,x1)×[y0,y1), so the right and bottom edges are
		// left out.
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				n += Color.alpha(b.getPixel(x, y)) > 0 ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void imageUtilDrawsEachKindInItsBox() throws Exception {
		makeFolders();
		// Fills the album from the packed assets, so the picture layer has p1.png to draw.
		org.zeroturnaround.zip.ZipUtil.unpack(new File("src/main/assets/data.zip"), new File(zFile.ALBUM_PATH));
		ArrayList<Point> points = new ArrayList<Point>();
		points.add(layer(81, 0, 0, 20, 20, Color.RED, 1, 1, null));
		points.add(layer(80, 30, 0, 50, 20, Color.BLUE, 1, 1, null));
		points.add(layer(70, 0, 30, 50, 30, Color.GREEN, 4, 0, null));
		points.add(layer(82, 0, 40, 50, 100, Color.BLACK, 20, 0, "田田田田田"));
		points.add(layer(83, 60, 40, 100, 100, Color.BLACK, 20, 1, "田田"));
		points.add(layer(84, 0, 110, 20, 130, 0, 0, 0, zFile.ALBUM_PATH + "/p1.png"));
		points.add(layer(86, 30, 110, 90, 170, 0, 0, 0, ""));
		Bitmap b = ImageUtil.drawLayers(null, 120, 180, points);

		assertEquals(Color.RED, b.getPixel(10, 10));
		assertEquals(Color.BLUE, b.getPixel(40, 10));
		// (31,1) lies in the corner of the oval's 30..50 × 0..20 box, outside the ellipse.
		assertEquals(0, Color.alpha(b.getPixel(31, 1))); // outside the oval
		assertEquals(Color.GREEN, b.getPixel(25, 30));
		// Five characters at size 20 do not fit across the 50-pixel box, so rows 62..100 must get
		// ink while x 50..60 stays empty.
		assertTrue(inked(b, 0, 62, 50, 100) > 0); // the title wraps onto further lines
		assertEquals(0, inked(b, 50, 40, 60, 100)); // and stays in its box
		// The second character has to land in rows 62..100, with nothing right of x 80 where a
		// side-by-side character would go.
		assertTrue(inked(b, 60, 62, 80, 100) > 0); // vertical text: the second character below the first
		assertEquals(0, inked(b, 80, 40, 100, 100));
		assertEquals(0xFF42A5F5, b.getPixel(10, 120)); // the blue picture p1
		assertEquals(Color.GRAY, b.getPixel(55, 140)); // the media mark
		// No layer reaches x 100..120 near the top, so that strip stays transparent.
		assertEquals(0, inked(b, 100, 0, 120, 30));
		// An empty path and a missing file both give null.
		assertEquals(null, ImageUtil.loadBitmap(""));
		assertEquals(null, ImageUtil.loadBitmap(zFile.ALBUM_PATH + "/none.png"));
	}

	@Test
	public void savedThumbnailShowsPageZero() throws Exception {
		makeFolders();
		prefs("com.evriren.makes").edit().putString("name", "图").putInt("bookys", 1).commit();
		EMain e = start(EMain.class);
		DrawView v = FlowTest.view(e);
		v.add(81, 3, 1, null, "矩形");
		e.save();
		Bitmap m = BitmapFactory.decodeFile(zFile.WORK_PATH + "/图/m.jpg");
		// Index 0 holds the page's title layer, so the added rectangle is index 1.
		Point rect = v.getLayers().get(1);
		// The rectangle's centre is dark in the red channel while a pixel near the bottom-left
		// corner is light, so the thumbnail carries page zero's content.
		assertTrue(Color.red(m.getPixel((int) (rect.x + rect.x_i) / 2, (int) (rect.y + rect.y_i) / 2)) < 60);
		assertTrue(Color.red(m.getPixel(2, m.getHeight() - 2)) > 200);
	}

	@Test
	public void ymSaveThenYmLoadKeepsEveryField() {
		SharedPreferences sp = prefs("com.evriren.makes");
		ArrayList<Point> points = new ArrayList<Point>();
		Point p = layer(83, 1.5f, 2, 3, 4, Color.RED, 18, 1, "一行\r\n二行");
		p.angle = 90;
		p.ids = "文字";
		p.bib = "宋体";
		points.add(p);
		points.add(layer(84, 5, 6, 7, 8, 0, 0, 0, "/a.png"));
		points.add(layer(83, 0, 0, 1, 1, 0, 18, 0, "甲\n乙")); // a bare line break
		EditData.SaveSp(sp, points, 0);
		// Keys ending in the page number hold page 0's background colour and picture. YMSave
		// includes them, so re-saving page 5 after YMLoad matches only if every field survived.
		sp.edit().putInt("bcor0", Color.BLUE).putString("bbit0", "/bj.png").commit();
		String saved = EditData.YMSave(sp, 0);
		EditData.YMLoad(sp, saved, 5);
		assertEquals(saved, EditData.YMSave(sp, 5));
		assertEquals("一行\r\n二行", EditData.OpenSp(sp, 5).get(0).bit);
		// A bare "\n" comes back as "\r\n", while text already using "\r\n" is unchanged.
		assertEquals("甲\r\n乙", EditData.OpenSp(sp, 5).get(2).bit);

		ArrayList<Point> many = new ArrayList<Point>();
		for (int i = 0; i < 12; i++) {
			many.add(layer(81, i, 0, 1, 1, 0, 3, 0, null));
		}
		EditData.SaveSp(sp, many, 1);
		// Page 1's item 11 must survive. It would be lost if its key were spelled the same as one
		// for page 11.
		EditData.SaveSp(sp, points, 11); // page 11 beside page 1's items 10 and 11
		assertEquals(81, EditData.OpenSp(sp, 1).get(11).flag);
	}

	@Test
	public void openXmlScalesTemplateUnitsAndYmNewMakesATextPage() {
		SharedPreferences sp = prefs("com.evriren.makes");
		// The "M" line holds kind 70, four coordinates, colour -65536 (the int of Color.RED) and
		// size 3. On a 240×400 page each coordinate is halved, so 48, 80, 96 and 160 become 24,
		// 40, 72 and 120.
		String[] page = {"B\t-1\tbj1.png\t", "M\t70\t48\t80\t96\t160\t-65536\t3\t"};
		Point line = EditData.OpenXml(page, 240, 400, sp, 0).get(0);
		assertEquals(24f, line.x, 0.01);
		assertEquals(40f, line.y, 0.01);
		assertEquals(72f, line.x_i, 0.01);
		assertEquals(120f, line.y_i, 0.01);
		assertEquals(Color.RED, line.cor);
		assertEquals(3, line.size);
		EditData.SaveSp(sp, new ArrayList<Point>(java.util.Arrays.asList(layer(86, 0, 0, 1, 1, 0, 0, 0, "/a.mp4"))), 0);
		// The media line's text field is empty, so the path comes from the layer saved for page 0
		// in sp.
		String[] media = {"B\t-1\tbj1.png\t", "M\t86\t0\t0\t48\t80\t\t0\t0\t"};
		assertEquals("/a.mp4", EditData.OpenXml(media, 240, 400, sp, 0).get(0).bit);

		// YMnew gives page 3 a single layer holding the given text.
		EditData.YMnew(sp, 3, "正文");
		ArrayList<Point> one = EditData.OpenSp(sp, 3);
		assertEquals(1, one.size());
		assertEquals("正文", one.get(0).bit);
	}

	@Test
	public void openTxtReadsGbk() throws Exception {
		File f = File.createTempFile("gbk", ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write("电子杂志".getBytes("GBK"));
		out.close();
		assertEquals("电子杂志", EditData.OpenTxt(f.getPath(), "GBK"));
	}
}
