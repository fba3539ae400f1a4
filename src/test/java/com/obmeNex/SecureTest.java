/*
 * Robolectric tests of the security screen, opened after a paused main activity and fed by a local
 * cloud server and a local camera server serving one small JPEG. Alarm inputs arrive as ExtInput
 * broadcasts, and the SOS code is typed on the latest dialog's keys. Notices are read from the
 * last view added under the root layout.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sipCall.ehomeSip.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;
import server.IpCamServer;

public class SecureTest extends AppHost {
    private CloudServer cloud;
    private IpCamServer camera;
    private ActivityController<SecureActivity> controller;
    private SecureActivity sec;

    /**
     * An 8x8 black JPEG is enough for the camera server to give the screen a frame to show.
     */
    @Before
    public void openSecurity() throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        camera = new IpCamServer(0, jpeg.toByteArray());
        // The second port is the panel's cks_port, so the server is reached on the port the app
        // uses for release commands.
        cloud = new CloudServer(0, LinphoneMiniActivity.cks_port, "0.02", "450", "12");
        storeAccount("127.0.0.1:" + cloud.getPort());
        prefs().edit().putString("IPCAM", "http://127.0.0.1:" + camera.getPort() + "/").commit();
        // The main activity is built and paused before the security screen, so both are running
        // when broadcasts arrive.
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        controller = Robolectric.buildActivity(SecureActivity.class).setup();
        sec = controller.get();
        idle();
    }

    @After
    public void closeSecurity() throws IOException {
        controller.pause().stop().destroy();
        camera.close();
        cloud.close();
    }

    private static int resource(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Each notice is added as a new child of the root layout, so the newest one is the last child.
     */
    private String lastNotice() {
        ViewGroup root = sec.findViewById(R.id.relative_root);
        return ((TextView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.cxtTxt)).getText().toString();
    }

    /**
     * Input names run from ExtAlarm1 to ExtAlarm8; state 1 marks an input closed and 0 marks it
     * open.
     */
    private void input(int number, int state) {
        app.sendBroadcast(new Intent("android.intent.action.ExtInput").putExtra("name", "ExtAlarm" + number).putExtra("state", state));
        idle();
    }

    /**
     * Keys are pressed on whichever dialog opened last, then the looper is idled so the typed
     * digits are shown.
     */
    private void keys(int... ids) {
        for (int id : ids) {
            ShadowDialog.getLatestDialog().findViewById(id).performClick();
        }
        idle();
    }

    /**
     * Joins the four digit boxes, so empty boxes add nothing: three digits typed give a
     * three-character string.
     */
    private String typed() {
        StringBuilder code = new StringBuilder();
        for (int id : new int[] {R.id.input_1, R.id.input_2, R.id.input_3, R.id.input_4}) {
            code.append(((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText());
        }
        return code.toString();
    }

    @Test
    public void armingIsRefusedWhileAnAlarmInputIsOpenAndAnOpeningWhileArmedIsAnIntrusion() {
        // Before any input reports closed, arming is refused with set_err and the button keeps its
        // off image.
        click(sec, R.id.setBtn);
        assertFalse(LinphoneMiniActivity.isSetOn);
        assertEquals(sec.getString(R.string.set_err), lastNotice());
        assertEquals(R.drawable.set_off_bg, resource(((ImageView) sec.findViewById(R.id.setBtn)).getDrawable()));

        for (int i = 1; i <= 8; i++) {
            input(i, 1);
        }
        // Once all eight inputs report 1 their dots turn blue, and arming is then accepted.
        assertEquals(R.drawable.blue_48, resource(sec.findViewById(R.id.pt08).getBackground()));
        click(sec, R.id.setBtn);
        assertTrue(LinphoneMiniActivity.isSetOn);
        assertEquals(sec.getString(R.string.set_on), lastNotice());

        // Opening input 3 while armed turns its dot red, sets the intrusion flag and shows the
        // set_invade notice.
        input(3, 0);
        assertEquals(R.drawable.red_48, resource(sec.findViewById(R.id.pt03).getBackground()));
        assertTrue(LinphoneMiniManager.isInvade);
        assertEquals(sec.getString(R.string.set_invade), lastNotice());
    }

    @Test
    public void lightsFollowTheirButtonsAndThePage() {
        click(sec, R.id.lgt02);
        assertEquals(R.drawable.lgt02t_bg, resource(((ImageView) sec.findViewById(R.id.lgt02)).getDrawable()));

        // The page is found as a WebView child of the root layout; if there are several, the last
        // one is kept.
        WebView page = null;
        ViewGroup root = sec.findViewById(R.id.relative_root);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof WebView) {
                page = (WebView) root.getChildAt(i);
            }
        }
        // The page loads the stored cloud address exactly as stored, without a scheme.
        assertEquals("127.0.0.1:" + cloud.getPort(), shadowOf(page).getLastLoadedUrl());
        ((SecureActivity.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).lgtState(2, 0);
        // The page's lgtState(2, 0) switches light 2 off, and the button image follows.
        idle();
        assertEquals(R.drawable.lgt02f_bg, resource(((ImageView) sec.findViewById(R.id.lgt02)).getDrawable()));
    }

    @Test
    public void sosIsReleasedWithTheCodeOnlyAndTheReleaseGoesToTheCloudAndTheScreens() {
        // The first click starts SOS; the second opens the code dialog instead of stopping it.
        click(sec, R.id.sosBtn);
        assertTrue(LinphoneMiniManager.isSos);
        click(sec, R.id.sosBtn);

        // Only four digits are kept, so a fifth key is ignored; two deletes then a 9 leave "129".
        keys(R.id.sos1, R.id.sos2, R.id.sos3, R.id.sos4, R.id.sos5);
        assertEquals("1234", typed());
        keys(R.id.sos_del, R.id.sos_del, R.id.sos9);
        assertEquals("129", typed());
        // The wrong code "1299" shows a toast, clears the boxes and leaves SOS on; "1234" releases
        // it.
        keys(R.id.sos9, R.id.sos_submit);
        assertTrue(ShadowToast.showedToast("密碼錯誤"));
        assertEquals("", typed());
        assertTrue(LinphoneMiniManager.isSos);

        keys(R.id.sos1, R.id.sos2, R.id.sos3, R.id.sos4, R.id.sos_submit);
        assertFalse(LinphoneMiniManager.isSos);
        assertTrue(ShadowToast.showedToast("SOS解除"));
        // The release goes to the cloud server as #9004$ and to the main activity as a RELEASE
        // broadcast.
        waitFor("the release command", () -> cloud.releases.contains("#9004$"));
        assertTrue(sent(app, MainActivity.MAIN_RECV, "RELEASE") > 0);
    }

    @Test
    public void aLongPressOnSosChangesTheReleaseCode() {
        // A long press asks for the current code, "1234" here, before a new code can be entered.
        sec.findViewById(R.id.sosBtn).performLongClick();
        idle();
        keys(R.id.sos1, R.id.sos2, R.id.sos3, R.id.sos4, R.id.sos_submit);
        assertTrue(ShadowToast.showedToast("密碼正確。"));
        // A submit with only two digits stores nothing and keeps them, so "78" then completes
        // "5678", which is saved under RELEASE.
        keys(R.id.sos5, R.id.sos6, R.id.sos_submit);
        assertEquals("", prefs().getString("RELEASE", ""));
        keys(R.id.sos7, R.id.sos8, R.id.sos_submit);
        assertEquals("5678", prefs().getString("RELEASE", ""));
    }

    @Test
    public void theCameraStreamAndTheRegistrationAreShown() {
        // Frames arrive from the camera server asynchronously, so the test waits until the image
        // view has a drawable.
        waitFor("a camera frame", () -> ((ImageView) sec.findViewById(R.id.mjpegViewDefault1)).getDrawable() != null);

        // A registrar answer of Ok shows the success text, turns the state dot green and keeps the
        // camera view visible.
        LinphoneMiniManager.mLinphoneCore.registrarAnswers(RegistrationState.Ok);
        idle();
        assertEquals("註冊成功", ((TextView) sec.findViewById(R.id.regis_state)).getText().toString());
        assertEquals(R.drawable.green48, resource(sec.findViewById(R.id.state_dot).getBackground()));
        assertEquals(View.VISIBLE, sec.findViewById(R.id.mjpegViewDefault1).getVisibility());
    }
}
