/*
 * Robolectric tests that drive the main panel activity against a local CloudServer and the stubbed
 * door board, then read views, shared preferences, started intents and the lines the server
 * received. The cloud tests follow one order: start the server, store its address with
 * storeAccount, start the panel, and wait for the first heartbeat before acting. Door contact
 * events are replayed through the callback the panel registered on BoardClient, so the door state
 * a test sets comes before the clicks that depend on it. Report lines carry the reader id padded
 * to ten digits, "42" becoming "0000000042", followed by a short code.
 */
package com.obmeNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.a64.a64board.MainFun;
import com.brirolor.board.callback.OnDoorBellCallBack;
import com.brirolor.board.client.BoardClient;
import com.obmeNex.tool.SleepActivity;
import com.sipCall.ehomeSip.R;

import java.io.IOException;
import java.lang.reflect.Field;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

public class PanelTest extends AppHost {
    private CloudServer cloud;

    @After
    public void stopCloud() throws IOException {
        // Tests without a cloud link never assign the field, so the close is skipped for them.
        if (cloud != null) {
            cloud.close();
        }
    }

    /**
     * Port 0 lets the server pick a free port, which getPort then reports for the stored address.
     * The three strings are the readings the panel is expected to show as HCHO, CO2 and PM2.5.
     * Waiting for the first heartbeat means the link is up before the caller clicks anything.
     */
    private LinphoneMiniActivity startWithCloud() throws IOException {
        cloud = new CloudServer(0, 0, "0.02", "450", "12");
        storeAccount("http://127.0.0.1:" + cloud.getPort());
        LinphoneMiniActivity panel = startPanel();
        waitFor("the first heartbeat", () -> cloud.received.contains("0000000042HP"));
        return panel;
    }

