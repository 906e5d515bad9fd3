/*
 * Turns an incoming link or form input into a picture query URL, POSTs it to the current Server
 * root, and shows the URL in the JSON reply in a WebView. onCreate picks the query from one of
 * three sources: a custom-scheme link with query parameters, another link's path segments, or
 * intent extras sent by MainActivity. initBrowser must run before loading, because it installs the
 * two client fields that keep navigation in the view and update the title. The query reply is
 * handled in a callback, so the page loads only after the server answers.
 */
package net.valrevio;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.kongzue.baseokhttp.HttpRequest;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONObject;

public class BrowserActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        webView = findViewById(R.id.web_view);
        initBrowser();

        String url = null;
        // A non-null scheme means the activity was opened from a link. A null scheme means it was
        // started by MainActivity with extras.
        String scheme = getIntent().getScheme();
        if (scheme != null){
            Uri data = getIntent().getData();
            if (scheme.equals("hpoi")){
                if (data != null) {
                    String nodeId = data.getQueryParameter("nodeId");
                    if (nodeId != null && nodeId.length() > 0) {
                        url = Server.queryWithId(nodeId);
                    }
                    // This check runs after the nodeId one, so a link carrying both parameters
                    // ends up with the itemId query. The last path segment is used as the item
                    // type.
                    String itemId = data.getQueryParameter("itemId");
                    if (itemId != null && itemId.length() > 0) {
                        url = Server.queryWithItemTypeAndId(data.getLastPathSegment(), itemId);
                    }
                }
            }else{
                // A link path such as /hobby/123 gives type hobby and id 123. Only hobby and album
                // are accepted as the first segment.
                List<String> params = data.getPathSegments();
                if (params.size() > 1 && (params.get(0).equals("hobby") || params.get(0).equals("album"))){
                    url = Server.queryWithItemTypeAndId(params.get(0), params.get(1));
                }
            }
        }else{
            String hobbyId = getIntent().getStringExtra("hobbyId");
            String albumId = getIntent().getStringExtra("albumId");
            String pageUrl = getIntent().getStringExtra("url");
            // The non-empty extras take precedence in order: hobbyId, then albumId, then url.
            // MainActivity always sends all three, with empty strings for blank fields.
            if (hobbyId != null && hobbyId.length() > 0){
                url = Server.queryWithItemTypeAndId("hobby", hobbyId);
            }else
            if (albumId != null && albumId.length() > 0){
                url = Server.queryWithItemTypeAndId("album", albumId);
            }else
            if (pageUrl != null && pageUrl.length() > 0){
                // Everything up to and including the first host marker is dropped. The offsets 9
                // and 12 are the lengths of the two marker strings, so for example
                // "...<marker>hobby/123?x=1" becomes "hobby/123?x=1".
                int pos = pageUrl.indexOf("hpoi.net/");
                if (pos >= 0){
                    pageUrl = pageUrl.substring(pos + 9, pageUrl.length());
                }else {
                    pos = pageUrl.indexOf("hpoi.net.cn/");
                    if (pos >= 0) {
                        pageUrl = pageUrl.substring(pos + 12, pageUrl.length());
                    }
                }
                //对/hobby/xxx?
                if (pageUrl.startsWith("/")){
                    pageUrl = pageUrl.substring(1, pageUrl.length());
                }
                // The query string is cut off, turning "hobby/123?x=1" into "hobby/123". A "?" at
                // index 0 is left in place, since divide must be greater than 0.
                int divide = pageUrl.indexOf("?");
                if (divide > 0){
                    pageUrl = pageUrl.substring(0, divide);
                }
                // Text still starting with "http" had no known host marker and is ignored.
                // Otherwise the first two slash-separated segments become type and id, and a
                // single segment produces no query.
                if (!pageUrl.startsWith("http")) {
                    String[] segments = pageUrl.split("/");
                    if (segments.length > 1) {
                        url = Server.queryWithItemTypeAndId(segments[0], segments[1]);
                    }
                }
            }
        }
        if (url != null && url.length() > 0){
            // The reply is expected to look like {"map":{"url":...}}. Any parse failure or missing
            // key is caught and shown as a short toast, and the page stays empty.
            HttpRequest.POST(this, url, null, (response, error) -> {
                try {
                    JSONObject json = new JSONObject(response.toString());
                    String pictureUrl = json.getJSONObject("map").getString("url");
                    if (isWebUrl(pictureUrl)) {
                        webView.loadUrl(pictureUrl);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(BrowserActivity.this, "查詢失敗", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Accepts only http and https schemes, compared case-insensitively. A string without a scheme
     * yields null and is rejected.
     */
    private static boolean isWebUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initBrowser() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //For Android L & Above, allow both secure and non-secure content
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            try {
                // These settings are applied by reflection, and any lookup or invoke failure is
                // silently ignored, so the remaining calls in the block are skipped once one
                // fails.
                WebSettings.class.getMethod("setDomStorageEnabled", boolean.class).invoke(webSetting, true);
                WebSettings.class.getMethod("setDatabaseEnabled", boolean.class).invoke(webSetting, true);
                WebSettings.class.getMethod("setDatabasePath", String.class).invoke(webSetting,  "/data/data/" + getPackageName()+"/databases/");
                // The cache limit is 1024*1024*8 = 8,388,608 bytes (8 MiB), passed as a long to
                // match the looked-up signature.
                WebSettings.class.getMethod("setAppCacheMaxSize", long.class).invoke(webSetting, 1024*1024*8);
                WebSettings.class.getMethod("setAppCachePath", String.class).invoke(webSetting, "/data/data/" + getPackageName()+"/cache/");
                WebSettings.class.getMethod("setAppCacheEnabled", boolean.class).invoke(webSetting, true);
            }catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e){
            }
        }
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(client);
    }

    /**
     * This runs as an instance-field initializer, so it already exists when initBrowser installs
     * it from onCreate.
     */
    WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            setTitle("Loading...");
            // Progress arrives as 0–100 and is scaled by 100 to the 0–10000 range that setProgress
            // uses. At 100 the title switches from "Loading..." to the page title.
            setProgress(newProgress * 100);
            if (newProgress == 100) {
                setTitle(webView.getTitle());
            }
        }
    };

    WebViewClient client = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets the WebView load every clicked link itself instead of handing
            // it to another app.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            setTitle(view.getTitle());
        }
    };
}
