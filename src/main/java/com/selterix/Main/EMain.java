/*
 * Edits a magazine one page at a time. A DrawView sized to the container after layout is built,
 * and the menu items, the two page buttons and DrawView's edit-button callback open chains of list
 * dialogs that call back into that view. The page count is kept in the "com.evriren.makes"
 * preferences under bookys, pages run from 0 to bookys, and pn is the page currently loaded.
 * Switching pages saves the current page before the next one is loaded. save() writes main.txt and
 * one x<i>.xml per page to the project folder and to the assets folder, then renders page 0 into
 * m.jpg. dv, wid and hei are set only inside the posted layout callback.
 */
package com.selterix.Main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evriren.Makebooks.ApkActivity;
import com.evriren.Makebooks.MainActivity;
import com.evriren.Makebooks.R;
import com.evriren.Makebooks.zFile;
import com.example.videoview.VideoDig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 杂志编辑器：在DrawView上编辑每一页的图层
 */
public class EMain extends Activity implements DrawView.OnTurnplateListener {
	/**
	 * Menu item ids, which onOptionsItemSelected switches on, so each one must stay distinct.
	 */
	public static final int MENU_ADD = 1;
	public static final int MENU_LAYERS = 2;
	public static final int MENU_BACKGROUND = 3;
	public static final int MENU_PREVIEW = 4;
	public static final int MENU_PAGES = 5;
	public static final int MENU_SAVE = 6;
	public static final int MENU_OUTPUT = 7;
	public static final int MENU_HOME = 8;

