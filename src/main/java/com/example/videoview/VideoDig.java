/*
 * Plays a media file whose path was saved in shared preferences, on a screen with a play/pause
 * toggle and a close button. onCreate reads the path, wires both buttons to one shared click
 * listener, and closes the activity when the path is missing or empty. Otherwise, and only while
 * external storage is mounted, it loads the URI, attaches a MediaController, starts playback and
 * shows the path. The play button's label tracks the playback state: it changes to the pause text
 * on start, and back to the play text on pause or on completion.
 */
package com.example.videoview;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evriren.Makebooks.R;

public class VideoDig extends Activity implements MediaController.MediaPlayerControl{
	Button closeButton;
    Button playButton;
    TextView txtView;
    VideoView videoView;
    MediaController mediaController;
    private SharedPreferences sp;
    private String strVideoPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_main);
        this.setTitle("音频视频播放器");
        sp =     getSharedPreferences("com.evriren.makes", MODE_PRIVATE);	
        strVideoPath =  sp.getString("strVideoPath", null);
        videoView = (VideoView) findViewById(R.id.VideoView01);
        txtView =(TextView)findViewById(R.id.videotext1);
        // This call must come before the empty-path check and before the label is set further
        // down, because it is the only place playButton is assigned.
        butclick();
        
        // getString returns the null default when nothing was saved under that key, so a null path
        // and an empty path both end the activity here.
        if(strVideoPath==null||strVideoPath.isEmpty()){
        	finish();
        	Toast.makeText(VideoDig.this, "没有内容", Toast.LENGTH_LONG).show(); 
        	// Returning here skips all player setup, so a null path is never parsed.
        	return;
        }
      //视频的路径 
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        videoView.setVideoURI(Uri.parse(strVideoPath));  
        
        mediaController = new MediaController(this);
        
        // 为视频播放设置关联的控制
        videoView.setMediaController(mediaController);
        // 让视频取得焦点
        videoView.requestFocus();  
        // 启动视频播放
        videoView.start();
        playButton.setText("暂停");
        
        // Runs when playback reaches the end and resets the label, so the next click resumes
        // playback instead of trying to pause.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				playButton.setText("播放");
				Toast.makeText(VideoDig.this, "播放完成！;",  
	                    Toast.LENGTH_SHORT).show(); 
				
			}
		});
        
        txtView.setText(strVideoPath);
        }
    }
    
 // Button监听事件
 	private View.OnClickListener listener = new View.OnClickListener() {
 		public void onClick(View v) {
 			switch(v.getId()){
 			case R.id.butplay3:
 				// The view's own playing state, not the button label, decides whether this click
 				// pauses or resumes.
 				if(videoView.isPlaying()){
 					videoView.pause();
 					playButton.setText("播放");  
 				}else{
 					if (mediaController != null) {// 没有存储卡时未设置播放控制
 						mediaController.show(4000);
 					}
 					videoView.start();			 
 					playButton.setText("暂停");
 				}
 				
 				Toast.makeText(VideoDig.this, "你点击了播放", Toast.LENGTH_LONG).show();	
 				break;
 			case R.id.videocose:
 				if(videoView!=null){
 					
 					videoView = null;
 				}
 				finish();
 				Toast.makeText(VideoDig.this, "你点击了完成", Toast.LENGTH_LONG).show();	
 	 			break;
 			}
 		}
 	};
    
    public void butclick(){
    	closeButton = (Button) this.findViewById(R.id.videocose);
    	playButton = (Button)this.findViewById(R.id.butplay3); 	
    	closeButton.setOnClickListener(listener);
    	playButton.setOnClickListener(listener);
    	
    }

	@Override
	public boolean canPause() {
		videoView.canPause();
		return false;
	}

	@Override
	public boolean canSeekBackward() {
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getCurrentPosition() {
		return 0;
	}

	@Override
	public int getDuration() {
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return false;
	}

	@Override
	public void pause() {
		// Pause is only passed to the view while it is playing, and start below is only passed
		// while it is not.
		if (this.videoView.isPlaying()) {
            this.videoView.pause();
        }
	}

	@Override
	public void seekTo(int pos) {
		videoView.seekTo(pos);
		
	}

	@Override
	public void start() {
		if(!videoView.isPlaying()){
			videoView.start();
		}
		
	}
    
}
