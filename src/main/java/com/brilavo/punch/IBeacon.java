/*
 * Scans for Bluetooth LE advertisements, finds the iBeacon marker in each record, and turns its
 * UUID, major and minor into a text string that is passed to getinfo. The constructor looks up the
 * adapter, obtains the AltBeacon manager for the application, and posts scanRunnable_21 to a
 * Handler. That runnable re-posts itself and flips between starting and stopping a scan on each
 * run, so scanning alternates on and off in 3000 ms phases. While the adapter is disabled it shows
 * a toast and checks again every 3000 ms. getinfo is empty here, so a subclass has to override it
 * to receive the results.
 */
package com.brilavo.punch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.altbeacon.beacon.BeaconManager;

public class IBeacon {
    private static final String LOG_TAG = "MainActivity";
    Context context;
    private BluetoothManager btManager;
    private BluetoothAdapter btAdapter;
    /**
     * Digit lookup indexed by a 4-bit value from 0 to 15, used only by bytesToHex.
     */
    final static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes two uppercase hex digits per byte, high nibble first. For example, byte 0xA5 masks to
     * 165; 165>>>4 = 10 gives 'A' and 165&0x0F = 5 gives '5'. An empty array gives an empty
     * string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -91 into 165, so the shift result
            // stays within 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Uses the looper of the thread that constructs this object. Both runnables schedule
     * themselves on it.
     */
    private Handler scanHandler = new Handler();
    /**
     * Base period. The runnables wait scan_interval_ms - 2000 = 3000 ms between toggles.
     */
    private int scan_interval_ms = 5000;
    /**
     * Shared toggle. It is true after a start call and flips on every run, so the next run issues
     * the opposite call.
     */
    private boolean isScanning = false;

    public IBeacon(Context context) {
        this.context = context;

        btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on a device without Bluetooth. The runnables check for that
        // before every call.
        btAdapter = btManager.getAdapter();
        BeaconManager.getInstanceForApplication(context);
        // Starts the scan loop at once with scanRunnable_21, which reports results to
        // scanCallback21.
        scanHandler.post(scanRunnable_21);
    }


    /**
     * Receives every decoded beacon string and the Bluetooth-off message.
     */
    protected void getinfo(String info){

    }

