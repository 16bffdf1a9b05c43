/*
 * Shows web search results for the query passed in the "search_item" extra inside an in-app
 * WebView. A progress spinner fills the layout until a page finishes loading, when the client
 * swaps it for the WebView. Downloads are handed to another app through ACTION_VIEW, and load
 * errors are shown as toasts.
 */
package com.pelrabex.apps.proplayer.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelrabex.apps.proplayer.R;

public class SongWebSearchActivity extends AppCompatActivity {
    WebView webView;
    WebSettings settings;
    LinearLayout background;
    String searchItem = null;
    String searchURL = null;
    public static final String GOOGLE_SEARCH_URL = "https://www.google.com/search";
    ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.song_web_search_layout);
        // The starting Intent must carry extras; getExtras() returns null when it has none.
        searchItem = getIntent().getExtras().getString("search_item");
        // The query is URL-encoded and 10 results are requested.
        searchURL = GOOGLE_SEARCH_URL + "?q=" + Uri.encode(searchItem) + "&" + "num=10";
        background = (LinearLayout) findViewById(R.id.webSongSearchViewBase);
        webView = new WebView(this);
        progressBar = new ProgressBar(this);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.
                parseColor("#FF4081")));
        background.addView(progressBar);
        // The client set further down replaces this one, so only that later client receives page
        // callbacks.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {
                // The download URL is opened by whichever app handles ACTION_VIEW instead of being
                // fetched by the WebView.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                Toast.makeText(SongWebSearchActivity.this, "Download.", Toast.LENGTH_SHORT).show();
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(SongWebSearchActivity.this,description, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs on every finished page: it removes the spinner and adds the same WebView
                // again.
                background.removeAllViews();
                background.addView(webView);
            }
        });
        settings = webView.getSettings();
        // JavaScript is turned on before the first load so the results page can run its scripts.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        if (searchURL != null) {
            webView.loadUrl(searchURL);
        }
        else {
            finish();
        }
    }
}
