/*
 * Every test starts from AppHost's reset statics and drives the real screens through Robolectric.
 * Where work runs on other threads, the test polls with waitFor while the main looper idles.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obmeNex.tool.RelayService;
import com.sipCall.ehomeSip.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** The black screen's slideshow, the alarm relay and the warning check. */
public class BackgroundTest extends AppHost {
    /**
     * A fresh directory is created for each test and used as the slideshow folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theBlackScreenShowsThePicturesOfTheFolderAndATouchReturns() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File pictures = folder.getRoot();
        // A 4x4 PNG is written with ImageIO, so the folder holds exactly one picture.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "door.png"));
        BlackActivity black = Robolectric.buildActivity(BlackActivity.class).setup().get();
        // The path is set and the folder listed only after the screen is up. The test then waits
        // for a drawable and checks that img_path holds the bare file name.
        LinphoneMiniActivity.path = pictures.getPath();
        LinphoneMiniActivity.fetchImg.getImg();
        waitFor("the picture", () -> ((ImageView) black.findViewById(R.id.img)).getDrawable() != null);
        assertEquals("door.png", LinphoneMiniActivity.img_path);

        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN on blackPage is enough to finish the screen with CODE "CATCH".
        black.findViewById(R.id.blackPage).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(black.isFinishing());
        assertEquals("CATCH", shadowOf(black).getResultIntent().getStringExtra("CODE"));
    }

    @Test
    public void aRingingAlarmSendsTheBlackScreenBackToThePanel() {
        storeAccount("127.0.0.1:1");
        startPanel();
        // SecAlarm is latched after the panel has started, so the black screen's periodic check
        // finds the warning, finishes, and leaves ACT at "PANEL".
        prefs().edit().putString("SecAlarm", "on").commit();
        BlackActivity black = Robolectric.buildActivity(BlackActivity.class).setup().get();
        waitFor("the black screen to give way", black::isFinishing);
        assertEquals("PANEL", prefs().getString("ACT", ""));
    }

    @Test
    public void onlyALatchedAlarmIsAWarning() {
        // doInBackground is called directly on the test thread. ctx must be set, or the check is
        // skipped and warning keeps its old value.
        LinphoneMiniActivity.ctx = app;
        prefs().edit().putString("SecAlarm", "off").putString("SosAlarm", "off").commit();
        new WarnTask().doInBackground("C");
        assertFalse(LinphoneMiniActivity.warning);
        // Either alarm alone is enough: SosAlarm on with SecAlarm off gives true.
        prefs().edit().putString("SosAlarm", "on").commit();
        new WarnTask().doInBackground("C");
        assertTrue(LinphoneMiniActivity.warning);
        prefs().edit().putString("SosAlarm", "off").commit();
        new WarnTask().doInBackground("C");
        assertFalse(LinphoneMiniActivity.warning);
    }

    @Test
    public void whileArmedTheRelayReportsOpenAlarmInputsToTheScreenInFront() {
        ServiceController<RelayService> relay = Robolectric.buildService(RelayService.class).create().startCommand(0, 1);
        // SERV_INTENT points at the security screen's action, and isSetOn marks the system as
        // armed.
        prefs().edit().putString("SERV_INTENT", SecureActivity.SEC_RECV).commit();
        LinphoneMiniActivity.isSetOn = true;
        // Opening inputs 1 to 7 (state 1) must give exactly one SET_ERR each, seven in all.
        for (int i = 1; i <= 7; i++) {
            app.sendBroadcast(new Intent("android.intent.action.ExtInput").putExtra("name", "ExtAlarm" + i).putExtra("state", 1));
        }
        idle();
        int reports = sent(app, SecureActivity.SEC_RECV, "SET_ERR");
        assertEquals(7, reports);

        // Opening ExtAlarm8 must add no report, so the count stays at seven.
        app.sendBroadcast(new Intent("android.intent.action.ExtInput").putExtra("name", "ExtAlarm8").putExtra("state", 1));
        idle();
        assertEquals(reports, sent(app, SecureActivity.SEC_RECV, "SET_ERR"));
        relay.destroy();
    }
}
