/*
 * Runs one HTTP GET off the main thread and returns the response body as a string, using the
 * shared client from global_var. The URL comes from the constructor, and any arguments passed to
 * execute are ignored. onPostExecute only logs the result, so callers read it by overriding it or
 * through get().
 */
package tools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GetAPI extends AsyncTask<String,Integer,String> {
    Context context;
    String api;

    public GetAPI(Context context, String api){
        this.context = context;
        this.api = api;
        Log.d("asd", "get: " + api);
    }

    @Override
    protected String doInBackground(String... params) {
        return httpget(api);
    }

    @Override
    protected void onPostExecute(String o) {
        Log.d("asd", "result: " + o);
    }

    /**
     * Returns the body, "Timeout" on a socket timeout, "notConnection" when the host cannot be
     * resolved, and "" on any other IO error. The two specific catches must come before
     * IOException because both are its subclasses.
     */
    private String httpget(String url){
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            OkHttpClient client = global_var.getOkHttpClient();
            Response response = client.newCall(request).execute();
            return response.body().string();
        } catch (SocketTimeoutException ste){
            return "Timeout";
        } catch (UnknownHostException uhe ){
            return "notConnection";
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
