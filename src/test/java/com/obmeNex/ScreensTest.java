/*
 * Robolectric tests of the cloud web page and the camera page, each opened from a panel button
 * whose intent is then used to build the screen. The cloud page gets the reader id through
 * JavaScript after loading, and returns to the panel through its JavaScript interface. The camera
 * page loads each camera's source after the page has finished and returns to the panel on a swipe
 * or after 30 idle seconds, unless SOS is active.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import com.sipCall.ehomeSip.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The cloud page and the camera page, as the panel opens them. */
public class ScreensTest extends AppHost {
    /**
     * The panel opens these screens for a result, so the intent is taken from the
     * started-for-result queue; building the screen from it keeps the extras the panel set.
     */
    private Intent openFromPanel(int button) {
        storeAccount("127.0.0.1:1");
        LinphoneMiniActivity panel = startPanel();
        click(panel, button);
        return shadowOf(panel).getNextStartedActivityForResult().intent;
    }

    @Test
    public void theCloudPageLoadsWithTheReaderIdAndReturnsToThePanel() {
        WebActivity web = Robolectric.buildActivity(WebActivity.class, openFromPanel(R.id.CloudLayout)).setup().get();
        idle();
        WebView page = web.findViewById(R.id.webview);
        assertEquals("http://127.0.0.1/sipServ/index/backend/panel.php#tp910", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // Only after onPageFinished is the reader id "42" passed to the page through setResId.
        assertEquals("javascript:setResId(\"42\")", shadowOf(page).getLastLoadedUrl());

        // The web page also follows the intercom service's register answer, showing green48 for
        // code 200.
        app.sendBroadcast(new Intent("com.tc.sipintercom.sipregister").putExtra("registerCode", 200));
        idle();
        assertEquals(R.drawable.green48,
                shadowOf(((ImageView) web.findViewById(R.id.stateDot)).getDrawable()).getCreatedFromResId());

        ((WebActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).backToPanel();
        // Returning to the panel finishes the page and stores "PANEL" under ACT.
        assertTrue(web.isFinishing());
        assertEquals("PANEL", prefs().getString("ACT", ""));
    }

    @Test
    public void eachCameraButtonLoadsThatCamerasSourceAndASwipeReturns() {
        CamActivity cam = Robolectric.buildActivity(CamActivity.class, openFromPanel(R.id.IpcamLayout)).setup().get();
        click(cam, R.id.ipcam3);
        WebView page = cam.findViewById(R.id.vidWeb);
        // Each camera button loads the same player page; the camera number, 3 here, reaches the
        // page only after it finishes, as webcam_sn=3 in the sendVidSource call.
        assertEquals("http://127.0.0.1/sipServ/index/backend/webVid.php", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals("javascript:sendVidSource('http://127.0.0.1/sipServ/index/backend/API_sql.php?webcam_sn=3')",
                shadowOf(page).getLastLoadedUrl());

        swipeRight(page);
        assertTrue(cam.isFinishing());
        assertEquals("PANEL", prefs().getString("ACT", ""));
    }

    @Test
    public void theCameraPageReturnsAfter30IdleSecondsUnlessSosRingsUntilItsRelease() {
        // The static SOS flag is set before the page opens, so it holds for the first 31 idle
        // seconds and the page stays open.
        LinphoneMiniManager.isSos = true;
        CamActivity cam = Robolectric.buildActivity(CamActivity.class, openFromPanel(R.id.IpcamLayout)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(cam.isFinishing());

        // A RELEASE command on CAM_RECV clears the SOS flag, and the next 31 idle seconds close
        // the page.
        app.sendBroadcast(new Intent(CamActivity.CAM_RECV).putExtra("COMMAND", "RELEASE"));
        idle();
        assertFalse(LinphoneMiniManager.isSos);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(cam.isFinishing());
    }
}
