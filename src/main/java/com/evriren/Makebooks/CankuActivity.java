/*
 * Lists the packages found under APK_PATH and lets the user install, share or delete each one. A
 * worker thread in upimage replaces the apks list using FindUtils. It then posts to the handler,
 * which attaches the adapter and shows the count on the main thread. The adapter and every dialog
 * read the shared apks field by position, so they always act on the list currently held.
 */
package com.evriren.Makebooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CankuActivity extends Activity {
  

	private LayoutInflater mInflater;
	private ApklistAdapter adapter;

	private ListView apklist;
	private List<ApkInfo> apks;
	private TextView textView;
	private ProgressDialog myDialog;

	/**
	 * Runs on the main thread after upimage's worker has replaced apks, and shows the count as
	 * "数量(n)".
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			apklist.setAdapter(adapter);
			textView.setText("数量("+apks.size()+")");
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题 
        setContentView(R.layout.activity_main);
		apklist = (ListView) findViewById(R.id.apklist);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adapter = new ApklistAdapter();
		// 初始化数据
		apks = new ArrayList<ApkInfo>();
		// 加载初始数据
		upimage();
		// textView is found after upimage starts; this still works because the handler runs only
		// on the main thread, after onCreate returns.
		textView = (TextView) findViewById(R.id.apk_pnum);

		apklist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View v, final int position,
					long id) {
			itemDialog(position);

			}

		});
		findViewById(R.id.simple_btn).setOnClickListener(new View.OnClickListener() {
				/** 当onclick事件触发*/
				@Override
				public void onClick(View v) {
					finish();
					
				}
			});		
	}

	private void itemDialog(final int position){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(apks.get(position).getAppname());
		// The order of this array matches the which values below: 0 installs, 1 shares, 2 deletes.
		String[] items={"安装杂志","分享电子书","删除"};
	
		dialog.setItems(items, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialogInterface, int which){
				switch(which){					
					case 0:
						Intent inten = new Intent(Intent.ACTION_VIEW);
						// Builds a file URI, with the MIME type looked up from the "apk"
						// extension.
						final Uri uri = Uri.fromFile(new File(apks.get(position).getPath()));
						MimeTypeMap mime = MimeTypeMap.getSingleton();
						final String typ = mime.getMimeTypeFromExtension("apk"); 
						inten.setDataAndType(uri, typ);
						startActivity(inten);				
						break;
				
					case 1:						
						// Shares the file as an EXTRA_STREAM attachment with the same MIME type
						// used for installing.
						Intent intent = new Intent(Intent.ACTION_SEND); 
						final Uri data = Uri.fromFile(new File(apks.get(position).getPath()));	
						MimeTypeMap	mPap = MimeTypeMap.getSingleton();
						final String type = mPap.getMimeTypeFromExtension("apk"); 
						Log.d("tag",data.toString()+"\n"+type);	
						intent.putExtra(Intent.EXTRA_STREAM, data);		
						intent.setType(type);
						startActivity(intent);
						break;
					case 2:
						delDialog(position);
						break;						
				}				
			}		
		});
		dialog.setNegativeButton("取消",null);
		dialog.create().show();
	}

	public void upimage() {
		myDialog = ProgressDialog.show(CankuActivity.this, "", "更新列表…", true);
		new Thread() {
			public void run() {
				try {

					FindUtils fu = new FindUtils();
					// If findapks throws, apks keeps its previous list and no message is sent, so
					// the view is not refreshed.
					apks = fu.findapks(CankuActivity.this,zFile.APK_PATH);
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The progress dialog is closed whether or not the search succeeded.
					myDialog.dismiss();
				}
			}
		}.start();
	}


	private void delDialog(final int position) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);//创建对话框
        dialog.setTitle("删除提示:");
        dialog.setMessage("确认删除此安装包");
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					File file=new File(apks.get(position).getPath());
					// The entry is removed only when the file delete succeeds; a failed delete
					// leaves the list and count unchanged without a message.
					if(file.delete()){
						apks.remove(position);
						adapter.notifyDataSetChanged();
						textView.setText("数量("+apks.size()+")");
					}				
				}			
			});
        dialog.setNegativeButton("取消", null);
        dialog.create().show();
    }

	/**
	 * Every call reads the apks field directly. getItem returns null and getItemId returns the
	 * position.
	 */
	class ApklistAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return apks.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup vg) {
			ViewHolder holder = null;
			// Inflates a row only when none is recycled, and keeps its child views in a tag so
			// recycled rows skip findViewById.
			if (v == null) {
				v = mInflater.inflate(R.layout.apklist_item, vg, false);
				holder = new ViewHolder();
				holder.apknametv = (TextView) v.findViewById(R.id.apkname);
				holder.apksizetv = (TextView) v.findViewById(R.id.apksize);
				holder.apkiconiv = (ImageView) v.findViewById(R.id.apkicon);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// The view with the size-like id is given the file path.
			holder.apksizetv.setText(apks.get(position).getPath());
			holder.apknametv.setText(apks.get(position).getAppname());
			holder.apkiconiv.setImageDrawable(apks.get(position).getIcon());
			return v;
		}
	}

	static class ViewHolder {
		TextView apknametv;
		TextView apksizetv;
		ImageView apkiconiv;
	}
	@Override  
	public void onResume() { 
		super.onResume();
		// The StatService calls are paired across onResume and onPause, as in ApkActivity.
		StatService.onResume(this); 
    }
	@Override   
	public void onPause() {     
		super.onPause();
		StatService.onPause(this);
    }


	
}
