/*
 * A screen for setting a magazine name and an extra text, then building a signed installable
 * package from it. Either a fixed test package is built directly, or an output build first
 * registers the app with a server on a worker thread. The handler then decides on the main thread
 * whether to sign. Signing is handed to ZipActivity for a result, and on success the produced file
 * is opened for installation. Fields such as name, outpath, out, add, key and keybm carry state
 * between these steps, so each step relies on earlier ones having set them.
 */
package com.evriren.Makebooks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selterix.Main.EMain;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApkActivity extends Activity{
	/**
	 * Sent with the ZipActivity launch and matched in onActivityResult to recognize the signing
	 * result.
	 */
	protected static final int REQUEST_CODE_SIGN_FILE = 80701;
	private SharedPreferences sp;
	private SharedPreferences spdl;
	private TextView textView;	
	private ImageView mImageView;	
	public ProgressDialog myDialog = null;	
	Button settingsButton;		
	String url;	
	int id=0;
	String key;
	String keybm="";
	private  String name="";
	private  String outname="";
	String gy="这里添加作者信息";
	/**
	 * Destination of the signed package. It is set to BIN_PATH/ok.apk for test builds or by
	 * getServerVerCode for output builds, and openapk reads it again after signing.
	 */
	String outpath="";
	/**
	 * True only for output builds; onActivityResult uses it to decide whether to show the success
	 * toast.
	 */
	Boolean out=false;
	/**
	 * Written by the worker thread in denglu and read by the handler once message 0 arrives.
	 */
	Boolean add=false;
    /**
     * Runs on the main thread because the field is initialized while the activity is constructed;
     * url holds whatever message getServerVerCode left.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) 
        {			
			if (add){
				Toast.makeText(ApkActivity.this, url, Toast.LENGTH_SHORT).show();
				// Only a successful registration continues to OutSigner; a failure just shows the
				// message.
				OutSigner();
			}else{
				Toast.makeText(ApkActivity.this, url, Toast.LENGTH_SHORT).show();
			}
        }
    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去除标题
		setContentView(R.layout.apkmain);
		setTitle("杂志应用输出");
		// The first file holds the name and the bookwc flag; the second is only read here, for
		// webname and id.
		sp = this.getSharedPreferences("com.evriren.makes", MODE_PRIVATE);
		spdl = this.getSharedPreferences("com.evriren.spdl", MODE_PRIVATE);
	name = sp.getString("name", "我的杂志");
	  textView = (TextView)this.findViewById(R.id.item_text);
	  mImageView = (ImageView)this.findViewById(R.id.item_image); 
	  // decodeFile returns null when the icon is missing or unreadable, leaving the image view
	  // empty.
	  mImageView.setImageBitmap(BitmapFactory.decodeFile(zFile.RES_PATH+"/res/drawable-hdpi/icon.png"));
	  textView.setText(name);
	  butclick();
	  
	}	

	private android.view.View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent it;
			switch (v.getId()) {
				case R.id.bapk1:
					 it = new Intent(ApkActivity.this,EMain.class);
					startActivity(it);
					finish();
				break;
				case R.id.butjf2:
					dialogSZ();
				break;
				
				case R.id.butcs:
					// A test build skips the server entirely and writes to a fixed path, with out
					// false so no success toast appears.
					out=false;
					outpath=zFile.BIN_PATH+"/ok.apk";
					ZipSigner();
				break;
				case R.id.buthc:
					// An output build must pass the confirmation and the login check in dialog()
					// before registration and signing.
					out=true;
					dialog();
				break;
			    case R.id.abutfh:
			        dialogok();
				break;
			}
		}

	};
	public void butclick(){
		Button outputButton = (Button) findViewById(R.id.buthc);
		Button testButton = (Button) findViewById(R.id.butcs);
		Button homeButton = (Button) findViewById(R.id.abutfh);
		Button editButton = (Button) findViewById(R.id.bapk1);
		settingsButton = (Button) findViewById(R.id.butjf2);
		settingsButton.setOnClickListener(listener);
		editButton.setOnClickListener(listener);
		outputButton.setOnClickListener(listener);		
		testButton.setOnClickListener(listener);		
		homeButton.setOnClickListener(listener);
	}
	private void OutSigner() {
		// Only the id value -1 from the server reply proceeds to signing; every other value shows
		// dialogsy instead.
		if (id==-1){			
			// Builds a count URL from the keyid returned by the server and saves it to k.txt, then
			// marks bookwc and passes keybm to BSavefile, all before signing starts.
			String msv=Config.UPDATE_SERVER+"count.php?id="+key;
			zFile.Savefile(msv,zFile.ASS_PATH+"/k.txt");
		sp.edit().putBoolean("bookwc",true).commit();
		zFile.BSavefile(keybm);
		ZipSigner();		
		}else{			
			dialogsy();
		}
	}
    public void denglu(){
		myDialog = ProgressDialog.show(ApkActivity.this, "", "正在向服务器添加应用并获取统计ID……", true);  
		new Thread() {     
			public void run() {     
				try {     	
					// add is assigned before the message is sent, so the handler reads the fresh
					// result.
					add = getServerVerCode();     
					handler.sendEmptyMessage(0);     
				} catch (Exception e) {     
					e.printStackTrace();     
				} finally {     
					myDialog.dismiss();        
				}     
			}     
		}.start();  
	} 	
    

	private boolean getServerVerCode() {		
		boolean  z=false;
			String webname = spdl.getString("webname", "");
			// A fresh keybm is generated for every registration attempt and sent to the server as
			// bmname.
			keybm="mybeoks."+zFile.genRandomNum(14);
			outname=name;	
			outpath=zFile.APK_PATH+name+".apk";
			File dir = new File(outpath); 
			// If APK_PATH/name.apk already exists, a suffix from genRandomN(3) is appended. For
			// name "Mag", outname becomes "Mag-" plus the suffix, and outpath becomes APK_PATH +
			// "Mag-" + suffix + ".apk".
			if (dir.isFile()){
			String ks=zFile.genRandomN(3);
				outname=name+"-"+ks;
				outpath=zFile.APK_PATH+name+"-"+ks+".apk";
			}
        try {
			// Each query value is URL-encoded as UTF-8, so names with spaces or Chinese characters
			// survive in the query string.
			String keys="?action=add&username="+URLEncoder.encode(webname, "UTF-8")+"&appname="+URLEncoder.encode(outname, "UTF-8")+"&bmname="+URLEncoder.encode(keybm, "UTF-8");			
            // Wrapping the reply in brackets lets a single JSON object parse as a one-element
            // array, for example {"id":5,"keyid":"k"} becomes [{"id":5,"keyid":"k"}].
            String verjson = "["+NetworkTool.getContent(Config.UPDATE_SERVER +Config.UPDATE_app+keys)+"]";
            JSONArray array = new JSONArray(verjson);
            if (array.length() > 0) {
                JSONObject obj = array.getJSONObject(0);		
                try {
					id=obj.getInt("id");
					key=obj.getString("keyid");
					url="杂志应用添加完成！";        
					z=true;
                }catch (Exception e){
					url="无此用户或密码错误！请重新登陆";
				}
            }else{
				z=false;
			}            
        } catch (Exception e) {
			url="无网络，网络不稳定或服务器错误！";
            z=false;
        }
        return z;
    }
	
	private void ZipSigner() {
	try {
		String input=zFile.BIN_PATH+"/DZS.apk";
		String output=outpath;
		String state = Environment.getExternalStorageState();
		// When external storage is not mounted, nothing is launched and no message is shown.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			Intent intent = new Intent(this, ZipActivity.class);
			// add the parameters
			intent.putExtra("inputname", name);
			intent.putExtra("inputFile", input);
			intent.putExtra("outputFile", output);
			String keyMode = "testkey";
			intent.putExtra("keyMode", keyMode);
			intent.putExtra("showProgressItems", "true");
			intent.putExtra("autoKeyFailRC", 2);
			startActivityForResult(intent, REQUEST_CODE_SIGN_FILE);
		}
	} catch (Throwable e) {
	}
}
	
	protected void dialogSZ() {
        final LayoutInflater inflater = LayoutInflater.from(this);
		final View tv = inflater.inflate(R.layout.dialog_text, null);
		((EditText)tv.findViewById(R.id.name_editnn)).setText(name);		
		((EditText)tv.findViewById(R.id.name_editgy1)).setText(gy);				
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("设置杂志应用");
        builder.setView(tv);
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {               		
                        name=((EditText)tv.findViewById(R.id.name_editnn)).getText().toString();  
						gy=((EditText)tv.findViewById(R.id.name_editgy1)).getText().toString(); 
						// Persisting under "name" lets onCreate show the same name the next time
						// the screen opens.
						sp.edit().putString("name",name).commit();
						textView.setText(name);	
						zFile.Savefile(gy,zFile.ASS_PATH+"/gy.txt");
                }
            });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
        builder.create().show();
    }
	protected void dialog() {//输出杂志
        AlertDialog.Builder builder = new AlertDialog.Builder(ApkActivity.this);
        builder.setMessage("确认输出电子杂志安装包！并加入统计服务器");
        builder.setTitle("操作提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {								
					// An absent id defaults to 1, and 1 is treated as not logged in, so only other
					// stored values start registration.
					int d=spdl.getInt("id", 1);
					if(d!=1){
						denglu();
					}else{
						Toast.makeText(ApkActivity.this, "未登录服务器",Toast.LENGTH_SHORT).show();
					}						
				}
			});
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
        builder.create().show();
    }
	protected void dialogok() {//确认返回
        AlertDialog.Builder builder = new AlertDialog.Builder(ApkActivity.this);
        builder.setMessage("确认返回");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {	               
                    Intent iv = new Intent(ApkActivity.this, MainActivity.class);
                    startActivity(iv);
					finish();					
	            }
            });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
            });
        builder.create().show();
    }
	protected void dialogsy() {//试用到期
        AlertDialog.Builder builder = new AlertDialog.Builder(ApkActivity.this);
        builder.setMessage("软件试用到期！点击确定了解详情！");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
                    // Opens rjdq.php on the configured server in whatever app handles ACTION_VIEW.
                    Uri ur = Uri.parse(Config.UPDATE_SERVER + "rjdq.php");
                    Intent is = new Intent(Intent.ACTION_VIEW, ur);
                    startActivity(is);
	            }
            });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	            }
            });
        builder.create().show();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_CODE_SIGN_FILE:{
				// A cancelled or failed signing leaves the screen unchanged.
				if (resultCode == Activity.RESULT_OK) {
					if(out){Toast.makeText(getApplicationContext(), "电子杂志输出成功!已经复制到仓库", Toast.LENGTH_SHORT).show();}
					try {
						 // The 300 ms pause blocks the main thread before the output file is
						 // checked.
						 Thread.sleep(300);
						openapk();
					} catch (InterruptedException e) {
						// Restores the interrupt flag that sleep cleared.
						Thread.currentThread().interrupt();
					}			
				}
			break;
			}
		}
    }
	private void openapk(){
		File fk = new File(outpath);
		// The install view is opened only when the output file exists; otherwise the user is told
		// no package has been built yet.
		if (fk.isFile()){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(outpath)), "application/vnd.android.package-archive");
			startActivity(intent);
		}else{
			Toast.makeText(ApkActivity.this, "还没有输出安装包!",Toast.LENGTH_LONG).show();
		}
	}
	  
	@Override
	public void onResume() { 
		super.onResume();
		// StatService needs onResume and onPause paired on every page it tracks.
		StatService.onResume(this); 
	}
	@Override   
	public void onPause() {     
		super.onPause();
		StatService.onPause(this);
	}
	@Override  
	protected void onDestroy() {  
	
		super.onDestroy();  

	} 
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) {   
		// Only the first back press, with repeat count 0, opens the return dialog. The method
		// returns false for every key and never calls super.onKeyDown.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {   
            dialogok();              
        }   
        return false;
    }

		
}
