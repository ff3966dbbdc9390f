/*
 * A single page editor view shows one page of layers, each drawn from the rectangle between a
 * stored corner pair (x, y) and (x_i, y_i), over a background color and an optional background
 * image. A tap picks the topmost layer under the finger, or a handle of the layer already picked.
 * Dragging then moves it or drags its far corner, and lifting the finger either reports an
 * edit-handle tap to the listener or saves the page. All page data lives in SharedPreferences
 * under keys suffixed with the page number. The composed layers are cached in a bitmap; any change
 * clears the cache, so the next onDraw rebuilds it and saves the page.
 */
package com.selterix.Main;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.evriren.Makebooks.R;
import com.evriren.Makebooks.zFile;

import java.io.File;
import java.util.ArrayList;

/**
 * Full-screen touch editor for one page at a time; dispatchTouchEvent consumes every touch, so no
 * event reaches children or other listeners.
 */
class DrawView extends View implements OnTouchListener {
	public interface OnTurnplateListener {
		void onPointTouch(int i, int j, int k);
	}

	/**
	 * Gesture mode picked at ACTION_DOWN and acted on during ACTION_MOVE and ACTION_UP; it resets
	 * to NONE on every ACTION_UP.
	 */
	private static final int NONE = 0;
	private static final int EDIT = 1;
	private static final int RESIZE = 2;
	private static final int MOVE = 3;

	private Paint mPaint = new Paint();
	private OnTurnplateListener onTurnplateListener;
	private Bitmap[] icons = new Bitmap[3];
	private static final String[] ICON_WORDS = {"编辑", "移动", "缩放"};
	/**
	 * Cached render of all layers; null means stale, and onDraw rebuilds it and saves the page.
	 */
	private Bitmap bitmap = null;
	/**
	 * Background image stretched to the full view size before layers are drawn.
	 */
	private Bitmap bit = null;
	public String bitfile = "";
	int mode = NONE;
	/**
	 * Layers of the current page; the last index is hit-tested first, so it counts as the topmost.
	 */
	private ArrayList<Point> points;

	/**
	 * Index into points of the selected layer, meaningful only while mu is true.
	 */
	private int id = 0;
	/**
	 * Current page number, used as the suffix of the storage keys.
	 */
	private int pn = 0;
	/**
	 * Total page count read from the "bookys" preference and shown as "n/total".
	 */
	private int pl;

	/**
	 * Position of the horizontal and vertical guide lines drawn through the selected layer.
	 */
	private int evx;
	private int evy;
	private int wid;
	private int hei;
	/**
	 * Centre of the selected layer, where the move handle and the layer label are drawn.
	 */
	private Float xi;
	private Float yi;
	/**
	 * When true, onDraw overlays the loading text; Load and loadTemplate clear it.
	 */
	private Boolean drw = false;
	/**
	 * True while a layer is selected; enables handle hit-testing, dragging and handle drawing.
	 */
	private Boolean mu = false;
	private Boolean edit = true;
	/**
	 * Background color as an ARGB int; -1 is opaque white.
	 */
	private int bcor = -1;

	Context cont;
	private SharedPreferences sp;

	public void setOnTurnplateListener(OnTurnplateListener onTurnplateListener) {
		this.onTurnplateListener = onTurnplateListener;
	}

	public DrawView(Context context, int wids, int heis) {
		super(context);
		cont = context;
		sp = context.getSharedPreferences("com.evriren.makes",
				Activity.MODE_PRIVATE);
		wid = wids;
		hei = heis;
		// -12303292为绘制的颜色
		mPaint.setColor(Color.DKGRAY);
		mPaint.setAntiAlias(true);
		// 设置绘制模式为空心。这样设置的效果是，矩形为空心，文字为只是文字区域拉空。
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setTextSize(20);
		pl = sp.getInt("bookys", 0);

		// 导入编辑按钮
		loadIcons();
		// Page 0 is shown first; reloadPageCount must be called if the stored page count changes
		// later.
		Load(0);

		invalidate();
	}

	public void loadIcons() {
		Resources r = this.getResources();
		loadBitmaps(0, r.getDrawable(R.drawable.edit));
		loadBitmaps(1, r.getDrawable(R.drawable.move));
		loadBitmaps(2, r.getDrawable(R.drawable.right));
	}

