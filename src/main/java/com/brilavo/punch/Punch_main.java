/*
 * Runs the main attendance screen: it builds its whole layout in code, takes a new user through a
 * server login, and then lets a logged-in user punch in, unlock a door, read punch times and open
 * web pages that carry a vkey. A remote config fetched by get_config and cached in
 * ConfigCreateHR_jb decides which beacon UUIDs count, whether the door button shows and which app
 * versions must update. Config_init applies that config and is re-run from onResume, beacon
 * ranging, the 60-second reset and the config response. Requests are signed with md5 over akey,
 * p_sub_id and skey, and carry the beacon UUID plus a daily ukey when a listed beacon matched and
 * com_fun[2] is "1". Views must exist before not_punch, can_punch or Config_init touch them, so
 * onCreate builds them before it starts beacons or any request.
 */
package com.brilavo.punch;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.brilavo.view.Punch_view;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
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
 * Also acts as the EasyPermissions callback for the location request, as the BeaconConsumer whose
 * onBeaconServiceConnect follows bind(), and as the RangeNotifier that receives the beacons from
 * each ranging cycle.
 */
public class Punch_main extends Activity implements EasyPermissions.PermissionCallbacks , BeaconConsumer, RangeNotifier {

    private static final long DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD = 500L;
    private static final long DEFAULT_BACKGROUND_SCAN_PERIOD = 1000L;
    private static final long DEFAULT_BETWEEN_SCAN_PERIOD = 500L;
    private static final long DEFAULT_SCAN_PERIOD = 1000L;
    TextView tv_num , Attendance , tv_copyright ;
    TextView im_top_logo ,open_door  , Punch_tv ;
    // im_top_logo = 公司名稱 , open_door = 開門 ,
    TextView IBeacon_tv , Location ;
    String[] text ;
    private IntentFilter intentFilter;
    private TimeChangeReceiver timeChangeReceiver;
    Punch_view rl_punch ;
    LinearLayout top_ll ,  detail_ll  ;
    TextView mmdd  ,hh ,mm  , week_tv ,tv_dep , tv_name    , tv_earliest  , tv_latest;
    /**
     * Weekday label in parentheses, rewritten by show_punch and by TimeChangeReceiver on each
     * minute tick.
     */
    String week = "" ;
    /**
     * Set when a press on detail_ll goes down inside the top-left 100-pixel square; the next
     * ACTION_UP reads it and then clears it, so the logout gesture needs one continuous press.
     */
    boolean cornerTouched = false;
    /**
     * Ids 1 and 2 give bot_rl's anchor views something for RelativeLayout.ABOVE rules to point at;
     * they only need to differ from each other inside that layout.
     */
    private static final int versionViewId = 1;
    private static final int bottomLeftViewId = 2 ;
    /**
     * Holds the update prompt built in get_config; its null checks allow at most one prompt from
     * the config response, and onResume rebuilds it when a mandatory update is pending and the old
     * one is no longer showing.
     */
    Dialog_update updateDialog ;
    /**
     * Created while the activity object is constructed, so it posts to the main thread's looper;
     * reset_beacon_60sec is scheduled on it.
     */
    Handler h = new Handler();
    /**
     * Both pass flags are reset by Config_init and not_punch; onResume and mConnectivityReceiver
     * read them to decide whether to disable buttons or fetch the config again.
     */
    boolean pass_beacon = false ;
    boolean pass_wifi = false ;
    /**
     * True from the moment Config_init finds a ranged beacon whose UUID is in com_uuid until
     * onResume or the 60-second reset clears it. While it is true, requests add emp_uuid and ukey
     * built from beacon_info, and didRangeBeaconsInRegion stops re-running Config_init.
     */
    boolean beaconBool = false ;
    /**
     * Mirrors whichever of can_punch or not_punch ran last.
     */
    boolean can_punch = false ;
    private BeaconManager beaconManager;
    /**
     * Set once in onCreate and passed to both the start and stop ranging calls.
     */
    Region region;
    /**
     * Persistent store for the login flag, identity fields and the akey, skey, vkey and no values
     * returned by the server; it is cleared on logout and on any 401 reply.
     */
    SP sharedPreferences;
    /**
     * Latest non-empty list from didRangeBeaconsInRegion; null means no beacon is known, which
     * makes Config_init switch the match state off.
     */
    List<Beacon> get_beacon  ;
    // 60 秒後重設 beacon 狀態

