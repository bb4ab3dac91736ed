/*
 * Shows a help page in a WebView. onCreate reads the cached token and mobile and builds the query
 * string. init loads the base address plus that query, sets up the view, and attaches a client
 * that keeps links inside the WebView and shows a spinner while each page loads. The on-screen
 * back arrow and the hardware back key both go through startActivity, which opens OperateActivity
 * and finishes this screen.
 */
package com.elveren.guluyizhan.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.elveren.guluyizhan.R;
import com.elveren.guluyizhan.global_parameter.GlobalParameter;
import com.elveren.guluyizhan.singleton_pattern.SingletonUtil;

/**
 * 常见问题
 */
public class FAQActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Ends in '?' so the parameter string built in onCreate can be appended directly.
     */
    private String FAQ_BASE_URL = GlobalParameter.Base_URL + "gulu/faq?";
    private String FAQ_PARAMETER = "";
    private WebView webView;
    private ImageView Back;
    private Intent intent;
    private String token = "";
    private String mobile = "";
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        token = SingletonUtil.getUtils().getCache("token", FAQActivity.this, "SID_MOBILE_TOKEN");
        mobile = SingletonUtil.getUtils().getCache("mobile", FAQActivity.this, "SID_MOBILE_TOKEN");
        // Must be built before init runs, because init loads the page from it. The appid value is
        // fixed; token and mobile are appended as read from the cache.
        FAQ_PARAMETER = "appid=100000&token=" + token + "&mobile=" + mobile;
        init();
    }

    private void init() {
        webView = findViewById(R.id.faq_webview);
        Back = findViewById(R.id.faq_activity_back);


        Back.setOnClickListener(this);
        webView.loadUrl(FAQ_BASE_URL + FAQ_PARAMETER);
        pd = new ProgressDialog(FAQActivity.this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("加载问题中....");

        // Zoom support, overview mode and wide viewport together let a page wider than the screen
        // open zoomed out to fit. GBK is the fallback text encoding for pages that declare none.
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setSupportZoom(true);
        mWebSettings.setLoadWithOverviewMode(true);
        mWebSettings.setUseWideViewPort(true);
        mWebSettings.setDefaultTextEncodingName("GBK");
        mWebSettings.setLoadsImagesAutomatically(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                pd.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pd.dismiss();
            }
        });

        Log.e("tag", "常见问题：" + FAQ_BASE_URL);
    }

    @Override
    public void onClick(View view) {
        if (view == Back) {
            startActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity();
        }
        // Returns false whatever the key, so the event is reported as not consumed by this method.
        return false;
    }

    /**
     * Opens OperateActivity with the extra DrawerLayout set to "1", then finishes so this screen
     * leaves the back stack.
     */
    private void startActivity() {
        intent = new Intent(FAQActivity.this, OperateActivity.class);
        intent.putExtra("DrawerLayout", "1");
        startActivity(intent);
        finish();
    }
}
