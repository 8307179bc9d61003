/*
 * Shows a help page in a WebView inside a window that spans the full screen width and 90% of its
 * height, pinned to the bottom. onCreate sizes the window, and initControls then builds the
 * WebView, hides it fully transparent and loads the URL from the intent. The client fades the
 * WebView in once a page finishes, sends mailto links to another app instead of loading them, and
 * shows load errors as toasts.
 */
package com.telvobex.android.mon.webapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.telvobex.android.mon.webapp.R;

public class HelpActivity extends WebAppActivity {
    private static final String TAG = HelpActivity.class.getSimpleName();

    public static final String EXTRA_HELP_URL = "help_url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // dialog takes the full width and 90% of the screen height
        double percentWidth = 1.0;
        double percentHeight = 0.9;

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // For a 1080 by 2400 pixel display this gives 1080 by 2160, and the cast drops any
        // fraction.
        int dialogWindowWidth = (int) (width * percentWidth);
        int dialogWindowHeight = (int) (height * percentHeight);

        if (getWindow() != null) {
            getWindow().setLayout(dialogWindowWidth, dialogWindowHeight);
            getWindow().setGravity(Gravity.BOTTOM);
            // Zero decor padding lets the content reach the window edges.
            getWindow().getDecorView().setPadding(0,0,0,0);
        }

        initControls();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private WebView initWebView() {
        WebView localWebView = findViewById(R.id.help_webview);
        localWebView.getSettings().setJavaScriptEnabled(true);
        localWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        localWebView.setVerticalScrollBarEnabled(true);

        localWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(HelpActivity.this, description, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.d(TAG, "onLoadResource: " + url);
                super.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // open mailto links in native email client
                var url = request.getUrl();

                if (url.getScheme().equalsIgnoreCase("mailto")) {
                    Log.d(TAG, "shouldOverrideUrlLoading: " + url);
                    // Returning true stops the WebView from loading the mailto URI and hands it to
                    // whichever app handles ACTION_VIEW for it.
                    var emailIntent = new Intent(Intent.ACTION_VIEW, url);
                    startActivity(emailIntent);
                    return true;
                }

                // Other schemes fall back to the default, so the WebView loads them itself.
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "onPageFinished: " + url);
                // animate showing webView content
                webView.setVisibility(View.VISIBLE);
                // Fades from the alpha 0 set in initControls to fully opaque. This runs after
                // every page finish, including later navigations, and changes nothing visible once
                // the view is already opaque.
                webView.animate().alpha(1.0f).start();

                super.onPageFinished(view,url);
            }
        });

        return localWebView;
    }

    private void initControls() {
        var closeButton = findViewById(R.id.button_close);
        closeButton.setOnClickListener(view -> this.finish());

        webView = initWebView();
        // Hidden and transparent until onPageFinished fades it in, so the page does not appear
        // half loaded.
        webView.setVisibility(View.INVISIBLE);
        webView.setAlpha(0.0f);
        webView.requestLayout();

        // The starting intent must supply the URL as a string extra under EXTRA_HELP_URL.
        var url = getIntent().getExtras().getString(EXTRA_HELP_URL);
        webView.loadUrl(url);
    }
}
