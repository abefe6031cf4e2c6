/*
 * Shows a fixed web game full screen inside a WebView. The back button closes the activity.
 */
package com.evviro.i.widgets.pack.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.evviro.i.widgets.pack.R;

public final class DinoGameActivity extends AppCompatActivity {
    @Override
    public void onBackPressed() {
        // Ends the activity at once instead of stepping back through the WebView's page history.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Immersive sticky with hidden status and navigation bars lets the game fill the screen,
        // with the bars showing only briefly after a swipe. The layout flags keep the content from
        // shifting when they do.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_dino_game);
        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // Enables JavaScript and DOM storage for the page. Wide viewport with overview mode scales
        // the page to fit the screen width.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // A plain WebViewClient keeps navigation inside this WebView instead of handing links to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("https://chrome-dino-game.github.io/");
    }
}
