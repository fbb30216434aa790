/*
 * Main screen of an attendance app that handles login, clock-in, door unlock, an HR web page and
 * push popups. Login goes showLoginDialog, Get_ts, postSign, the confirm dialog, postConfig,
 * Config_init, then postLogin, which saves the keys, sets the login flag and recreates the
 * activity. postConfig and Config_init enable the buttons, and on each resume they refresh config,
 * the day's punch record and the unread count. Signed requests send md5 of akey + p_sub_id + skey.
 * Location, beacon match and the saved keys go into each punch.
 */
package com.brilavo.punch;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import tools.API_Post;
import tools.GetAPI;
import tools.SP;
import tools.global;
import tools.global_var;

/**
 * Receives EasyPermissions results and AltBeacon range and monitor callbacks itself; the beacon
 * notifiers are attached in setReceivers and detached in onDestroy.
 */
public class Punch_mainn extends Activity implements
        EasyPermissions.PermissionCallbacks, RangeNotifier, MonitorNotifier {
    /**
     * Latest fix from mLocationListener; reset to 0 on resume, on pause and every ten minutes by
     * initGpsThread, so a punch sends 0,0 until a fresh fix arrives after a reset.
     */
    double lat = 0, lon = 0;
    /**
     * Scratch title shared by every response handler; each sets it from the response "title" or a
     * fallback just before building a dialog.
     */
    String jbtitle;

    SP sharedPreferences;
    /**
     * Last parsed ConfigCreateHR response, null until postConfig first succeeds; the roll-call
     * button and the mandatory-update path in onResume read it, so they rely on that response
     * having arrived.
     */
    JSONObject ConfigCreateHR_jb;
    /**
     * Filled by Config_init: com_fun is a positional flag list (index 2 turns on beacon
     * monitoring, index 4 the door button) and com_uuid lists accepted beacon UUIDs; both start
     * empty so ranging matches nothing before config loads.
     */
    JSONArray com_fun = new JSONArray(), com_uuid = new JSONArray();

    /**
     * Main-thread handler that runs initGpsThread every ten minutes while the activity is resumed.
     */
    Handler handler = new Handler();
    BeaconManager beaconManager;
    Region region;

    /**
     * Epoch milliseconds of the previous fix, or of the moment updates were requested in onResume;
     * the listener shows the gap between fixes in seconds.
     */
    long time;

    /**
     * Message code for network_handler; postPunch posts it with a 3 second delay and a parsed
     * punch response removes it, so the "connecting" dialog appears only when the reply is slow or
     * unparsable.
     */
    private static final int SHOW_NETWORK_ERROR_TOAST = 1;
    /**
     * 用於網路連線不通暢時，顯示異常的診斷資訊。
     */
    private Handler network_handler = new Handler(new Handler.Callback() {
        Dialog_push dm;

        @Override
        public boolean handleMessage(Message msg) {
            // Each delayed message builds and shows a new dialog; returning false lets the
            // Handler's own handleMessage run afterwards as well.
            switch (msg.what) {
                case SHOW_NETWORK_ERROR_TOAST:
                    dm = new Dialog_push(Punch_mainn.this, "連線中", "網路連線中，請稍後再試", "關閉", "") {
                        @Override
                        protected void ok_BtnListener() {
                            super.ok_BtnListener();
                        }
                    };
                    dm.gone();
                    dm.show();
                    break;
            }
            return false;
        }
    });

    /**
     * testText and testText2 are hidden in init and only receive diagnostic text (fix provider and
     * delay, server ip and punch time).
     */
    TextView testText, testText2, showPnameText, depText, nameText, earliestText, latestText, timeText, versionText, numText;
    ImageButton attendanceImgB, openImgB, punchImgB;
    ImageView lightImg;

    /**
     * Set the first time postConfig finds the app below a required or recommended version; while
     * non-null, later config responses do not build another update dialog.
     */
    Dialog_update updateDialog;

    /**
     * isMatchBeacon means a ranged beacon's UUID is listed in com_uuid, and then requests carry
     * emp_uuid and ukey; isRunReceiver skips the first connectivity broadcast; isMandatory marks
     * an update as required.
     */
    boolean isMatchBeacon, isRunReceiver, isMandatory;

    /**
     * Registered in setReceivers and unregistered first in onDestroy.
     */
    TimeChangeReceiver timeChangeReceiver;

    LocationManager mLocationManager;

    /**
     * Popup definition found by the latest push_method call; its dialog's button listeners read
     * this field when clicked, not a copy.
     */
    JSONObject push_method_jb;
    /**
     * Written together when a beacon matches: matchUUid is the beacon UUID sent as emp_uuid,
     * matchMD5 the salted major+minor text that getUkey hashes; setMatchBeacon(false) clears
     * matchUUid only.
     */
    String matchUUid, matchMD5;

    /**
     * Message definitions from message_obj.json, null until that download parses; myReceiver is
     * registered only after it is set, so push_method is reached from broadcasts only once it
     * exists.
     */
    JSONArray messageList;

    /**
     * setReceivers runs before init and before any onResume because it creates mLocationManager
     * and beaconManager, which onResume and onPause use without null checks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.punch_main);

        ((TextView) findViewById(R.id.versionText)).setText("2.13");

        // set dp model
        global.setViewDP(this);

        sharedPreferences = new SP(this);

        // Request code 100 is the one onPermissionsGranted and onPermissionsDenied handle, and
        // both recreate the activity so onResume re-registers location updates.
        String perms = Manifest.permission.ACCESS_FINE_LOCATION;
        if (!EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, "『打卡APP』請求定位手機權限，是否允許？", 100, perms);
        }

        setReceivers();

        init();

        // A saved session only needs its push token refreshed; otherwise the login dialog opens
        // with an empty message, which keeps its error line hidden.
        if (sharedPreferences.get_isLogin()) {
            postUpdateToken();
        } else {
            showLoginDialog("");
        }
    }

    /**
     * Restarts location tracking and the ten-minute reset, may show the mandatory update dialog
     * again, and for a logged-in user fires three independent requests whose replies may arrive in
     * any order.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Clearing the coordinates means a punch never sends a position from before the pause.
        lat = 0;
        lon = 0;

        // The first reset runs ten minutes after resume and then re-posts itself; onPause removes
        // it.
        handler.postDelayed(initGpsThread, 10 * 60 * 1000);

        // If either location permission is granted, both the network and GPS providers are asked
        // for updates no more than every 1000 ms and 1 m apart.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Stamping now lets the first fix show how many seconds after resume it arrived.
            time = new Date().getTime();

            testText.setText("321");

            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, mLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, mLocationListener);
        }

        testText2.setText("ip");

        // isMandatory is set only together with creating updateDialog, so this path rebuilds the
        // required-update dialog when the user returns with it closed.
        if (isMandatory && updateDialog != null && !updateDialog.isShowing()) {
            try {
                updateDialog = new Dialog_update(this, ConfigCreateHR_jb.getString("mandatory_msg")) {
                    @Override
                    protected void ok_BtnListener() {
                        super.ok_BtnListener();
                        String appPackageName = getPackageName();
                        try {
                            // The market URI opens the store app; if no app can handle it,
                            // ActivityNotFoundException falls back to the web store page for the
                            // same package.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                };
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // mandatory not show cancelbutton
            updateDialog.setCancelButtonGone();

            // Built with its cancel button hidden, so this dialog has only the store button.
            updateDialog.show();
        }

        // Config re-enables or disables the buttons, the punch record fills earliest and latest,
        // and the unread count sets the badge.
        if (sharedPreferences.get_isLogin()) {
            postConfig();
            postInitTime();
            postRefreshNum();
        }
    }

    /**
     * A notification launch carries "urlstr", which opens in Activity_Web with the user's vkey
     * appended after "&", so the URL is expected to carry a query already.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // 從通知進入要開webview page
        Intent intent = getIntent();
        String urlstr = intent.getStringExtra("urlstr");
        if (urlstr != null) {
            Intent intent1 = new Intent(this, Activity_Web.class);
            intent1.putExtra("url", urlstr + "&vkey=" + sharedPreferences.get_vkey());
            // Request code 1332 is shared with the roll-call button; onActivityResult treats
            // RESULT_OK under it as a logout.
            startActivityForResult(intent1, 1332);

            // Removing the extra from the activity's intent stops the same page opening again on
            // the next onStart, for example when returning from it.
            intent.removeExtra("urlstr");
        }
    }

    /**
     * Undoes onResume: coordinates and the beacon match are dropped, so after resuming a punch
     * needs a new fix and a new beacon sighting.
     */
    @Override
    protected void onPause() {
        super.onPause();

        lat = 0;
        lon = 0;

        setMatchBeacon(false);

        handler.removeCallbacks(initGpsThread);
        mLocationManager.removeUpdates(mLocationListener);

        // Ranging and monitoring are stopped only when the BeaconManager reports an active
        // auto-bind.
        if (beaconManager.isAutoBindActive()) {
            beaconManager.stopRangingBeacons(region);
            beaconManager.stopMonitoring(region);
        }
    }

    /**
     * An IllegalArgumentException from any unregister except myReceiver's is caught by the outer
     * handler and ends the cleanup at that point.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            unregisterReceiver(timeChangeReceiver);

            // BeaconManager is an application-wide instance, so this activity must detach itself
            // or callbacks keep arriving for a destroyed screen.
            if (beaconManager != null) {
                beaconManager.removeRangeNotifier(this);
                beaconManager.removeMonitorNotifier(this);
            }

            if (myReceiver != null) {
                try {
                    this.unregisterReceiver(this.myReceiver);
                } catch (IllegalArgumentException e) {
                    // not registered: message_obj.json never arrived
                }
                myReceiver = null;
            }

            if (mConnectivityReceiver != null) {
                this.unregisterReceiver(this.mConnectivityReceiver);
                mConnectivityReceiver = null;
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * RESULT_OK from the web page under 1332 wipes every stored preference and recreates, so
     * onCreate finds no login and shows the login dialog.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1332 && resultCode == RESULT_OK) {
            sharedPreferences.clear();
            recreate();

        }
    }

    /**
     * Starts the message definition download first; the request finishes later, after the views
     * below are bound.
     */
    private void init() {
        get_message_obj();

        testText = findViewById(R.id.testText);
        testText2 = findViewById(R.id.testText2);
        // The two diagnostic views stay hidden while still receiving text from the listener and
        // punch responses.
        testText.setVisibility(View.GONE);
        testText2.setVisibility(View.GONE);

        showPnameText = findViewById(R.id.showPnameText);
        depText = findViewById(R.id.depText);
        nameText = findViewById(R.id.nameText);
        numText = findViewById(R.id.numText);
        depText.setText(sharedPreferences.get_emp_dep());
        nameText.setText(sharedPreferences.get_name());
        earliestText = findViewById(R.id.earliestText);
        latestText = findViewById(R.id.latestText);
        timeText = findViewById(R.id.timeText);

        // The Quartz font from the assets folder is applied to the three clock-style views.
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Quartz.ttf");
        earliestText.setTypeface(type);
        latestText.setTypeface(type);
        timeText.setTypeface(type);

        // Fills the clock now; after this TimeChangeReceiver refreshes it on each minute tick.
        setTimeChangeText();

        punchImgB = findViewById(R.id.punchImgB);
        attendanceImgB = findViewById(R.id.attendanceImgB);
        openImgB = findViewById(R.id.openImgB);
        lightImg = findViewById(R.id.lightImg);

        // Buttons start inert and gray until Config_init calls can_punch after a config response.
        not_punch();
    }

    /**
     * Enables the punch and roll-call buttons only; the door button's visibility and listener are
     * set in Config_init.
     */
    private void can_punch() {
        nameText.setText(sharedPreferences.get_name());

        punchImgB.setBackgroundResource(R.drawable.selector_punch);
        punchImgB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打卡
                postPunch();
            }
        });

        attendanceImgB.setBackgroundResource(R.drawable.selector_attendance);
        attendanceImgB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //點名
                try {
                    // The roll-call page URL is hr_url from the latest config plus "?vkey=" and
                    // the stored vkey; a JSONException leaves the button doing nothing.
                    Log.d("asd", "onClick: " + ConfigCreateHR_jb.getString("hr_url"));
                    Intent intent1 = new Intent(Punch_mainn.this, Activity_Web.class);
                    intent1.putExtra("url", ConfigCreateHR_jb.getString("hr_url") + "?vkey=" + sharedPreferences.get_vkey());
                    startActivityForResult(intent1, 1332);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Also drops any beacon match; runs from init, when a config response fails to parse, and when
     * connectivity is lost while logged in.
     */
    private void not_punch() {
        // Visibility is not changed here, so a door button hidden by config stays hidden while the
        // others turn gray.
        setMatchBeacon(false);
        // back to original pic
        punchImgB.setBackgroundResource(R.mipmap.clock_in_black);
        openImgB.setBackgroundResource(R.mipmap.open_black);
        attendanceImgB.setBackgroundResource(R.mipmap.manage_black);
        // kill onclick action
        punchImgB.setOnClickListener(null);
        openImgB.setOnClickListener(null);
        attendanceImgB.setOnClickListener(null);
    }

    /**
     * The OK listener fetches a tkey and ts from Get_ts.asp, saves them with the three typed
     * fields, then calls postSign with the saved values.
     */
    private void showLoginDialog(final String showText) {
        try {
            Dialog_Login dialog_login = new Dialog_Login(this) {
                @Override
                protected void ok_BtnListener() {
                    super.ok_BtnListener();

                    new GetAPI(Punch_mainn.this, global_var.serverIP + "Get_ts.asp") {
                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            try {
                                JSONObject get_ts_job = new JSONObject(s);

                                sp.set_tkey(get_ts_job.getString("tkey"));
                                sp.set_ts(get_ts_job.getString("ts"));
                                sp.set_p_id_no(p_id.get_et_text());
                                sp.set_emp_no(emp_no.get_et_text());
                                sp.set_pw(pw.get_et_text());

                                postSign(sp.get_p_id_no(), sp.get_emp_no(), sp.get_pw());

                                // The dialog is dismissed only after the Get_ts reply parses, so a
                                // bad reply leaves it open for another try.
                                dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute("");


                }
            };

            // An empty showText leaves the error line hidden; postSign passes the server message
            // here after a failed sign-in.
            if (!showText.isEmpty()) {
                dialog_login.error_tv.setVisibility(View.VISIBLE);
                dialog_login.error_tv.setText(showText);
            }

            dialog_login.show();

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Signs in with the stored ts and tkey from Get_ts; these must be saved before the call, as
     * showLoginDialog does.
     */
    private void postSign(String p_id_No, String emp_No, String pw) {
        JSONObject object = new JSONObject();
        try {
            object.put("ts", sharedPreferences.get_ts());
            object.put("tkey", sharedPreferences.get_tkey());
            object.put("p_idno", p_id_No);
            object.put("emp_id", emp_No);
            object.put("emp_pwd", pw);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API_Post post = new API_Post(this, global_var.serverIP + "SignEmpHR.asp", object, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jb = new JSONObject(s);

                    // Status 200 saves the employee and company identifiers that postConfig and
                    // every signed request later read, then asks the user to confirm them.
                    if (jb.getString("status").equals("200")) {
                        sharedPreferences.set_emp_id(jb.getString("emp_id"));
                        sharedPreferences.set_name(jb.getString("emp_name"));
                        sharedPreferences.set_emp_dep(jb.getString("emp_dep"));
                        sharedPreferences.set_p_id(jb.getString("p_id"));
                        sharedPreferences.set_p_sub_id(jb.getString("p_sub_id"));
                        sharedPreferences.set_p_co_id(jb.getString("p_co_id"));

                        // 登入成功後再顯示確認dialog
                        Dialog_check_info dialog_check_info = new Dialog_check_info(Punch_mainn.this, sharedPreferences.get_emp_id(), sharedPreferences.get_emp_dep(), sharedPreferences.get_name()) {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                // Confirming loads config; since the login flag is still false,
                                // Config_init then calls postLogin to register the device.
                                postConfig();
                            }

                            @Override
                            protected void cancel_BtnListener() {
                                super.cancel_BtnListener();

                                //重登
                                showLoginDialog("");

                            }
                        };
                        dialog_check_info.show();

                    } else {
                        // Statuses other than 200 and 401 reopen login with the server message;
                        // 401 shows a dialog whose button wipes the stored data and recreates.
                        if (!jb.getString("status").equals("401")) {
                            showLoginDialog(jb.getString("message"));
                        } else {
                            try {
                                jbtitle = jb.getString("title");
                            } catch (JSONException e) {
                                jbtitle = "通知";
                            }
                            // dialog style
                            Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                    sharedPreferences.clear();
                                    recreate();
                                }
                            };
                            dialog_push.gone();
                            dialog_push.show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        post.execute("");
    }

    /**
     * Sends the company identifiers and treats the reply as the app's configuration: Config_init
     * applies it, then the version checks may show an update dialog.
     */
    private void postConfig() {
        JSONObject object = new JSONObject();
        try {
            object.put("p_id", sharedPreferences.get_p_id());
            object.put("p_co_id", sharedPreferences.get_p_co_id());
            object.put("p_sub_id", sharedPreferences.get_p_sub_id());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        API_Post post = new API_Post(this, "https://attendance.example/API/ConfigCreateHR.asp", object, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    ConfigCreateHR_jb = new JSONObject(s);
                    // Config_init runs before the version checks, so the buttons are enabled even
                    // when an update is required.
                    Config_init();

                    // versionName is compared as a decimal number: "2.13" gives 2.13, which is
                    // below a mandatory value of 2.2, so the required-update dialog is shown.
                    double app_version = Double.parseDouble(getVersion());
                    double recommended_version = ConfigCreateHR_jb.getDouble("android");
                    double mandatory_version = ConfigCreateHR_jb.getDouble("android_mandatory");

                    // The mandatory check comes first; the recommended dialog is shown only when
                    // the app meets the mandatory version.
                    if (app_version < mandatory_version) {
                        if (updateDialog == null) {
                            isMandatory = true;
                            updateDialog = new Dialog_update(Punch_mainn.this, ConfigCreateHR_jb.getString("mandatory_msg")) {
                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                    String appPackageName = getPackageName();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            };

                            // mandatory not show cancelbutton
                            updateDialog.setCancelButtonGone();

                            updateDialog.show();
                        }
                    } else if (app_version < recommended_version) {
                        if (updateDialog == null) {

                            updateDialog = new Dialog_update(Punch_mainn.this, ConfigCreateHR_jb.getString("recommended_msg")) {
                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                    String appPackageName = getPackageName();
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            };

                            // Unlike the mandatory dialog, this one keeps its cancel button.
                            updateDialog.show();
                        }
                    }

                } catch (JSONException e) {
                    // Reached when the reply is not JSON or lacks a version field; a reply that is
                    // not JSON leaves ConfigCreateHR_jb at its previous value.
                    e.printStackTrace();
                    not_punch();
                }
            }
        };
        post.execute("");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Used only as a Runnable posted to the main-thread handler; it is never started as a thread,
     * so run executes on the UI thread and may touch views.
     */
    Thread initGpsThread = new Thread(new Runnable() {
        @Override
        public void run() {
            lat = 0;
            lon = 0;

            testText.setText("init: " + lat + "," + lon);

            // An existing match is dropped and monitoring restarts, so every ten minutes the
            // beacon must be seen again before requests carry emp_uuid and ukey.
            if (isMatchBeacon) {
                setMatchBeacon(false);
                beaconManager.startMonitoring(region);
            }

            // re-run txt location
            handler.postDelayed(initGpsThread, 10 * 60 * 1000);
        }
    });

    /**
     * Applies the config flags in order; a missing key throws JSONException and skips every later
     * step, including enabling the buttons.
     */
    private void Config_init() {
        try {
            com_fun = ConfigCreateHR_jb.getJSONArray("com_fun");
            com_uuid = ConfigCreateHR_jb.getJSONArray("com_uuid");

            // For example com_fun ["0","0","1","0","1"] starts beacon monitoring and shows the
            // door button; on Android 12 and later monitoring starts only once BLUETOOTH_SCAN is
            // granted.
            if (com_fun.getString(2).equals("1")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
                            // The scan permission is requested only when no rationale needs to be
                            // shown; until it is granted, monitoring does not start on this path.
                            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 1122);
                        }
                    }else{
                        beaconManager.startMonitoring(region);
                    }
                }else{
                    beaconManager.startMonitoring(region);
                }
            } else {
                setMatchBeacon(false);
            }

            if (com_fun.getString(4).equals("1")) {
                openImgB.setVisibility(View.VISIBLE);
                openImgB.setBackgroundResource(R.drawable.selector_opendoor);
                openImgB.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //開門
                        postOpenDoor();
                    }
                });
            } else {
                openImgB.setVisibility(View.GONE);
            }

            // The attendance button is only hidden here; nothing in Config_init makes it visible
            // again.
            if (!ConfigCreateHR_jb.getString("att_btn").equals("1")) {
                attendanceImgB.setVisibility(View.GONE);
            }

            // An empty show_p_name or emp_dep keeps the text already on screen; a non-empty
            // emp_dep also replaces the stored one.
            if (!ConfigCreateHR_jb.getString("show_p_name").equals("")) {
                showPnameText.setText(ConfigCreateHR_jb.getString("show_p_name"));
            }

            if (!ConfigCreateHR_jb.getString("emp_dep").equals("")) {
                sharedPreferences.set_emp_dep(ConfigCreateHR_jb.getString("emp_dep"));
                depText.setText(ConfigCreateHR_jb.getString("emp_dep"));
            }

            // A logged-in user gets working buttons; otherwise this config came from the sign-in
            // flow and postLogin registers the device.
            if (sharedPreferences.get_isLogin()) {
                can_punch();
            } else {
                postLogin();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the versionName from the package info, or an empty string if the lookup throws
     * NameNotFoundException.
     */
    private String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Creates the location and beacon managers and registers the connectivity and time receivers;
     * onCreate calls it once.
     */
    private void setReceivers() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // connectivity
        final IntentFilter intentFilter = new IntentFilter();
        // Registering for this sticky action delivers the current state right away, which is the
        // first broadcast mConnectivityReceiver ignores.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mConnectivityReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mConnectivityReceiver, intentFilter);
        }

        // beacon
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Adds a parser with this layout to the shared manager's list; the three identifiers it
        // yields are what didRangeBeaconsInRegion reads as id1, id2 and id3.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Null identifiers make the region match any beacon; filtering by company UUID happens in
        // didRangeBeaconsInRegion.
        region = new Region("all-beacons-region", null, null, null);
        beaconManager.addRangeNotifier(this);
        beaconManager.addMonitorNotifier(this);

        // timer
        final IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction(Intent.ACTION_TIME_TICK);       //每分鐘
        intentFilter2.addAction(Intent.ACTION_TIMEZONE_CHANGED);//時區
        intentFilter2.addAction(Intent.ACTION_TIME_CHANGED);    //系統時間被設定
        timeChangeReceiver = new TimeChangeReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(timeChangeReceiver, intentFilter2, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(timeChangeReceiver, intentFilter2);
        }
    }

    /**
     * Only the minute tick refreshes the clock; time and time-zone changes show a toast and the
     * text catches up on the next tick.
     */
    private class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case Intent.ACTION_TIME_TICK:
                    setTimeChangeText();
                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    Toast.makeText(context, "system time zone changed", Toast.LENGTH_SHORT).show();
                    break;
                case Intent.ACTION_TIME_CHANGED:
                    // beware that the system time can be set manually
                    // this broad cast receiver will be triggered as well
                    Toast.makeText(context, "system time changed", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Builds "MM dd（weekday）HH：mm"; for a Tuesday at 09:07, str is [MM.dd, "09", "07"],
     * DAY_OF_WEEK 3 gives w = 2, and the text ends "（二）09：07".
     */
    private void setTimeChangeText() {
        SimpleDateFormat sdf = new SimpleDateFormat("MM.dd HH mm");
        String str[] = sdf.format(new Date()).split(" ");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar counts Sunday as 1, so subtracting one maps Sunday to 0 through Saturday to 6
        // for the switch.
        int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        String week = "";
        switch (w) {
            case 0:
                week = "（日）";
                break;
            case 1:
                week = "（一）";
                break;
            case 2:
                week = "（二）";
                break;
            case 3:
                week = "（三）";
                break;
            case 4:
                week = "（四）";
                break;
            case 5:
                week = "（五）";
                break;
            case 6:
                week = "（六）";
                break;
        }
        String show = String.format("%s%s%s：%s", str[0].replace(".", " "), week, str[1], str[2]);

        timeText.setText(show);
    }

    /**
     * Returns the MD5 as 32 lowercase hex digits; BigInteger drops leading zeros, so a digest
     * starting with byte 0x0a prints 31 digits and one '0' is put in front.
     */
    private String md5(final byte[] bytes) throws Exception {
        // create MD5
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // add byte
        digest.update(bytes);
        // get result
        String result = (new BigInteger(1, digest.digest())).toString(16);
        // pad with leading zeros to 32 hex characters
        return new String(new char[32 - result.length()]).replace("\0", "0") + result;
    }

    /**
     * Sends a signed clock-in with the current coordinates and any beacon match, refreshing the
     * push token alongside in a separate request.
     */
    private void postPunch() {
        // handler 計時 3s 後顯示連線中提示
        network_handler.sendEmptyMessageDelayed(SHOW_NETWORK_ERROR_TOAST, 3000);
        //重整token
        postUpdateToken();

        // If hashing throws, the fields after that point are never added, and the request is still
        // sent with what was filled.
        final JSONObject punch_listener_jb = new JSONObject();
        try {
            String akey = sharedPreferences.get_akey();
            String pid_sub = sharedPreferences.get_p_sub_id();
            String key_skey = sharedPreferences.get_skey();
            // The signature is md5(akey + p_sub_id + skey) over UTF-8 bytes; postInitTime,
            // postOpenDoor, postUpdateToken and postRefreshNum build it the same way.
            String before_md5_str = akey + pid_sub + key_skey;
            String after_md5_str = md5(before_md5_str.getBytes("UTF-8"));

            punch_listener_jb.put("p_id", sharedPreferences.get_p_id());
            punch_listener_jb.put("p_sub_id", sharedPreferences.get_p_sub_id());
            punch_listener_jb.put("sign", after_md5_str);
            punch_listener_jb.put("akey", sharedPreferences.get_akey());
            punch_listener_jb.put("action", "punch_time");
            punch_listener_jb.put("no", sharedPreferences.get_no());
            punch_listener_jb.put("emp_lat", lat);
            punch_listener_jb.put("emp_lon", lon);
            if (isMatchBeacon) {
                punch_listener_jb.put("emp_uuid", matchUUid);
                punch_listener_jb.put("ukey", getUkey());
            } else {
                punch_listener_jb.put("emp_uuid", "");
                punch_listener_jb.put("ukey", "");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        API_Post post = new API_Post(this, global_var.serverIP + "PunchInHR2.asp", punch_listener_jb, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jb = new JSONObject(s);
                    // Branches run in order: 200 shows the punch times, 401 logs out, and only
                    // then does a "gps" type pick between the locating and location-off dialogs.
                    if (jb.getString("status").equals("200")) {
                        earliestText.setText(jb.getString("earliest"));
                        latestText.setText(jb.getString("latest"));
                        testText2.setText(jb.getString("ip") + "\n" + jb.getString("punch_time"));

                    } else if (jb.getString("status").equals("401")) {
                        testText2.setText("error");

                        try {
                            jbtitle = jb.getString("title");
                        } catch (JSONException e) {
                            jbtitle = "訊息";
                        }
                        // dialog style
                        Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dialog_push.gone();
                        dialog_push.show();

                    } else if (jb.has("type") && jb.getString("type").equals("gps")) {
                        // 定位未開啟或尚在定位中時提示
                        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        boolean gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        boolean networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                        // If either provider is on, the position is assumed to be still coming and
                        // the user is told to wait; with both off, the punch is reported as
                        // failed.
                        if (gpsEnabled || networkEnabled) {
                            Dialog_push dm = new Dialog_push(Punch_mainn.this, "連線中", "取得定位中，請稍後", "關閉", "") {
                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                }
                            };
                            dm.gone();
                            dm.show();
                        } else {
                            Dialog_push dm = new Dialog_push(Punch_mainn.this, "打卡失敗", "請確認開啟定位功能", "關閉", "") {
                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                }
                            };
                            dm.gone();
                            dm.show();
                        }

                    } else {
                        try {
                            jbtitle = jb.getString("title");
                        } catch (JSONException e) {
                            jbtitle = "訊息";
                        }
                        // dialog style
                        Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "關閉", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                            }
                        };
                        dialog_push.gone();
                        dialog_push.show();
                    }

                    // Reached only when every read above succeeds; a JSONException leaves the
                    // pending network message in place.
                    network_handler.removeMessages(SHOW_NETWORK_ERROR_TOAST);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        post.execute("");
    }

    /**
     * Fetches the day's earliest and latest punch with the same signature and shows them, logging
     * out on 401.
     */
    private void postInitTime() {
        final JSONObject post_jb = new JSONObject();

        try {
            String akey = sharedPreferences.get_akey();
            String pid_sub = sharedPreferences.get_p_sub_id();
            String key_skey = sharedPreferences.get_skey();
            String before_md5_str = akey + pid_sub + key_skey;
            String after_md5_str = md5(before_md5_str.getBytes("UTF-8"));

            post_jb.put("p_id", sharedPreferences.get_p_id());
            post_jb.put("p_sub_id", sharedPreferences.get_p_sub_id());
            post_jb.put("sign", after_md5_str);
            post_jb.put("akey", sharedPreferences.get_akey());
            post_jb.put("action", "punch_record");
            post_jb.put("no", sharedPreferences.get_no());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        API_Post post = new API_Post(this, global_var.serverIP + "PunchRecordHR2.asp", post_jb, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jb = new JSONObject(s);

                    if (jb.getString("status").equals("200")) {
                        earliestText.setText(jb.getString("earliest"));
                        latestText.setText(jb.getString("latest"));
                    } else if (jb.getString("status").equals("401")) {

                        try {
                            jbtitle = jb.getString("title");
                        } catch (JSONException e) {
                            jbtitle = "訊息";
                        }
                        // dialog style
                        Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dialog_push.gone();
                        dialog_push.show();
                    } else {
                        try {
                            jbtitle = jb.getString("title");
                        } catch (JSONException e) {
                            jbtitle = "訊息";
                        }
                        // dialog style
                        Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                            }
                        };
                        dialog_push.gone();
                        dialog_push.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        post.execute("");
    }

    /**
     * Logs a doorunlock event through send_log first, then sends the signed unlock request;
     * success shows nothing.
     */
    private void postOpenDoor() {
        try {
            JSONObject object = new JSONObject();
            object.put("the_type", "doorunlock");
            if (isMatchBeacon) {
                object.put("emp_uuid", matchUUid);
                object.put("ukey", getUkey());
            } else {
                object.put("emp_uuid", "");
                object.put("ukey", "");
            }
            global_var.send_log(Punch_mainn.this, object);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        final JSONObject open_door_jb = new JSONObject();
        try {
            String akey = sharedPreferences.get_akey();
            String pid_sub = sharedPreferences.get_p_sub_id();
            String key_skey = sharedPreferences.get_skey();
            String before_md5_str = akey + pid_sub + key_skey;
            String after_md5_str = md5(before_md5_str.getBytes("UTF-8"));

            open_door_jb.put("p_id", sharedPreferences.get_p_id());
            open_door_jb.put("p_sub_id", sharedPreferences.get_p_sub_id());
            open_door_jb.put("sign", after_md5_str);
            open_door_jb.put("akey", sharedPreferences.get_akey());
            open_door_jb.put("action", "doorunlock");
            open_door_jb.put("no", sharedPreferences.get_no());
            if (isMatchBeacon) {
                open_door_jb.put("emp_uuid", matchUUid);
                open_door_jb.put("ukey", getUkey());
            } else {
                open_door_jb.put("emp_uuid", "");
                open_door_jb.put("ukey", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        API_Post post = new API_Post(this, global_var.serverIP + "DoorUnlockHR.asp", open_door_jb, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jb = new JSONObject(s);

                    if (jb.getString("status").equals("200")) {
                        // 開門成功，不需提示
                    } else if (jb.getString("status").equals("401")) {

                        try {
                            jbtitle = jb.getString("title");
                        } catch (JSONException e) {
                            jbtitle = "訊息";
                        }
                        // dialog style
                        Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dialog_push.gone();
                        dialog_push.show();

                    } else {
                        try {
                            jbtitle = jb.getString("title");
                        } catch (JSONException e) {
                            jbtitle = "訊息";
                        }
                        // dialog style
                        Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "關閉", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                            }
                        };
                        dialog_push.gone();
                        dialog_push.show();

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        post.execute("");
    }

    /**
     * Registers this device after sign-in: the body is built now, and the POST waits for the push
     * token callback.
     */
    public void postLogin() {
        // upload other data
        final JSONObject jb_post = new JSONObject();
        try {
            jb_post.put("p_id", sharedPreferences.get_p_id());
            jb_post.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_post.put("os", "android");
            jb_post.put("ts", sharedPreferences.get_ts());
            jb_post.put("tkey", sharedPreferences.get_tkey());
            if (isMatchBeacon) {
                jb_post.put("emp_uuid", matchUUid);
                jb_post.put("ukey", getUkey());
            } else {
                jb_post.put("emp_uuid", "");
                jb_post.put("ukey", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        global.getToken(this, new global.OnTokenReceivedListener() {
            @Override
            public void onTokenReceived(String token_str) {
                try {
                    jb_post.put("token", token_str);
                    API_Post post = new API_Post(Punch_mainn.this, global_var.serverIP + "SaveEmpHR.asp", jb_post, false) {
                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            try {
                                JSONObject jb = new JSONObject(s);
                                // Saving akey, skey, vkey and no and setting the login flag makes
                                // the recreated onCreate take the logged-in path.
                                if (jb.getString("status").equals("200")) {
                                    sharedPreferences.set_akey(jb.getString("akey"));
                                    sharedPreferences.set_skey(jb.getString("skey"));
                                    sharedPreferences.set_vkey(jb.getString("vkey"));
                                    sharedPreferences.set_no(jb.getString("no"));

                                    sharedPreferences.set_isLogin(true);
                                    recreate();
                                } else if (jb.getString("status").equals("401")) {
                                    try {
                                        jbtitle = jb.getString("title");
                                    } catch (JSONException e) {
                                        jbtitle = "訊息";
                                    }
                                    // dialog style
                                    Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                                        @Override
                                        protected void ok_BtnListener() {
                                            super.ok_BtnListener();
                                            sharedPreferences.clear();
                                            recreate();
                                        }
                                    };
                                    dialog_push.gone();
                                    dialog_push.show();

                                } else {
                                    try {
                                        jbtitle = jb.getString("title");
                                    } catch (JSONException e) {
                                        jbtitle = "訊息";
                                    }
                                    // dialog style
                                    Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "關閉", "") {
                                        @Override
                                        protected void ok_BtnListener() {
                                            super.ok_BtnListener();
                                            // For statuses other than 200 and 401, closing the
                                            // dialog retries sign-in with the stored id number,
                                            // employee number and password.
                                            postSign(sharedPreferences.get_p_id_no(), sharedPreferences.get_emp_no(), sharedPreferences.get_pw());
                                        }
                                    };
                                    dialog_push.gone();
                                    dialog_push.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    post.execute("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reports the push token with the device SDK level and the app versionCode; only a 401 reply
     * is acted on.
     */
    private void postUpdateToken() {

        // upload other data
        final JSONObject jb_post = new JSONObject();
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            String akey = sharedPreferences.get_akey();
            String pid_sub = sharedPreferences.get_p_sub_id();
            String key_skey = sharedPreferences.get_skey();
            String before_md5_str = akey + pid_sub + key_skey;
            String after_md5_str = md5(before_md5_str.getBytes("UTF-8"));

            jb_post.put("p_id", sharedPreferences.get_p_id());
            jb_post.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_post.put("sign", after_md5_str);
            jb_post.put("akey", sharedPreferences.get_akey());
            jb_post.put("action", "updatetoken");
            jb_post.put("os", "android");
            jb_post.put("no", sharedPreferences.get_no());
            jb_post.put("device_v", Build.VERSION.SDK_INT);
            jb_post.put("app_v", versionCode);
            if (isMatchBeacon) {
                jb_post.put("emp_uuid", matchUUid);
                jb_post.put("ukey", getUkey());
            } else {
                jb_post.put("emp_uuid", "");
                jb_post.put("ukey", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        global_var.getToken(this, new global_var.OnTokenReceivedListener() {
            @Override
            public void onTokenReceived(String token_str) {
                try {
                    jb_post.put("token", token_str);
                    API_Post post = new API_Post(Punch_mainn.this, global_var.serverIP + "update_token_hr.asp", jb_post, false) {
                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            try {
                                JSONObject jb = new JSONObject(s);
                                if (jb.getString("status").equals("401")) {
                                    try {
                                        jbtitle = jb.getString("title");
                                    } catch (JSONException e) {
                                        jbtitle = "訊息";
                                    }
                                    // dialog style
                                    Dialog_push dialog_push = new Dialog_push(Punch_mainn.this, jbtitle, jb.getString("message"), "確認", "") {
                                        @Override
                                        protected void ok_BtnListener() {
                                            super.ok_BtnListener();
                                            sharedPreferences.clear();
                                            recreate();
                                        }
                                    };
                                    dialog_push.gone();
                                    dialog_push.show();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    post.execute("");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The badge is hidden when unread_num is empty; otherwise it shows the returned text.
     */
    private void postRefreshNum() {
        final JSONObject post_jb = new JSONObject();

        try {
            String akey = sharedPreferences.get_akey();
            String pid_sub = sharedPreferences.get_p_sub_id();
            String key_skey = sharedPreferences.get_skey();
            String before_md5_str = akey + pid_sub + key_skey;
            String after_md5_str = md5(before_md5_str.getBytes("UTF-8"));

            post_jb.put("p_id", sharedPreferences.get_p_id());
            post_jb.put("p_sub_id", sharedPreferences.get_p_sub_id());
            post_jb.put("sign", after_md5_str);
            post_jb.put("akey", sharedPreferences.get_akey());
            post_jb.put("action", "unread");
            post_jb.put("no", sharedPreferences.get_no());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        API_Post post = new API_Post(this, "https://attendance.example/API/UnreadNumHR.asp", post_jb, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jb = new JSONObject(s);
                    if (jb.getString("unread_num").equals("")) {
                        numText.setVisibility(View.GONE);
                    } else {
                        numText.setVisibility(View.VISIBLE);
                        numText.setText(jb.getString("unread_num"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        post.execute("");
    }

    /**
     * Downloads popup definitions; only after they parse is myReceiver registered, so push_method
     * always has messageList when a broadcast arrives.
     */
    private void get_message_obj() {
        new GetAPI(this, "https://attendance.example/Config/message_obj.json") {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject all_jb = new JSONObject(s);

                    messageList = all_jb.getJSONArray("message_obj");
                    // Registered as not exported on API 26 and later; earlier versions guard it
                    // with an app-specific permission, and the broadcast below is limited to this
                    // package.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        registerReceiver(myReceiver, new IntentFilter("com.brilavo.punch.Punch_main.myReceiver"), Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(myReceiver, new IntentFilter("com.brilavo.punch.Punch_main.myReceiver"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                    }
                    // When launched from a notification, the push extras are re-sent as an in-app
                    // broadcast, so tapped and live messages take the same path.
                    if (getIntent().getExtras() != null && getIntent().getExtras().getString("messageid") != null) {
                        Intent intent = new Intent();
                        intent.setAction("com.brilavo.punch.Punch_main.myReceiver");
                        intent.setPackage(getPackageName());
                        intent.putExtra("messageid", getIntent().getExtras().getString("messageid"));
                        intent.putExtra("pushid", getIntent().getExtras().getString("pushid"));
                        intent.putExtra("alerttime", getIntent().getExtras().getString("alerttime"));
                        intent.putExtra("innerbody", getIntent().getExtras().getString("innerbody"));
                        intent.putExtra("innertitle", getIntent().getExtras().getString("innertitle"));
                        // Only messageid is removed from the launch intent, which is enough to
                        // stop the replay because the check above needs it.
                        getIntent().removeExtra("messageid");
                        sendBroadcast(intent);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute("");
    }

    /**
     * Hashes the local yyyyMMdd date followed by matchMD5, so the ukey for the same beacon changes
     * at local midnight.
     */
    private String getUkey() throws Exception {
        String time_str = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return md5((time_str + matchMD5).getBytes("UTF-8"));
    }

    /**
     * Looks up the popup for messageid, logs a "push" event, then shows either the configured
     * popup or a plain dialog with the notification's own title and text.
     */
    public void push_method(String messageid, String pushid, String title, String content) {
        boolean is_show = false;
        push_method_jb = null;
        // The first entry whose message_id matches wins; an entry that throws while being read is
        // skipped and the search goes on.
        for (int i = 0; i < messageList.length(); i++) {
            try {
                if (messageList.getJSONObject(i).getString("message_id").equals(messageid)) {
                    push_method_jb = messageList.getJSONObject(i).getJSONArray("popup_obj").getJSONObject(0);
                    is_show = messageList.getJSONObject(i).getBoolean("is_show");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // upload other data
        try {
            // post
            JSONObject jb_post = new JSONObject();
            // The log records the matched beacon fields when a match exists, otherwise empty
            // strings.
            jb_post.put("messageid", messageid);
            jb_post.put("pushid", pushid);
            jb_post.put("the_type", "push");
            if (isMatchBeacon) {
                jb_post.put("emp_uuid", matchUUid);
                jb_post.put("ukey", getUkey());
            } else {
                jb_post.put("emp_uuid", "");
                jb_post.put("ukey", "");
            }
            global_var.send_log(Punch_mainn.this, jb_post);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (push_method_jb != null) {
                Dialog_push dialog_push = new Dialog_push(this, push_method_jb.getString("popup_title"), push_method_jb.getString("popup_content"), push_method_jb.getString("btn_name1"), push_method_jb.getString("btn_name2")) {
                    @Override
                    protected void ok_BtnListener() {
                        super.ok_BtnListener();
                        try {
                            JSONObject jb_post = new JSONObject();
                            jb_post.put("messageid", messageid);
                            jb_post.put("pushid", pushid);
                            jb_post.put("the_type", "click");
                            // Clicks log btn_no1 for the first button and btn_no2 for the second,
                            // both read from push_method_jb at click time.
                            jb_post.put("click_item", push_method_jb.getString("btn_no1"));
                            jb_post.put("p_idno", sharedPreferences.get_p_id_no());
                            if (isMatchBeacon) {
                                jb_post.put("emp_uuid", matchUUid);
                                jb_post.put("ukey", getUkey());
                            } else {
                                jb_post.put("emp_uuid", "");
                                jb_post.put("ukey", "");
                            }
                            global_var.send_log(Punch_mainn.this, jb_post);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected void cancel_BtnListener() {
                        super.cancel_BtnListener();
                        try {
                            JSONObject jb_post = new JSONObject();
                            jb_post.put("messageid", messageid);
                            jb_post.put("pushid", pushid);
                            jb_post.put("the_type", "click");
                            jb_post.put("click_item", push_method_jb.getString("btn_no2"));
                            jb_post.put("p_idno", sharedPreferences.get_p_id_no());
                            if (isMatchBeacon) {
                                jb_post.put("emp_uuid", matchUUid);
                                jb_post.put("ukey", getUkey());
                            } else {
                                jb_post.put("emp_uuid", "");
                                jb_post.put("ukey", "");
                            }
                            global_var.send_log(Punch_mainn.this, jb_post);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                // A btn_type of 1 makes it a one-button popup; is_show false builds the popup
                // without displaying it.
                if (push_method_jb.getInt("btn_type") == 1) {
                    dialog_push.gone();
                }
                if (is_show) {
                    dialog_push.show();
                }
            } else {
                // Without a matching definition the notification's title and body are shown in a
                // one-button dialog.
                Dialog_push dialog_push = new Dialog_push(this, title, content, "確認", "");
                dialog_push.gone();
                dialog_push.show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * true lights green and stops both ranging and monitoring, so no further scans run until
     * initGpsThread or Config_init restarts monitoring; false clears matchUUid and lights gray
     * without restarting.
     */
    private void setMatchBeacon(boolean b) {
        isMatchBeacon = b;

        if (isMatchBeacon) {
            lightImg.setBackgroundResource(R.mipmap.light_green);
            beaconManager.stopRangingBeacons(region);
            beaconManager.stopMonitoring(region);
        } else {
            matchUUid = "";
            lightImg.setBackgroundResource(R.mipmap.light_gray);
        }
    }

    /**
     * 權限允許後回調
     *
     * @param requestCode
     * @param perms
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Both outcomes recreate the activity so the location setup in onResume runs again with
        // the new permission state.
        switch (requestCode) {
            case 100:
                // 請求碼
                recreate();
                break;
        }
    }

    /**
     * 權限拒絕後回調
     *
     * @param requestCode
     * @param perms
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 100:
                // 請求碼
                recreate();
                break;
        }
    }

    /**************************************************************************************/
    /**                                 Beacon Method                                    **/
    /**************************************************************************************/

    @Override
    public void didEnterRegion(Region region) {
    }

    /**
     * Entry and exit events are ignored; the state callback below is what switches monitoring to
     * ranging.
     */
    @Override
    public void didExitRegion(Region region) {
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
        Log.e("asdf", "State getId1: " + region.getId1() + " getId2: " + region.getId2() + " getId3: " + region.getId3() + " getUniqueId: " + region.getUniqueId() + " state: " + state);
        // Once inside the region, monitoring stops and ranging starts, so didRangeBeaconsInRegion
        // receives individual beacons.
        if (state == MonitorNotifier.INSIDE) {
            beaconManager.startRangingBeacons(region);
            beaconManager.stopMonitoring(region);
        }
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        Log.e("yabelove", "beacons: " + collection);
        // Batches are checked only while no match is held, since a match stops both ranging and
        // monitoring.
        if (!isMatchBeacon && collection.size() > 0) {
            if (com_uuid != null) {
                for (Beacon beacon : collection) {
                    String uuid = String.valueOf(beacon.getId1());
                    String id2str = String.valueOf(beacon.getId2());
                    String id3str = String.valueOf(beacon.getId3());
                    for (int i = 0; i < com_uuid.length(); i++) {
                        try {
                            // Config UUIDs are lowercased before comparing with the beacon's id1
                            // text.
                            if (uuid.equals(com_uuid.getString(i).toLowerCase())) {
                                // major + minor 加鹽，作為 ukey 的來源
                                String before_md5_str = id2str + id3str + "BEACON_SALT_PLACEHOLDER";
                                // The break leaves only the inner loop, so a later matching beacon
                                // in the same batch replaces matchUUid and matchMD5.
                                matchUUid = uuid;
                                // matchMD5 is the beacon's major and minor followed by a fixed
                                // salt; getUkey adds the date to it.
                                matchMD5 = before_md5_str;

                                setMatchBeacon(true);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**************************************************************************************/
    /**                                 Receiver Method                                    **/
    /**************************************************************************************/

    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing alerttime counts as Long.MAX_VALUE, so the popup always shows; a value is
            // compared with epoch milliseconds, and a past one shows no popup.
            String messageid = intent.getExtras().getString("messageid");
            String pushid = intent.getExtras().getString("pushid");
            long alerttime = Long.parseLong(intent.getExtras().getString("alerttime", String.valueOf(Long.MAX_VALUE)));
            String innerbody = intent.getExtras().getString("innerbody");
            String innertitle = intent.getExtras().getString("innertitle");

            // The unread badge refreshes for every message, even when the popup is skipped.
            postRefreshNum();

            if (new Date().getTime() < alerttime) {
                push_method(messageid, pushid, innertitle, innerbody);
            }
        }
    };

    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context2, Intent intent2) {
            // With no connectivity, a logged-in user keeps the screen with disabled buttons, while
            // before login the dialog offers exit or recreate.
            if (intent2.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (intent2.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if (sharedPreferences.get_isLogin()) {
                        //連不上後台 停用打卡功能
                        not_punch();
                    } else {
                        new Dialog_push(Punch_mainn.this, "無法連線網路", "請檢查網路狀態是否正常", "離開", "重試") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                finish();
                            }

                            @Override
                            protected void cancel_BtnListener() {
                                super.cancel_BtnListener();
                                recreate();
                            }
                        }.show();
                    }
                } else {
                    // The first broadcast after registration is skipped; later ones reload config
                    // for a logged-in user, and Config_init then re-enables the buttons.
                    if (isRunReceiver) {
                        //連得上後台 重新取得設定
                        if (sharedPreferences.get_isLogin()) {
                            postConfig();
                        }
                    } else {
                        //第一次收到連線廣播 不需要做任何事情
                        isRunReceiver = true;
                    }
                }
            }
        }
    };

    /**
     * Only onLocationChanged does work: it stores the latest coordinates for the next punch and
     * shows the gap since the previous fix.
     */
    LocationListener mLocationListener = new LocationListener() {

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onLocationChanged(Location location) {
            // With fixes 5000 ms apart the diagnostic line shows "5" after the provider name,
            // using integer division.
            testText.setText(location.getProvider() + " " + (location.getTime() - time) / 1000 + "\n" + location.getLatitude() + "," + location.getLongitude());
            lat = location.getLatitude();
            lon = location.getLongitude();
            time = location.getTime();
        }
    };
}