	/**
	 * Parallel to COLORS: COLOR_NAMES[i] is the label for COLORS[i], and chooseColor maps a picked
	 * row straight into COLORS, so both arrays must keep the same length and order.
	 */
	private static final String[] COLOR_NAMES = {"黑色", "白色", "红色", "绿色", "蓝色", "黄色", "灰色"};
	private static final int[] COLORS = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.GRAY};
	private static final String[] SHAPES = {"直线", "圆形", "矩形"};
	/**
	 * Sizes offered by chooseSize for both text and line width, kept as strings for the dialog and
	 * parsed back to int when one is picked.
	 */
	private static final String[] SIZES = {"3", "12", "16", "20", "25", "30", "40"};

	private DrawView dv;
	private SharedPreferences sp;
	private TextView pageText;
	private int pn = 0;// 当前页
	/**
	 * Container size in pixels, read once layout is done; the DrawView and the page-0 thumbnail in
	 * save both use it.
	 */
	private int wid;
	private int hei;
	/**
	 * Flipped by the preview menu item; true lets layers be edited.
	 */
	private boolean edit = true;

	// 对话框的选择回调
	interface Pick {
		/**
		 * which is the row index from choose, except that chooseColor passes the colour value
		 * itself through this same interface.
		 */
		void pick(int which);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editmain);
		sp = getSharedPreferences("com.evriren.makes", MODE_PRIVATE);
		setTitle(sp.getString("name", "我的杂志"));
		pageText = (TextView) findViewById(R.id.textpt1);
		final FrameLayout container = (FrameLayout) findViewById(R.id.container);
		container.post(new Runnable() {// 布局完成后，DrawView取容器的大小
			public void run() {
				wid = container.getWidth();
				hei = container.getHeight();
				dv = new DrawView(EMain.this, wid, hei);
				dv.setOnTurnplateListener(EMain.this);
				container.addView(dv);
				dv.loadPage(0);
				showPageNumber();
			}
		});
		findViewById(R.id.Opensang).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// page() ignores targets out of range, so "previous" on page 0 or "next" on the
				// last page does nothing.
				page(pn - 1);
			}
		});
		findViewById(R.id.OpenNext).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				page(pn + 1);
			}
		});
	}

	// 翻页，在0到页数之间
	private void page(int n) {
		// With bookys = 3 the valid pages are 0 to 3, four in total; page(4) returns before
		// anything is saved.
		if (n < 0 || n > sp.getInt("bookys", 0)) {
			return;
		}
		// The page is saved under its old number before pn changes; if the order were reversed,
		// the edits would be written into the target page's slot.
		dv.Save(pn);
		dv.showLoading();
		pn = n;
		dv.loadPage(pn);
		showPageNumber();
	}

	private void showPageNumber() {
		// Shows the current and the last index, for example "2/3" on the third of pages 0 to 3.
		pageText.setText(pn + "/" + sp.getInt("bookys", 0));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, "添加图层");
		menu.add(0, MENU_LAYERS, 0, "图层列表");
		menu.add(0, MENU_BACKGROUND, 0, "背景");
		menu.add(0, MENU_PREVIEW, 0, "预览/编辑");
		menu.add(0, MENU_PAGES, 0, "页数");
		menu.add(0, MENU_SAVE, 0, "保存");
		menu.add(0, MENU_OUTPUT, 0, "输出");
		menu.add(0, MENU_HOME, 0, "返回主菜单");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ADD:
			addLayer();
			break;
		case MENU_LAYERS:
			layers();
			break;
		case MENU_BACKGROUND:
			// -1 means no row is preselected, so choose shows a plain list.
			choose("背景", new String[] {"背景颜色", "背景图片"}, -1, new Pick() {
				public void pick(int which) {
					if (which == 0) {
						chooseColor(dv.getPageColor(), new Pick() {
							public void pick(int c) {
								dv.setPageColor(c);
							}
						});
					} else {
						chooseFile(zFile.TRES_PATH, new FilePick() {
							public void pick(String path) {
								dv.setPageImage(path);
							}
						});
					}
				}
			});
			break;
		case MENU_PREVIEW:
			edit = !edit;
			dv.setEditable(edit);
			dv.invalidate();
			break;
		case MENU_PAGES:
			pages();
			break;
		case MENU_SAVE:
			save();
			Toast.makeText(this, "保存完成！", Toast.LENGTH_SHORT).show();
			break;
		case MENU_OUTPUT:
			save();
			startActivity(new Intent(this, ApkActivity.class));
			// finish() removes the editor once ApkActivity has started, so back does not return to
			// it.
			finish();
			break;
		case MENU_HOME:
			startActivity(new Intent(this, MainActivity.class));
			finish();
			break;
		}
		return true;
	}

	// 添加图层
	private void addLayer() {
		// Row index to layer flag: 0 title (82, size 25), 1 text (83, size 18), 2 picture, 3 to 5
		// shapes, 6 media.
		choose("添加图层", new String[] {"标题", "文字", "图片", "直线", "圆形", "矩形", "媒体"}, -1, new Pick() {
			public void pick(int which) {
				switch (which) {
				case 0:
					dv.add(82, 25, 0, "新标题", "主标题");
					break;
				case 1:
					dv.add(83, 18, 0, "新文字", "文字");
					break;
				case 2:
				case 6:
					// Picture and media share one file picker; flag 84 marks a picture and 86
					// marks media, the same values onPointTouch switches on.
					final int flag = which == 2 ? 84 : 86;
					chooseFile(zFile.ALBUM_PATH, new FilePick() {
						public void pick(String path) {
							dv.add(flag, 0, 0, path, flag == 84 ? "图片" : "媒体");
						}
					});
					break;
				default:
					// Rows 3 to 5 map to flags 70, 80 and 81 and to the labels SHAPES[which - 3];
					// for example, row 4 gives flag 80, labelled SHAPES[1], with width 3.
					dv.add(which == 3 ? 70 : which == 4 ? 80 : 81, 3, 0, null, SHAPES[which - 3]);
					break;
				}
			}
		});
	}

	// 图层列表：选中后上移、下移、删除
	private void layers() {
		// Each row shows its list index and the layer's ids field; selectLayer and the move calls
		// take that index.
		ArrayList<Point> points = dv.getLayers();
		String[] names = new String[points.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = "图层" + i + "：" + points.get(i).ids;
		}
		choose("图层列表", names, -1, new Pick() {
			public void pick(final int id) {
				// The layer is selected before the action dialog opens, so del(), which takes no
				// index, acts on it.
				dv.selectLayer(id);
				choose("图层" + id, new String[] {"上移", "下移", "删除"}, -1, new Pick() {
					public void pick(int which) {
						if (which == 0) {
							dv.moveLayerUp(id);
						} else if (which == 1) {
							dv.moveLayerDown(id);
						} else {
							dv.del();
						}
					}
				});
			}
		});
	}

	// 修改页数，新页面的标题和模板设置同新建杂志
	private void pages() {
		final View tv = LayoutInflater.from(this).inflate(R.layout.dialog_ym, null);
		final EditText et = (EditText) tv.findViewById(R.id.name_editym);
		et.setText(String.valueOf(sp.getInt("bookys", 0)));
		new AlertDialog.Builder(this).setTitle("页数").setView(tv)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int old = sp.getInt("bookys", 0);
						int n;
						try {
							// Empty or non-numeric input shows a toast and leaves bookys
							// unchanged.
							n = Integer.parseInt(et.getText().toString());
						} catch (NumberFormatException e) {
							Toast.makeText(EMain.this, "请输入页数！", Toast.LENGTH_SHORT).show();
							return;
						}
						// Only pages beyond the old count get default keys: old 3 and n 5 write
						// lambs4, name4, lambs5 and name5. When n is not above old the loop runs
						// zero times and no keys are removed.
						for (int i = old + 1; i < n + 1; i++) {
							sp.edit().putBoolean("lambs" + i, true).commit();
							sp.edit().putString("name" + i, "这是标题" + i).commit();
						}
						sp.edit().putInt("bookys", n).commit();
						dv.reloadPageCount();
						// If the current page lies past the new last page, the editor moves to
						// that last page.
						if (pn > n) {
							page(n);
						}
						showPageNumber();
					}
				}).setNegativeButton("取消", null).create().show();
	}

	// 点击图层的编辑按钮
	public void onPointTouch(int flag, int style, int id) {
		// The flag comes from DrawView: 82 and 83 are text layers, 84 a picture, 86 media, and any
		// other value is treated as a shape.
		switch (flag) {
		case 82:
		case 83:
			textDialog();
			break;
		case 84:
			choose("图片", new String[] {"更换图片", "旋转", "删除"}, -1, new Pick() {
				public void pick(int which) {
					if (which == 0) {
						chooseFile(zFile.ALBUM_PATH, new FilePick() {
							public void pick(String path) {
								dv.setImagePath(path);
							}
						});
					} else if (which == 1) {
						dv.imgRot();
					} else {
						dv.del();
					}
				}
			});
			break;
		case 86:
			choose("媒体", new String[] {"选择媒体", "播放", "删除"}, -1, new Pick() {
				public void pick(int which) {
					if (which == 0) {
						chooseFile(zFile.ALBUM_PATH, new FilePick() {
							public void pick(String path) {
								dv.setMediaPath(path, new File(path).getName(), 0);
							}
						});
					} else if (which == 1) {
						// The media path is handed over through the strVideoPath preference rather
						// than in the intent.
						sp.edit().putString("strVideoPath", dv.getMediaPath()).commit();
						startActivity(new Intent(EMain.this, VideoDig.class));
					} else {
						dv.del();
					}
				}
			});
			break;
		default:// 直线、圆形、矩形
			choose("图形", new String[] {"颜色", "线宽", "删除"}, -1, new Pick() {
				public void pick(int which) {
					if (which == 0) {
						chooseLayerColor();
					} else if (which == 1) {
						chooseSize();
					} else {
						dv.del();
					}
				}
			});
			break;
		}
	}

	// 文字编辑对话框
	private void textDialog() {
		final View tv = LayoutInflater.from(this).inflate(R.layout.txtedit_pop, null);
		final EditText et = (EditText) tv.findViewById(R.id.EditText01);
		// Stored text uses CRLF line breaks; the editor shows LF, and the confirm button converts
		// them back.
		et.setText(dv.getSelectedLayer().bit.replace("\r\n", "\n"));
		tv.findViewById(R.id.buttxtys).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseLayerColor();
			}
		});
		tv.findViewById(R.id.buttxtzt).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseSize();
			}
		});
		tv.findViewById(R.id.buttxtzh).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dv.toggleTextDirection();
			}
		});
		new AlertDialog.Builder(this).setTitle("编辑文字").setView(tv)
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Point p = dv.getSelectedLayer();
						// The selected layer keeps its colour, size, style and bib; only its text
						// is replaced.
						dv.settxt(p.cor, p.size, p.style, p.bib, et.getText().toString().replace("\n", "\r\n"));
					}
				}).setNegativeButton("删除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dv.del();
					}
				}).setNeutralButton("取消", null).create().show();
	}

	// 选中图层的颜色
	private void chooseLayerColor() {
		chooseColor(dv.getLayerColor(), new Pick() {
			public void pick(int c) {
				dv.setLayerColor(c);
			}
		});
	}

	private void chooseSize() {
		choose("大小", SIZES, -1, new Pick() {
			public void pick(int which) {
				dv.setLayerSize(Integer.parseInt(SIZES[which]));
			}
		});
	}

	private void chooseColor(int current, final Pick p) {
		int checked = -1;
		// checked becomes the palette index of the current colour, or stays -1 if that colour is
		// not in COLORS, which gives a plain list with nothing marked.
		for (int i = 0; i < COLORS.length; i++) {
			if (COLORS[i] == current) {
				checked = i;
			}
		}
		choose("颜色", COLOR_NAMES, checked, new Pick() {
			public void pick(int which) {
				p.pick(COLORS[which]);
			}
		});
	}

	interface FilePick {
		void pick(String path);
	}

	// 选择目录中的文件
	private void chooseFile(String dir, final FilePick p) {
		final ArrayList<File> files = new ArrayList<File>();
		// Only regular files directly inside dir are offered. If the folder is missing or cannot
		// be read, listFiles returns null and the dialog lists nothing.
		File[] all = new File(dir).listFiles();
		if (all != null) {
			for (File f : all) {
				if (f.isFile()) {
					files.add(f);
				}
			}
		}
		String[] names = new String[files.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = files.get(i).getName();
		}
		choose("选择文件", names, -1, new Pick() {
			public void pick(int which) {
				// files is captured by the callback, so the picked index leads back to the same
				// File whose name was shown.
				p.pick(files.get(which).getPath());
			}
		});
	}

	private void choose(String title, String[] items, int checked, final Pick p) {
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A single-choice list does not close itself when tapped, so the dismiss here
				// closes both kinds of list before the callback opens the next dialog.
				dialog.dismiss();
				p.pick(which);
			}
		};
		AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle(title);
		if (checked >= 0) {
			b.setSingleChoiceItems(items, checked, l);
		} else {
			b.setItems(items, l);
		}
		b.create().show();
	}

	// 保存工程到WORK_PATH，并把页面放进SDK的assets，随杂志应用打包
	public void save() {
		// The page being edited is saved first, so its latest edits are in the preferences that
		// the files below are built from.
		dv.Save(pn);
		int ys = sp.getInt("bookys", 0);
		for (int i = 0; i < ys + 1; i++) {// 还没打开过的模板页
			// Runs only when lambst is set; then each page whose lambs<i> flag is still true is
			// loaded once.
			if (sp.getBoolean("lambst", false) && sp.getBoolean("lambs" + i, false)) {
				dv.loadPage(i);
			}
		}
		// Reloads pn after the loop so the view ends on the page being edited.
		dv.loadPage(pn);
		String name = sp.getString("name", "我的杂志");
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
		// main.txt starts with one tab-separated line ("M", name, bookys, time, bookmds, followed
		// by a trailing tab), then has one line per page from 1 to ys holding name<i>. For
		// example, ys = 2 gives three lines. CR is removed and LF becomes a space so that a title
		// cannot split a line.
		String main = "M\t" + name + "\t" + ys + "\t" + time + "\t" + sp.getString("bookmds", "") + "\t";
		for (int i = 1; i < ys + 1; i++) {
			main = main + "\n" + sp.getString("name" + i, "").replace("\n", " ").replace("\r", "");
		}
		// The same content is written twice: into the project folder named after the magazine and
		// into the assets folder.
		for (String dir : new String[] {zFile.WORK_PATH + "/" + name, zFile.ASS_PATH}) {
			new File(dir).mkdirs();
			EditData.Savefile(main + "\n", dir + "/main.txt");
			for (int i = 0; i < ys + 1; i++) {
				EditData.Savefile(EditData.YMSave(sp, i), dir + "/x" + i + ".xml");
			}
		}
		// 第一页的缩略图
		Bitmap bm = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		// Page 0 is drawn in layers: the bcor0 background colour (white by default), then the
		// bbit0 image stretched to wid by hei if it loads, then the page's layers.
		canvas.drawColor(sp.getInt("bcor0", Color.WHITE));
		Bitmap bg = ImageUtil.loadBitmap(sp.getString("bbit0", ""));
		if (bg != null) {
			canvas.drawBitmap(bg, null, new Rect(0, 0, wid, hei), null);
		}
		canvas.drawBitmap(ImageUtil.drawLayers(this, wid, hei, EditData.OpenSp(sp, 0)), 0, 0, null);
		try {
			// JPEG at quality 80. An IOException is only printed, and every file written before it
			// is kept.
			FileOutputStream out = new FileOutputStream(zFile.WORK_PATH + "/" + name + "/m.jpg");
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 means holding the key opens one dialog; returning true consumes the
		// back press.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("保存并返回主菜单?")
					.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							save();
							startActivity(new Intent(EMain.this, MainActivity.class));
							finish();
						}
					}).setNegativeButton("取消", null).create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
