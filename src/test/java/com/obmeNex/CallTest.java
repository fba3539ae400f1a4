/*
 * Each test stores an account and starts the intercom so that a core exists. It then plays the far
 * end through methods on core() and checks views, fragments and broadcasts. Steps that finish on
 * the manager's timer thread are awaited with waitFor, and main-looper work is settled with
 * idle(). On the panel and camera pages, "TAG" holds the call card and "TAG02" the video. On the
 * intercom, "TAG" holds the video.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sipCall.ehomeSip.R;

import java.time.Duration;

import org.junit.Test;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Calls through LinphoneMiniManager and the stand-in core, whose far end the tests play. */
public class CallTest extends AppHost {
    /**
     * Returns whichever core the newest manager built, or null if none was created.
     */
    private static Core core() {
        return LinphoneMiniManager.mLinphoneCore;
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Fragment fragment(FragmentActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The screens show or hide button rows by their TableLayout weight, so the tests read the
     * weight.
     */
    private static float weight(MainActivity main, int row) {
        return ((TableLayout.LayoutParams) main.findViewById(row).getLayoutParams()).weight;
    }

    @Test
    public void theIntercomCallsTheManagementNumberOpensTheDoorAndShowsTheVideo() {
        storeAccount("127.0.0.1:1");
        MainActivity main = startIntercom();
        assertTrue(main.findViewById(R.id.callBtn).getHeight() > 0);
        // While idle, only the call button row has height; the call and end rows are collapsed to
        // zero.
        assertEquals(0, main.findViewById(R.id.callRow).getHeight());
        assertEquals(0, main.findViewById(R.id.endRow).getHeight());
        // The dot is yellow before any registration result. An Ok answer turns it green through
        // code "5".
        assertEquals(R.drawable.yellow48,
                shadowOf(((ImageView) main.findViewById(R.id.stateDot)).getDrawable()).getCreatedFromResId());
        core().registrarAnswers(RegistrationState.Ok);
        idle();
        assertEquals(R.drawable.green48,
                shadowOf(((ImageView) main.findViewById(R.id.stateDot)).getDrawable()).getCreatedFromResId());

        click(main, R.id.callBtn);
        Call call = core().getCurrentCall();
        assertEquals("sip:1000@sip.test:5070", call.getRemoteAddress().asStringUriOnly());
        assertEquals("撥出號碼: 1000", text(main, R.id.nameTxt));
        assertEquals(0.1f, weight(main, R.id.endRow), 0);

        // The door button sends the DTMF digits "##" on the current call.
        click(main, R.id.lockBtn);
        assertEquals("##", call.getDtmfs());

        // Once the far end answers, the streams run and code "2" brings in the video fragment,
        // whose videoView becomes the core's window.
        core().farEndAnswers();
        idle();
        View hangUp = fragment(main, "TAG").getView().findViewById(R.id.hangUpBtn);
        assertEquals(main.findViewById(R.id.videoView), core().getNativeVideoWindowId());
        hangUp.performClick();
        // The end of the call arrives through the timer thread, so the test polls until the
        // fragment is gone.
        waitFor("the end of the call", () -> fragment(main, "TAG") == null);
        assertNull(core().getCurrentCall());
        // After the call, the frame container is gone from the layout and the button row is back
        // at weight 0.1.
        assertNull(main.findViewById(R.id.frameContainer));
        assertEquals("", text(main, R.id.nameTxt));
        assertEquals(0.1f, weight(main, R.id.btnRow), 0);
    }

    @Test
    public void anOfflineIntercomHasNoCoreAndItsCallAndDoorButtonsDoNothing() {
        storeAccount("127.0.0.1:1");
        // With no active network, the intercom builds no core. core() stays null, and the call and
        // door buttons must not throw.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity main = startIntercom();
        click(main, R.id.callBtn);
        click(main, R.id.lockBtn);
        assertNull(core());
    }

    @Test
    public void theIntercomKeepsOneCommandReceiverUntilItCloses() {
        storeAccount("127.0.0.1:1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // A pause and resume must not register a second MAIN_RECV receiver, and destroy must
        // unregister it.
        main.pause().resume();
        assertEquals(1, commandReceivers());
        main.pause().stop().destroy();
        assertEquals(0, commandReceivers());
    }

    /**
     * Counts the receivers whose filter includes MAIN_RECV.
     */
    private long commandReceivers() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getIntentFilter().hasAction(MainActivity.MAIN_RECV)).count();
    }

    @Test
    public void theIntercomAnswersOrDeclinesIncomingCalls() {
        storeAccount("127.0.0.1:1");
        MainActivity main = startIntercom();
        core().receiveCall("sip:2001@sip.test");
        idle();
        // Only the user part of the caller is shown, and the answer row grows to weight 0.15.
        assertEquals("來電號碼: 2001", text(main, R.id.nameTxt));
        assertEquals(0.15f, weight(main, R.id.callRow), 0);
        click(main, R.id.answerBtn);
        // The answer takes effect on a timer tick, so the test waits for the video fragment and
        // then checks that the call reached StreamsRunning.
        waitFor("the video", () -> fragment(main, "TAG") != null);
        assertEquals(Call.State.StreamsRunning, core().getCurrentCall().getState());

        // The first call is ended before the second arrives, so the decline applies to 2002.
        core().getCurrentCall().terminate();
        idle();
        core().receiveCall("sip:2002@sip.test");
        idle();
        click(main, R.id.declineBtn);
        waitFor("the declined call to end", () -> core().getCurrentCall() == null);
    }

    @Test
    public void theIntercomReturnsToThePanelBySwipeOrAfter30IdleSecondsButNotDuringACall() {
        storeAccount("127.0.0.1:1");
        MainActivity main = startIntercom();
        core().receiveCall("sip:2001@sip.test");
        // While a call is ringing, neither a right swipe nor 31 idle seconds finishes the
        // intercom.
        swipeRight(main.findViewById(R.id.mainPage));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(!main.isFinishing());

        core().getCurrentCall().terminate();
        // With the call ended, the same swipe finishes the screen at once and writes ACT "PANEL".
        swipeRight(main.findViewById(R.id.mainPage));
        assertTrue(main.isFinishing());
        assertEquals("PANEL", prefs().getString("ACT", ""));

        // A fresh intercom with no call finishes after 31 seconds of main-looper time, one second
        // past the idle limit.
        MainActivity idle = startIntercom();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(idle.isFinishing());
    }

    @Test
    public void anIncomingCallIsShownOnThePanelAnsweredAndRemovedAtItsEnd() {
        storeAccount("127.0.0.1:1");
        startIntercom();
        LinphoneMiniActivity panel = startPanel();
        // The core's events reach the panel, started last, so the incoming-call card appears
        // there.
        core().receiveCall("sip:2001@sip.test");
        idle();
        // The card shows the full URI from asStringUriOnly, unlike the intercom's number-only
        // text.
        assertEquals("來電: sip:2001@sip.test", text(panel, R.id.callerTxt));
        click(panel, R.id.callAnswerBtn);
        waitFor("the video", () -> fragment(panel, "TAG02") != null);
        assertEquals(panel.findViewById(R.id.videoView), core().getNativeVideoWindowId());

        // Hang-up sets end_state, and the next tick terminates the call. The end removes both
        // fragments and sends CALL_END, checked as at least one because End and Released each
        // broadcast.
        click(panel, R.id.hangUpBtn);
        waitFor("the end of the call", () -> fragment(panel, "TAG02") == null);
        assertNull(fragment(panel, "TAG"));
        assertNull(panel.findViewById(R.id.frameContainer));
        assertTrue(sent(app, "LIN", "CALL_END") > 0);
    }

    @Test
    public void aCallOnTheCameraPageStopsTheStreamAndTheDeclinedCallEndsOnTheWebPage() {
        storeAccount("127.0.0.1:1");
        startIntercom();
        startPanel();
        // The camera page is started last, so the call codes reach it through its secHandler.
        CamActivity cam = Robolectric.buildActivity(CamActivity.class).setup().get();
        core().receiveCall("sip:2001@sip.test");
        idle();
        click(cam, R.id.callAnswerBtn);
        waitFor("the video", () -> fragment(cam, "TAG02") != null);
        // While the video fragment is shown, the mjpeg view is GONE. It becomes VISIBLE again
        // after hang-up.
        assertEquals(View.GONE, cam.findViewById(R.id.mjpegViewDefault1).getVisibility());
        click(cam, R.id.hangUpBtn);
        waitFor("the end of the call", () -> fragment(cam, "TAG02") == null);
        assertEquals(View.VISIBLE, cam.findViewById(R.id.mjpegViewDefault1).getVisibility());

        WebActivity web = Robolectric.buildActivity(WebActivity.class).setup().get();
        // A Failed registration maps to "4", which the web page shows as the red dot.
        core().registrarAnswers(RegistrationState.Failed);
        idle();
        assertEquals(R.drawable.red48,
                shadowOf(((ImageView) web.findViewById(R.id.stateDot)).getDrawable()).getCreatedFromResId());
        core().receiveCall("sip:2002@sip.test");
        idle();
        assertNotNull(fragment(web, "TAG"));
        // Declining sets end_state. The card goes away once the end reaches the web page as
        // secHandler message 0.
        click(web, R.id.callDeclineBtn);
        waitFor("the declined call to end", () -> fragment(web, "TAG") == null);
    }
}
