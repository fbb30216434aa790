/*
 * Collects static app-wide state and helpers: screen scaling, Firebase token caching, a device
 * identifier, keyboard and dialog helpers, a shared OkHttp client, MD5 signing, a signed log
 * upload and a network-state check. The static fields act as process-wide caches that are filled
 * on first use, as imei, okHttpClient and token are. send_log reads credentials from SP, derives a
 * sign with md5 and posts through API_Post, which itself calls getimei and getOkHttpClient.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class global_var {
    public static String token = "";
    public static String share_text = "";
    public static String imei = "";
    public static double lon = 0;
    public static double lat = 0;
    public static String address = "預設位置";

    public static int widthPixels, heightPixels;


    static double point;
    /**
     * Same scaling as global.setViewDP, but stored here. global_var.point() returns 0 until this
     * runs.
     */
    public static void getViewDP(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context)  .getWindowManager().getDefaultDisplay().getMetrics(dm);

        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        point = widthPixels/1000.0;
    }
    public static int point(int a){
        return (int) (a*point);
    }
    public interface OnTokenReceivedListener {
        void onTokenReceived(String token);
    }

    public static void getToken(Context context,OnTokenReceivedListener listener) {
        if(token == null || token.equals("")){
            FirebaseApp.initializeApp(context);
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (task.isSuccessful()) {
                                token = task.getResult();
                                if (listener != null) {
                                    listener.onTokenReceived(token);
                                }
                            } else {
                                Log.e("yabe", "Failed to get token", task.getException());
                            }
                        }
                    });
        }else {
            if (listener != null) {
                listener.onTokenReceived(token);
            }
        }
    }
    /**
     * Caches the first non-empty value, trying ANDROID_ID first and then Build.SERIAL. If both are
     * empty it returns nothing without caching, so later calls try again.
     */
    public static String getimei(Context context){
        if(!imei.equals("")) return imei;

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String serial = Build.SERIAL;
        if(!androidId.equals("")) {
            imei = androidId;
            return androidId;
        }
        if(!serial.equals("")) {
            imei = serial;
            return serial;
        }

        return "nothing";
    }

    public static void close_keyboard(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        //隐藏软键盘
        if (activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow
                    (activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns the builder with an empty title and without showing it, so callers can add buttons
     * before show().
     */
    public static AlertDialog.Builder msg_dialog(Context context,String msg){
        return new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(msg);
    }



    public static String serverIP = "https://punch.example/API/";
    public static OkHttpClient okHttpClient;

    /**
     * Creates the client on first call and returns the same instance afterwards.
     */
    public static OkHttpClient getOkHttpClient(){
        if(okHttpClient == null) {
            OkHttpClientManager okm  = new OkHttpClientManager();
            okHttpClient = okm.getOkHttpClient();
        }
        return okHttpClient;
    }

    /**
     * Each character has an even chance of being a lowercase letter or a digit, so about half are
     * digits. A length of 0 gives an empty string.
     */
    public static String getRandomString(int length) {
        char[] chars = new char[length];
        Random random = new Random();
        for (int i = 0; i < length; i++) {
            chars[i] = random.nextBoolean() ? (char)('a' + random.nextInt(26)) : (char)('0' + random.nextInt(10));
        }
        return new String(chars);
    }
    public static void send_log(Context context,JSONObject value) throws Exception {
        SP sp = new SP(context);
        // sign is the MD5 hex of akey + p_sub_id + skey encoded as UTF-8. Empty stored values add
        // nothing to the concatenated text.
        String sign = md5((sp.get_akey()+sp.get_p_sub_id()+sp.get_skey()).getBytes("UTF-8"));
        value.put("sign",sign);
        value.put("akey", sp.get_akey());
        value.put("no", sp.get_no());
        value.put("p_id", sp.get_p_id());
        value.put("p_sub_id", sp.get_p_sub_id());

        // retryOnTimeout false means a single attempt. This four-argument constructor does not add
        // imei or uid.
        new API_Post(context,serverIP +"click_log_hr.asp",value,false){
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                Log.d("asd", "jb: "+ s);
            }
        }.execute("");
    }
    public static String md5(byte[] data) throws Exception {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(data);
        // BigInteger drops leading zeros, so the hex is left-padded to 32 characters. A 30-digit
        // result gets two null characters that are replaced with '0'.
        String md5 = new BigInteger(1, messageDigest.digest()).toString(16);
        return new String( new char[32 - md5.length()]).replace("\0","0") + md5;
    }
    public static int wifi = 1; // 有網路
    public static int phone_internet = 2; // 沒WiFi用4G網路上網
    /**
     * nothing is never assigned, so it keeps the default 0, distinct from wifi 1 and
     * phone_internet 2.
     */
    public static int nothing;

    public static int getNetworkState(Context context) {

        ConnectivityManager connManager= (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connManager == null) {
            return nothing;//沒網路
        }

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isAvailable()) {
            return nothing;//沒網路
        }
        // 取得 WiFi 網路狀態
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A WiFi network that is connected or connecting returns wifi. Any other active network is
        // reported as phone_internet.
        if (wifiInfo != null) {
            NetworkInfo.State state = wifiInfo.getState();
            if (state != null) {
                if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
                    return wifi;//有連接WIFI
                }
            }
        }
        return phone_internet; // 沒WiFi用4G網路上網
    }

    public static JSONArray message_obj;




    //位置
    GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;

}
