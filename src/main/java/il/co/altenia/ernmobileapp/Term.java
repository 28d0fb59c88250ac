/*
 * Shows the terms-of-service web page in a WebView, with caching turned off.
 */
package il.co.altenia.ernmobileapp;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

public class Term extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.term);
        webView = (WebView) findViewById(R.id.webViewterm);
        webView.getSettings().setAppCacheEnabled(false);
        // Without the cache, every open loads the page from the network, so an updated page
        // appears at once.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.loadUrl("https://www.company.example/MobileAPIChannel/Legal/tos.html");
    }
}
