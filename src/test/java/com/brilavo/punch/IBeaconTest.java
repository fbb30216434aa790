/*
 * Tests the IBeacon scanner without hardware. scanner() makes one whose getinfo appends to infos.
 * advertise() plays the LE scanner by handing a ScanResult to each scan callback currently
 * registered. The tests cover a matching advertisement, ignored records, the scan switching off
 * and on every three seconds, and the repeated message while Bluetooth is off.
 */
package com.brilavo.punch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The iBeacon scanner, with the LE scanner played as the device would. */
@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {
    /**
     * A new instance per test, so the adapter state and infos start fresh each time.
     */
    final Context context = RuntimeEnvironment.getApplication();
    final BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    final List<String> infos = new ArrayList<>();

    IBeacon scanner() {
        IBeacon scanner = new IBeacon(context) {
            @Override
            protected void getinfo(String info) {
                infos.add(info);
            }
        };
        // Runs whatever the constructor posted to the main looper before the test goes on, so
        // later checks see the scanner's started state.
        shadowOf(getMainLooper()).idle();
        return scanner;
    }

    /** An advertisement: flags, then manufacturer data of the given type bytes, UUID, major 1, minor 258, tx power. */
    static byte[] advertisement(int type, int length) {
        return new byte[]{0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, (byte) type, (byte) length,
                (byte) 0xE2, (byte) 0xC5, 0x6D, (byte) 0xB5, (byte) 0xDF, (byte) 0xFB, 0x48, (byte) 0xD2,
                (byte) 0xB0, 0x60, (byte) 0xD0, (byte) 0xF5, (byte) 0xA7, 0x10, (byte) 0x96, (byte) 0xE0,
                0x00, 0x01, 0x01, 0x02, (byte) 0xC5};
    }

    /** Plays the LE scanner: each scan callback the scanner started gets the record. */
    void advertise(byte[] record) {
        // Every record comes from the same device address with RSSI -60. Only the record bytes
        // differ between tests.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    @Test
    public void anIBeaconAdvertisementReachesGetinfo() {
        adapter.enable();
        scanner();
        advertise(advertisement(0x02, 0x15));
        assertEquals(1, infos.size());
        // The info is split on "7127". The first part must be the uppercase dashed UUID, the
        // second a time of day, and the third major and minor run together with a fixed suffix.
        String[] parts = infos.get(0).split("7127");
        assertEquals("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0", parts[0]);
        // Only the hh:mm:ss shape is checked, since the value depends on the clock.
        assertTrue(parts[1].matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("1258YOUR_BEACON_SALT", parts[2]);
    }

    @Test
    public void otherAndShortRecordsAreIgnored() {
        adapter.enable();
        scanner();
        // A record with a different type byte, and one cut to 20 bytes, must both be ignored, so
        // getinfo is never called.
        advertise(advertisement(0x10, 0x15));
        advertise(Arrays.copyOf(advertisement(0x02, 0x15), 20));
        assertEquals(Arrays.asList(), infos);
    }

    @Test
    public void theScanStopsAndStartsInTurns() {
        adapter.enable();
        scanner();
        // One callback while scanning, none after three seconds, and one again after three more.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    public void bluetoothOffIsToldAndTriedAgain() {
        // With Bluetooth off, getinfo is told at once and again three seconds later.
        shadowOf(adapter).setEnabled(false);
        scanner();
        assertEquals(Arrays.asList("藍牙尚未開啟"), infos);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("藍牙尚未開啟", "藍牙尚未開啟"), infos);
    }
}
