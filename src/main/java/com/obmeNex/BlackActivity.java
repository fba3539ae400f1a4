/*
 * Runs the idle "black" screen, which shows a timed slideshow of image files and switches to call
 * panels as call states arrive. runImg and startListen start two Timer tasks: one steps through
 * LinphoneMiniActivity.files every 5 s, and one polls for warnings every second. Those background
 * threads never touch views directly. They post codes to mh (slideshow control) or finish the
 * activity, and getCall posts call-state codes to msh, which swaps fragments, wake locks and audio
 * routing on the main thread. The static fields count, incalls, img and the LinphoneMiniActivity
 * statics are shared between these threads and handlers.
 */
package com.obmeNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.sipCall.ehomeSip.R;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
@SuppressWarnings("deprecation")  
public class BlackActivity extends AppCompatActivity implements View.OnClickListener,GestureDetector.OnGestureListener{

	/**
	 * Shared across instances because they are static; wl is the bright lock msh takes for an
	 * incoming call and releases when the call ends.
	 */
	private static PowerManager pm=null,black_pm=null,warn_pm=null;
	private static PowerManager.WakeLock wl=null,black_wl=null,warn_wl=null;
	/**
	 * count is the slideshow's index into LinphoneMiniActivity.files; it is advanced on the timer
	 * thread and reset to 0 by the main-thread handlers.
	 */
	private int file_size,count;
	private TimerTask cntTask,cTask;
	private Timer imgTimer;
	public static ImageView img;	 
	/**
	 * Set in onCreate to the most recently created instance.
	 */
	static BlackActivity black_ins;
	private static int REQUEST_CODE=0;
	/**
	 * incalls is true while a call or video fragment is shown, which makes a touch on the page do
	 * nothing.
	 */
	public static Boolean black_cks=false,incalls=false;

