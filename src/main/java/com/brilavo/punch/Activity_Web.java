/*
 * Shows a full-screen WebView that loads the URL passed in the launching Intent, and closes itself
 * when the page reaches a URL containing a marker string. The WebViewClient checks every page
 * start and every resource load. A URL containing "app_close" just finishes the activity. One
 * containing "app_error" first returns RESULT_OK with a "B" extra to the caller. The back key
 * steps through the WebView history before it closes the activity.
 */
package com.brilavo.punch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import tools.OkHttpClientManager;

public class Activity_Web extends Activity {
    WebView webView1;
    JSONObject jb ;
    ImageView imageView1 , imageView2 , imageView3 , imageView4 ;
    TextView textView1;
    //WebChromeClient
    WebChromeClient wcc = new WebChromeClient();

    //WebViewClient
    final WebViewClient wvc = new WebViewClient() {

        // Called for every sub-resource as well as pages, so a script, image or iframe whose URL
        // merely contains a marker also ends the activity. indexOf matches anywhere in the URL,
        // including the query string.
        @Override
        public void onLoadResource(WebView view, String url) {
            if(url.indexOf("app_close")!=-1){
                view.loadUrl("");
                finish();
            }
            else if(url.indexOf("app_error")!=-1){
                view.loadUrl("");
                Intent intent = new Intent();    //建立空的intent（不帶參數）

                Bundle bundle = new Bundle();    //建立Bundle物件

                bundle.putString("B", "I am B");    //Bundle中放入資料

                intent.putExtras(bundle);    //intent連接Bundle

                // Both marker paths finish the activity, but only this one sets a result. An
                // app_close exit leaves the default RESULT_CANCELED, so a caller using
                // startActivityForResult can tell the two apart by the result code or by the "B"
                // extra.
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            super.onLoadResource(view, url);

        }


        // Repeats the marker checks at navigation start, so a redirect to a marker URL is caught
        // even when no resource load reports it first.
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if(url.indexOf("app_close")!=-1){
                view.loadUrl("");
                finish();
            }
            else if(url.indexOf("app_error")!=-1){
                view.loadUrl("");
                Intent intent = new Intent();    //建立空的intent（不帶參數）

                Bundle bundle = new Bundle();    //建立Bundle物件

                bundle.putString("B", "I am B");    //Bundle中放入資料

                intent.putExtras(bundle);    //intent連接Bundle

                setResult(RESULT_OK, intent);
                finish();
            }
            else
                super.onPageStarted(view, url, favicon);



        }



        // 當頁面加载完成時需要調用的函式
        @Override
        public void onPageFinished(WebView view, String url) {
            // Every finished URL is logged, but super is skipped for marker URLs because the
            // activity is already finishing.
            Log.d("asd" , "url   onPageFinished " + url );
            if(url.indexOf("app_close")!=-1){
            }
            else if(url.indexOf("app_error")!=-1){
                    }
            else
                super.onPageFinished(view, url);





        }

    // Neither callback calls handler.proceed(). Each cancels the handler, so a page with a
    // certificate error never loads. The cancel only happens after the OkHttp request to the
    // WebView's current URL completes or fails, and it runs on OkHttp's callback thread.
    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        // 進行https請求并设置响应回调


        OkHttpClientManager mOkHttpClientManager = new OkHttpClientManager() ;

        mOkHttpClientManager.getOkHttpClient().newCall(new Request.Builder().url(view.getUrl()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handler.cancel();
            }
        });
    }



};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All view setup is done in init(), so the activity has no layout before this call.
        init();
    }
    public void init(){

        RelativeLayout layout;
        layout = new RelativeLayout(this);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView1 = new WebView(this);
        webView1.setLayoutParams(params1);
        webView1.getSettings().setSupportZoom(true);
        webView1.getSettings().setBuiltInZoomControls(true);
        webView1.getSettings().setUseWideViewPort(false);
        webView1.getSettings().setLoadWithOverviewMode(false);
        webView1.getSettings().setJavaScriptEnabled(true);

        webView1.getSettings().setLightTouchEnabled(true);
        webView1.getSettings().setGeolocationEnabled(true);
        // Geolocation data is kept under the app-private "database" directory, created by getDir
        // if absent.
        webView1.getSettings().setGeolocationDatabasePath(getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath());
        webView1.getSettings().setDisplayZoomControls(true);//设置可以支持缩放
        webView1.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//设置默认允许通过 js 自动打开窗口
        // 缓存模式
        webView1.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView1.getSettings().setDatabaseEnabled(true);
        webView1.getSettings().setDomStorageEnabled(true);
        // The caller must pass extras with a "url" string; with no extras at all, getExtras()
        // returns null and this line throws.
        String url = getIntent().getExtras().getString("url");

        Log.d("asd" , "init: " + url );
        // The client is attached before loadUrl, so the very first URL already goes through the
        // marker checks.
        webView1.setWebViewClient(wvc);
        webView1.setWebChromeClient(wcc);
        layout.addView(webView1);



        //=========处理https请求

            webView1.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);


        setContentView(layout) ;

        // Loading starts only after the layout is set, so the WebView is already on screen when
        // the first callbacks fire.
        webView1.loadUrl(url);

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        Log.d("asd" , event.getAction()+ "   4");

            switch (keyCode) {
                // Back first goes back in the page history. Only when the history is empty does it
                // close the activity. Returning false without calling super keeps the default back
                // handling from finishing the activity as well.
                case KeyEvent.KEYCODE_BACK://点击返回按键 ，
                    //这里需要 web 有内容可返回 先判断web 是否可以返回
                    if (webView1.canGoBack()) {
                        webView1.goBack();
                    }
                    else
                        finish();
                    return false;
            }
            // Every key other than back is left to the default Activity handling.
            return super.onKeyDown(keyCode, event);
    }

}
