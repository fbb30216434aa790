/*
 * Holds screen-scaling state and a cached Firebase messaging token as static members. setViewDP
 * must be called with an Activity before point() is used. It sets point to screen width divided by
 * 1000, so point(a) maps a position on a 0-1000 width scale to pixels. getToken hands back the
 * cached token at once, or fetches one asynchronously and caches it on success.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

public class global {

    public static String token = "";
    public static int widthPixels, heightPixels;

    public static double point;
    /**
     * Casts context to Activity, so passing any other Context throws ClassCastException.
     */
    public static void setViewDP(Context context){
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity)context)  .getWindowManager().getDefaultDisplay().getMetrics(dm);

        widthPixels = dm.widthPixels;
        heightPixels = dm.heightPixels;
        point = widthPixels/1000.0;
    }
    /**
     * Truncates toward zero. On a 1080-px screen point is 1.08, so point(25) = 27 and point(10) =
     * 10 (10.8 truncated).
     */
    public static int point(int a){
        return (int) (a*point);
    }



    public interface OnTokenReceivedListener {
        void onTokenReceived(String token);
    }

    public static void getToken(Context context,OnTokenReceivedListener listener) {
        // On failure the listener is never called and token stays empty, so the next call fetches
        // again.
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

}