	/**
	 * Call-state handler fed by getCall: 1 is an incoming call, 2 is running media streams and 0
	 * is the end of the call.
	 */
	public Handler msh = new Handler() {  

        @Override  
        public void handleMessage(Message msg) {  
        	// Incoming call: the screen is woken and held bright, the slideshow is stopped, the
        	// receive layout is laid over the page and the call panel is put into frameContainer
        	// under tag "TAG".
        	if(msg.what==1){
		    	pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
	    		// A lock still held from an earlier call is released first, so at most one bright
	    		// lock is held through wl.
	    		if(wl!=null && wl.isHeld())
	    			wl.release();
	    		wl=pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
	    		wl.acquire();  
       			if(cntTask!=null){
        			cntTask.cancel();
        		}
 
				MainActivity.tmpView=getLayoutInflater().inflate(R.layout.receive,null);
				Log.i("INFLATE**","OK");
				getWindow().addContentView(MainActivity.tmpView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));		
				PanelCallFragment ho = new PanelCallFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.frameContainer,ho, "TAG");
				incalls=true;
				try{
					ft.commitAllowingStateLoss();
				}catch(Exception E){}
				
        		
        	}
			// Call ended: the audio is set back to normal mode with the earpiece at full volume,
			// both call fragments and the overlay are taken away, and the slideshow restarts from
			// index 0.
			if(msg.what==0){ 
		    	if (wl != null) {
				    Log.v("Screen lgt--", "Releasing wakelock");
				    try {
				      wl.release();
				    } catch (Throwable th) {
				      // ignoring this exception, probably wakeLock was already released
				    }
				} else {
				    Log.e("Screen lgt", "Wakelock reference is null");
				}
				LinphoneMiniActivity.am.setMode(AudioManager.MODE_NORMAL);
				LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), 0);
				final Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
				if(if_open){
					  LinphoneMiniActivity.am.setSpeakerphoneOn(false);
				}

				// "TAG" is the call panel and "TAG02" is the video panel; either may be absent,
				// depending on how far the call got.
				Fragment vid_fragment = getSupportFragmentManager().findFragmentByTag("TAG");
				Fragment sec_fragment = getSupportFragmentManager().findFragmentByTag("TAG02");
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				incalls=false;
				if(vid_fragment !=null){
					ft.remove(vid_fragment);
					org.linphone.mediastream.Log.i("YES REMOVED *");
					try{
						ft.commitAllowingStateLoss();
						org.linphone.mediastream.Log.i("COMMIT SUCCESS *");
					}catch(Exception E){}					
				}
				if(sec_fragment !=null){
					ft.remove(sec_fragment);
					org.linphone.mediastream.Log.i("YES REMOVED * 02");
					try{
						ft.commitAllowingStateLoss();
						org.linphone.mediastream.Log.i("COMMIT SUCCESS * 02");
					}catch(Exception E){}					
				}		
				// The overlay is removed only if it is still attached, so a second end message
				// does no harm.
				if(MainActivity.tmpView!=null && MainActivity.tmpView.getParent()!=null){
					((ViewGroup)MainActivity.tmpView.getParent()).removeView(MainActivity.tmpView);
				}
				// With a previous task, the task is cancelled and count is reset before the
				// restart; without one, runImg starts with whatever count holds.
				if(cntTask!=null){
					cntTask.cancel();
					count=0;
					runImg();
				}else{
					runImg(); 
				}

 
				if(black_wl!=null){
					try {
						black_wl.release();
					}catch (Throwable th) {
						// ignoring this exception, probably wakeLock was already released
					}
				}			
			}
			// Streams running: the video panel replaces the call panel in the same container, and
			// audio goes to communication mode with the music stream at full volume through the
			// speaker.
			if(msg.what==2){
				PanelVideoFragment ho = new PanelVideoFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.frameContainer,ho, "TAG02");
				try{
					ft.commitAllowingStateLoss();
					LinphoneMiniActivity.am.setMode(AudioManager.MODE_IN_COMMUNICATION);
					LinphoneMiniActivity.am.setStreamVolume(AudioManager.STREAM_MUSIC, LinphoneMiniActivity.am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
					final Boolean if_open = LinphoneMiniActivity.am.isSpeakerphoneOn();
					if(!if_open){
				        LinphoneMiniActivity.am.setSpeakerphoneOn(true);
					}
					incalls=true;
				}catch(Exception E){}	
			}
            super.handleMessage(msg);  
        }  
    };  
    
	/**
	 * Slideshow control, run on the main thread: 1 shows LinphoneMiniActivity.img_path, 2 restarts
	 * the slideshow at index 0, 3 stops the slideshow, and 4 stops both the slideshow and the
	 * warning poll.
	 */
	public Handler mh = new Handler() {  

        @Override  
        public void handleMessage(Message msg) {  
        	if(msg.what==1){
        		// Nothing is drawn unless external storage is mounted. If the file cannot be
        		// decoded, the bitmap is null and the view is cleared.
        		if(checkSDCard()){
			       	img.setImageBitmap(getBitmapFromSDCard(LinphoneMiniActivity.img_path)); // Show Image 
        		}
        	}
        	if(msg.what==2){
        		// Restarting from here replaces imgTimer too, since runImg cancels the old Timer
        		// before it makes a new one.
        		if(cntTask!=null){
        			cntTask.cancel();
        			count=0;
        			runImg();
        		}
        	}
        	if(msg.what==3){
        		if(cntTask!=null){
        			cntTask.cancel();
        			count=0;
       				Log.i("Kill Black--","yes");
	    		}
        	}
			if(msg.what==4){
	    		if(cntTask!=null){
	    			cntTask.cancel();
	    			count=0;
	    		}
	    		if(cTask!=null){
	    			cTask.cancel();
	    			count=0;
	    		}				
			}
            super.handleMessage(msg);  
        }  
    };  
	
	@SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        View decorView = getWindow().getDecorView();
        // Dim the system bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        decorView.setSystemUiVisibility(uiOptions);

        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Both branches hide the system UI, so the bars are hidden again whenever they
                // change.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    hideSystemUI();
                }
                else {
                    hideSystemUI();
                }
            }
        });

        setContentView(R.layout.black);
		img = (ImageView)findViewById(R.id.img);
        // "BLACK" is written under the shared ACT preference key that the other screens also set.
        storeActPrefs("BLACK");
		black_ins=BlackActivity.this;

		final View v = findViewById(R.id.blackPage);
		v.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch leaves this page. If offline and the host is down, it opens
				// MainActivity. Otherwise, including when offline with the host up, it finishes
				// with a CATCH result. During a call it does nothing.
				if(!DetectConnection.checkInternetConnection(BlackActivity.this)||incalls){ 
					Log.i("NN: Panel --","Web_Connection Failed");
					if(!incalls){ 	
						if(!LinphoneMiniActivity.host_status){
							  Intent  intent = new Intent(BlackActivity.this,MainActivity.class);
			        		    LinphoneMiniActivity.network=true;
			        		    LinphoneMiniActivity.web_status=false;
			        		    LinphoneMiniActivity.dis_loc=true;
			        		    
				        		Message msgs = new Message(); 
				        		msgs.what=4; 
				        		// Message 4 stops both timers before leaving, so no tick fires
				        		// against a finishing activity.
				        		mh.sendMessage(msgs);
				        		storeActPrefs("MAIN");
				        		startActivityForResult(intent,REQUEST_CODE);
						}else{
			        		Message msgs = new Message(); 
			        		msgs.what=4; 
			        		mh.sendMessage(msgs);
					      	Bundle bundle = new Bundle();
					    	bundle.putString("CODE", "CATCH");
						    Intent intent = new Intent(); 
				            intent.putExtras(bundle);   
						    BlackActivity.this.setResult(RESULT_OK, intent);	
			        		storeActPrefs("PANEL");
				        	Log.i("NN: Black--","End");
						    BlackActivity.this.finish();
		   
						}
				    }
				}else{
	        		Message msgs = new Message(); 
	        		msgs.what=4; 
	        		mh.sendMessage(msgs);
			      	Bundle bundle = new Bundle();
			    	bundle.putString("CODE", "CATCH");
				    Intent intent = new Intent(); 
		            intent.putExtras(bundle);   
				    BlackActivity.this.setResult(RESULT_OK, intent);	
	        		storeActPrefs("PANEL");
		        	Log.i("NN: Black--","End");
				    BlackActivity.this.finish();
				}
				// Returning false leaves the touch unconsumed.
				return false;
			}
			});
		

		// Sets the search path before the image list is fetched, and the slideshow reads that list
		// from the first tick on.
		LinphoneMiniActivity.path="/storage";
		LinphoneMiniActivity.fetchImg=new FetchImg();
		LinphoneMiniActivity.fetchImg.getImg();
		runImg();
		startListen();
    }  
   
	// Polls for warnings every second
	private void startListen(){
		cTask = new TimerTask() {
			
			public void run() {
				WarnTask warnTask = new WarnTask();
				warnTask.execute(new String[] { "C" });

				if(LinphoneMiniActivity.warning){
					Message msgs = new Message(); 
		        	msgs.what=4; 
		        	mh.sendMessage(msgs);
					PowerManager pm= (PowerManager)getSystemService(Context.POWER_SERVICE); 
	    			// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire; the lock is released
	    			// straight away, so nothing stays held.
	    			PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
	        		wl.acquire();  
	        		if(wl!=null){
	        				wl.release();
	        		}
	        		black_cks=true;
	        		LinphoneMiniActivity.warning=false;
					Bundle bundle = new Bundle();
					bundle.putString("CODE", "CATCH");
					Intent intent = new Intent();
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent); // Black Activity RESULT OK 
		    		storeActPrefs("PANEL");
		        	Log.i("NN: Black--","End");
					BlackActivity.this.finish();    			

					
				}
			}
		};
		// Only cTask is kept in a field, so this poll is stopped by cancelling the task through
		// message 4.
		Timer mTimer = new Timer("LinphoneMini scheduler");
		
		mTimer.schedule(cTask, 0L, 1000);
	}
   
	/**
	 * Posts message 3 to stop the slideshow; this is safe to call from any thread.
	 */
	public void killImg(){
		Log.i("Kill Black--","Kill Black");
		Message msg = new Message();
		msg.what=3;
		mh.sendMessage(msg); 
	}
    /**
     * Example with three files: ticks at count 0, 1 and 2 show each file whose name contains
     * ".jpg" or ".png", and the tick at count 3 posts message 2. Non-image names still take one 5
     * s tick and leave the last image on screen.
     */
    private void runImg(){ 
    	cntTask = new TimerTask() { 
    		
    		public void run(){
    			if (LinphoneMiniActivity.files != null) {
    				
    				file_size = LinphoneMiniActivity.files.length;
    				// True only while count < file_size, so files[count] stays in bounds.
    				if((count<=file_size) && count!=file_size){
    					Log.i("Files: Size: ", String.valueOf(LinphoneMiniActivity.files.length));
    					Log.d("Files", "Size: "+ LinphoneMiniActivity.files.length );
					    Log.d("Files", "FileName:" + LinphoneMiniActivity.files[count].getName());		
				    	String cks_w01 = ".jpg" ;
				    	String cks_w02 = ".png" ;
					    	if (LinphoneMiniActivity.files[count].getName().contains(cks_w01)||LinphoneMiniActivity.files[count].getName().contains(cks_w02)) {
					    		// Only the file name is stored; getBitmapFromSDCard joins it to
					    		// LinphoneMiniActivity.directory.
					    		LinphoneMiniActivity.img_path =LinphoneMiniActivity.files[count].getName();
					    		Log.i("IMG-- ",LinphoneMiniActivity.img_path);
			    				Message msg = new Message();
			    				msg.what=1;
								mh.sendMessage(msg); 
								
					        }
    				}else{
	    				// Past the end, handler 2 cancels this task and starts a new one at index
	    				// 0.
	    				// The restart resets count, so this task leaves it alone.
	    				Message msg = new Message();
						msg.what=2;
						mh.sendMessage(msg); 
						return;
					}
    			}else{
					Log.d("Path--",LinphoneMiniActivity.path);
    			}
    			// The index advances even for skipped files and for a null list.
    			count++;
    		}
    	};
    	// Each call ends the previous slideshow's Timer thread and starts another.
    	if (imgTimer != null) {
    		imgTimer.cancel();
    	}
    	imgTimer = new Timer("Ok scheduler");
    	
    	imgTimer.schedule(cntTask, 0L, 5000);
    }
    
	/**
	 * commit() writes synchronously, so the value is stored before finish() or
	 * startActivityForResult runs.
	 */
	private void storeActPrefs(String s) {
		SharedPreferences settings = getSharedPreferences("PREF_DATA",0);
		settings.edit().putString("ACT", s).commit();
	}   
	
    /**
     * cst is "1" for incoming, "2" for streams running or "0" for call end; any other value only
     * logs. Each case marks cs_state as "8" and hands the UI work to msh on the main thread.
     */
    public void getCall(String cst){
		Log.i("NN: Panel GetCall--",cst);
		if(cst.equals("1")){
			LinphoneMiniActivity.cs_state="8";
			cst="8";
	    	// The slideshow is stopped here, before the message is posted, so no image tick paints
	    	// over the call view.
	    	if(cntTask!=null){
	 			cntTask.cancel();
	 			count=0;
	 		}			
			Message msg = new Message();
   			msg.what=1;
			msh.sendMessage(msg); 
			Log.i("NN: Panel--","通話資訊**: 來電** IncomingReceived");
		}
		if(cst.equals("2")){
			LinphoneMiniActivity.cs_state="8";
			cst="8";
	    	if(cntTask!=null){
	 			cntTask.cancel();
	 			count=0;
	 		}				 
			Log.i("NN: Panel--","通話資訊**: 串流** StreamsRunning");
    		Message msg = new Message();
			msg.what=2;
			msh.sendMessage(msg);
		}

		if(cst.equals("0")){
			LinphoneMiniActivity.cs_state="8";
  			Message msg = new Message();
   			msg.what=0;
			msh.sendMessage(msg); 
			Log.i("NN: Panel--","通話資訊**: 結束通話** CallEnd / CallReleased");
		}
		
		Log.i("NN: Panel----","Alive");
	}
	public void showToast(String toast){
	    Toast.makeText(getApplicationContext(),toast,Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * Removes at most one trailing slash: "a/b//" becomes "a/b/". Null and empty strings are
	 * returned unchanged.
	 */
	@SuppressWarnings("null")
	public String method(String str){ 
		// Strips one trailing slash
        if (str!=null && str.length()>0 && str.charAt(str.length()-1)=='/') { 
               str = str.substring(0, str.length()-1); 
        } 
        return str; 
	}
	
    @Override 
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        hideSystemUI();
    }

    /**
     * Sticky-free immersive mode: the bars come back on a swipe, and the listener in onCreate and
     * onWindowFocusChanged hide them again.
     */
    private void hideSystemUI() {
        // Enables regular immersive mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                        | View.SYSTEM_UI_FLAG_IMMERSIVE// enable immersive mode
        );
    }

    /**
     * Wakes the screen for a moment on pause; the lock is released at once.
     */
    @Override
    protected void onPause(){
		super.onPause();
		PowerManager pm= (PowerManager)getSystemService(Context.POWER_SERVICE); 
		PowerManager.WakeLock wl=pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
		wl.acquire(); 
		if(wl!=null){
			wl.release();
		}
	}


	 private static boolean checkSDCard(){
 
       String state = Environment.getExternalStorageState();
        	 // Read-only mounts count as not available.
        	 if(state.equals(Environment.MEDIA_MOUNTED))
        		 return true;
        	 return false;
	 }
	 
     /**
      * Returns null if the file can't be decoded or the path cannot be built; exceptions are
      * printed rather than thrown.
      */
     private static Bitmap getBitmapFromSDCard(String file){  
        Bitmap bitmap = null;
        try {
        	String s = LinphoneMiniActivity.directory.toString();
           bitmap = BitmapFactory.decodeFile(s+"/"+file);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }  
   
	@Override
	public void onClick(View v) {
	}
	
	private void storePrefs(String tag,String v) {
		SharedPreferences settings = getSharedPreferences("PREF_DATA",0);
		settings.edit().putString(tag, v).commit();
	}

	/**
	 * The gesture callbacks consume nothing and do nothing.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent,float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent firstEvent, MotionEvent secondEvent, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
}