    /**
     * Same toggle loop as scanRunnable_21, but it uses the adapter's startLeScan and stopLeScan
     * calls paired with leScanCallback.
     */
    private Runnable scanRunnable_18 = new Runnable() {
        @Override
        public void run() {
            // A null adapter skips this branch and falls through to the else. There it is only
            // logged, and the loop keeps re-posting itself.
            if (btAdapter != null && !btAdapter.isEnabled()){
                Toast.makeText(context,"藍牙尚未開啟",Toast.LENGTH_SHORT).show();
                getinfo("藍牙尚未開啟");
                scanHandler.postDelayed(this,3000);
            }else {
                if ( btAdapter != null) {
                    //轮流开始、停止扫描
                    if (isScanning) btAdapter.stopLeScan(leScanCallback);
                    else btAdapter.startLeScan(leScanCallback);
                    isScanning = !isScanning;
                } else {
                    Log.d("asd", "沒有裝置1");
                }
                //开启延迟
                scanHandler.postDelayed(this, scan_interval_ms - 2000);
            }
        }
    };
    /**
     * Each run starts or stops a scan through the adapter's BluetoothLeScanner and then re-posts
     * itself: start at 0 s, stop at 3 s, start at 6 s, and so on.
     */
    private Runnable scanRunnable_21 = new Runnable() {
        @Override
        public void run() {
            // While Bluetooth is off, this run neither scans nor flips isScanning. It warns and
            // checks again after 3000 ms.
            if (btAdapter != null && !btAdapter.isEnabled()){
                Toast.makeText(context,"藍牙尚未開啟",Toast.LENGTH_SHORT).show();
                getinfo("藍牙尚未開啟");
                scanHandler.postDelayed(this,3000);
            }else {
                if ( btAdapter != null) {
                    //轮流开始、停止扫描
                    if (isScanning) btAdapter.getBluetoothLeScanner().stopScan(scanCallback21);
                    else btAdapter.getBluetoothLeScanner().startScan(scanCallback21);
                    isScanning = !isScanning;
                } else {
                    Log.d("asd", "沒有裝置2");
                }
                //开启延迟
                scanHandler.postDelayed(this, scan_interval_ms - 2000);
            }
        }
    };
    //对应于>=  API21
    private ScanCallback scanCallback21 = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results without a parsed scan record are ignored.
            if (result.getScanRecord() == null) {
                return;
            }
            byte[] scanData = result.getScanRecord().getBytes();
            if (scanData == null) {
                return;
            }
            // Searches offsets 2 through 5 for the iBeacon marker bytes 0x02 0x15. The check
            // startByte+23 < length keeps the last minor byte read later in range; for example, a
            // 27-byte record stops the search at startByte 3.
            int startByte = 2;
            boolean patternFound = false;
            while (startByte <= 5 && startByte + 23 < scanData.length) {
                if ( (scanData[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                        (scanData[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                    patternFound = true;
                    break;
                }
                startByte++;
            }

            // Layout from startByte: marker at +2 and +3, 16 UUID bytes at +4..+19, major at +20
            // and +21, minor at +22 and +23.
            if (patternFound) {
                //Convert to hex String
                byte[] uuidBytes = new byte[16];
                System.arraycopy(scanData, startByte + 4, uuidBytes, 0, 16);
                // The 32-character hex string is split 8-4-4-4-12 to form the dashed UUID text.
                String hexString = bytesToHex(uuidBytes);

                //Here is your UUID
                String uuid =  hexString.substring(0,8) + "-" +
                        hexString.substring(8,12) + "-" +
                        hexString.substring(12,16) + "-" +
                        hexString.substring(16,20) + "-" +
                        hexString.substring(20,32);

                //Here is major and minor
                int major = (scanData[startByte + 20] & 0xff) * 0x100 + (scanData[startByte + 21] & 0xff);
                // Major and minor are big-endian 16-bit values; bytes 0x01 0x2C give 1*256 + 44 =
                // 300.
                int minor = (scanData[startByte + 22] & 0xff) * 0x100 + (scanData[startByte + 23] & 0xff);

                // Local wall-clock time of the sighting, formatted as HH:mm:ss.
                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());


                Log.d("asd", "mac address: " +  result.getDevice().getAddress());
                Log.d("asd", "33333&" +  major +"&"  + minor);
                // The literal 7127 is placed between uuid, time and the rest. Major and minor are
                // joined with no separator, so major 1 with minor 23 gives 123. leScanCallback
                // separates them with &.
                String info = uuid + "7127" + time + "7127" +  major  + minor +"YOUR_BEACON_SALT";
                getinfo(info);

                Log.i("asd", "\n" +
                        "UUID: " + uuid + "\n" +
                        "nmajor: " + major + "\n" +
                        "nminor" + minor);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Failures are only logged. The toggle loop keeps issuing start and stop calls
            // regardless.
            super.onScanFailed(errorCode);
            Log.d("asd", "onScanFailed: " + errorCode);
        }
    };
    //for SDK <=  API18
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Counterpart of scanCallback21 for the older adapter API. It receives the raw
        // advertisement bytes directly and parses them with the same offsets.
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanData) {
            Log.d("asd", "onLeScan: ");
            if (scanData == null) {
                return;
            }
            int startByte = 2;
            boolean patternFound = false;
            while (startByte <= 5 && startByte + 23 < scanData.length) {
                if ( (scanData[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                        (scanData[startByte + 3] & 0xff) == 0x15) { //Identifies correct data length
                    patternFound = true;
                    break;
                }
                startByte++;
            }

            if (patternFound) {
                //Convert to hex String
                byte[] uuidBytes = new byte[16];
                System.arraycopy(scanData, startByte + 4, uuidBytes, 0, 16);
                String hexString = bytesToHex(uuidBytes);

                //Here is your UUID
                String uuid =  hexString.substring(0,8) + "-" +
                        hexString.substring(8,12) + "-" +
                        hexString.substring(12,16) + "-" +
                        hexString.substring(16,20) + "-" +
                        hexString.substring(20,32);

                //Here is major
                int major = (scanData[startByte + 20] & 0xff) * 0x100 + (scanData[startByte + 21] & 0xff);

                //Here is minor
                int minor = (scanData[startByte + 22] & 0xff) * 0x100 + (scanData[startByte + 23] & 0xff);


                String time = new SimpleDateFormat("HH:mm:ss").format(new Date());


                Log.d("asd", "mac address: " +  device.getAddress());
                // Same fields as the API 21 string, but with & before major, between major and
                // minor, and before the trailing literal, giving for example
                // ...7127&300&5&YOUR_BEACON_SALT.
                String info = uuid + "7127" + time + "7127" + "&" +  major +"&"  + minor +"&YOUR_BEACON_SALT";
                getinfo(info);


                Log.i("asd", "\n" +
                        "UUID: " + uuid + "\n" +
                        "nmajor: " + major + "\n" +
                        "nminor" + minor);
            }
        }

    };
}
