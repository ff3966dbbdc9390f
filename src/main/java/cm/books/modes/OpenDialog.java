/*
 * Lists the magazine projects under zFile.WORK_PATH so the user can reopen one. The load follows
 * the same path as template selection: a progress bar, a worker thread that builds row maps and
 * pathList from each project's main.txt, and a Handler that attaches the adapter on the main
 * thread. Tapping a row clears the "com.evriren.makes" preferences, stores the project path, name,
 * page count and field 4, and returns the path under RESULT_PATH. The click handler indexes
 * pathList by row position, so both lists must be filled together.
 */
package cm.books.modes;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evriren.Makebooks.R;
import com.evriren.Makebooks.zFile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.util.EncodingUtils;

public class OpenDialog extends Activity {
	public static final String RESULT_PATH = "RESULT_PATH";
	private ListView mListView;
	private BaseAdapter Adapter;
	private SharedPreferences sp;
	/**
	 * Holds one project directory path per listed row, in row order, with no leading blank entry.
	 */
	private List<String> pathList = null;
	ProgressBar pb;
	int id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listnew);
		setTitle("打开杂志项目：");
		pathList = new ArrayList<String>();
		
	
		// Same preferences file that ModDialog writes the chosen template to.
		sp = getSharedPreferences("com.evriren.makes", Context.MODE_PRIVATE);
 
		findViews();
		upimage();
	}

	private void findViews() {
		pb = (ProgressBar) findViewById(R.id.progressBar_new);
		pb.setVisibility(View.VISIBLE);
		mListView = (ListView) findViewById(R.id.listViewnew);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Clearing first removes every stored key, including ModDialog's template choice,
				// before the chosen project's values are written.
				sp.edit().clear().commit();
				
			
					
					// main.txt holds tab-separated project fields
					String[] s = OpenFile(pathList.get(position) + "/main.txt")
						.split("\t");
					// Fields 1 and 2 are the name and page count also shown in the row. getMData
					// lists only projects with at least five fields and an all-digit field 2, so
					// s[4] and the number parse below line up with what was listed.
					sp.edit().putString("opbookmds", pathList.get(position))
							.commit();
					sp.edit().putString("bookmds", s[4]).commit();
					sp.edit().putString("name", s[1]).commit();
					// Every opened project gets bookmb set to 1.
					sp.edit().putInt("bookmb", 1).commit();
					int pageCount = Integer.parseInt(s[2]);
					sp.edit().putInt("bookys", pageCount).commit();
				
				getIntent().putExtra(RESULT_PATH, pathList.get(position));
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
	}

	/**
	 * The scan runs on a worker thread, and the views are updated only through handler. An
	 * exception is printed, and the progress bar then stays visible.
	 */
	public void upimage() {
		new Thread() {
			@Override
			public void run() {
				try {

					Adapter = new ListViewAdapter(getMData(), OpenDialog.this);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		}.start();
	}

	/**
	 * Example: a directory whose main.txt has five tab-separated fields with "12" as field 2
	 * produces the row text "信息：<12页>时间:" followed by field 3. A directory without main.txt splits
	 * into one field and is skipped. If WORK_PATH cannot be listed, the result is empty and the
	 * list shows no rows.
	 */
	private ArrayList<HashMap<String, String>> getMData() {

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
		File[] files = (new File(zFile.WORK_PATH)).listFiles();
		HashMap<String, String> map = new HashMap<String, String>();

		for (int i = 0; files != null && i < files.length; i++) {//没有项目目录时列表为空
			File f = files[i];
			// Directories whose path contains "/.", such as hidden folders, are left out.
			if (f.isDirectory()&&f.getPath().indexOf("/.") == -1) {
				HashMap<String, String> map1 = new HashMap<String, String>();
				// Project thumbnails are m.jpg, whereas templates use m0.jpg.
				map1.put("itemImage", f.getPath() + "/m.jpg");
				String[] s = OpenFile(f.getPath() + "/main.txt").split("\t");
				if (s.length < 5 || !s[2].matches("\\d+")) {
					continue;//main.txt缺失或格式不对的项目不列出
				}
				map1.put("ntemText", "项目名称：" + s[1]);
				map1.put("mtemText", "信息：<" + s[2] + "页>" + "时间:" + s[3]);
				// The path is appended only for listed rows, keeping pathList index-aligned with
				// data.
				pathList.add(f.getPath());
				data.add(map1);
			}
		}
		return data;
	}

	/**
	 * Created during activity construction on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pb.setVisibility(View.INVISIBLE);
			mListView.setAdapter(Adapter);
			Adapter.notifyDataSetChanged();

		}
	};

	/**
	 * Binds row maps to op_item views, reusing a ViewHolder kept in the row view's tag.
	 */
	class ListViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<HashMap<String, String>> items;
		private Context context;

		private ListViewAdapter(ArrayList<HashMap<String, String>> data,
				Context context) {
			items = data;
			this.context = context;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.op_item, null);
				convertView.setTag(holder);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.opimageView);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.optitleView);
				holder.contentView = (TextView) convertView
						.findViewById(R.id.opcontentView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> item = items.get(position);
			holder.titleView.setText(item.get("ntemText"));
			holder.contentView.setText(item.get("mtemText"));

			// These are reset on each bind because a recycled view may still show another
			// project's image.
			holder.imageView.setBackgroundResource(R.drawable.b);
			holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String path = item.get("itemImage");
			// Every row from getMData has a non-empty path, so Picasso loads m.jpg and shows wr
			// when it is missing or unreadable.
			if (path != "" && path != null) {
				Picasso.with(context).load(new File(path))
						.placeholder(R.drawable.loader).error(R.drawable.wr)
						.fit().centerCrop().into(holder.imageView);
			} else {
				holder.imageView.setImageBitmap(iniBitmap());
			}

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			TextView titleView;
			TextView contentView;
		}

	}

	/**
	 * Reads the whole file as UTF-8 using one read sized by available(). It returns "" on any
	 * IOException, which makes getMData skip that project.
	 */
	public static String OpenFile(String fileName) {
		String keyini = "";
		try {
			InputStream its = new FileInputStream(fileName);
			try {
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
	 * Stretches to exactly w by h, with the x and y factors computed separately; for example,
	 * 300x150 to 150x150 uses 0.5 and 1.0.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidht = ((float) w / width);
		float scaleHeight = ((float) h / height);
		matrix.postScale(scaleWidht, scaleHeight);
		Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, true);
		return newbmp;
	}

	/**
	 * A 120x200 white bitmap with blue size-20 text centred at x 60, baseline y 100.
	 */
	public static Bitmap iniBitmap() {
		int wid = 120;
		int hei = 200;
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setColor(Color.BLUE);
		p.setTextSize(20);
		Bitmap bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		canvas.drawText("上次缓存", 60, 100, p);
		return bitmap;
	}

	/**
	 * Drops everything from the last dot, so "p.v.txt" gives "p.v". Null, empty and dotless input
	 * comes back unchanged.
	 */
	public static String getFileNameNoEx(String filename) {
		if ((filename != null) && (filename.length() > 0)) {
			int dot = filename.lastIndexOf('.');
			if ((dot > -1) && (dot < (filename.length()))) {
				return filename.substring(0, dot);
			}
		}
		return filename;
	}

}