	/**
	 * Renders the drawable into a 60x60 bitmap and writes its label centred at x=30, so
	 * drawInCenter offsets it by 30 in each direction.
	 */
	public void loadBitmaps(int a, Drawable mdwa) {
		Bitmap bmp = Bitmap.createBitmap(60, 60, Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		mdwa.setBounds(0, 0, 60, 60);
		mdwa.draw(canvas);
		// 按钮上写字，写在图层外的半边：编辑按钮在左上角写上半，缩放按钮在右下角写下半；移动按钮写下半，不压住"图层"字样
		Paint word = new Paint();
		word.setAntiAlias(true);
		word.setTextAlign(Align.CENTER);
		word.setTextSize(16);
		// Index 0 gets its label at y=22 (upper half), the others at y=50 (lower half).
		canvas.drawText(ICON_WORDS[a], 30, a == 0 ? 22 : 50, word);
		icons[a] = bmp;
	}

	/**
	 * Hit radius for handles is 30 px. Example: selected corner at (100,100), touch at (110,100),
	 * distance 10 < 30, so the mode is EDIT. The edit handle wins over move, and move wins over
	 * resize when handles overlap on a small layer.
	 */
	private void computeCurrentDistance(float x, float y) {
		// 优化点，第一步，点击区域为上次点击区域 （点击图标）
		if (mu) {
			float iX = ((x - points.get(id).x) * (x - points.get(id).x));
			float iY = ((y - points.get(id).y) * (y - points.get(id).y));
			float a = (float) Math.sqrt(iX + iY);
			if (a < 30) {
				mode = EDIT;
				return;
			} else {
				if (edit) {
					float ixX = ((x - points.get(id).x_i) * (x - points.get(id).x_i));
					float ixY = ((y - points.get(id).y_i) * (y - points.get(id).y_i));
					float aa = (float) Math.sqrt(ixX + ixY);
					float mX = ((x - xi) * (x - xi));
					float mY = ((y - yi) * (y - yi));
					float aaa = (float) Math.sqrt(mX + mY);
					if (aaa < 30) {
						mode = MOVE;
						return;
					}
					if (aa < 30) {
						mode = RESIZE;
						return;
					}
				}
			}
		}
		// With no handle hit, layers are scanned from the last index down; the first rectangle
		// containing the point becomes selected and its centre and guide lines are recomputed.
		int n = points.size();
		for (int i = 0; i < points.size(); i++) {
			// 从上至下开始。优化点，查找逻辑
			int ii = n - i - 1;
			Point p = points.get(ii);
			Rect rect = new Rect((int) p.x, (int) p.y, (int) p.x_i,
					(int) p.y_i);
			Region reg = new Region(rect);
			if (reg.contains((int) x, (int) y)) {
				id = ii;
				xi = ((points.get(id).x_i - points.get(id).x) / 2)
						+ points.get(id).x;
				yi = ((points.get(id).y_i - points.get(id).y) / 2)
						+ points.get(id).y;
				evx = (int) (points.get(id).x);
				evy = (int) (points.get(id).y);
				mu = true;
				invalidate();
				break;
			}
			// Reached only for layers that miss, so selection ends up cleared unless a later
			// iteration hits and breaks; an empty list leaves mu unchanged.
			mu = false;
			invalidate();
		}
	}

	/**
	 * Only runs with editing enabled and a layer selected; the mode set at ACTION_DOWN decides
	 * between moving and dragging the far corner.
	 */
	private void drag(float x, float y) {

		if (edit) {// 非编辑模式不能拖动
			if (mu) {
				if (mode == MOVE) {
					// Half-extents keep the layer size while centring it on the finger. Example: x
					// from 100 to 200 and touch x=300 gives x=250, x_i=350.
					Float txi = ((points.get(id).x_i - points.get(id).x) / 2);
					Float tyi = ((points.get(id).y_i - points.get(id).y) / 2);
					points.get(id).x = x - txi;
					points.get(id).y = y - tyi;
					points.get(id).x_i = txi + x;
					points.get(id).y_i = tyi + y;
					xi = points.get(id).x + txi;
					yi = points.get(id).y + tyi;
					evx = (int) (points.get(id).x);
					evy = (int) (points.get(id).y);
					invalidate();
				}
			}
			if (mu) {
				if (mode == RESIZE) {
					// 控制缩放极限
					if ((x - 10) > points.get(id).x
							&& (y - 10) > points.get(id).y) {

					} else {
						// The far corner must stay more than 10 px right of and below (x, y),
						// except for layers whose flag is 70, which may take any size.
						if (points.get(id).flag != 70)
							return;
					}
					evx = (int) x;
					evy = (int) y;
					// The centre is computed from the corner before this event's update, so the
					// move handle uses the previous size.
					xi = ((points.get(id).x_i - points.get(id).x) / 2)
							+ points.get(id).x;
					yi = ((points.get(id).y_i - points.get(id).y) / 2)
							+ points.get(id).y;

					points.get(id).x_i = x;
					points.get(id).y_i = y;
					invalidate();
				}
			}
		}
	}

	private void findTouchedLayer(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		computeCurrentDistance(x, y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Unused for touch handling; all gestures go through dispatchTouchEvent.
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// 查找点击的图层
			findTouchedLayer(event);
			break;
		case MotionEvent.ACTION_MOVE:
			drag(x, y);
			break;
		case MotionEvent.ACTION_UP:
			// ===========================点击编辑按钮，抬起时打开一次
			if (mu && mode == EDIT) {
				// Reports flag, style and index of the layer whose edit handle was tapped; a
				// listener must have been set, or this dereferences null.
				onTurnplateListener.onPointTouch(points.get(id).flag,
						points.get(id).style, id);
			}
			// ===========================图层缩放结束时保存
			if (mu && mode == RESIZE) {
				bitmap = null;
				invalidate();
				// Clearing bitmap makes onDraw rebuild the render and save as well, so the page is
				// saved once here and again on redraw.
				Save(pn);
			}
			// ===========================图层移动结束时保存
			if (mu && mode == MOVE) {
				bitmap = null;
				invalidate();
				Save(pn);
			}
			// Falls through to default, which only breaks.
			mode = NONE;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Size is fixed by the constructor arguments; the parent's measure specs are ignored.
		setMeasuredDimension(wid, hei);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(bcor);
		if (bit != null) {
			Rect r = new Rect(0, 0, bit.getWidth(), bit.getHeight());
			Rect rt = new Rect(0, 0, wid, hei);
			canvas.drawBitmap(bit, r, rt, null);
		}
		// 如果有暂存bitmap就用，没有就重做
		if (bitmap == null) {
			// Rebuilds the layer render and persists the page, so every invalidation after bitmap
			// = null also writes storage.
			bitmap = ImageUtil.drawLayers(cont, wid, hei, points);
			Save(pn);
		}
		// 画图层到画板上
		canvas.drawBitmap(bitmap, 0, 0, null);
		// Handles, guide lines, label and frame are drawn over the cached render each frame, not
		// baked into it.
		if (mu) {

			// ================================绘制编辑按钮相关
			if (edit) {
				// 绘制移动按钮
				drawInCenter(canvas, icons[1], xi, yi);
				// 绘制扩展按钮
				drawInCenter(canvas, icons[2], points.get(id).x_i,
						points.get(id).y_i);
			}
			// ======================绘制仪准线、绘制标识线
			// 画标准线、定位线和编辑按钮并没有提前放到数据里，而是画前才放进去的
			canvas.drawLine(0, evy, wid, evy, mPaint);
			// Guide lines pass through the selected layer's (x, y) corner, or through the finger
			// while dragging the far corner.
			canvas.drawLine(evx, 0, evx, hei, mPaint);
			// 绘制编辑按钮
			drawInCenter(canvas, icons[0], points.get(id).x, points.get(id).y);
			canvas.drawText("图层" + id, xi, yi, mPaint);
			// 绘制选中图层的边框
			canvas.drawRect((int) (points.get(id).x), (int) (points.get(id).y),
					(int) (points.get(id).x_i), (int) (points.get(id).y_i),
					mPaint);
		}
		if (drw) {
			Paint textPaint = new Paint();
			textPaint.setColor(Color.DKGRAY);
			textPaint.setAntiAlias(true);
			textPaint.setTextAlign(Align.CENTER);
			textPaint.setTextSize(40);
			canvas.drawText("正在加载......", wid / 2, hei / 2, textPaint);
		}
		String percent = ("第" + pn + "/" + pl + "页");

		// The page indicator starts the width of "99999.9%" in from the right edge and 25 px above
		// the bottom.
		int percentWidth = (int) mPaint.measureText("99999.9%") + 1;
		canvas.drawText(percent, wid - percentWidth, hei - 25, mPaint);
	}

	void drawInCenter(Canvas canvas, Bitmap drawable, float iex, float iey) {
		// Offsets by half the bitmap size so the icon is centred on the given point.
		canvas.drawBitmap(drawable, iex - drawable.getWidth() / 2, iey
				- drawable.getHeight() / 2, null);
	}

	public ArrayList<Point> getLayers() {
		// Returns the live list; callers that change it must trigger a redraw themselves.
		return points;
	}

	public void reloadPageCount() {
		pl = sp.getInt("bookys", 0);
	}

	/**
	 * Swaps the layer at yy with the one at yy-1; index 0 is left in place.
	 */
	public void moveLayerUp(int yy) {
		if (yy > 0) {
			Point data = points.get(yy);
			points.remove(yy);
			points.add(yy - 1, data);
			bitmap = null;
			invalidate();
		}
	}

	/**
	 * Swaps the layer at yy with the one at yy+1; the last index is left in place.
	 */
	public void moveLayerDown(int yy) {
		if (yy < points.size() - 1) {
			Point data = points.get(yy);
			points.remove(yy);
			points.add(yy + 1, data);
			bitmap = null;
			invalidate();
		}
	}

	public void showLoading() {
		// ============ 用于刷新正在加载并提示用户
		drw = true;
		invalidate();
	}

	// 快速加载器
	public void loadPage(int cym) {

		// A template is used only when both the global "lambst" switch and this page's "lambs"
		// flag are set; otherwise stored page data is loaded.
		Boolean aa = sp.getBoolean("lambst", false);
		if (sp.getBoolean("lambs" + cym, false) && aa) {
			String mb = "";
			String fn = sp.getString("bookmds", "") + "/m" + cym + ".xml";
			File f = new File(fn);
			if (f.isFile()) {
				mb = EditData.OpenFile(fn);
			} else {
				// Picks a template number from 1 to 4 when the page has no template file of its
				// own.
				int ryn = (int) (Math.random() * 4) + 1;
				mb = EditData.OpenFile(sp.getString("bookmds", "") + "/m"
						+ ryn + ".xml");
			}
			loadTemplate(mb, cym);
			// Clears this page's flag, so later visits load the saved data instead of the
			// template.
			sp.edit().putBoolean("lambs" + cym, false).commit();
		} else {
			Load(cym);
		}
	}

	// 加载模板
	public void loadTemplate(String data, int yy) {
		// The first line is tab-separated: field 1 is the background color as an int, field 2 the
		// background image file name under zFile.TRES_PATH; a malformed line throws.
		String[] li = data.split("\n");
		String[] bins = li[0].split("\t");
		bcor = Integer.parseInt(bins[1]);
		bitfile = zFile.TRES_PATH + "/" + bins[2].trim();
		bit = ImageUtil.loadBitmap(bitfile);
		points = EditData.OpenXml(li, wid, hei, sp, yy);
		// An empty layer list is replaced by the title layer, so points is never left empty after
		// loading.
		if (points.size() <= 0) {
			points = EditData.titleLayer(sp, yy, wid);
		}
		pn = yy;
		drw = false;
		mu = false;
		// Saved at once, so the template-based page exists in storage before any edit.
		Save(pn);
		bitmap = null;
		invalidate();
	}

	/**
	 * Restores a page's background color (default -1), background image path and layers from
	 * storage, then clears the selection and the cache.
	 */
	public void Load(int yy) {
		// 载入background,单个存储
		bcor = sp.getInt("bcor" + yy, -1);
		bitfile = sp.getString("bbit" + yy, "");
		bit = ImageUtil.loadBitmap(bitfile);
		// 读取第几页，载入数据，单个存储
		points = EditData.OpenSp(sp, yy);
		if (points.size() <= 0) {
			points = EditData.titleLayer(sp, yy, wid);

		}
		pn = yy;
		mu = false;
		drw = false;
		bitmap = null;
		invalidate();
	}

	public void setEditable(Boolean dt) {
		edit = dt;
	}

	/**
	 * Each value is committed separately under page-suffixed keys, and EditData.SaveSp writes the
	 * layers for page yy.
	 */
	public void Save(int yy) {
		// 保存Background单个存储
		sp.edit().putInt("bcor" + yy, bcor).commit();
		sp.edit().putString("bbit" + yy, bitfile).commit();
		// 读取第几页，保存数据，单个存储
		EditData.SaveSp(sp, points, yy);
	}

	// 添加新
	public void add(int a, int t, int s, String c, String ti) {
		// The new layer gets the next index and is not selected.
		Point data = new Point();
		data.id = points.size();
		data.flag = a;
		data.bit = c;
		data.ids = ti;
		// Placed as a 100x100 square centred in the view. Example: a 480x800 view gives (190,350)
		// to (290,450).
		data.x = wid / 2 - 50;
		data.y = hei / 2 - 50;
		data.x_i = wid / 2 + 50;
		data.y_i = hei / 2 + 50;
		data.angle = 0;
		data.style = s;
		// A positive t also sets size, black color and bib "zt".
		if (t > 0) {
			data.size = t;
			data.cor = Color.BLACK;
			data.bib = "zt";
		}
		points.add(data);
		bitmap = null;
		invalidate();
	}

	public void del() {
		// Removes the layer at the selected index; id is not changed, so a later selection call
		// must set it before use.
		points.remove(id);
		mu = false;
		bitmap = null;
		invalidate();
	}

	// 设置选中编辑用的id
	public int selectLayer(int nid) {
		// Selects the layer at nid as a tap would, computing its centre and guide lines, and
		// returns its flag.
		id = nid;
		xi = ((points.get(id).x_i - points.get(id).x) / 2) + points.get(id).x;
		yi = ((points.get(id).y_i - points.get(id).y) / 2) + points.get(id).y;
		evx = (int) (points.get(id).x);
		evy = (int) (points.get(id).y);
		mu = true;
		bitmap = null;
		invalidate();
		return points.get(id).flag;
	}

	// ================背景色================
	public void setPageColor(int c) {
		bcor = c;
		bitmap = null;
		// Choosing a color drops the background image; the cleared path is stored at once, and the
		// color is stored when onDraw saves.
		bitfile = null;
		bit = null;
		sp.edit().putString("bbit" + pn, bitfile).commit();
		invalidate();
	}

	public int getPageColor() {
		return bcor;
	}

	public void setPageImage(String bs) {
		bitfile = bs;
		bit = ImageUtil.loadBitmap(bitfile);
		invalidate();
	}

	// 横向纵向 切换文字排列
	public void toggleTextDirection() {
		// Style 0 becomes 1 and any other value becomes 0.
		if (points.get(id).style == 0) {
			points.get(id).style = 1;
		} else {
			points.get(id).style = 0;
		}
		bitmap = null;
		invalidate();

	}

	public void setLayerSize(int k) {
		points.get(id).size = k;
		bitmap = null;
		invalidate();
	}

	public void setLayerColor(int c) {
		points.get(id).cor = c;
		bitmap = null;
		invalidate();
	}

	public int getLayerColor() {
		return points.get(id).cor;
	}

	// 设置选中的文本
	public void settxt(int yscor, int size, int dir, String nr, String lx) {
		points.get(id).cor = yscor;
		points.get(id).size = size;
		points.get(id).style = dir;
		points.get(id).bib = nr;
		points.get(id).bit = lx;
		bitmap = null;
		invalidate();
	}

	// 获取选中的item并返回
	public Point getSelectedLayer() {
		return points.get(id);
	}

	// ===============================图片操作部分
	public void imgRot() {
		// Rotates in 90-degree steps and wraps at 360: 0, 90, 180, 270, 0.
		points.get(id).angle = points.get(id).angle + 90;
		if (points.get(id).angle >= 360) {
			points.get(id).angle = 0;
		}
		bitmap = null;
		invalidate();
	}

	// 设置选中对象的图片路径
	public void setImagePath(String lj) {
		points.get(id).bit = lj;
		bitmap = null;
		invalidate();
	}

	// 设置选中对象的两个路径和角度
	public void setMediaPath(String mp, String lj, int di) {
		// Sets both paths and the angle of the selected layer in one step, then forces a rebuild
		// of the render.
		points.get(id).bit = mp;
		points.get(id).bib = lj;
		points.get(id).angle = di;
		bitmap = null;
		invalidate();
	}

	public String getMediaPath() {
		return points.get(id).bit;
	}

}
