/*
 * Shows a splash screen whose image fades in, then prepares storage on a worker thread and opens
 * MainActivity. When the fade ends, the worker reads the "welcome" flag. On a first run it creates
 * the working directories, copies the bundled data.zip asset into zFile.DOWN_PATH and unpacks it
 * into zFile.ALBUM_PATH. The flag is cleared only once data.zip exists. The worker then messages
 * the handler, which starts MainActivity on the main thread.
 */
package com.evriren.Makebooks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cm.books.modes.MoDes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.zeroturnaround.zip.ZipUtil;

public class welcome extends Activity implements AnimationListener{

	private ImageView imageView = null; 
	private TextView textView;
    private Animation alphaAnimation = null; 
    /**
     * Read once when the class loads, so a card mounted or removed later in the same process is
     * not seen.
     */
    private static boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

    private SharedPreferences sp;
	
	
	
	/**
	 * Created on the main thread, so handleMessage runs there; it ignores the message contents.
	 */
	private Handler handler = new Handler(){
		//初始化线程结束后，跳转到主界面
		@Override
		public void handleMessage(Message msg) {

			Intent intent = new Intent(welcome.this,
					MainActivity.class);
			startActivity(intent);
			welcome.this.finish();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome);		
		sp = getSharedPreferences("welcomeInifo",Context.MODE_PRIVATE);		
		DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm);  
        int width = dm.widthPixels;         // 屏幕宽度（像素）  
        int height = dm.heightPixels;       // 屏幕高度（像素）  
        imageView = (ImageView) findViewById(R.id.welcome_image_view);
        textView = (TextView) findViewById(R.id.welcometextViews1);
        ViewGroup.LayoutParams para = imageView.getLayoutParams();   
	      // Integer division runs first: a 1080 by 1920 screen gives 480 high and 1080/4*3 = 810
	      // wide.
	      para.height = height/4;   
	      para.width = width/4*3;   
	    imageView.setLayoutParams(para);
        String app=getString(R.string.app_name);
       
        alphaAnimation = AnimationUtils.loadAnimation(this, R.anim.welcome_alpha);
        alphaAnimation.setFillEnabled(true);//启动Fill保存      
        alphaAnimation.setFillAfter(true);//设置动画的最后一帧是保持在View上面
        imageView.setAnimation(alphaAnimation);//开始动画
        // Setup and the move to MainActivity start only from onAnimationEnd, so this listener is
        // what leaves the screen.
        alphaAnimation.setAnimationListener(this);//对Animation事件进行监听
        textView.setText(app);
        
	}

	public void onAnimationEnd(Animation animation) {
		textView.setText("数据初始化.请稍等---");
	    new Thread() {
			public void run() {
			    // Defaults to true, so a fresh install or cleared preferences take the first-run
			    // path.
			    boolean firstRun = sp.getBoolean("welcome", true);
       if (firstRun) {
                    initFile();
                    // The thread ends here without sending the message, so MainActivity is not
                    // opened.
                    if (!sdCardExist) {
                        return;//没有存储卡，不初始化也不进入主界面
                    }
          				File dataZip = new File(zFile.DOWN_PATH + "/data.zip");
          				// An existing data.zip counts as an earlier finished copy and is not
          				// copied or unpacked again.
          				if (!dataZip.isFile()) {
          					try {
          						copyBigDataToSD(zFile.DOWN_PATH + "/data.zip", "data.zip");
          						Thread.sleep(1000);
          						ZipUtil.unpack(dataZip, new File(zFile.ALBUM_PATH));
          						Thread.sleep(3000);
          					} catch (IOException | org.zeroturnaround.zip.ZipException e) {
          						e.printStackTrace();
          						dataZip.delete();//复制或解压失败，下次启动重新初始化
          					} catch (InterruptedException e) {
          					}
          				}		
          				// A zip deleted after a failure leaves the flag true, so the next launch
          				// retries.
          				if (dataZip.isFile()) {
                        sp.edit().putBoolean("welcome", false).commit();//第一次进入后，更新welcome的值
          				}
                          	      		 		
			   }
                   // Sent on every path that does not return above, including later launches.
                   handler.sendEmptyMessage(0);
            }
        }.start();
    }

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * Runs on the worker thread, so the toast is posted to the main thread.
	 */
	public void initFile() {

		if (!sdCardExist) {
			runOnUiThread(new Runnable() {//initFile在初始化线程中调用，Toast须在主线程
				public void run() {
					Toast.makeText(welcome.this, "存储空间不可用！请插入外部SD存储卡！", Toast.LENGTH_SHORT).show();
				}
			});
			finish();
		} else {
		newdir(zFile.APK_PATH);
		newdir(zFile.ALBUM_PATH);
		newdir(zFile.BIN_PATH);
		newdir(zFile.WORK_PATH);
		newdir(zFile.DOWN_PATH);
        MoDes.newdir();
		}
	}
	
	/**
	 * mkdir creates only the last path element, so a missing parent leaves the directory
	 * uncreated.
	 */
	public static void newdir(String file) {
		File dirFile = new File(file);
		if (!dirFile.exists()) {
			dirFile.mkdir();
		}
	}
	
	
	/**
	 * Copies in 1024-byte chunks until read returns 0 or -1; a 2500-byte asset is written as 1024,
	 * 1024 and 452 bytes. The target is opened first, so it exists even if opening the asset
	 * fails.
	 */
	private void copyBigDataToSD(String strOutFileName, String fileName) throws IOException { 
    	//strOutFileName 為目標文件    fileName為來源目錄中的文件名字
       OutputStream myOutput = new FileOutputStream(strOutFileName); 
       InputStream myInput = null; 
       try { 
       myInput = getAssets().open(fileName); 
       byte[] buffer = new byte[1024]; 
       int length = myInput.read(buffer); 
       while(length > 0){ 
           myOutput.write(buffer, 0, length); 
           length = myInput.read(buffer); 
       } 
        myOutput.flush(); 
       } finally { 
        if (myInput != null) myInput.close(); 
        myOutput.close(); 
       } 
    } 
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 	// super.onKeyDown is never called and false is returned for every key, back included.
	 	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	return false;
      	}
	 	return false;
	}
	
 }
