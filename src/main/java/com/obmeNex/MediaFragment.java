/*
 * Shows the panel's media web page in a WebView with JavaScript, DOM storage, app cache and
 * autoplay enabled. It clears the cache and history before loading, so the page is fetched afresh.
 * A swipe in either direction removes the fragment and stores "PANEL" as the current screen, but
 * only when a network is connected, no SOS is active and there is no current call. Offline, a
 * toast is shown instead.
 */
package com.obmeNex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sipCall.ehomeSip.R;

import org.linphone.core.Call;

public class MediaFragment extends Fragment{
	/**
	 * Built when the fragment object is created, from the web_url value at that moment.
	 */
	private String media_url=LinphoneMiniActivity.web_url+"/index/backend/panel.php#media";
	public static WebView webview;
	/**
	 * Static reference to the last created fragment, which the swipe handlers remove.
	 */
	private static Fragment FRAG;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FRAG = this; // save FRAG this 
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
			ViewGroup view = (ViewGroup) inflater.inflate(R.layout.media, container, false);

	        webview = (WebView) view.findViewById(R.id.webview);
	        final WebSettings webSettings = webview.getSettings();
	     
	        // Enable DOM Storage
	        webSettings.setDomStorageEnabled(true);
	        // 8 MB app-cache limit: 1024 × 1024 × 8 = 8,388,608 bytes.
	        webSettings.setAppCacheMaxSize(1024 * 1024 * 8); // 8M
	        webSettings.setAllowFileAccess(true);
	        webSettings.setAppCacheEnabled(true);

	        webSettings.setJavaScriptEnabled(true);
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
				// Allows media to start playing without a tap.
				webSettings.setMediaPlaybackRequiresUserGesture(false);
			}    
	        webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Returning false keeps every link inside this WebView.
					return false;
				}
	        }); 
	        webview.setWebChromeClient(new WebChromeClient());
	        
	        // true also clears the disk cache, not just memory.
	        webview.clearCache(true);
	        webview.clearHistory();
	        webview.loadUrl(media_url);
	        final View v = view.findViewById(R.id.webview);
			v.setOnTouchListener(new OnSwipeTouchListener(getActivity()) {
				@Override
			    public void onSwipeRight() {
			    	// Swipe right and swipe left behave the same: they close the page only when
			    	// online, with no SOS and no active call.
			    	if(isOnline(LinphoneMiniActivity.INS)){
						if(!LinphoneMiniManager.isSos){
							Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
							if(cCall==null){
							   // Flags reset so the panel treats the next state as a fresh local
							   // view, with no warning pending and the host marked down.
							   LinphoneMiniActivity.loc=true;
							   LinphoneMiniActivity.warning=false;
							   LinphoneMiniActivity.host_status=false;
								Log.i("NN: Media--","End");
								storeActPrefs("PANEL");
								getFragmentManager().beginTransaction().remove(FRAG).commit();
							}
						}
			    	}else{
			    		Toast.makeText(LinphoneMiniActivity.INS, "無網路連線。", Toast.LENGTH_SHORT).show();
			       	}				    
			    }
			    @Override
			    public void onSwipeLeft() {	        
			    	Log.i("NN: Main--", "onSwipe Web_Connection OK");
			    	if(isOnline(LinphoneMiniActivity.INS)){
							if(!LinphoneMiniManager.isSos){
								Call cCall = LinphoneMiniManager.mLinphoneCore.getCurrentCall();
								if(cCall==null){
									LinphoneMiniActivity.loc=true;
									LinphoneMiniActivity.warning=false;
									LinphoneMiniActivity.host_status=false;
									Log.i("NN: Main--","End");
									storeActPrefs("PANEL");
									getFragmentManager().beginTransaction().remove(FRAG).commit();
								}
							}
			    		}else{
			    			Toast.makeText(LinphoneMiniActivity.INS, "無網路連線。", Toast.LENGTH_SHORT).show();
			    	}
			    }			    
		    });
	        return view;
	    }
	    
		/**
		 * Connected only if an active network exists and reports connected; with no active network
		 * it returns false.
		 */
		public boolean isOnline(Context context){
		    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnected()) {
		        return true;
		    }
		    return false;
		}
	    
	    @Override
	    public void onPause(){
	    	super.onPause();
			Log.i("MEDIA_PAUSE--","onPause");
	    }
	    
		private void storeActPrefs(String s) {
			// Uses the main activity's context, so it works even after this fragment is detached.
			SharedPreferences settings = LinphoneMiniActivity.INS.getSharedPreferences("PREF_DATA",0);
			settings.edit().putString("ACT", s).commit();
		}
	    
		/**
		 * JavaScript bridge whose methods log their input and always return "0".
		 */
		public static class WebAppInterface {
		    Context mContext;

		    // Instantiate the interface and set the context 
		    WebAppInterface(Context c) {
		        mContext = c;
		    }

		    @JavascriptInterface
		    public String getRec(String head,String cxt) {
		         Log.i("HEAD:: ",head);
		         Log.i("CXT:: ",cxt);         
		         String cks ="0"; // Send to Webview 
		         return cks;
		    }
		    
		    @JavascriptInterface
		    public String storeCode(String code) {
		    	return "0";	
		    }
		}

}