    Thread reset_beacon_60sec = new Thread(new Runnable() {
        // The Thread is never started: h.postDelayed runs this run() on the main thread, and
        // Config_init removes and re-posts it on every match, so it fires 60 seconds after the
        // last matching scan. Clearing get_beacon and beaconBool before Config_init makes that
        // call treat the beacon as gone, so rl_punch.light receives false until a later ranging
        // cycle finds a match again.
        @Override
        public void run() {
            Log.e("PunchMain", "reset_beacon_60sec: " );
            get_beacon = null ;
            beaconBool = false ;
            try {
                Config_init();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(pass_beacon){

                get_beacon = null ;
                pass_beacon = false ;
                beaconBool = false ;
                rl_punch.light(false);
                beacon_info = new String[0];
                get_config();

            }

        }
    });
    /**
     * Opens a URL delivered in the "urlstr" extra inside Activity_Web. The vkey is appended only
     * when isServerUrl finds the same scheme and host as global_var.serverIP, so other sites do
     * not receive it. The extra is removed afterwards, so coming back to this activity does not
     * open the page a second time. Request code 1332 ties the result to onActivityResult, where
     * RESULT_OK logs the user out.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // 取得 Intent
        Intent intent_ = getIntent();

        // 從 Intent 取得資料
        String receivedData = intent_.getStringExtra("urlstr");
        if (receivedData!=null){
            Intent intent = new Intent( Punch_main.this, com.brilavo.punch.Activity_Web.class);
            if (isServerUrl(receivedData)) {
                intent.putExtra("url", receivedData + "&vkey=" + sharedPreferences.get_vkey());
            } else {
                intent.putExtra("url", receivedData);
            }
            Log.d("asd", "onClick: " + receivedData);
            startActivityForResult(intent, 1332);
            intent_.removeExtra("urlstr");
        }
    }
    /**
     * Compares only scheme and host, both case-insensitively, and ignores port, path and query. A
     * URL that differs from serverIP only in the letter case of its host or in its path returns
     * true. A relative link has no scheme or host and returns false, and a string that URI cannot
     * parse also returns false instead of throwing.
     */
    private static boolean isServerUrl(String url) {
        try {
            URI target = new URI(url);
            URI server = new URI(global_var.serverIP);
            return target.getScheme() != null && target.getHost() != null
                    && target.getScheme().equalsIgnoreCase(server.getScheme())
                    && target.getHost().equalsIgnoreCase(server.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private void initBeacon() {
        // 設定掃描的週期和間隔時間
        beaconManager.setForegroundScanPeriod(DEFAULT_SCAN_PERIOD);
        beaconManager.setForegroundBetweenScanPeriod(DEFAULT_BETWEEN_SCAN_PERIOD);
        beaconManager.setBackgroundScanPeriod(DEFAULT_BACKGROUND_SCAN_PERIOD);
        beaconManager.setBackgroundBetweenScanPeriod(DEFAULT_BACKGROUND_BETWEEN_SCAN_PERIOD);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops location updates and ranging while the screen is hidden; onResume starts both again.
     * The try block keeps a failure to stop ranging from aborting onPause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mLocationManager.removeUpdates(mLocationListener);
        try {
            beaconManager.stopRangingBeacons(region);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The order matters here. Receivers and the location manager are set up first, then every view
     * is built, then not_punch greys the buttons, and only after that do beacons and network
     * requests start, because their callbacks write into those views. A logged-in user goes
     * straight to punch times, config and token refresh; otherwise a login dialog drives Get_ts
     * and then sign().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = new SP(this);
        //強制直立
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Connectivity changes are handled by mConnectivityReceiver; onDestroy unregisters it
        // inside a try.
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(mConnectivityReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mConnectivityReceiver, filter);
        }
// 在 onCreate 方法中初始化 IntentFilter
        global_var.getViewDP( this);
        // TIME_TICK arrives once a minute and refreshes the clock labels; the two change actions
        // only raise a toast in TimeChangeReceiver.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        // 初始化廣播接收者

        timeChangeReceiver = new TimeChangeReceiver();

// 註冊廣播，設置時間變化監聽
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(timeChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(timeChangeReceiver, intentFilter);
        }
        // Local broadcasts with the action "tokenReceiver" reach tokenReceiver; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver, new IntentFilter("tokenReceiver"));


        // Request code 100 is matched in onPermissionsGranted and onPermissionsDenied, and both
        // recreate the activity, so onResume checks the permission again before it asks for
        // location.
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION};
        if (!EasyPermissions.hasPermissions(this, perms)) {
            //提示是否開啟位置
            EasyPermissions.requestPermissions(this, "『打卡APP』請求定位手機權限，是否允許？", 100, perms);
        }

        // Must be set before onResume and onPause run, because both call it without a null check.
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        //Setting View DP S

        global.setViewDP( this);

        //Init All View
        RelativeLayout ll = new RelativeLayout(this);
        // The root becomes the content view; its grey shows wherever top_ll and the bottom bar
        // leave space.
        LinearLayout.LayoutParams LP_1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LP_1.setMargins(0 , global.point(300) , 0 , 0);
        ll.setLayoutParams(LP_1);
        ll.setBackgroundColor(Color.parseColor("#e2e2e2"));

        setContentView( ll);
        top_ll = new LinearLayout(this);
        // top_ll stacks the logo, detail_ll, the punch view and info_view; its width of
        // point(1000) matches the bottom bar and the background bitmap.
        LinearLayout.LayoutParams top_ll_w_LP = new LinearLayout.LayoutParams( global.point(1000), LinearLayout.LayoutParams.WRAP_CONTENT);
        top_ll.setOrientation( LinearLayout.VERTICAL);
        top_ll.setLayoutParams(top_ll_w_LP);
        top_ll.setBackgroundColor(Color.WHITE);
        ll.addView( top_ll);

        // The background is loaded asynchronously and decoded at point(1000) by point(1325);
        // info_view subtracts the same point(1325) from the screen height so the two blocks share
        // the screen.
        Glide.with( this).asBitmap().load( R.mipmap.bg_blue).into( new CustomTarget<Bitmap>( global.point(1000), global.point(1325)) {

            @Override
            public void onResourceReady( Bitmap resource, Transition<? super Bitmap> transition) {
                // 将 Bitmap 转换为 Drawable 并设置为 top_ll 的背景
                Drawable drawable = new BitmapDrawable( getResources(), resource);
                // Runs only once the bitmap arrives; until then top_ll shows its white colour.
                top_ll.setBackground( drawable);
            }
            public void onLoadCleared( Drawable placeholder) {
            }
        });
        im_top_logo = new TextView( this);
        LinearLayout.LayoutParams im_top_logo_LP = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, global.point(96));
        im_top_logo_LP.setMargins( 13, 13, 0, 0);
        im_top_logo_LP.gravity = Gravity.LEFT;
        im_top_logo.setLayoutParams( im_top_logo_LP);
        // Initial text, kept until Config_init finds a non-empty show_p_name in the config.
        im_top_logo.setText("顯示企業名稱");
        im_top_logo.setTextColor(Color.parseColor("#ffffff"));
        im_top_logo.setTextSize(18);

        top_ll.addView( im_top_logo);

        detail_ll = new LinearLayout( this);
        LinearLayout.LayoutParams detail_ll_LP = new LinearLayout.LayoutParams( global.point(600),LinearLayout.LayoutParams.WRAP_CONTENT);
        detail_ll_LP.gravity = Gravity.CENTER;
        detail_ll.setOrientation( LinearLayout.VERTICAL);
        detail_ll.setLayoutParams( detail_ll_LP);
        // Starts invisible so that show_punch sees it as not VISIBLE, builds its children once and
        // fades it in.
        detail_ll.setMinimumHeight( global.point( 250)-31);
        detail_ll.setVisibility( View.INVISIBLE);

        // Must run after detail_ll exists and before any show_time call, because it creates
        // tv_earliest, tv_latest and the clock labels that later code writes.
        show_punch();

        // Hidden logout gesture: press within 100 pixels of the top-left corner and release within
        // 100 pixels of the bottom-right. On a 600 by 400 view, a press at (20, 30) sets
        // cornerTouched, and a release at (550, 350) passes 550 > 500 and 350 > 300, so logout()
        // runs. Returning true consumes the press so that ACTION_UP is delivered to this listener.
        detail_ll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (event.getX() < 100 && event.getY() < 100) { // 这里的 100 是触发区域的边长，你可以根据需要调整
                        cornerTouched = true;
                    }
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (event.getX() > v.getWidth() -100 && event.getY() > v.getHeight() -100 && cornerTouched) {
                        // 右下角被触摸，执行相应操作
                        logout();
                    }
                    cornerTouched = false;
                }

                return true;
            }
        });
        top_ll.addView( detail_ll);

        // rl_punch supplies the Punch_tv that can_punch and not_punch restyle, so it has to be
        // created before either of them runs.
        rl_punch = new Punch_view( this);
        Punch_tv = rl_punch.Punch_tv;
        top_ll.addView( rl_punch);
        top_ll.addView( info_view());
        // bot_rl creates open_door, Attendance and tv_num; not_punch on the next line depends on
        // them existing.
        ll.addView( bot_rl());
        // The buttons stay greyed and without listeners until can_punch runs, either directly for
        // a logged-in user or from Config_init.
        not_punch();
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // Registers the parser through which ranging reports beacons; the identifiers read later
        // with getId1, getId2 and getId3 come from this layout.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        beaconManager.setBackgroundScanPeriod(3000);
        beaconManager.setBackgroundBetweenScanPeriod(5000);
        // Null identifiers make this region match every beacon the parser recognises.
        region = new Region("all-beacons-region", null, null, null);

        // bind() connects asynchronously; ranging results only arrive after onBeaconServiceConnect
        // adds this activity as the notifier.
        beaconManager.bind(this);

        // Runs for logged-in and logged-out users alike; myReceiver is registered only when this
        // fetch succeeds.
        get_message_obj();
        // The login flag is set to true only by register() after SaveEmpHR returns 200, so a user
        // who passed sign() but not register() still lands in the login branch.
        if (sharedPreferences.get_isLogin()){
            can_punch();
            init_time();
            get_config();
            update_token();
        }else{
            //login
            Dialog_Login dialog_login  = new Dialog_Login(Punch_main.this){

                @Override
                protected void ok_BtnListener() {
                    super.ok_BtnListener();
                    // Get_ts returns the ts and tkey that sign() sends. dismiss() runs only after
                    // the response parses, so a reply that is not valid JSON leaves the dialog
                    // open.
                    new GetAPI(Punch_main.this, global_var.serverIP + "Get_ts.asp") {
                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            Log.d("asd", "result: " + result);
                            try {
                                JSONObject jb = new JSONObject(result);
                                sp.set_tkey(jb.getString("tkey"));
                                sp.set_ts(jb.getString("ts"));
                                sp.set_p_id_no(p_id.get_et_text());
                                sp.set_emp_no(emp_no.get_et_text());
                                sp.set_pw(pw.get_et_text());

                                sign(sp.get_p_id_no(), sp.get_emp_no(), sp.get_pw());

                                dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }.execute("");

                }
            };
            dialog_login.show();
        }

    }

    /**
     * Downloads the message catalogue into global_var.message_obj, which push_method searches by
     * message_id. myReceiver is registered only after the catalogue is set, so push_method does
     * not run before it exists. A launch intent that carries "messageid" is then replayed to
     * myReceiver as a package-scoped broadcast. Removing "messageid" afterwards stops a second
     * replay on the next fetch.
     */
    public void get_message_obj(){
        new GetAPI( this,  "https://service.example/Config/message_obj.json") {

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try {
                    JSONObject jb = new JSONObject( s);
                    global_var.message_obj = jb.getJSONArray( "message_obj");
                    Log.e("asd", "global_var.message_obj: " + global_var.message_obj);
                    // The newer path registers the receiver as not exported; the older path
                    // instead requires senders to hold the package's
                    // DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        registerReceiver(myReceiver , new IntentFilter( "com.brilavo.punch.Punch_main.myReceiver") ,Context.RECEIVER_NOT_EXPORTED);
                    } else {
                        registerReceiver(myReceiver , new IntentFilter( "com.brilavo.punch.Punch_main.myReceiver"), getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                    }
                    if(getIntent().getExtras() != null){
                        if(getIntent().getExtras().getString("messageid") != null) {
                            Intent i = new Intent();
                            i.setAction("com.brilavo.punch.Punch_main.myReceiver");
                            // setPackage limits delivery of this broadcast to receivers in this
                            // app.
                            i.setPackage(getPackageName());
                            i.putExtra("messageid", getIntent().getExtras().getString("messageid"));
                            i.putExtra("pushid", getIntent().getExtras().getString("pushid"));
                            i.putExtra("alerttime", getIntent().getExtras().getString("alerttime"));
                            i.putExtra("innerbody", getIntent().getExtras().getString("innerbody"));
                            i.putExtra("innertitle", getIntent().getExtras().getString("innertitle"));
                            getIntent().removeExtra("messageid");
                            sendBroadcast(i);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.execute("");
    }
    /**
     * Each return to the foreground forgets earlier beacon sightings, re-applies the cached config
     * (which passes false to rl_punch.light), and restarts ranging and location updates. It also
     * re-raises a dismissed mandatory-update prompt and, for logged-in users, reloads the punch
     * times, the unread badge and the buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();
        get_beacon = null ;
        beaconBool = false ;
        try {
            Config_init();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // 開始搜尋藍芽訊號
            beaconManager.startRangingBeaconsInRegion(region);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Either location permission is enough. The last known network fix seeds global_var.lat
        // and lon so that an immediate punch has coordinates; updates are then requested every
        // 3000 ms with a 0-metre minimum distance, and all of them go to mLocationListener.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                global_var.lat = location.getLatitude();
                global_var.lon = location.getLongitude();
            }
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3 * 1000, 0, mLocationListener);
        }
        // Only the mandatory prompt is rebuilt, and only when one was created before and is no
        // longer showing; the new copy hides its cancel button just as the first one did.
        if (mandatory){
            if (updateDialog != null){
                if (!updateDialog.isShowing()){
                    try {
                        updateDialog = new Dialog_update( Punch_main.this, ConfigCreateHR_jb.getString( "mandatory_msg") ){

                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                // The market: URI targets a store app; when no activity handles
                                // it, ActivityNotFoundException switches to the store's web page
                                // for the same package id.
                                String appPackageName = getPackageName();
                                try {
                                    startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + appPackageName)));
                                } catch ( android.content.ActivityNotFoundException anfe) {
                                    startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        };
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    updateDialog.setCancelButtonGone();
                    updateDialog.show();
                }

            }
        }
        // With Wi-Fi off and no beacon pass recorded, the buttons are disabled here; the logged-in
        // block below then runs can_punch, so a logged-in user ends up with the buttons enabled.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Log.d("asd", "onResume: " + wifiManager.isWifiEnabled());
        if(!wifiManager.isWifiEnabled() && !pass_beacon){
            not_punch();
        }
        if (sharedPreferences.get_isLogin()){
            init_time();
            refresh_num();
            can_punch();

        }

    }

    private static String formatIpAddress(int ipAddress) {
        return (ipAddress & 0xFF) + "." +
                ((ipAddress >> 8) & 0xFF) + "." +
                ((ipAddress >> 16) & 0xFF) + "." +
                ((ipAddress >> 24) & 0xFF);
    }
    /**
     * Config from ConfigCreateHR, null until the first response parses; get_config posts only
     * while it is null, so later calls in the same activity instance reuse the cached object.
     */
    JSONObject ConfigCreateHR_jb = null ;
    /**
     * Set when the installed version is below android_mandatory; onResume uses it to put the
     * prompt back.
     */
    boolean mandatory = false ;
    /**
     * Posts p_id, p_co_id and p_sub_id, stores the returned config and applies it through
     * Config_init before it compares versions. The installed versionName must read as a decimal
     * for parseDouble. With "1.25", an android_mandatory of 1.3 makes the prompt mandatory with no
     * cancel button, while android_mandatory 1.2 with android 1.26 gives the recommended prompt.
     * At 1.25 or above both, no prompt appears. A reply that lacks a field raises JSONException,
     * which disables the buttons through not_punch.
     */
    public void get_config(){
        Log.e("asd", "light: 000000");
        if (ConfigCreateHR_jb == null) {
            JSONObject JB_post = new JSONObject();
            try {
                JB_post.put("p_id", sharedPreferences.get_p_id());
                JB_post.put("p_co_id", sharedPreferences.get_p_co_id());
                JB_post.put("p_sub_id", sharedPreferences.get_p_sub_id());
            } catch (JSONException e) {
                e.printStackTrace();
            }


            API_Post get_config = new API_Post(this, "https://service.example/API/ConfigCreateHR.asp", JB_post, false) {
                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);
                    try {
                        Log.e("PunchMain", "result: " + result);
                        ConfigCreateHR_jb = new JSONObject(result);
                        Config_init();
                        double version_int = Double.parseDouble(getVersion());
                        double ConfigCreateHR_int_android = ConfigCreateHR_jb.getDouble("android");
                        if (version_int < ConfigCreateHR_jb.getDouble("android_mandatory")) {
                            if (updateDialog == null) {
                                mandatory = true;
                                updateDialog = new Dialog_update(Punch_main.this, ConfigCreateHR_jb.getString("mandatory_msg")) {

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
                                updateDialog.setCancelButtonGone();
                                updateDialog.show();
                            }

                        } else if (version_int < ConfigCreateHR_int_android) {
                            if (updateDialog == null) {
                                updateDialog = new Dialog_update(Punch_main.this, ConfigCreateHR_jb.getString("recommended_msg")) {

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
                                updateDialog.show();
                            }

                        }
                    } catch (
                            JSONException e) {
                        e.printStackTrace();
                        not_punch();
                    }

                }
            };
            get_config.execute("");
        }else {
            // With a config already cached, only Config_init runs, so the beacon match and the
            // buttons are refreshed without a network call.
            Log.e("asd", "light: 000002");
            try {
                Config_init();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



    }
    /**
     * com_fun is read by index: entry 2 equal to "1" adds emp_uuid and ukey to requests when a
     * beacon matched, and entry 4 equal to "1" shows the door button. com_uuid lists the beacon
     * UUIDs that count. While either array is empty, any getString by index raises JSONException,
     * which the callers catch.
     */
    JSONArray com_fun = new JSONArray() ;
    JSONArray com_uuid = new JSONArray() ;
    /**
     * Recomputes the beacon match from get_beacon against the cached config and applies the config
     * to the screen. It first clears both pass flags and passes the current beaconBool to
     * rl_punch.light, then returns if no config has arrived yet. A null get_beacon switches
     * beaconBool off, while a non-null list can only switch it on, so an earlier true survives
     * until onResume or the 60-second reset. It then either registers (not logged in) or enables
     * the buttons, and finally applies com_fun[4], show_p_name, emp_dep and the Attendance click
     * target.
     */
    public void  Config_init () throws JSONException {
        pass_wifi = false ;
        pass_beacon = false ;
        rl_punch.light(beaconBool);
        if (ConfigCreateHR_jb == null){
            return;
        }
        com_fun = ConfigCreateHR_jb.getJSONArray( "com_fun");
        com_uuid = ConfigCreateHR_jb.getJSONArray( "com_uuid");
        // 獲取當前日期和時間
        // 創建 SimpleDateFormat 物件，指定日期和時間格式
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // 使用 SimpleDateFormat 將當前日期和時間格式化為指定的格式
        String formattedTime = sdf.format(new Date());
        // Every ranged beacon is compared with every config UUID. break leaves only the inner
        // loop, so when two listed beacons are in range, the later one in the list writes
        // beacon_info.
        if (get_beacon != null){
            for (Beacon beacon : get_beacon) {
                for (int i = 0; i < com_uuid.length(); i++) {
                    // beacon_info[2] joins major and minor with no separator, so a major of 10 and
                    // a minor of 5 give "105" followed by the fixed suffix.
                    String uuid = String.valueOf(beacon.getId1());
                    String major = String.valueOf(beacon.getId2());
                    String minor = String.valueOf(beacon.getId3());
                    Integer.parseInt(minor);
                    // Only the config side is lowercased before the exact string comparison.
                    if (uuid.equals(com_uuid.getString(i).toLowerCase())) {
                        beaconBool = true;
                        rl_punch.light(true);
                        Log.e("PunchMain", "reset_beacon_60sec: " + reset_beacon_60sec.isAlive());
                        // Calling removeCallbacks before postDelayed keeps a single pending reset,
                        // so repeated matches push the deadline to 60 seconds after the latest
                        // one.
                        h.removeCallbacks(reset_beacon_60sec);
                        h.postDelayed(reset_beacon_60sec, 60 * 1000);

                        // Element 0 is the matched UUID, element 1 the HH:mm:ss time of the match,
                        // and element 2 the string that is hashed together with the day into ukey.
                        beacon_info = new String[]{uuid, formattedTime, major + minor + "SALT_PLACEHOLDER"};
                        break;
                    }
                }
            }
        }else{
            beaconBool = false;
            rl_punch.light(false);
        }
        // With a config present and no login, the only way here is through sign() and confirmation
        // of Dialog_check_info, so register() completes the enrolment; a logged-in user just gets
        // the buttons enabled.
        if (!sharedPreferences.get_isLogin()) {
            register();
        }else{
            can_punch();
        }
        // com_fun needs at least five entries; with fewer, getString(4) throws out of Config_init.
        if (com_fun.getString(4).equals("1")){
            open_door.setVisibility(View.VISIBLE);
        }else{
            open_door.setVisibility(View.GONE);
        }
        // An empty show_p_name or emp_dep keeps what is already shown; a non-empty emp_dep is also
        // saved, so can_punch shows it later.
        if ( !ConfigCreateHR_jb.getString( "show_p_name").equals( "")){
            im_top_logo.setText( ConfigCreateHR_jb.getString( "show_p_name"));
        }
        if ( !ConfigCreateHR_jb.getString( "emp_dep").equals( "")){
            sharedPreferences.set_emp_dep( ConfigCreateHR_jb.getString( "emp_dep"));
            tv_dep.setText( ConfigCreateHR_jb.getString( "emp_dep"));
        }
        // Replaces any Attendance listener, including the null one set by not_punch; the page
        // receives the vkey in its query string and returns under request code 1332.
        Attendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( Punch_main.this, Activity_Web.class);
                try {
                    intent.putExtra("url", ConfigCreateHR_jb.getString("hr_url") + "?vkey=" + sharedPreferences.get_vkey());
                    Log.d("asd", "onClick: " + ConfigCreateHR_jb.getString("hr_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivityForResult(intent, 1332);
            }
        });

    }
    /**
     * Every Activity_Web launch in this class uses 1332, so RESULT_OK from any of them logs the
     * user out; other codes and results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1332 && resultCode == RESULT_OK){
            logout();
        }

    }

    /**
     * Clearing the store drops the login flag, so the recreated activity shows the login dialog.
     */
    public void logout(){
        sharedPreferences.clear();
        recreate();
    }
    /**
     * Posts the credentials with the ts and tkey from Get_ts. Status 200 stores the employee
     * identity and asks the user to confirm it. Confirming calls get_config, whose Config_init
     * sees no login yet and calls register(); that sets the login flag and recreates the activity.
     * Declining reopens the login dialog, 401 clears everything and recreates, and any other
     * status reopens the login dialog with the server message.
     */
    public void sign(String p_id , String emp_no ,String pw){
        JSONObject jb_post = new JSONObject();
        try {
            jb_post.put( "ts",  sharedPreferences.get_ts());
            jb_post.put( "tkey", sharedPreferences.get_tkey());
            jb_post.put( "p_idno", p_id);
            jb_post.put( "emp_id", emp_no);
            jb_post.put( "emp_pwd", pw);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new API_Post(this, global_var.serverIP + "SignEmpHR.asp", jb_post, false) {
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                try {
                    JSONObject jb = new JSONObject(result);
                    Log.e("PunchMain", "onPostExecute: "+result );
                    if (jb.getString("status").equals("200")) {
                        sharedPreferences.set_emp_id(jb.getString("emp_id"));
                        sharedPreferences.set_name(jb.getString("emp_name"));
                        sharedPreferences.set_emp_dep(jb.getString("emp_dep"));
                        sharedPreferences.set_p_id(jb.getString("p_id"));
                        sharedPreferences.set_p_sub_id(jb.getString("p_sub_id"));
                        sharedPreferences.set_p_co_id(jb.getString("p_co_id"));
                        new Dialog_check_info(Punch_main.this, sharedPreferences.get_emp_id(), sharedPreferences.get_emp_dep(), sharedPreferences.get_name()) {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                get_config();
                            }
                            protected void cancel_BtnListener(){
                                super.cancel_BtnListener();
                                // Same Get_ts then sign() flow as the first login dialog in
                                // onCreate, so a rejected identity can be retried with other
                                // credentials.
                                Dialog_Login dialog_login  = new Dialog_Login(Punch_main.this){

                                    @Override
                                    protected void ok_BtnListener() {
                                        super.ok_BtnListener();
                                        new GetAPI(Punch_main.this, global_var.serverIP + "Get_ts.asp") {
                                            @Override
                                            protected void onPostExecute(String result) {
                                                super.onPostExecute(result);
                                                Log.d("asd", "result: " + result);
                                                try {
                                                    JSONObject jb = new JSONObject(result);
                                                    sp.set_tkey(jb.getString("tkey"));
                                                    sp.set_ts(jb.getString("ts"));
                                                    sp.set_p_id_no(p_id.get_et_text());
                                                    sp.set_emp_no(emp_no.get_et_text());
                                                    sp.set_pw(pw.get_et_text());

                                                    sign(sp.get_p_id_no(), sp.get_emp_no(), sp.get_pw());

                                                    dismiss();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }.execute("");

                                    }
                                };
                                dialog_login.show();
                            }
                        }.show();
                    }else if (jb.getString("status").equals("401")) {
                        // A 401 wipes the stored state once the user acknowledges it; gone() is
                        // called on every dialog in this class whose second button label is empty.
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息", message, "確認", "") {
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dp.gone();
                        dp.show();
                    } else{
                        Dialog_Login dialog_login  = new Dialog_Login(Punch_main.this){

                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                new GetAPI(Punch_main.this, global_var.serverIP + "Get_ts.asp") {
                                    @Override
                                    protected void onPostExecute(String result) {
                                        super.onPostExecute(result);
                                        Log.d("asd", "result: " + result);
                                        try {
                                            JSONObject jb = new JSONObject(result);
                                            sp.set_tkey(jb.getString("tkey"));
                                            sp.set_ts(jb.getString("ts"));
                                            sp.set_p_id_no(p_id.get_et_text());
                                            sp.set_emp_no(emp_no.get_et_text());
                                            sp.set_pw(pw.get_et_text());

                                            sign(sp.get_p_id_no(), sp.get_emp_no(), sp.get_pw());

                                            dismiss();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }.execute("");

                            }
                        };

                        // error_tv is made visible and filled before show(), so the dialog opens
                        // already showing the server's reason.
                        dialog_login.error_tv.setVisibility(View.VISIBLE);
                        try {
                            dialog_login.error_tv.setText(jb.getString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        dialog_login.show();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }.execute("");
    }

    /**
     * Enrols the device after a successful sign(). The payload carries p_id, p_sub_id, ts and
     * tkey. When a listed beacon matched and com_fun[2] is "1", it also carries emp_uuid and ukey,
     * the md5 of the current yyyyMMdd date joined with beacon_info[2]; otherwise both fields are
     * sent as empty strings. The push token is fetched asynchronously and added before the post,
     * so SaveEmpHR is called only from that callback.
     */
    public void register() {
        JSONObject jb_post = new JSONObject();
        try {
            jb_post.put("p_id", sharedPreferences.get_p_id());
            jb_post.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_post.put("os", "android");
            jb_post.put("ts", sharedPreferences.get_ts());
            jb_post.put("tkey", sharedPreferences.get_tkey());

            if ( beaconBool && com_fun.getString(2).equals("1")){
                jb_post.put("emp_uuid", beacon_info[0]);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // For a day formatted as D and a beacon_info[2] of "105" plus the suffix, the
                // hashed key is D followed by "105" and the suffix, so ukey changes every calendar
                // day even with the same beacon.
                String key = sdf.format(new Date()) + beacon_info[2];
                String ukey = null;
                try {
                    // md5 declares Exception, so it is caught here; a failure leaves ukey null,
                    // and JSONObject.put with a null value removes the key from the payload.
                    ukey = md5(key.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jb_post.put("ukey", ukey);
            }else{
                jb_post.put("emp_uuid", "");
                jb_post.put("ukey", "");
            }
        }catch (JSONException e){e.printStackTrace();}
        // jb_post is captured by the callback and completed there; no request is posted unless the
        // callback runs.
        global.getToken(this, new global.OnTokenReceivedListener() {
            @Override
            public void onTokenReceived(String token) {
                //使用 token 變量進行相應的操作
                try{
                    jb_post.put("token", token);

                    new API_Post(Punch_main.this, global_var.serverIP + "SaveEmpHR.asp", jb_post, false) {
                        @Override
                        protected void onPostExecute(String result) {
                            super.onPostExecute(result);
                            try {
                                JSONObject jb = new JSONObject(result);
                                // On 200, the four returned keys and the login flag are saved and
                                // the activity is recreated, so onCreate now takes the logged-in
                                // branch.
                                if (jb.getString("status").equals("200")) {
                                    sharedPreferences.set_akey(jb.getString("akey"));
                                    sharedPreferences.set_skey(jb.getString("skey"));
                                    sharedPreferences.set_vkey(jb.getString("vkey"));
                                    sharedPreferences.set_no(jb.getString("no"));
                                    sharedPreferences.set_isLogin(true);
                                    recreate();
                                } else if (jb.getString("status").equals("401")) {
                                    String message = jb.getString("message");
                                    Dialog_push dp = new Dialog_push(Punch_main.this, "訊息", message, "確認", "") {
                                        @Override
                                        protected void ok_BtnListener() {
                                            super.ok_BtnListener();
                                            sharedPreferences.clear();
                                            recreate();
                                        }
                                    };
                                    dp.gone();
                                    dp.show();
                                } else {
                                    // Any status other than 200 or 401 shows the message, and its
                                    // button repeats sign() with the credentials read from
                                    // sharedPreferences.
                                    String message = jb.getString("message");
                                    Dialog_push dp = new Dialog_push(Punch_main.this, "訊息", message, "關閉", "") {
                                        @Override
                                        protected void ok_BtnListener() {
                                            super.ok_BtnListener();
                                            sign(sharedPreferences.get_p_id_no(), sharedPreferences.get_emp_no(), sharedPreferences.get_pw());
                                        }
                                    };
                                    dp.gone();
                                    dp.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }.execute("");
                }

                catch (JSONException e){e.printStackTrace();}
            }
        });


    }

    /**
     * Reports the push token, the app versionCode and the SDK level to update_token_hr. The sign
     * field is the md5 of akey, p_sub_id and skey joined without separators: for akey "A1",
     * p_sub_id "7" and skey "S9" it hashes "A17S9". The same sign scheme is used by refresh_num,
     * opendoor, punch_ and init_time. Only a 401 reply is acted on, by offering a logout.
     */
    public void update_token() {
        JSONObject jb_post = new JSONObject();
        try {
            Log.d("asd", "update_token: " + sharedPreferences.get_p_sub_id());
            //get verson from app
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Log.e("PunchMain", "version: " + versionCode);
            Log.e("PunchMain", "SDK_INT: " + Build.VERSION.SDK_INT);


            String key = "" + sharedPreferences.get_akey() + sharedPreferences.get_p_sub_id() + sharedPreferences.get_skey();
            String sign = md5(key.getBytes("UTF-8"));
            jb_post.put("p_id", sharedPreferences.get_p_id());
            jb_post.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_post.put("sign", sign);
            jb_post.put("akey", sharedPreferences.get_akey());
            jb_post.put("action", "updatetoken");
            jb_post.put("os", "android");
            jb_post.put("no", sharedPreferences.get_no());
            jb_post.put("device_v", Build.VERSION.SDK_INT);
            jb_post.put("app_v", versionCode);
            if ( beaconBool && com_fun.getString(2).equals("1")){
                jb_post.put("emp_uuid", beacon_info[0]);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String dts = sdf.format(new Date())+beacon_info[2] ;
                String ukey = null;
                try {
                    ukey = md5(dts.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jb_post.put("ukey", ukey);
            }else{
                jb_post.put("emp_uuid", "");
                jb_post.put("ukey", "");
            }
        }catch (JSONException e){
            // A failure while building the payload is only logged; the token callback still posts
            // whatever fields were added before it.
            Log.d("asd", "Exception: "+e);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.d("asd", "Exception: "+e);
            e.printStackTrace();
        }catch (Exception e) {
            Log.d("asd", "Exception: "+e);
            e.printStackTrace();
        }
        global.getToken(this, new global.OnTokenReceivedListener() {
            @Override
            public void onTokenReceived(String token) {
                //使用 token 變量進行相應的操作
                try{
                    jb_post.put("token", token);
                    new API_Post(Punch_main.this, global_var.serverIP + "update_token_hr.asp", jb_post, false) {
                        @Override
                        protected void onPostExecute(String s) {
                            super.onPostExecute(s);
                            try {
                                JSONObject jb = new JSONObject(s);
                                Log.d("asd", "jb: " + jb);
                                if (jb.getString("status").equals("401")) {
                                    String message = jb.getString("message");
                                    Dialog_push dp = new Dialog_push(Punch_main.this, "訊息", message, "確認", "") {
                                        @Override
                                        protected void ok_BtnListener() {
                                            super.ok_BtnListener();
                                            sharedPreferences.clear();
                                            recreate();
                                        }
                                    };
                                    dp.gone();
                                    dp.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }
                    }.execute("");
                }catch (JSONException e){e.printStackTrace();}
            }
        });




    }

    /**
     * Fills in department and name from the store and gives Punch_tv, open_door and Attendance
     * their active backgrounds and listeners. It does not change visibility, so open_door stays
     * hidden unless Config_init saw com_fun[4] as "1".
     */
    public void can_punch() {
        can_punch = true ;
        tv_dep.setText( sharedPreferences.get_emp_dep());
        Log.e("PunchMain", "get_emp_dep: " + sharedPreferences.get_emp_dep() );
        tv_name.setText( sharedPreferences.get_name());
        Log.e("PunchMain", "get_name: " + sharedPreferences.get_name() );
        Punch_tv.setBackgroundResource( R.drawable.selector_punch);
        Punch_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                punch_();
            }
        });

        open_door.setBackgroundResource( R.drawable.selector_opendoor);
        open_door.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               opendoor();
            }
        });
        Attendance.setBackgroundResource( R.drawable.selector_attendance);
        // hr_url is read from the cached config when the button is tapped, not when the listener
        // is set.
        Attendance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent( Punch_main.this, Activity_Web.class);
                try {
                    intent.putExtra("url", ConfigCreateHR_jb.getString("hr_url") + "?vkey=" + sharedPreferences.get_vkey());
                    Log.d("asd", "onClick: " + ConfigCreateHR_jb.getString("hr_url"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivityForResult(intent, 1332);
            }
        });
    }

    /**
     * Greys the three buttons and removes their listeners, so taps do nothing until can_punch runs
     * again; it also clears both pass flags.
     */
    public void not_punch() {
        pass_wifi = false ;
        pass_beacon = false ;
        can_punch = false ;
        Punch_tv.setBackgroundResource(R.mipmap.clock_in_black);
        open_door.setBackgroundResource(R.mipmap.open_black);
        Attendance.setBackgroundResource(R.mipmap.manage_black);
        Punch_tv.setOnClickListener(null);
        open_door.setOnClickListener(null);
        Attendance.setOnClickListener(null);
    }

    public TextView Punch_tv() {
        TextView Punch_tv = new TextView( this);
        LinearLayout.LayoutParams Punch_tv_LP = new LinearLayout.LayoutParams( global.point(500), global.point( 500));
        Punch_tv_LP.setMargins( 0, 31, 0, global.point( 20));
        Punch_tv_LP.gravity = Gravity.CENTER;
        Punch_tv.setLayoutParams( Punch_tv_LP);
        Punch_tv.setBackgroundResource( R.drawable.selector_punch);
        Punch_tv.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return Punch_tv;
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails; bot_rl
     * shows it after "V", and get_config parses it as a number.
     */
    public String getVersion() {
        PackageManager pm = this.getPackageManager();
        PackageInfo pi;
        String version = "";
        try {
            pi = pm.getPackageInfo( this.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public RelativeLayout bot_rl() {
        RelativeLayout RL = new RelativeLayout( this);
        // 创建LayoutParams并设置布局参数
        RelativeLayout.LayoutParams rlparams = new RelativeLayout.LayoutParams(
                global.point( 1000), // 宽度
                RelativeLayout.LayoutParams.WRAP_CONTENT // 高度
        );

        rlparams.addRule( RelativeLayout.ALIGN_BOTTOM);

        // 应用LayoutParams到RelativeLayout
        RL.setLayoutParams( rlparams);
        TextView version = new TextView( this);
        RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        versionParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        versionParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        versionParams.setMargins( 0, 0, 12, 12); // 設定距離右邊和底邊的間距（單位：像素）
        version.setLayoutParams( versionParams);
        version.setText( "V" + (getVersion()));
        version.setId( versionViewId);
        RL.addView( version);
        //開門
        open_door = new TextView( this);
        RelativeLayout.LayoutParams OPDoorParams = new RelativeLayout.LayoutParams(
                global.point(200),
                global.point( 200));
        OPDoorParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        OPDoorParams.addRule( RelativeLayout.ABOVE, versionViewId); // 放在 version 上方
        OPDoorParams.setMargins(0, 0, 12, 12); // 設定距離右邊和底邊的間距（單位：像素）
        open_door.setLayoutParams(OPDoorParams);
        open_door.setBackgroundResource( R.drawable.selector_opendoor);
        // This empty listener is replaced by can_punch and cleared by not_punch.
        open_door.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        RL.addView( open_door);
        open_door.setVisibility( View.GONE);

        TextView bottom_left = new TextView( this);
        RelativeLayout.LayoutParams leftLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        leftLP.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        leftLP.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
        leftLP.setMargins( 0, 0, 12, 12); // 設定距離右邊和底邊的間距（單位：像素）
        bottom_left.setLayoutParams( leftLP);
        bottom_left.setText("");
        // bottom_left has no text and exists as the anchor for AttendanceLayout's ABOVE rule.
        bottom_left.setId( bottomLeftViewId);
        RL.addView( bottom_left);

        RelativeLayout AttendanceLayout = new RelativeLayout( this);
        RelativeLayout.LayoutParams attRLP = new RelativeLayout.LayoutParams(
                global.point(200),
                global.point( 200));
        attRLP.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
        attRLP.addRule( RelativeLayout.ABOVE, bottomLeftViewId); // 放在 bottom_left 上方
        attRLP.setMargins(12, 0, 0, 12); // 設定距離左邊和底邊的間距（單位：像素）
        AttendanceLayout.setLayoutParams(attRLP);

        Attendance = new TextView( this);
        RelativeLayout.LayoutParams AttendanceParams = new RelativeLayout.LayoutParams(
                global.point(200),
                global.point( 200));
        Attendance.setLayoutParams(AttendanceParams);
        Attendance.setBackgroundResource( R.drawable.selector_attendance);
        AttendanceLayout.addView( Attendance);
        RL.addView( AttendanceLayout);

        // Unread badge in the top-right corner of AttendanceLayout, over the button; it stays
        // hidden until refresh_num receives a non-empty count, which also replaces the initial
        // "12".
        tv_num = new TextView( this);
        RelativeLayout.LayoutParams tv_numLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        tv_numLP.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
        tv_numLP.addRule( RelativeLayout.ALIGN_PARENT_TOP);
        tv_num.setBackgroundResource( R.mipmap.red_number);
        tv_num.setLayoutParams(tv_numLP);
        tv_num.setText("12");
        tv_num.setTextColor(Color.parseColor("#ffffff"));
        tv_num.setGravity(Gravity.CENTER);
        AttendanceLayout.addView( tv_num);
        tv_num.setVisibility( View.GONE);

        LinearLayout bot_ll = new LinearLayout( this);
        RelativeLayout.LayoutParams bot_llLP = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        bot_llLP.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM);
        bot_llLP.addRule( RelativeLayout.CENTER_HORIZONTAL);
        bot_ll.setLayoutParams( bot_llLP);
        bot_ll.setOrientation( LinearLayout.VERTICAL);

        ImageView im_privacy = new ImageView( this);
        LinearLayout.LayoutParams im_privacyLP = new LinearLayout.LayoutParams(
                180,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        im_privacyLP.gravity = Gravity.CENTER;
        im_privacy.setLayoutParams( im_privacyLP);
        im_privacy.setImageResource( R.mipmap.privacy);
        im_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( Punch_main.this, Activity_Web.class);
                intent.putExtra("url", "https://service.example/web/hrms/privacy/privacy.asp");
                startActivityForResult(intent, 1332);
            }
        });
        bot_ll.addView( im_privacy);

        tv_copyright = new TextView( this);
        LinearLayout.LayoutParams tv_copyrightLP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        tv_copyright.setLayoutParams( tv_copyrightLP);
        tv_copyright.setText("Example Corp. © 2019");
        tv_copyright.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent( Punch_main.this, Activity_Web.class);
                intent.putExtra("url", "https://service.example/web/hrms/privacy/privacy.asp");
                startActivityForResult(intent, 1332);
            }
        });
        bot_ll.addView( tv_copyright);

        RL.addView( bot_ll);


        return RL;
    }

    /**
     * Asks UnreadNumHR for the unread count using the usual sign.
     */
    public void refresh_num(){

        JSONObject jb_unread = new JSONObject();
        try {
            String key = "" + sharedPreferences.get_akey() + sharedPreferences.get_p_sub_id() + sharedPreferences.get_skey();
            String sign = md5(key.getBytes("UTF-8"));
            jb_unread.put("p_id", sharedPreferences.get_p_id());
            jb_unread.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_unread.put("sign", sign);
            jb_unread.put("akey", sharedPreferences.get_akey());
            jb_unread.put("action","unread"   );
            jb_unread.put("no", sharedPreferences.get_no());
        }catch (JSONException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }

        new API_Post( Punch_main.this, "https://service.example/API/UnreadNumHR.asp", jb_unread, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try{
                    JSONObject jb = new JSONObject(s);
                    // An empty unread_num hides the badge; any other string, including "0", is
                    // shown as the badge text.
                    if (jb.getString("unread_num").equals("")){
                        tv_num.setVisibility(View.GONE);

                    }else{
                        tv_num.setVisibility(View.VISIBLE);
                        tv_num.setText(jb.getString("unread_num"));

                    }

                }catch (JSONException e){e.printStackTrace();}
            }
        }.execute("");
    }
    /**
     * Panel under the punch view, with the department between two rules and the name below. Its
     * height is the screen height minus point(1325) minus the status bar: with a heightPixels of
     * 2340, point(1325) at 1800 and an 80-pixel bar, it is 460 pixels.
     */
    public LinearLayout info_view() {
        LinearLayout info_view = new LinearLayout( this);
        LinearLayout.LayoutParams info_viewLP = new LinearLayout.LayoutParams(
                global.point( 800), global.heightPixels - global.point(1325) - getStatusBarHeight()
        );
        info_viewLP.gravity = Gravity.CENTER;
        info_viewLP.setMargins( 0, 12, 0, 0);
        info_view.setOrientation( LinearLayout.VERTICAL);
        info_view.setLayoutParams( info_viewLP);


        LinearLayout.LayoutParams info_ll_01LP = new LinearLayout.LayoutParams(
                global.point( 800), RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        info_ll_01LP.gravity = Gravity.CENTER;
        info_ll_01LP.setMargins( 0, global.point( 30), 0, 0);
        LinearLayout info_ll_01 = new LinearLayout( this);
        info_ll_01.setOrientation( LinearLayout.HORIZONTAL);
        info_ll_01.setLayoutParams( info_ll_01LP);
        info_view.addView( info_ll_01);

        ImageView im_left = new ImageView( this);
        // Both rule images get weight 1, so they share equally the width left over by tv_dep and
        // keep it centred; each is 3 pixels tall.
        LinearLayout.LayoutParams im_leftLP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 3
        );
        im_leftLP.setMargins( global.point( 25), 0, global.point( 25), 0);
        im_leftLP.gravity = Gravity.CENTER_VERTICAL;
        im_leftLP.weight = 1 ;
        im_left.setLayoutParams( im_leftLP);
        im_left.setScaleType(ImageView.ScaleType.FIT_XY);

        Glide.with( this).load( R.mipmap.line).into( im_left);
        info_ll_01.addView( im_left);
        //第二層Top View
        tv_dep = new TextView( this);
        LinearLayout.LayoutParams tv_depLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        tv_depLP.setMargins( 3, 0, 3, 0);
        tv_depLP.gravity = Gravity.CENTER_VERTICAL;
        tv_dep.setTextSize( 13);
        tv_dep.setTextColor( Color.parseColor( "#ffffff"));
        tv_dep.setLayoutParams( tv_depLP);
        tv_dep.setText( sharedPreferences.get_emp_dep());
        info_ll_01.addView( tv_dep);

        ImageView im_right = new ImageView( this);
        LinearLayout.LayoutParams im_rightLP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, 3
        );
        im_rightLP.setMargins( global.point( 25), 0, global.point( 25), 0);
        im_rightLP.gravity = Gravity.CENTER_VERTICAL;
        im_rightLP.weight = 1 ;
        im_right.setScaleType(ImageView.ScaleType.FIT_XY);
        im_right.setLayoutParams(im_rightLP);
        Glide.with( this).load( R.mipmap.line).into( im_right);
        info_ll_01.addView( im_right);

        LinearLayout.LayoutParams info_ll_02LP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        info_ll_02LP.gravity = Gravity.CENTER;
        info_ll_02LP.setMargins( 0, global.point( 30), 0, 0);
        tv_name = new TextView( this);
        tv_name.setLayoutParams( info_ll_02LP);
        tv_name.setTextSize( 18);
        tv_name.setTextColor( Color.parseColor( "#ffffff"));
        tv_name.setText( sharedPreferences.get_name());
        info_view.addView( tv_name);



        return info_view;
    }

    /**
     * Logs a "doorunlock" event through global_var.send_log, then sends the signed unlock request
     * with the same optional beacon fields. A 200 reply shows nothing, a 401 offers a logout, and
     * any other reply shows the server message.
     */
    public void opendoor(){
        try {
            JSONObject jb = new JSONObject();
        jb.put("the_type", "doorunlock");
        if ( beaconBool && com_fun.getString(2).equals("1")){
            jb.put("emp_uuid", beacon_info[0]);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String key = sdf.format(new Date()) + beacon_info[2];
            String ukey = null;
            try {
                ukey = md5(key.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            jb.put("ukey", ukey);
        }else{
            jb.put("emp_uuid", "");
            jb.put("ukey", "");
        }
            global_var.send_log(this,jb);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject jb_opendoor = new JSONObject();
        try {
            String key = "" + sharedPreferences.get_akey() + sharedPreferences.get_p_sub_id() + sharedPreferences.get_skey();
            String sign = md5(key.getBytes("UTF-8"));
            jb_opendoor.put("p_id", sharedPreferences.get_p_id());
            jb_opendoor.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_opendoor.put("sign", sign);
            jb_opendoor.put("akey", sharedPreferences.get_akey());
            jb_opendoor.put("action","doorunlock"   );
            jb_opendoor.put("no", sharedPreferences.get_no());
            if ( beaconBool && com_fun.getString(2).equals("1")){
                jb_opendoor.put("emp_uuid", beacon_info[0]);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String key_ = sdf.format(new Date()) + beacon_info[2];
                String ukey = null;
                try {
                    ukey = md5(key_.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jb_opendoor.put("ukey", ukey);
            }else{
                jb_opendoor.put("emp_uuid", "");
                jb_opendoor.put("ukey", "");
            }
        }catch (JSONException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        new API_Post( this, global_var.serverIP + "DoorUnlockHR.asp", jb_opendoor, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try{
                    JSONObject jb = new JSONObject(s);
                    Log.d("asd", "jb: " +jb);
                    // Success needs no dialog; only failures are reported to the user.
                    if(jb.getString("status").equals("200")){
                    }else if (jb.getString("status").equals("401")) {
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  message, "確認", ""){
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dp.gone();
                        dp.show();
                    }  else{
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  message, "關閉", ""){

                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                            }
                        };
                        dp.gone();
                        dp.show();
                    }

                }catch (JSONException e){e.printStackTrace();}
            }
        }.execute("");
    }
    /**
     * update_token is started first, but it is a separate asynchronous request, so nothing orders
     * it before PunchInHR2. The payload adds global_var.lat and lon, which hold the last network
     * fix or their starting values if none has arrived. A 200 reply shows the returned earliest
     * and latest times, 401 offers a logout, and a "gps" type either only informs the user or,
     * when the network provider is off, sends them to the location settings.
     */
    public void punch_(){

        update_token();

        JSONObject jb_punch_time = new JSONObject();

        try {
            String key = "" + sharedPreferences.get_akey() + sharedPreferences.get_p_sub_id() + sharedPreferences.get_skey();
            String sign = md5(key.getBytes("UTF-8"));
            jb_punch_time.put("p_id", sharedPreferences.get_p_id());
            jb_punch_time.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_punch_time.put("sign", sign);
            jb_punch_time.put("akey", sharedPreferences.get_akey());
            jb_punch_time.put("action","punch_time"   );
            jb_punch_time.put("no", sharedPreferences.get_no());
            jb_punch_time.put("emp_lat",  global_var.lat  );
            jb_punch_time.put("emp_lon",  global_var.lon  );
            if ( beaconBool && com_fun.getString(2).equals("1")){
                jb_punch_time.put("emp_uuid", beacon_info[0]);

                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String key_ = sdf.format(new Date()) + beacon_info[2];
                String ukey = null;
                try {
                    ukey = md5(key_.getBytes("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                jb_punch_time.put("ukey", ukey);
            }else{
                jb_punch_time.put("emp_uuid", "");
                jb_punch_time.put("ukey", "");
            }

        }catch (JSONException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }  catch (Exception e) {
            e.printStackTrace();
        }
        new API_Post( this, global_var.serverIP + "PunchInHR2.asp", jb_punch_time, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try{
                    JSONObject jb = new JSONObject(s);
                    Log.d("asd", "jb: " +jb);
                    if(jb.getString("status").equals("200")){
                        // The earliest and latest values in the reply replace the times loaded by
                        // init_time.
                        show_time(jb.getString("earliest") ,jb.getString("latest") );

                    }else if (jb.getString("status").equals("401")) {
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  message, "確認", ""){
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dp.gone();
                        dp.show();
                    }
                    else if(jb.has("type") && jb.getString("type").equals("gps")){
                        // The has("type") check before getString lets a reply without a type fall
                        // through to the generic message dialog.
                        if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  "未抓到目前定位", "更新", ""){
                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                }
                            };
                            dp.gone();
                            dp.show();
                        }else{
                            Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  jb.getString("message"), "確定", ""){

                                @Override
                                protected void ok_BtnListener() {
                                    super.ok_BtnListener();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                }
                            };
                            dp.gone();
                            dp.show();
                        }
                    }  else{
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  message, "關閉", ""){

                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                            }
                        };
                        dp.gone();
                        dp.show();
                    }

                }catch (JSONException e){e.printStackTrace();}
            }
        }.execute("");

    }

    /**
     * Loads the earliest and latest times from PunchRecordHR2 into detail_ll; any other status is
     * shown as a message, and 401 also offers a logout.
     */
    public void init_time() {

        JSONObject jb_punch_record = new JSONObject();
        String key = "" + sharedPreferences.get_akey() + sharedPreferences.get_p_sub_id() + sharedPreferences.get_skey();

        try {
            String sign = md5(key.getBytes("UTF-8"));
            jb_punch_record.put("p_id", sharedPreferences.get_p_id());
            jb_punch_record.put("p_sub_id", sharedPreferences.get_p_sub_id());
            jb_punch_record.put("sign", sign);
            jb_punch_record.put("akey", sharedPreferences.get_akey());
            jb_punch_record.put("action","punch_record"   );
            jb_punch_record.put("no", sharedPreferences.get_no());
        }catch (JSONException e){
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Exception e) {
            e.printStackTrace();
        }
        new API_Post( this, global_var.serverIP + "PunchRecordHR2.asp", jb_punch_record, false) {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                try{
                    JSONObject jb = new JSONObject(s);
                    Log.d("asd", "jb: " +jb);
                    if(jb.getString("status").equals("200")){
                        show_time(jb.getString("earliest") ,jb.getString("latest") );

                    }else if (jb.getString("status").equals("401")) {
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  message, "確認", ""){
                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                                sharedPreferences.clear();
                                recreate();
                            }
                        };
                        dp.gone();
                        dp.show();
                    }  else{
                        String message = jb.getString("message");
                        Dialog_push dp = new Dialog_push(Punch_main.this, "訊息",  message, "確認", ""){

                            @Override
                            protected void ok_BtnListener() {
                                super.ok_BtnListener();
                            }
                        };
                        dp.gone();
                        dp.show();
                    }

                }catch (JSONException e){e.printStackTrace();}
            }
        }.execute("");

    }

    /**
     * Builds the children of detail_ll only on the first call, while the view is still invisible,
     * and fades it in over 1000 ms. Every call then writes the current date, weekday and time into
     * the labels, so later calls only refresh text and rely on the labels from that first pass.
     */
    public void show_punch() {
        Log.d("asd", "show_punch: ");
        if (detail_ll.getVisibility() != View.VISIBLE) {

                detail_ll.setAlpha(0f); // 初始透明度為0
                detail_ll.setVisibility(View.VISIBLE);
                detail_ll.animate()
                        .alpha(1f) // 目標透明度為1
                        .setDuration(1000) // 動畫持續時間
                        .setListener(null);


            Glide.with(this).asBitmap().load(R.mipmap.time_list).into(
                    new CustomTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) {

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            // 将 Bitmap 转换为 Drawable 并设置为 detail_ll 的背景
                            Drawable drawable = new BitmapDrawable(getResources(), resource);
                            // Runs only once the bitmap arrives; SIZE_ORIGINAL decodes it at the
                            // image's own size.
                            detail_ll.setBackground(drawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });

            LinearLayout.LayoutParams tv_EAM_ = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            tv_EAM_.setMargins(0, 21, 0, 0);
            tv_EAM_.gravity = Gravity.CENTER;
            TextView tv_EAM = new TextView(this);
            tv_EAM.setLayoutParams(tv_EAM_);
            tv_EAM.setTextSize(18);
            tv_EAM.setTextColor(Color.parseColor("#ffffff"));
            // Loaded from the app's assets; createFromAsset throws if the file is absent, so the
            // font must ship with the app.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Quartz.ttf");
            tv_EAM.setTypeface(typeface);


            LinearLayout.LayoutParams month_02_LP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            month_02_LP.setMargins( global.point(20), global.point(20) + 21, global.point(20), global.point(20));
            month_02_LP.gravity = Gravity.CENTER;
            LinearLayout time_ll_02 = new LinearLayout(this);
            time_ll_02.setLayoutParams(month_02_LP);
            time_ll_02.setOrientation(LinearLayout.HORIZONTAL);

            mmdd = textview();
            mmdd.setTypeface(typeface);
            time_ll_02.addView(mmdd);

            week_tv = textview();
            time_ll_02.addView(week_tv);

            hh = textview();
            hh.setTypeface(typeface);
            time_ll_02.addView(hh);

            TextView col = textview();
            col.setText(":");
            time_ll_02.addView(col);

            mm = textview();
            mm.setTypeface(typeface);
            time_ll_02.addView(mm);


            detail_ll.addView(time_ll_02);

            ScrollView sl = new ScrollView(this);
            sl.setVerticalScrollBarEnabled( false);

            LinearLayout.LayoutParams divid_LP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, global.point( 3));
            divid_LP.setMargins(global.point(20), global.point(20), global.point(20), global.point(20));
            TextView movdiv1 = new TextView(this);
            movdiv1.setLayoutParams(divid_LP);

            LinearLayout.LayoutParams time_ll_LP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            time_ll_LP.setMargins(global.point(20), global.point(60), global.point(20), global.point(20));
            time_ll_LP.gravity = Gravity.CENTER;
            LinearLayout time_ll = new LinearLayout(this);
            time_ll.setLayoutParams(time_ll_LP);
            time_ll.setOrientation(LinearLayout.HORIZONTAL);
            tv_earliest = textview();
            tv_earliest.setTypeface(typeface);
            time_ll.addView(tv_earliest);
            detail_ll.addView(time_ll);

            LinearLayout.LayoutParams time_ll_w_LP = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            time_ll_w_LP.setMargins(global.point(20), global.point(10), global.point(20), global.point(60));
            time_ll_w_LP.gravity = Gravity.CENTER;
            LinearLayout time_ll_w = new LinearLayout(this);
            time_ll_w.setLayoutParams(time_ll_w_LP);
            time_ll_w.setOrientation(LinearLayout.HORIZONTAL);
            tv_latest = textview();
            tv_latest.setTypeface(typeface);
            time_ll_w.addView(tv_latest);
            detail_ll.addView(time_ll_w);


        }

        // The "MM.dd HH mm" pattern split on spaces gives three parts. At 09:05 the second and
        // third parts are "09" and "05"; the first keeps month and day joined by a dot, which is
        // turned into a space below.
        String[] timeList = new SimpleDateFormat("MM.dd HH mm").format(new Date()).split(" ");
        //周幾
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // On a Wednesday DAY_OF_WEEK is 4, so dayOfWeek is 3 and week becomes the Wednesday label.
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; // DAY_OF_WEEK 為 1（星期日）到 7（星期六），減 1 後 0 為星期日

        switch (dayOfWeek) {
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
        mm.setText(timeList[2]);
        hh.setText(timeList[1]);
        mmdd.setText(timeList[0].replace(".", " "));
        week_tv.setText(week);
    }
    /**
     * Requires show_punch to have run already, since it writes the labels that show_punch creates.
     */
    public void show_time(String earliest , String latest) {
        tv_earliest.setText(earliest);
        tv_latest.setText(latest);

    }



    /**
     * Common style for the clock and time labels: white 18sp text with 5-pixel side margins.
     */
    public TextView textview() {

        LinearLayout.LayoutParams Punch_tvLP = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        Punch_tvLP.setMargins( 5, 0, 5, 0);
        TextView Punch_tv = new TextView( this);
        Punch_tv.setLayoutParams( Punch_tvLP);
        Punch_tv.setTextColor(Color.parseColor("#ffffff"));
        Punch_tv.setTextSize( 18);
        return Punch_tv;
    }
    public TextView punch_info(String tv2) {
        LinearLayout.LayoutParams tv2LP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        tv2LP.setMargins( 0, 13, 0, 0);
        tv2LP.gravity = Gravity.CENTER;
        TextView tv2_view = new TextView( this);
        tv2_view.setLayoutParams( tv2LP);
        tv2_view.setTextSize( 18);
        tv2_view.setTextColor( Color.parseColor( "#ffffff"));
        tv2_view.setText( tv2);
        return tv2_view;
    }
    /**
     * Looks up the platform's status_bar_height dimension by name; it returns 0 when the resource
     * is absent, which makes info_view taller by the bar's height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier( "status_bar_height", "dimen", "android");
        if ( resourceId > 0) {
            result = getResources().getDimensionPixelSize( resourceId);
        }
        return result;
    }
    /**
     * Hashes the bytes and returns 32 lowercase hex digits. BigInteger drops leading zeros, so
     * they are added back: a digest whose first byte is 0x00 prints as 30 digits and gets two
     * zeros in front. Callers pass the UTF-8 bytes of their key strings.
     */
    public static String md5(byte[] source) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance( "MD5");
        messageDigest.update( source);
        String md5 = new BigInteger( 1, messageDigest.digest()).toString( 16);
        return new String(new char[32 - md5.length()]).replace("\0", "0") + md5;
    }
    /**
     * Popup description taken from the matched catalogue entry; the dialog's button handlers also
     * read it when tapped.
     */
    JSONObject push_method_jb ;
    /**
     * Keeps the is_show value of the last matched entry; a message id with no match leaves the
     * previous value, but that case ends in the fallback dialog.
     */
    boolean is_show = false ;
    /**
     * Finds the catalogue entry with this message_id and takes the first element of its popup_obj.
     * It logs a "push" event, then builds a dialog from that popup, hiding the second button when
     * btn_type is 1 and showing the dialog only when is_show is true. Each button logs a "click"
     * event naming btn_no1 or btn_no2. With no match, push_method_jb stays empty, getString throws
     * JSONException, and the fallback dialog shows innertitle and innerbody from the notification.
     */
    public void push_method(String message_id , String pushid , String innertitle , String innerbody) {

        push_method_jb = new JSONObject();
        // An entry that cannot be read is only logged, and the search moves on to the next one.
        for (int i = 0 ; i< global_var.message_obj.length() ; i++){
            try {
                Log.d("asd", "messageid: " + global_var.message_obj.getJSONObject(i).getString( "message_id"));
                if (global_var.message_obj.getJSONObject(i).getString( "message_id").equals(message_id) ){
                    push_method_jb = global_var.message_obj.getJSONObject(i).getJSONArray( "popup_obj").getJSONObject(0);
                    is_show = global_var.message_obj.getJSONObject(i).getBoolean("is_show" );
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    try {
        JSONObject jb = new JSONObject();
        jb.put("messageid", message_id);
        jb.put("pushid"  , pushid   );
        jb.put("the_type", "push");

        if ( beaconBool && com_fun.getString(2).equals("1")){
            jb.put("emp_uuid", beacon_info[0]);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            String key = sdf.format(new Date()) + beacon_info[2];
            String ukey = null;
            try {
                ukey = md5(key.getBytes("UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            jb.put("ukey", ukey);
        }else{
            jb.put("emp_uuid", "");
            jb.put("ukey", "");
        }
        global_var.send_log(this,jb);

    } catch (JSONException e) {
        e.printStackTrace();
    } catch (Exception e) {
        e.printStackTrace();
    }
        Log.d("asd", "push_method: " + push_method_jb);
        try {
        Dialog_push dialog_push = new Dialog_push(this, push_method_jb.getString("popup_title"), push_method_jb.getString("popup_content"), push_method_jb.getString("btn_name1"), push_method_jb.getString("btn_name2")){
            @Override
            protected void ok_BtnListener() {
                super.ok_BtnListener();

                try {
                    JSONObject click = new JSONObject();
                    click.put("messageid", message_id);
                    click.put("pushid"  , pushid   );
                    click.put("the_type", "click");
                    click.put("click_item", push_method_jb.getString("btn_no1"));
                    click.put("p_idno", sharedPreferences.get_p_id_no());
                    if ( beaconBool && com_fun.getString(2).equals("1")){
                        click.put("emp_uuid", beacon_info[0]);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String key = sdf.format(new Date()) + beacon_info[2];
                        String ukey2 = null;
                        try {
                            ukey2 = md5(key.getBytes("UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        click.put("ukey", ukey2);
                    }else{
                        click.put("emp_uuid", "");
                        click.put("ukey", "");
                    }
                    global_var.send_log(Punch_main.this,click);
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
                    JSONObject click = new JSONObject();
                    click.put("messageid", message_id);
                    click.put("pushid"  , pushid   );
                    click.put("the_type", "click");
                    click.put("click_item", push_method_jb.getString("btn_no2"));
                    click.put("p_idno", sharedPreferences.get_p_id_no());

                    if ( beaconBool && com_fun.getString(2).equals("1")){
                        click.put("emp_uuid", beacon_info[0]);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                        String key = sdf.format(new Date()) + beacon_info[2];
                        String ukey2 = null;
                        try {
                            ukey2 = md5(key.getBytes("UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        click.put("ukey", ukey2);
                    }else{
                        click.put("emp_uuid", "");
                        click.put("ukey", "");
                    }
                    global_var.send_log(Punch_main.this,click);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
        // btn_type 1 gets the same gone() call as the other dialogs here that use only one button.
        if(push_method_jb.getInt("btn_type") == 1 ){
            dialog_push.gone();
        }
            if (is_show){
                dialog_push.show();
            }

    } catch (JSONException e) {
        e.printStackTrace();
        // Fallback shown whenever the popup fields cannot be read; it ignores is_show.
        Dialog_push dialog_push = new Dialog_push(this,innertitle ,innerbody , "確認", ""){

            @Override
            protected void ok_BtnListener() {
                super.ok_BtnListener();
            }
            @Override
            protected void cancel_BtnListener() {
                super.cancel_BtnListener();
            }

        };
        dialog_push.gone();
        dialog_push.show();
    }catch (Exception e) {
        e.printStackTrace();
    }
}
    public void add_work() {

        Dialog_add_work dialog_push = new Dialog_add_work(this){
            @Override
            protected void ok_BtnListener() {
                super.ok_BtnListener();
            }
            @Override
            protected void cancel_BtnListener() {
                super.cancel_BtnListener();
            }
        };
        dialog_push.show();
    }
    /**
     * Responds to connectivity broadcasts. When the network is lost, a logged-in user gets a
     * punch-times request and disabled buttons, while a logged-out user gets a dialog that either
     * finishes the activity or recreates it to retry.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                    if (sharedPreferences.get_isLogin()){
                        init_time();
                        not_punch();
                    }else{
                        Dialog_push dialog_push = new Dialog_push(Punch_main.this,"無法連線網路" , "請檢查網路狀態是否正常" , "離開", "重試"){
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
                        };
                        dialog_push.show();
                    }

                }else if ((pass_wifi || !pass_wifi && !pass_beacon) && sharedPreferences.get_isLogin()) {
                    // The test reduces to pass_wifi || !pass_beacon; with both flags false it is
                    // true, so a logged-in user's config is fetched or re-applied once
                    // connectivity returns.
                    get_config();
                }
            }
        }
    };
    /**
     * Handles push messages replayed by get_message_obj or sent with the same action. The badge is
     * refreshed every time, and the popup step runs only while the current epoch milliseconds are
     * below alerttime. A missing alerttime defaults to Long.MAX_VALUE, so the popup step runs; a
     * non-numeric one makes parseLong throw NumberFormatException.
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("asd", "alerttime: " + intent.getExtras().getString("alerttime"));
            Log.d("asd", "new Date().getTime(): " + new Date().getTime());
            String message_id    = intent.getExtras().getString("messageid")  ;
            String pushid       = intent.getExtras().getString("pushid")     ;
            long alerttime     = Long.parseLong(intent.getExtras().getString("alerttime", String.valueOf(Long.MAX_VALUE)) );
            String innerbody    = intent.getExtras().getString("innerbody")   ;
            String innertitle   = intent.getExtras().getString("innertitle")   ;
            Log.d("asd", "alerttime: " + intent.getExtras().getString("alerttime"));
            Log.d("asd", "onReceive: " + message_id + "    " + pushid + "    " + pushid + "    " + new Date().getTime());
            // dif is only logged: an alerttime 5000 ms ahead logs 5000.
            long dif = alerttime - new Date().getTime();
            Log.d("asd", "dif: " + dif);
            refresh_num();
            if (new Date().getTime() < alerttime) {
                push_method(message_id, pushid, innertitle, innerbody);
            }


        }
    };


    /**
     * Unregisters what onCreate registered and unbinds the beacon service. myReceiver may never
     * have been registered if the catalogue fetch failed, so its unregister call, like the
     * connectivity one, sits in a try that swallows the exception. A "PleaseStopService" broadcast
     * is also sent.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (beaconManager != null) {
            beaconManager.removeRangeNotifier(this);
            beaconManager.unbind(this);
        }
        unregisterReceiver(timeChangeReceiver); // 取消註冊廣播接收者
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        sendBroadcast(new Intent("PleaseStopService"));

        if(myReceiver != null){
            try{
                unregisterReceiver(myReceiver);
            }catch (Throwable t){
            }
        }
        if(mConnectivityReceiver != null){
            try{
                unregisterReceiver(mConnectivityReceiver);
            }catch (Throwable t){
            }
        }

    }

    /**
     * Both permission outcomes recreate the activity for request 100, so the location setup in
     * onResume runs again with the new grant state.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            recreate();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 100) {
            recreate();
        }
    }
    /**
     * Called once bind() connects; ranging callbacks start only after this, and onDestroy removes
     * the notifier again.
     */
    @Override
    public void onBeaconServiceConnect() {
        // 添加測距通知
        beaconManager.addRangeNotifier(this);
    }
    /**
     * Set in onCreate and used by onResume, onPause and punch_.
     */
    LocationManager mLocationManager;
    /**
     * Each network fix overwrites the shared coordinates that punch_ sends.
     */
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            global_var.lat = location.getLatitude();
            global_var.lon = location.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };
    /**
     * Acts only when the local "tokenReceiver" broadcast carries a token, and then only fetches
     * and logs the current token.
     */
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null){
                global.getToken(Punch_main.this, new global.OnTokenReceivedListener() {
                    @Override
                    public void onTokenReceived(String token) {

                        try {
                            Log.d("asd", "tokenReceiver: " + token);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

        }
    };
    /**
     * Called once per ranging cycle with every beacon seen. A non-empty result replaces
     * get_beacon; an empty one keeps the previous list, which the 60-second reset or onResume
     * clears. Config_init is re-run for each beacon while there is no match; once a match sets
     * beaconBool, later cycles skip it until the flag is reset.
     */
    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
        if (beacons.size() > 0) {
            List<Beacon> beaconList = new ArrayList<>();
            for (Beacon beacon : beacons) {
                beaconList.add(beacon);
            }
            get_beacon = beaconList;

            for (Beacon beacon : beaconList) {
                String uuid = String.valueOf(beacon.getId1());
                String major = String.valueOf(beacon.getId2());
                String minor = String.valueOf(beacon.getId3());
                Log.e("PunchMain", "didRangeBeaconsInRegion: "+ uuid + " beaconBool: " + beaconBool );
                Integer.parseInt(minor);


                try {

                    if (!beaconBool) {
                        Config_init();
                    }



                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }
    /**
     * Set by Config_init on a match and read only where beaconBool is true; it is null until the
     * first match.
     */
    String[] beacon_info ;
    /**
     * Keeps the clock labels current: TIME_TICK repeats show_punch's date, weekday and time
     * formatting without rebuilding any views. The two change actions only show a toast, so the
     * labels catch up at the next tick.
     */
    class TimeChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A switch on a String needs a non-null action; each of the three registered actions
            // supplies one.
            switch (action) {
                case Intent.ACTION_TIME_TICK:
                    // 实现时间变化后的操作

                    String[] timeList = new SimpleDateFormat("MM.dd HH mm").format(new Date()).split(" ");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1; // DAY_OF_WEEK 為 1（星期日）到 7（星期六），減 1 後 0 為星期日

                    switch (dayOfWeek) {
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
                    mm.setText(timeList[2]);
                    hh.setText(timeList[1]);
                    mmdd.setText(timeList[0].replace(".", " "));
                    week_tv.setText(week);

                    break;
                case Intent.ACTION_TIMEZONE_CHANGED:
                    // 時區變化的提示框
                    Toast.makeText(context, "system time zone changed", Toast.LENGTH_SHORT).show();
                    break;
                case Intent.ACTION_TIME_CHANGED:
                    // 系統時間變化的提示框
                    Toast.makeText(context, "system time changed", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
