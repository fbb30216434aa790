/*
 * Sends a JSON body by HTTP POST off the main thread with AsyncTask and returns the response text,
 * or a marker string on failure. doInBackground calls httppost and, while the result is Timeout,
 * retries up to maxTimeoutTimes more times. Passing retryOnTimeout false sets that limit to 0. The
 * five-argument constructor also adds imei and the Firebase uid to the body before sending.
 * onPostExecute only logs, so callers override it to use the result, as global_var.send_log does.
 */
package tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class API_Post extends AsyncTask<String,Integer,String> {
    Context context;
    String api;
    SP sp;
    JSONObject jb;
    /**
     * Retries made so far. With maxTimeoutTimes 3, a request can be sent up to 4 times.
     */
    int timeoutTimes = 0;
    int maxTimeoutTimes = 3;
    int sotimeout = 10000;
    boolean showWait = true;

    public API_Post(Context context, String api,JSONObject jb,boolean retryOnTimeout){
        sp = new SP(context);
        this.api = api;
        this.context = context;
        this.jb = jb;
        Log.d("asd", "post: " + api);
        Log.d("asd", "value: " + jb);
        if(!retryOnTimeout){
            sotimeout = 30000;
            maxTimeoutTimes = 0;
        }

    }

    public API_Post(Context context, String api,JSONObject jb,boolean retryOnTimeout,boolean showWait){
        sp = new SP(context);
        this.showWait = showWait;
        this.api = api;
        this.context = context;
        this.jb = jb;

        // Modifies the caller's JSONObject in place. uid is an empty string when no user is signed
        // in.
        try {
            jb.put("imei",global_var.getimei(context));
            FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if(firebaseUser != null){

                jb.put("uid",firebaseUser.getUid());
            }else {
                jb.put("uid","");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("asd", "post: " + api);
        Log.d("asd", "value: " + jb);
        if(!retryOnTimeout){
            sotimeout = 30000;
            maxTimeoutTimes = 0;
        }

    }


    @Override
    protected String doInBackground(String... params) {
        String jb = httppost(api,this.jb);
        // With maxTimeoutTimes 3: if the first call and all 3 retries time out, the loop exits
        // with the value still Timeout, and that is returned.
        while (jb.equals("Timeout")){
            if(timeoutTimes >= maxTimeoutTimes)
                break;

            timeoutTimes ++;
            jb = httppost(api,this.jb);
        }
        if(jb.equals("notConnection")){

        }

        return jb;
    }

    @Override
    protected void onPostExecute(String o) {
        Log.d("asd", "result: " + o);

    }

    /**
     * Returns the body text for any HTTP status. Returns Timeout on SocketTimeoutException,
     * notConnection on UnknownHostException, and an empty string for any other IOException.
     */
    private String httppost(String url, JSONObject jb){
        String result = "";
        try  {
            MediaType JSON = MediaType.parse("application/json; charset=utf-8");
            String json = jb.toString();
            RequestBody requestBody = RequestBody.create(JSON , json);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // Uses the single client cached in global_var.
            OkHttpClient client = global_var.getOkHttpClient();
            Response response = client.newCall(request).execute();
            // Reads the entire response body into one string.
            String resStr = response.body().string();
            return resStr;
        } catch (SocketTimeoutException ste){
            return "Timeout";
        } catch (UnknownHostException uhe ){
            return "notConnection";
        } catch (UnsupportedEncodingException uee) {
            uee.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }


}
