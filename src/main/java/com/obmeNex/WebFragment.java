/*
 * Shows a server panel page in a WebView inside a fragment with JavaScript on and app cache off.
 * Horizontal flings on the root view, read through a GestureDetector, show a "left" toast for a
 * left fling and remove the fragment for a right fling.
 */
package com.obmeNex;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.sipCall.ehomeSip.R;

public class WebFragment extends Fragment {

    private WebView mWebView;
    private View view;
    private GestureDetector mGestureDetector;
    /**
     * Fling thresholds: at least 100 pixels of travel and at least 10 pixels per second of speed
     * along the same axis.
     */
    private int minDistance = 100;
    private int minVelocity = 10;

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity_main, container, false);

        mWebView = (WebView) view.findViewById(R.id.webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(false);
        mWebView.loadUrl("http://192.168.1.201/index/backend/panel.php#secure");
        // The WebViewClient keeps link navigation inside this WebView instead of handing it to an
        // external browser.
        mWebView.setWebViewClient(new WebViewClient());

        mGestureDetector = new GestureDetector(getActivity(), new LearnGestureListener());
        // Feeds touches on the root view to the detector; the listener's result decides whether
        // the touch is consumed.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public class LearnGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Horizontal tests come first, so a diagonal fling that passes both axes counts as
            // horizontal. For example, x going from 400 to 250 (difference 150 > 100) with
            // |velocityX| > 10 is a left fling. Vertical flings match a branch but do nothing, and
            // the method always returns false.
            if (e1.getX() - e2.getX() > minDistance
                    && Math.abs(velocityX) > minVelocity) {
                //向左滑动
                showToast("left");
            } else if (e2.getX() - e1.getX() > minDistance
                    && Math.abs(velocityX) > minVelocity) {
                //向右滑动
                getFragmentManager().beginTransaction().remove(WebFragment.this).commit();
            } else if (e1.getY() - e2.getY() > minDistance
                    && Math.abs(velocityY) > minVelocity) {
                //向上滑动
            } else if (e2.getY() - e1.getY() > minDistance
                    && Math.abs(velocityY) > minVelocity) {
                //向下滑动
            }
            return false;
        }
    }

    public void showToast(String s) {
        Toast.makeText(getActivity(),s, Toast.LENGTH_SHORT).show();
    }
}
