/*
 * Drives the two signed-in main screens, Punch_main and Punch_mainn, through start, punching,
 * location, logout and network changes. It checks what each screen shows and which requests reach
 * the server that Host.server() returns. Most tests loop over SCREENS and reach each screen's own
 * widgets through punch and earliestLatest, because the two classes name their views differently.
 * A punch is played by punchAt: moveTo simulates a location fix, then the punch view is clicked,
 * with Host.settle after each step. lastRequest reads the server's request log, so checks on sent
 * fields come after the step that sends them.
 */
package com.brilavo.punch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tools.API_Post;
import tools.GetAPI;
import tools.SP;
import tools.global_var;

/** The logged-in main screens against the HR server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Both main screen classes; every test that loops over this list must hold for each of them.
     * PushTest and UpdateTest reuse it, and PushTest indexes it with 0 for Punch_main and 1 for
     * Punch_mainn.
     */
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Punch_main.class, Punch_mainn.class);

    /**
     * Runs before every test: it grants fine location to the application and resets global_var.lat
     * and lon to 0, so each test starts from zero coordinates. The location test calls it again by
     * hand after denying the permission.
     */
    @Before
    public void located() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        global_var.lat = 0;
        global_var.lon = 0;
    }

    /**
     * Returns the view whose click punches: Punch_tv on Punch_main, otherwise punchImgB. Any
     * activity that is not a Punch_main is cast to Punch_mainn, so passing a third type throws
     * ClassCastException.
     */
    static View punch(Activity a) {
        return a instanceof Punch_main ? ((Punch_main) a).Punch_tv : ((Punch_mainn) a).punchImgB;
    }

    /**
     * Returns the earliest and latest punch times shown on either screen as a two-element array:
     * index 0 is earliest and index 1 is latest. Like punch, it casts anything that is not a
     * Punch_main to Punch_mainn.
     */
    static String[] earliestLatest(Activity a) {
        return a instanceof Punch_main
                ? new String[]{((Punch_main) a).tv_earliest.getText().toString(), ((Punch_main) a).tv_latest.getText().toString()}
                : new String[]{((Punch_mainn) a).earliestText.getText().toString(), ((Punch_mainn) a).latestText.getText().toString()};
    }

    /** Plays the location provider: the screen's listener gets a fix. */
    static void moveTo(Activity a, double lat, double lon) {
        // A network-provider fix stamped with the current wall time and elapsed-realtime time; the
        // shadow LocationManager hands it to listeners registered on that manager.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /**
     * Moves to a fixed point, then clicks the punch view. It settles after each step, so the fix
     * has been handled before the click and the punch's answer has been handled before the caller
     * asserts.
     */
    static void punchAt(Activity a) throws Exception {
        moveTo(a, 25.04, 121.56);
        Host.settle();
        punch(a).performClick();
        Host.settle();
    }

    @Test
    public void configRecordBadgeAndClockShowOnStartAndOnTheMinuteTick() throws Exception {
        Punch_main main = Host.signedIn(Punch_main.class, "12345678", "A002", "5678").get();
        assertTrue(Host.texts(main.getWindow().getDecorView()).containsAll(Arrays.asList("範例科技", "研發部", "李小華")));
        assertEquals(View.VISIBLE, main.open_door.getVisibility());
        assertEquals(View.GONE, main.tv_num.getVisibility());
        // After a punch, a freshly started Punch_main must show the same earliest and latest pair,
        // with a non-empty earliest, so the times come back on start and are not only held in the
        // view that punched.
        punchAt(main);
        Punch_main again = Host.start(Punch_main.class, new Intent()).get();
        assertEquals(Arrays.asList(earliestLatest(main)), Arrays.asList(earliestLatest(again)));
        assertNotEquals("", earliestLatest(again)[0]);
        // mm is blanked first, so the check can only pass if the ACTION_TIME_TICK receiver rewrote
        // it with the current two-digit minute, for example 07 at 10:07.
        again.mm.setText("");
        again.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.settle();
        assertEquals(new SimpleDateFormat("mm").format(new Date()), again.mm.getText().toString());

        // A different company and employee on Punch_mainn: the open and attendance buttons are
        // hidden and the unread badge reads 1.
        Punch_mainn mainn = Host.signedIn(Punch_mainn.class, "87654321", "B001", "0000").get();
        assertTrue(Host.texts(mainn.getWindow().getDecorView()).containsAll(Arrays.asList("樣本製造", "生產部", "陳大文")));
        assertEquals(View.GONE, mainn.openImgB.getVisibility());
        assertEquals(View.GONE, mainn.attendanceImgB.getVisibility());
        assertEquals("1", mainn.numText.getText().toString());
        // timeText is blanked, then after the tick it must end with the time written with a
        // full-width colon, for example 10：07; endsWith allows text before the time.
        mainn.timeText.setText("");
        mainn.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        Host.settle();
        assertTrue(mainn.timeText.getText().toString().endsWith(new SimpleDateFormat("HH：mm").format(new Date())));
        // The token-update request the screen sent must carry tools.global.token.
        assertEquals(tools.global.token, lastRequest("/API/update_token_hr.asp").getString("token"));
    }

    /**
     * For each screen it signs in first, then builds a second instance while the test holds the
     * server object's monitor. The build must return within 5 seconds (5_000_000_000 ns), so setup
     * may not block on anything that needs that monitor. Once the lock is released and work
     * settles, the second instance shows the company name, and it is torn down before the next
     * loop.
     */
    @Test
    public void aSlowServerDoesNotHoldTheScreen() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Host.signedIn(screen, "12345678", "A001", "1234");
            long started = System.nanoTime();
            ActivityController<? extends Activity> slow;
            synchronized (Host.server()) {
                slow = Robolectric.buildActivity(screen).setup();
            }
            assertTrue(System.nanoTime() - started < 5_000_000_000L);
            Host.settle();
            assertTrue(Host.texts(slow.get().getWindow().getDecorView()).contains("範例科技"));
            slow.pause().stop().destroy();
        }
    }

    /** The newest request the server logged for path. */
    static JSONObject lastRequest(String path) throws Exception {
        // Scans the whole log and keeps the last match instead of stopping at the first, so it
        // returns the latest of the logged requests. It returns null when the path never appears,
        // and a following getString on that result throws NullPointerException.
        JSONObject last = null;
        for (JSONObject request : Host.server().log()) {
            last = request.getString("path").equals(path) ? request : last;
        }
        return last;
    }

    /**
     * Plays a second device for the same employee. It fetches ts and tkey from Get_ts.asp, signs
     * in with them through SignEmpHR.asp, then saves the token other-device with SaveEmpHR.asp,
     * passing the returned p_id and p_sub_id and the same ts and tkey. Each get() waits for its
     * task before the next step, and false is the retry-on-timeout flag.
     */
    static void registerAnotherDevice(String taxId, String empId, String password) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        JSONObject ts = new JSONObject(new GetAPI(c, global_var.serverIP + "Get_ts.asp").execute("").get());
        JSONObject signed = new JSONObject(new API_Post(c, global_var.serverIP + "SignEmpHR.asp", new JSONObject()
                .put("ts", ts.getString("ts")).put("tkey", ts.getString("tkey")).put("p_idno", taxId)
                .put("emp_id", empId).put("emp_pwd", password), false).execute("").get());
        new API_Post(c, global_var.serverIP + "SaveEmpHR.asp", new JSONObject().put("p_id", signed.getString("p_id"))
                .put("p_sub_id", signed.getString("p_sub_id")).put("ts", ts.getString("ts"))
                .put("tkey", ts.getString("tkey")).put("token", "other-device"), false).execute("").get();
    }

    /**
     * The wall time before the punch is kept as zero-padded 24-hour HH:mm:ss, and such strings
     * compare in time order. A latest of 09:05:03 against a before of 09:05:02 passes. No dialog
     * may appear, and earliest must be filled.
     */
    @Test
    public void punchShowsTodaysEarliestAndLatest() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = Host.signedIn(screen, "12345678", "A001", "1234").get();
            String before = new SimpleDateFormat("HH:mm:ss").format(new Date());
            punchAt(a);
            assertEquals(Arrays.asList(), Host.dialogTexts());
            assertFalse(earliestLatest(a)[0].isEmpty());
            assertTrue(earliestLatest(a)[1].compareTo(before) >= 0);
        }
    }

    @Test
    public void locationIsAskedForAndTheLatestFixGoesWithThePunch() throws Exception {
        // With the permission denied, each screen started without signing in must request exactly
        // ACCESS_FINE_LOCATION; located() then grants it back for the second loop.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = Host.start(screen, new Intent()).get();
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION),
                    Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        }
        located();
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = Host.signedIn(screen, "12345678", "A001", "1234").get();
            moveTo(a, 24.15, 120.67);
            Host.settle();
            punch(a).performClick();
            Host.settle();
            // The punch request must carry the fix's exact coordinates, with a delta of 0, and not
            // the zeros that located() left in global_var.
            JSONObject punch = lastRequest("/API/PunchInHR2.asp");
            assertEquals(24.15, punch.getDouble("emp_lat"), 0);
            assertEquals(120.67, punch.getDouble("emp_lon"), 0);
        }
    }

    /**
     * Turns off both the network and GPS providers on the shadow manager, so neither reports as
     * enabled.
     */
    static void locationOff(Activity a) {
        LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /**
     * There is no moveTo before the click. On Punch_main the dialog's only button, index 0, must
     * start the system location settings. Punch_mainn shows a different title, message and button.
     */
    @Test
    public void aPunchWithoutLocationBringsTheLocationDialog() throws Exception {
        Activity main = Host.signedIn(Punch_main.class, "12345678", "A001", "1234").get();
        locationOff(main);
        punch(main).performClick();
        Host.settle();
        assertEquals(Arrays.asList("訊息", "無法取得您的位置，請開啟定位", "確定"), Host.dialogTexts());
        Host.click(0);
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        Activity mainn = Host.signedIn(Punch_mainn.class, "12345678", "A001", "1234").get();
        locationOff(mainn);
        punch(mainn).performClick();
        Host.settle();
        assertEquals(Arrays.asList("打卡失敗", "請確認開啟定位功能", "關閉"), Host.dialogTexts());
    }

    /**
     * Each screen must show, in a dialog, the message the server gives when it refuses this
     * company's punch at punchAt's point.
     */
    @Test
    public void aRefusedPunchShowsTheServersMessage() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity a = Host.signedIn(screen, "87654321", "B001", "0000").get();
            punchAt(a);
            assertEquals(Arrays.asList("訊息", "請在公司範圍內打卡", "關閉"), Host.dialogTexts());
        }
    }

    /**
     * Once another device has registered the same employee, punching must bring up the dialog with
     * the other-device message. Its button must clear the saved login flag and bring back
     * Dialog_Login.
     */
    @Test
    public void a401AfterAnotherDeviceRegisteredLogsOut() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = Host.signedIn(screen, "12345678", "A002", "5678");
            registerAnotherDevice("12345678", "A002", "5678");
            punchAt(controller.get());
            assertTrue(Host.dialogTexts().contains("此帳號已在其他裝置登入，請重新登入"));
            Host.click(0);
            assertFalse(new SP(controller.get()).get_isLogin());
            assertTrue(Host.dialog() instanceof Dialog_Login);
        }
    }

    @Test
    public void theCornerGestureOnTheTimePanelLogsOut() throws Exception {
        // A drag on detail_ll from 10,10 to 10 pixels inside the bottom-right corner must log out.
        // Panel size comes from the layout done in setup; for example, a 1080 by 400 panel ends
        // the drag at 1070,390.
        Punch_main main = Host.signedIn(Punch_main.class, "12345678", "A001", "1234").get();
        View panel = main.detail_ll;
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, panel.getWidth() - 10, panel.getHeight() - 10, 0));
        Host.settle();
        assertFalse(new SP(main).get_isLogin());
        assertTrue(Host.dialog() instanceof Dialog_Login);
    }

    /**
     * Builds a CONNECTIVITY_ACTION broadcast whose EXTRA_NO_CONNECTIVITY is the given value; true
     * means the network went away.
     */
    static Intent connectivity(boolean lost) {
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost);
    }

    @Test
    public void losingTheNetworkDisablesPunchingAndItsReturnReappliesTheConfig() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // The connected state is sent as a sticky broadcast before the screen starts, so a
            // receiver the screen registers then gets it at once. Losing the network must leave
            // the punch view with no click listener, and getting it back must set one again.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(connectivity(false));
            Activity a = Host.signedIn(screen, "12345678", "A001", "1234").get();
            a.sendBroadcast(connectivity(true));
            Host.settle();
            assertFalse(punch(a).hasOnClickListeners());
            a.sendBroadcast(connectivity(false));
            Host.settle();
            assertTrue(punch(a).hasOnClickListeners());
        }
    }

    @Test
    public void losingTheNetworkLoggedOutOffersRetry() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            // Not signed in, losing the network must show a two-button dialog. Button 1 must
            // replace the activity, so controller.get() returns a new instance, and that instance
            // shows Dialog_Login.
            ActivityController<? extends Activity> controller = Host.start(screen, new Intent());
            controller.get().sendBroadcast(connectivity(true));
            Host.settle();
            assertEquals(Arrays.asList("無法連線網路", "請檢查網路狀態是否正常", "離開", "重試"), Host.dialogTexts());
            Activity before = controller.get();
            Host.click(1);
            assertNotEquals(before, controller.get());
            assertTrue(Host.dialog() instanceof Dialog_Login);
        }
    }
}
