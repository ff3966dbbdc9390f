package com.selterix.Main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * 把页面的图层画成图片
 */
public class ImageUtil {

	//读取图片文件，路径为空或读不出时返回null
	public static Bitmap loadBitmap(String path) {
		// A null or empty path returns null without touching the file system. decodeFile also
		// yields null for a file it cannot read.
		if (path == null || path.length() == 0) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	//按顺序把每个图层画在它的区域里，返回透明底的图片
	public static Bitmap drawLayers(Context context, int w, int h, ArrayList<Point> points) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// List order is drawing order, so later layers cover earlier ones.
		for (Point p : points) {
			RectF r = new RectF(p.x, p.y, p.x_i, p.y_i);
			paint.setColor(p.cor);
			paint.setStrokeWidth(p.size);
			// Style 1 fills; any other style draws only the outline.
			paint.setStyle(p.style == 1 ? Paint.Style.FILL : Paint.Style.STROKE);
			switch (p.flag) {
			case 70:// 直线
				canvas.drawLine(p.x, p.y, p.x_i, p.y_i, paint);
				break;
			case 80:// 圆形
				canvas.drawOval(r, paint);
				break;
			case 81:// 矩形
				canvas.drawRect(r, paint);
				break;
			case 82:// 主标题
			case 83:// 文字
				drawText(canvas, p, paint);
				break;
			case 84:// 图片
				Bitmap b = loadBitmap(p.bit);
				if (b != null) {
					canvas.save();
					// The image rotates by angle degrees about the rect's center. save/restore
					// keeps the rotation off later layers.
					canvas.rotate(p.angle, r.centerX(), r.centerY());
					canvas.drawBitmap(b, null, r, null);
					canvas.restore();
				}
				break;
			case 86:// 媒体：画一个播放标记
				paint.setColor(Color.GRAY);
				paint.setStrokeWidth(3);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(r, paint);
				Path play = new Path();
				// For a 120×80 rect at the origin, the triangle's points are (40,20), (40,60) and
				// (90,40).
				play.moveTo(r.left + r.width() / 3, r.top + r.height() / 4);
				play.lineTo(r.left + r.width() / 3, r.bottom - r.height() / 4);
				play.lineTo(r.right - r.width() / 4, r.centerY());
				play.close();
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(play, paint);
				break;
			}
		}
		return bitmap;
	}

	//文字在区域内折行，style为1时竖排
	private static void drawText(Canvas canvas, Point p, Paint paint) {
		if (p.bit == null) {
			return;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(p.size);
		float x = p.x;
		// y is a text baseline, so the first line sits one size below the top.
		float y = p.y + p.size;
		for (char c : p.bit.toCharArray()) {
			String s = String.valueOf(c);
			float cw = paint.measureText(s);
			if (p.style == 1) {
				// In vertical text, a new column starts one size to the right, at the top.
				if (c == '\n' || y > p.y_i) {
					x += p.size;
					y = p.y + p.size;
				}
			} else if (c == '\n' || x + cw > p.x_i) {
				x = p.x;
				y += p.size;
			}
			// \n wraps before it is skipped. \r is skipped without moving, so \r\n breaks exactly
			// once.
			if (c == '\n' || c == '\r') {
				continue;
			}
			canvas.drawText(s, x, y, paint);
			if (p.style == 1) {
				y += p.size;
			} else {
				x += cw;
			}
		}
	}
}
