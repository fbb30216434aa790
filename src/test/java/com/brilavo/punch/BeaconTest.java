package com.brilavo.punch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Office beacon presence, with the library's callbacks played as the device would. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * The uuid the screens accept as the office beacon. Any other uuid leaves the light gray.
     */
    static final String OFFICE = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    @Before
    public void bluetooth() {
        // Declared before each test so screens that check for LE hardware and location/scan
        // permission go on to register with the beacon manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * Only the uuid varies; major 1, minor 2, tx power and RSSI are fixed.
     */
    static Beacon beacon(String uuid) {
        return new Beacon.Builder().setId1(uuid).setId2("1").setId3("2").setManufacturer(0x004c)
                .setTxPower(-59).setRssi(-60).setBeaconTypeCode(0x0215).build();
    }

    /** Plays the library: the screen hears of a beacon through the notifiers it registered. */
    static void sees(Activity a, String uuid) throws Exception {
        BeaconManager manager = BeaconManager.getInstanceForApplication(a);
        Region region = new Region("all-beacons-region", null, null, null);
        // Only notifiers that are the activity itself are called. INSIDE is reported before
        // ranging, so a screen that monitors first sees the region entered before any beacon list
        // arrives.
        for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) {
            if (notifier == a) {
                notifier.didDetermineStateForRegion(MonitorNotifier.INSIDE, region);
            }
        }
        boolean ranged = false;
        for (RangeNotifier notifier : manager.getRangingNotifiers()) {
            if (notifier == a) {
                notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon(uuid)), region);
                ranged = true;
            }
        }
        // Fails if the activity never registered as a ranging notifier, so a screen that stopped
        // ranging cannot pass silently.
        assertTrue(ranged);
        // Lets any request the callbacks started finish and its result reach the screen.
        Host.settle();
    }

    static int light(Activity a) {
        // The two screens hold the light in differently named fields. getCreatedFromResId gives
        // the resource id the background came from, which is compared with R.mipmap ids.
        View light = a instanceof Punch_main ? ((Punch_main) a).rl_punch.light : ((Punch_mainn) a).lightImg;
        return shadowOf(light.getBackground()).getCreatedFromResId();
    }

    /** Asserts the newest request to path carried the office beacon's uuid and a ukey, and returns its status. */
    static String carriesTheBeacon(String path) throws Exception {
        JSONObject request = MainScreenTest.lastRequest(path);
        assertEquals(OFFICE, request.getString("emp_uuid"));
        // Only the ukey's length, 32, is checked; its content is not.
        assertEquals(32, request.getString("ukey").length());
        return request.getString("status");
    }

    @Test
    public void punchMainRangesTheOfficeBeaconAndForgetsItAfterAMinute() throws Exception {
        ActivityController<Punch_main> controller = Host.start(Punch_main.class, new Intent());
        Region region = new Region("all-beacons-region", null, null, null);
        // Punch_main ranges as soon as it starts, before any sign-in.
        assertTrue(BeaconManager.getInstanceForApplication(controller.get()).getRangedRegions().contains(region));
        sees(controller.get(), OFFICE);
        // The beacon was seen before signing in, so the SaveEmpHR request must already carry the
        // office uuid.
        Host.signIn("87654321", "B001", "0000");
        assertEquals("200", carriesTheBeacon("/API/SaveEmpHR.asp"));
        Punch_main main = controller.get();
        // A foreign uuid turns the light gray, and the office uuid turns it green again.
        sees(main, "11111111-2222-3333-4444-555555555555");
        assertEquals(R.mipmap.light_gray, light(main));
        sees(main, OFFICE);
        assertEquals(R.mipmap.light_green, light(main));
        MainScreenTest.punchAt(main);
        assertEquals("200", carriesTheBeacon("/API/PunchInHR2.asp"));

        // Advancing 61 seconds of looper time passes the one-minute window, so the light goes gray
        // and a punch is refused with the out-of-range message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(R.mipmap.light_gray, light(main));
        MainScreenTest.punchAt(main);
        assertEquals(Arrays.asList("訊息", "請在公司範圍內打卡", "關閉"), Host.dialogTexts());
    }

    @Test
    public void punchMainnMonitorsThenRangesAndOpensTheDoorNearTheOffice() throws Exception {
        // Setting com_fun index 4 to "1" in this employee's server config makes Punch_mainn use
        // the beacon. The finally block resets it so later tests on the shared server see "0".
        JSONObject config = Host.server().config("87654321");
        config.getJSONArray("com_fun").put(4, "1");
        try {
            Punch_mainn mainn = Host.signedIn(Punch_mainn.class, "87654321", "B001", "0000").get();
            Region region = new Region("all-beacons-region", null, null, null);
            // Punch_mainn monitors the region, and its light stays gray until a beacon is seen.
            assertTrue(BeaconManager.getInstanceForApplication(mainn).getMonitoredRegions().contains(region));
            assertEquals(R.mipmap.light_gray, light(mainn));
            sees(mainn, OFFICE);
            assertEquals(R.mipmap.light_green, light(mainn));
            MainScreenTest.punchAt(mainn);
            assertEquals("200", carriesTheBeacon("/API/PunchInHR2.asp"));
            // The door press must send both the unlock and the click-log requests with the office
            // uuid.
            mainn.openImgB.performClick();
            Host.settle();
            assertEquals("200", carriesTheBeacon("/API/DoorUnlockHR.asp"));
            assertEquals("200", carriesTheBeacon("/API/click_log_hr.asp"));
        } finally {
            config.getJSONArray("com_fun").put(4, "0");
        }
    }
}