    /**
     * Reads a declared field of LinphoneMiniActivity only, so inherited fields are not found. A
     * null owner works for a static field, as Field.get ignores it then. A missing field becomes
     * an AssertionError, failing the test instead of forcing every caller to catch.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = LinphoneMiniActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drains every started service and keeps the last one with the register action, so an earlier
     * request is overridden by a later one; it returns null when none was started.
     */
    private Intent registerRequest() {
        Intent register = null;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if ("com.tc.sipintercom.sipregister".equals(started.getAction())) {
                register = started;
            }
        }
        return register;
    }

    /**
     * Returns whatever callback the panel set on the board singleton, so it must be called after
     * the panel has started.
     */
    private static OnDoorBellCallBack door() {
        return BoardClient.getInstance().getOnDoorBellCallBack();
    }

    /**
     * Reports which drawable resource the state dot was created from, so a colour change is
     * checked by resource id.
     */
    private static int dot(LinphoneMiniActivity panel) {
        return shadowOf(((ImageView) panel.findViewById(R.id.stateDot)).getDrawable()).getCreatedFromResId();
    }

    private static String text(LinphoneMiniActivity panel, int id) {
        return ((TextView) panel.findViewById(id)).getText().toString();
    }

    @Test
    public void firstStartOpensRegistrationLaterStartsAskTheIntercomServiceToRegister() {
        // With no account stored, the panel stays open and starts the registration screen.
        assertFalse(startPanel().isFinishing());
        assertEquals(RegistrationActivity.class.getName(), nextStartedActivity().getComponent().getClassName());

        // Port 1 is not served by these tests, so the panel starts without a working cloud link
        // and only the SIP side is checked.
        storeAccount("127.0.0.1:1");
        startPanel();
        Intent register = registerRequest();
        assertEquals("com.tc.sipintercom.service.SipEventService", register.getComponent().getClassName());
        assertEquals("1001", register.getStringExtra("sipNumber"));
        assertEquals("secret", register.getStringExtra("password"));
        assertEquals("sip.test", register.getStringExtra("host"));
        // With the stored account, the register request is expected to carry host sip.test and
        // port 5070 as separate extras.
        assertEquals(5070, register.getIntExtra("port", 0));
    }

    @Test
    public void aSipDomainWithoutPortRegistersOn5060() {
        storeAccount("127.0.0.1:1");
        // With a domain that has no ":port" part, the port falls back to 5060.
        prefs().edit().putString("DOMAIN", "sip.test").commit();
        startPanel();
        Intent register = registerRequest();
        assertEquals("sip.test", register.getStringExtra("host"));
        assertEquals(5060, register.getIntExtra("port", 0));
    }

    @Test
    public void anAccountWithARequiredValueMissingIsNotLoaded() {
        storeAccount("127.0.0.1:1");
        // Clearing only READERID is enough to stop the account from loading, so no register
        // request goes out.
        prefs().edit().putString("READERID", "").commit();
        startPanel();
        assertNull(registerRequest());
    }

    @Test
    public void theIntercomServicesAnswerColoursTheStateDot() {
        storeAccount("127.0.0.1:1");
        LinphoneMiniActivity panel = startPanel();
        // Before the intercom service answers, the dot shows yellow; a 200 code turns it green and
        // 503 turns it red.
        assertEquals(R.drawable.yellow48, dot(panel));

        app.sendBroadcast(new Intent("com.tc.sipintercom.sipregister").putExtra("registerCode", 200));
        idle();
        assertEquals(R.drawable.green_dot, dot(panel));

        app.sendBroadcast(new Intent("com.tc.sipintercom.sipregister").putExtra("registerCode", 503));
        idle();
        assertEquals(R.drawable.red_dot, dot(panel));
    }

    @Test
    public void theCloudLinkSendsHeartbeatsAndShowsTheReadings() throws IOException {
        LinphoneMiniActivity panel = startWithCloud();
        // The readings come over the cloud link asynchronously, so the test polls until the first
        // one appears and then checks the other two directly.
        waitFor("the readings", () -> text(panel, R.id.hchoTxt).equals("0.02"));
        assertEquals("450", text(panel, R.id.co2Txt));
        assertEquals("12", text(panel, R.id.pm25Txt));
    }

    @Test
    public void closingThePanelEndsItsCloudLink() throws IOException, InterruptedException {
        cloud = new CloudServer(0, 0, "0.02", "450", "12");
        storeAccount("http://127.0.0.1:" + cloud.getPort());
        ActivityController<LinphoneMiniActivity> panel = Robolectric.buildActivity(LinphoneMiniActivity.class).setup();
        waitFor("the first heartbeat", () -> cloud.received.contains("0000000042HP"));
        // The reader thread is captured before destroy, because the panel may replace or clear the
        // field afterwards.
        Thread reader = (Thread) field(panel.get(), "thread");
        panel.pause().stop().destroy();
        waitFor("the reader to end", () -> !reader.isAlive());
        // After the reader ends, the received count is recorded and checked again 1.5 s later; any
        // new line would mean a heartbeat was still sent after the panel closed.
        int heard = cloud.received.size();
        Thread.sleep(1500);
        assertEquals(heard, cloud.received.size());
    }

    @Test
    public void aCloudHostThatIsNotFoundIsTriedAgain() {
        // The .invalid top-level domain never resolves, so each attempt fails on the host lookup.
        storeAccount("http://nohost.invalid:1");
        LinphoneMiniActivity panel = startPanel();
        Object first = field(panel, "thread");
        // A non-null thread that differs from the first one shows a new attempt was started after
        // the failure.
        waitFor("another attempt", () -> field(panel, "thread") != null && field(panel, "thread") != first);
    }

    @Test
    public void theClockShowsTodaysDate() {
        storeAccount("127.0.0.1:1");
        LinphoneMiniActivity panel = startPanel();
        waitFor("the clock", () -> !text(panel, R.id.dateTxt).isEmpty());
        // The date is compared with today's date formatted as yyyy.MM.dd; a run that crosses
        // midnight could see the two differ.
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), text(panel, R.id.dateTxt));
        assertEquals("星期一", panel.weekDayZH("Monday"));
        assertEquals("星期日", panel.weekDayZH("Sunday"));
        // Only English day names are mapped; the German "Montag" gives null.
        assertNull(panel.weekDayZH("Montag"));
    }

    @Test
    public void armingWaitsForTheClosedDoorAndIsReportedToTheCloud() throws IOException {
        LinphoneMiniActivity panel = startWithCloud();
        // Status 1 is the door reported open here, and arming is refused while it holds; status 0
        // then allows it.
        door().onStatus(1);
        click(panel, R.id.SecLayout);
        assertFalse(LinphoneMiniActivity.isSetOn);

        door().onStatus(0);
        click(panel, R.id.SecLayout);
        assertTrue(LinphoneMiniActivity.isSetOn);
        assertEquals("防 盜 解 除", text(panel, R.id.txt_sec));
        assertEquals(R.drawable.icon_sec_lock,
                shadowOf(((ImageView) panel.findViewById(R.id.icon_sec)).getDrawable()).getCreatedFromResId());
        // The PV1 report follows arming and PV0 follows disarming, each sent over the cloud link.
        waitFor("PV1", () -> cloud.received.contains("0000000042PV1"));

        click(panel, R.id.SecLayout);
        assertFalse(LinphoneMiniActivity.isSetOn);
        assertEquals("防 盜 設 定", text(panel, R.id.txt_sec));
        waitFor("PV0", () -> cloud.received.contains("0000000042PV0"));
    }

    @Test
    public void theDoorOpeningWhileArmedRingsTheLatchedAlarmUntilDisarmed() throws IOException {
        LinphoneMiniActivity panel = startWithCloud();
        // A trigger while disarmed leaves SecAlarm at "off"; only after arming does the same
        // trigger latch it to "on" and send IA.
        door().onTrigger();
        assertEquals("off", prefs().getString("SecAlarm", "off"));

        door().onStatus(0);
        click(panel, R.id.SecLayout);
        door().onTrigger();
        assertEquals("on", prefs().getString("SecAlarm", ""));
        waitFor("IA", () -> cloud.received.contains("0000000042IA"));

        // SOS while the intrusion rings: every alarm sound stops with the disarm and the long press.
        MediaPlayer intrusion = (MediaPlayer) field(null, "sound_sec");
        click(panel, R.id.SosLayout);
        click(panel, R.id.SecLayout);
        assertEquals("off", prefs().getString("SecAlarm", ""));
        panel.findViewById(R.id.SosLayout).performLongClick();
        // The intrusion sound is read from the static sound_sec field; after the disarm and the
        // SOS long press, its player must no longer be started.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(intrusion).getState());
    }

    @Test
    public void sosRingsAndIsReportedALongPressStopsIt() throws IOException {
        LinphoneMiniActivity panel = startWithCloud();
        click(panel, R.id.SosLayout);
        assertEquals("on", prefs().getString("SosAlarm", ""));
        waitFor("SO", () -> cloud.received.contains("0000000042SO"));
        // The line right after the last SO must be a heartbeat, so SO is not sent again once the
        // server has seen it.
        int acknowledged = cloud.received.lastIndexOf("0000000042SO");
        waitFor("heartbeats after the acknowledgement", () -> cloud.received.size() > acknowledged + 1);
        assertEquals("0000000042HP", cloud.received.get(acknowledged + 1));

        // A long press on the SOS button clears SosAlarm back to "off".
        panel.findViewById(R.id.SosLayout).performLongClick();
        assertEquals("off", prefs().getString("SosAlarm", ""));
    }

    @Test
    public void theLiftCallIsShownAndSent() throws IOException {
        LinphoneMiniActivity panel = startWithCloud();
        click(panel, R.id.CallelevLayout);
        assertTrue(ShadowToast.showedToast("已呼叫電梯"));
        waitFor("EL", () -> cloud.received.contains("0000000042EL"));
    }

    @Test
    public void pendingReportsGoOutAsSosIntrusionArmingThenLift() throws IOException {
        int port;
        // Binding port 0 and closing at once yields a free port that nothing listens on, so the
        // panel's first connection is refused until the server binds that port later.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        storeAccount("127.0.0.1:" + port);
        LinphoneMiniActivity panel = startPanel();
        // Four reports are queued while the link is down: a lift call, arming with the door
        // closed, an intrusion from the trigger, and SOS.
        door().onStatus(0);
        click(panel, R.id.CallelevLayout);
        click(panel, R.id.SecLayout);
        door().onTrigger();
        click(panel, R.id.SosLayout);

        // The refused link is retried after 10 s, and the reports then go out one a second.
        cloud = new CloudServer(port, 0, "0.02", "450", "12");
        waitFor("EL", () -> cloud.received.contains("0000000042EL"));
        // Heartbeats are removed from a copy, so the first four remaining lines show the order in
        // which queued reports are sent, not the order of the clicks.
        List<String> reports = new ArrayList<>(cloud.received);
        reports.removeIf(line -> line.endsWith("HP"));
        assertEquals(List.of("0000000042SO", "0000000042IA", "0000000042PV1", "0000000042EL"), reports.subList(0, 4));
    }

    @Test
    public void unansweredHeartbeatsReopenTheLink() throws IOException {
        // The socket accepts connections but never answers, so every heartbeat from the panel goes
        // unanswered.
        try (ServerSocket silent = new ServerSocket(0)) {
            storeAccount("127.0.0.1:" + silent.getLocalPort());
            long started = System.currentTimeMillis();
            startPanel();
            // If no reconnect arrives within 25 s, accept throws SocketTimeoutException and the
            // test fails.
            silent.setSoTimeout(25000);
            // The link is reopened once ten heartbeats in a row went unanswered, about 11 s on.
            long reopened;
            // Connections accepted in the first 5 s belong to the initial link; the loop ends at
            // the first connection after that, which must be more than 10 s after the start.
            do {
                silent.accept();
                reopened = System.currentTimeMillis() - started;
            } while (reopened < 5000);
            assertTrue(reopened > 10000);
        }
    }

    @Test
    public void theSirenToggles() {
        storeAccount("127.0.0.1:1");
        LinphoneMiniActivity panel = startPanel();
        click(panel, R.id.OutLayout);
        // Byte 16 of the last GPIO command holds the value as a character code, so '1' is 49; the
        // siren alternates between on and off with each click.
        assertEquals('1', MainFun.lastCommand[16]);
        click(panel, R.id.OutLayout);
        assertEquals('0', MainFun.lastCommand[16]);
        assertEquals(R.drawable.icon_out_off,
                shadowOf(((ImageView) panel.findViewById(R.id.icon_out)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theIntercomButtonOpensTheIntercomApp() {
        storeAccount("127.0.0.1:1");
        LinphoneMiniActivity panel = startPanel();
        click(panel, R.id.SipLayout);
        Intent home = nextStartedActivity();
        assertEquals("com.tc.sipintercom", home.getComponent().getPackageName());
        assertEquals("com.tc.sipintercom.ui.activity.HomeActivity", home.getComponent().getClassName());
    }

    @Test
    public void theSleepScreenCoversTheIdlePanelAndATouchEndsIt() {
        storeAccount("127.0.0.1:1");
        startPanel();
        // Fifteen idle seconds on the main looper are enough for the panel to start the sleep
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        Intent sleep = nextStartedActivity();
        assertEquals(SleepActivity.class.getName(), sleep.getComponent().getClassName());

        SleepActivity screen = Robolectric.buildActivity(SleepActivity.class, sleep).setup().get();
        idle();
        assertFalse(screen.isFinishing());
        // While the sleep screen is open, IS_SLEEP is "SLEEP"; a touch on its root finishes it and
        // removes the key.
        assertEquals("SLEEP", prefs().getString("IS_SLEEP", null));
        long t = android.os.SystemClock.uptimeMillis();
        screen.findViewById(R.id.sleep_root).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(screen.isFinishing());
        assertNull(prefs().getString("IS_SLEEP", null));
    }

    @Test
    public void theNetworkReceiverLogsConnectivity() {
        storeAccount("127.0.0.1:1");
        startPanel();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // Robolectric reports a connected network by default, so the first broadcast logs
        // "Connected"; clearing the active network info makes the second broadcast log "Not
        // Connected".
        assertTrue(ShadowLog.getLogsForTag("NN: Network").stream().anyMatch(log -> log.msg.equals("Connected")));

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(ShadowLog.getLogsForTag("NN: Network").stream().anyMatch(log -> log.msg.equals("Not Connected")));
    }

    @Test
    public void readerIdsArePaddedToTenDigits() {
        // Shorter ids get leading zeros up to ten digits; ids of ten or more digits come back
        // unchanged.
        assertEquals("0000000042", LinphoneMiniActivity.addZeroForNum("42", 10));
        assertEquals("1234567890", LinphoneMiniActivity.addZeroForNum("1234567890", 10));
        assertEquals("12345678901", LinphoneMiniActivity.addZeroForNum("12345678901", 10));
    }
}
