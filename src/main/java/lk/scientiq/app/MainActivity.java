/*
 * Shows the site inside a full-screen WebView, keeps links on the site's host inside it and sends
 * every other link, download or APK to an external app. A JavaScript bridge lets the page tint the
 * system bars, store or clear a device token that drives notification sync, queue offline video
 * downloads through WorkManager and open the native player. Requests for /__offline/ paths on the
 * site host, whether from the page or its service worker, are answered locally from bundled assets
 * or downloaded video files, with byte-range support. When the main frame fails to load, an inline
 * offline page is shown. At startup, a background thread may fetch a version manifest and offer an
 * update dialog.
 */
package lk.scientiq.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private static final String SITE = BuildConfig.SITE_URL;
    /**
     * All host checks compare against this exact value, so a subdomain or a www variant of the
     * site counts as external.
     */
    private static final String SITE_HOST = Uri.parse(SITE).getHost();
    /**
     * Request codes let onActivityResult tell chooser results from player results; NOTIF_REQUEST
     * only tags the permission request.
     */
    private static final int FILE_REQUEST = 41;
    private static final int NOTIF_REQUEST = 42;
    private static final int PLAYER_REQUEST = 51;

    private WebView web;
    private SwipeRefreshLayout swipe;
    private ProgressBar progress;
    private FrameLayout fullscreen;
    /**
     * The chooser callback still waiting for a result; it must be answered once and then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * A non-null customView means a video is in fullscreen, which changes how back presses and new
     * fullscreen requests are handled.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Marked volatile because the bridge writes it from the WebView's JavaScript thread and the
     * swipe callback reads it on the UI thread.
     */
    private volatile boolean pageAtTop = true;
    /**
     * While true, pull-to-refresh loads the site again instead of reloading the inline offline
     * HTML.
     */
    private boolean showingOffline = false;
    private int barColor = 0xFFF6F4FF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        // The saved bar colour is applied after web is assigned, so applyBars tints the WebView
        // background too and avoids a flash of another colour before the page paints.
        SharedPreferences bars = getSharedPreferences("bars", MODE_PRIVATE);
        barColor = bars.getInt("color", 0xFFF6F4FF);
        applyBars(barColor, bars.getBoolean("light", true));
        swipe = findViewById(R.id.swipe);
        progress = findViewById(R.id.progress);
        fullscreen = findViewById(R.id.fullscreen);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setAllowFileAccess(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // The suffix on the user-agent lets the site tell it is running inside the app.
        s.setUserAgentString(s.getUserAgentString() + " ScientiqApp/" + BuildConfig.VERSION_NAME);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setBackgroundColor(barColor);
        // The name must match the ScientiqApp object that the page script and the injected scroll
        // listener call.
        web.addJavascriptInterface(new Bridge(), "ScientiqApp");

        // Service Worker fetches the offline UI paths itself; answer them from
        // app assets / downloaded files so they work with zero network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Service worker interception exists only from API 24. On older devices, only requests
            // made by the page itself reach serveOffline.
            android.webkit.ServiceWorkerController.getInstance()
                .setServiceWorkerClient(new android.webkit.ServiceWorkerClient() {
                    @Override
                    public android.webkit.WebResourceResponse shouldInterceptRequest(
                            android.webkit.WebResourceRequest request) {
                        Uri u = request.getUrl();
                        // Returning null lets the service worker's fetch go to the network as
                        // usual.
                        if (SITE_HOST.equals(u.getHost()) && u.getPath() != null
                                && u.getPath().startsWith("/__offline/")) {
                            return serveOffline(u, request.getRequestHeaders());
                        }
                        return null;
                    }
                });
        }

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                // A site link followed from the offline page leaves it, so refresh reloads again.
                if (req.isForMainFrame() && isSiteUrl(req.getUrl())) showingOffline = false;
                // True means the URL was handed off externally; false lets the WebView load it.
                return handleUrl(req.getUrl());
            }

            @Override
            public android.webkit.WebResourceResponse shouldInterceptRequest(
                    WebView v, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Needed as well as the service worker client, because page requests and service
                // worker fetches are intercepted through separate hooks.
                if (SITE_HOST.equals(u.getHost())
                        && u.getPath() != null && u.getPath().startsWith("/__offline/")) {
                    return serveOffline(u, req.getRequestHeaders());
                }
                return null;
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap icon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                progress.setVisibility(View.GONE);
                // Ends a pull-to-refresh. The injected script sets window.__sqTop so that a
                // document finishing more than once gets only one capture-phase scroll listener,
                // and it reports true only when both the scrolled element and the window are at
                // zero.
                swipe.setRefreshing(false);
                // Pick up the page's actual scrolling element so pull-to-refresh
                // only engages when the page is truly at the top.
                v.evaluateJavascript(
                    "(function(){if(window.__sqTop)return;window.__sqTop=1;"
                  + "document.addEventListener('scroll',function(e){"
                  + "var t=(e.target===document)?document.scrollingElement:e.target;"
                  + "if(t&&t.scrollTop!==undefined)ScientiqApp.atTop(t.scrollTop<=0&&window.scrollY<=0);"
                  + "},true);})();", null);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                // Only a main-frame failure swaps in the offline page; a failed image or script
                // leaves the current page in place.
                if (req.isForMainFrame()) showOffline();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView v, int p) {
                progress.setProgress(p);
                // Hides the bar at 100 even if onPageFinished comes later.
                if (p >= 100) progress.setVisibility(View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
                // A previous chooser still pending is answered with null first, so the WebView
                // never holds two open file requests.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    Intent i = p.createIntent();
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    // The result comes back through onActivityResult with FILE_REQUEST.
                    startActivityForResult(Intent.createChooser(i, "Choose file"), FILE_REQUEST);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // When no app can pick files, the callback is dropped and false tells the
                    // WebView the chooser did not open.
                    fileCallback = null;
                    return false;
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // A second fullscreen request while one is showing is refused straight away, so
                // only one custom view is ever attached.
                if (customView != null) { callback.onCustomViewHidden(); return; }
                customView = view;
                customViewCallback = callback;
                fullscreen.addView(view);
                fullscreen.setVisibility(View.VISIBLE);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Immersive sticky hides the status and navigation bars until the user swipes from
                // an edge.
                fullscreen.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_FULLSCREEN
                      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }

            @Override
            public void onHideCustomView() {
                exitFullscreen();
            }
        });

        // Every download the WebView offers is handed to an external app through openExternal
        // instead of being saved by the WebView.
        web.setDownloadListener((url, ua, cd, mime, len) ->
                openExternal(Uri.parse(url)));

        swipe.setColorSchemeColors(0xFF53E5FF, 0xFF9270FF);
        swipe.setProgressBackgroundColorSchemeColor(0xFF161C34);
        // Only allow pull-to-refresh when the page is truly at the top.
        swipe.setOnChildScrollUpCallback((p, c) -> !pageAtTop || web.getScrollY() > 0);
        swipe.setOnRefreshListener(() -> {
            // Reloading the offline page would only show the inline HTML again, so the site root
            // is loaded instead.
            if (showingOffline) {
                showingOffline = false;
                web.loadUrl(SITE);
            } else {
                web.reload();
            }
        });

        Notify.createChannels(this);
        // Sync and the permission prompt start only once a token was stored by registerDevice in
        // an earlier session.
        if (Notify.prefs(this).getString("deviceToken", null) != null) {
            Notify.scheduleSync(this, true);
            askNotificationPermission();
        }

        // Load order: a site URL from a notification extra, then restored WebView state, then a
        // site URL in the intent data, else the login page. For example, intent data on another
        // host falls through to SITE + "/login".
        String deep = getIntent().getStringExtra(Notify.EXTRA_URL);
        if (deep != null && isSiteUrl(Uri.parse(deep))) {
            web.loadUrl(deep);
        } else if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            Uri d = getIntent().getData();
            web.loadUrl(d != null && isSiteUrl(d)
                    ? d.toString() : SITE + "/login");
        }
        // The check returns at once when offline, and any network work runs off the UI thread.
        checkForUpdate();
    }

    /**
     * A URI with no scheme becomes "", so relative or schemeless links never count as site URLs.
     */
    private static boolean isSiteUrl(Uri uri) {
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        return (scheme.equals("https") || scheme.equals("http"))
                && SITE_HOST.equals(uri.getHost());
    }

    /**
     * Keeps in-site navigation in the WebView; everything else (including
     * APK files) opens in an external app/browser.
     */
    private boolean handleUrl(Uri uri) {
        // Checks run in order: non-http schemes such as tel: or mailto:, then other hosts, then
        // .apk paths on the site. Only what passes all three stays in the WebView.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme();
        if (!(scheme.equals("https") || scheme.equals("http"))) {
            openExternal(uri);
            return true;
        }
        if (!SITE_HOST.equals(uri.getHost())) {
            openExternal(uri);
            return true;
        }
        String path = uri.getPath() == null ? "" : uri.getPath();
        if (path.endsWith(".apk")) {
            openExternal(uri);
            return true;
        }
        return false; // load it inside the WebView
    }

    private void openExternal(Uri uri) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK opens the target app in its own task, separate from this activity's stack.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this)
                    .setMessage("No app on this phone can open this link.")
                    .setPositiveButton("OK", null).show();
        }
    }

    private void showOffline() {
        // Set before loading, so a pull-to-refresh on this page goes to the site rather than
        // re-showing the HTML.
        showingOffline = true;
        String html = "<html><head><meta name='viewport' content='width=device-width,"
                + "initial-scale=1'><style>body{margin:0;height:100vh;display:flex;"
                + "flex-direction:column;align-items:center;justify-content:center;"
                + "background:#070914;color:#e8ecff;font-family:sans-serif;text-align:center;"
                + "padding:24px;box-sizing:border-box}h2{margin:0 0 8px}p{color:#9aa3b8;"
                + "margin:0 0 24px}button{background:linear-gradient(90deg,#53E5FF,#9270FF);"
                + "border:0;color:#070914;font-weight:700;padding:14px 28px;border-radius:14px;"
                + "font-size:16px}</style></head><body><h2>No internet connection</h2>"
                + "<p>Check your Wi-Fi or mobile data and try again.</p>"
                + "<button onclick=\"location.href='" + SITE + "/login'\">Try again</button>"
                + "<p style='margin-top:18px'><a style='color:#53E5FF;font-weight:700' "
                + "href='" + SITE + "/__offline/downloads'>\u2b07 Watch my downloaded videos</a></p>"
                + "</body></html>";
        // With the site as base URL, the downloads link resolves on SITE_HOST. Tapping it clears
        // showingOffline in shouldOverrideUrlLoading, passes handleUrl and is intercepted, so
        // serveOffline maps "downloads" to downloads.html from assets.
        web.loadDataWithBaseURL(SITE, html, "text/html", "utf-8", null);
    }

    private void exitFullscreen() {
        // A no-op when nothing is in fullscreen, so back presses and onHideCustomView can both
        // call it safely.
        if (customView == null) return;
        fullscreen.removeView(customView);
        fullscreen.setVisibility(View.GONE);
        customView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The WebView is told the view is hidden only after it has been detached and the window
        // flags cleared.
        if (customViewCallback != null) customViewCallback.onCustomViewHidden();
        customViewCallback = null;
    }

    private static final int CURRENT_VERSION = BuildConfig.VERSION_CODE;

    /**
     * Simple self-update via a version manifest on the website:
     *   /app/version.json -> { "versionCode": N, "url": "...", ... }
     * If versionCode is higher than CURRENT_VERSION, prompt the student to
     * download the new APK in an external app.
     */
    private void checkForUpdate() {
        // Only bother when online; avoid any network work or prompt when offline.
        if (!isOnline()) return;
        // The request runs on a plain background thread because network calls are not allowed on
        // the main thread.
        new Thread(() -> {
            try {
                // The timestamp query makes each request a distinct URL, so no cache can return an
                // older manifest.
                URL url = new URL(SITE + "/app/version.json?t=" + System.currentTimeMillis());
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(8000);
                c.setReadTimeout(8000);
                // Any status other than 200, such as a missing manifest, ends the check with no
                // prompt.
                if (c.getResponseCode() != 200) return;
                StringBuilder sb = new StringBuilder();
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(c.getInputStream()))) {
                    String ln;
                    while ((ln = br.readLine()) != null) sb.append(ln);
                }
                JSONObject j = new JSONObject(sb.toString());
                // A manifest without versionCode reads as 0 and never triggers a prompt.
                if (j.optInt("versionCode", 0) <= CURRENT_VERSION) return;
                String download = j.optString("url", "/app/scientiq.apk");
                // A relative URL is joined to the site: "/app/x.apk" becomes SITE + "/app/x.apk".
                // Anything starting with "http" is used as given.
                if (!download.startsWith("http")) download = SITE + download;
                final String dl = download;
                final String notes = j.optString("notes", "");
                final String versionName = j.optString("versionName", "");
                final boolean mustUpdate = j.optBoolean("force", false);
                // The dialog must be built on the main thread, and it is skipped if the activity
                // finished while the fetch was running.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isFinishing()) return;
                    AlertDialog.Builder b = new AlertDialog.Builder(this)
                            .setTitle("Update available" + (versionName.isEmpty() ? "" : " (v" + versionName + ")"))
                            .setMessage((notes.isEmpty() ? "A new version of SCIENTIQ is ready." : notes)
                                    + "\n\nTap Update to download and install it.")
                            .setCancelable(!mustUpdate)
                            .setPositiveButton("Update", (d, w) ->
                                    openExternal(Uri.parse(dl)));
                    // A forced update has no Later button and cannot be cancelled with back or an
                    // outside tap.
                    if (!mustUpdate) b.setNegativeButton("Later", null);
                    b.show();
                });
            } catch (Exception e) {
                // Network or parse failure -> silently ignore.
            }
        }).start();
    }

    /**
     * The download needs a network connection, and WorkManager retries it with linear 30-second
     * backoff.
     */
    private void startDownload(String id, String metaJson) {
        Constraints cons = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setConstraints(cons)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
                .setInputData(new Data.Builder().putString("id", id).putString("meta", metaJson).build())
                .build();
        // The unique name "dl-" + id with KEEP means a request for an id whose work is still
        // pending is dropped instead of starting a second download.
        WorkManager.getInstance(this).enqueueUniqueWork("dl-" + id, ExistingWorkPolicy.KEEP, req);
    }

    /**
     * Serves /__offline/* paths: offline UI files from app assets,
     * video/*.mp4 with HTTP Range support straight from the downloaded file.
     */
    private android.webkit.WebResourceResponse serveOffline(
            Uri u, Map<String, String> reqHeaders) {
        try {
            // For example, "/__offline/video/abc.mp4" leaves path "video/abc.mp4".
            String path = u.getPath().substring("/__offline/".length());
            Map<String, String> h = new java.util.HashMap<>();
            h.put("Cache-Control", "no-store");
            // The bare downloads path, with or without a trailing slash, serves the downloads.html
            // asset.
            if (path.equals("downloads") || path.equals("downloads/")) path = "downloads.html";
            if (path.startsWith("video/")) {
                // Every ".mp4" in the rest of the path is removed, so "abc.mp4" gives id "abc",
                // and safeId is checked before a file path is built from it.
                String id = path.substring("video/".length()).replace(".mp4", "");
                if (!OfflineStore.safeId(id)) return notFound();
                File f = OfflineStore.videoFile(this, id);
                if (!f.exists()) return notFound();
                long len = f.length();
                // Without a range the whole file is sent: 0 to len-1.
                long start = 0, end = len - 1;
                String rng = null;
                // Header names are matched without regard to case; if several match, the last one
                // wins.
                for (Map.Entry<String, String> e : reqHeaders.entrySet()) {
                    if ("range".equalsIgnoreCase(e.getKey())) rng = e.getValue();
                }
                h.put("Accept-Ranges", "bytes");
                if (rng != null && rng.startsWith("bytes=")) {
                    // The range spec is split only at the first '-'. An empty first part asks for
                    // the tail, so "bytes=-500" on a 1000-byte file serves bytes 500 through 999.
                    String[] a = rng.substring(6).split("-", 2);
                    // A non-numeric bound makes parseLong throw, and the outer catch turns that
                    // into a 404.
                    if (!a[0].isEmpty()) start = Long.parseLong(a[0].trim());
                    if (a.length > 1 && !a[1].trim().isEmpty()) {
                        if (a[0].isEmpty()) start = Math.max(0, len - Long.parseLong(a[1].trim()));
                        else end = Math.min(end, Long.parseLong(a[1].trim()));
                    }
                    // A start at or beyond the file length gets 416, with Content-Range giving the
                    // real size.
                    if (start >= len) {
                        h.put("Content-Range", "bytes */" + len);
                        return new android.webkit.WebResourceResponse("video/mp4", null, 416,
                                "Range Not Satisfiable", h, null);
                    }
                }
                // For example, start 500 and end 999 give 500 bytes to send.
                long toRead = end - start + 1;
                java.io.RandomAccessFile raf = new java.io.RandomAccessFile(f, "r");
                raf.seek(start);
                // The stream stops after toRead bytes even though the file continues, and closing
                // it closes the file.
                java.io.InputStream rangeIn = new java.io.InputStream() {
                    long left = toRead;
                    @Override public int read() throws java.io.IOException {
                        if (left <= 0) return -1;
                        left--;
                        return raf.read();
                    }
                    @Override public int read(byte[] b, int off, int len) throws java.io.IOException {
                        if (left <= 0) return -1;
                        // The cast cannot overflow because the value is the smaller of len, which
                        // is an int, and left.
                        int n = raf.read(b, off, (int) Math.min(len, left));
                        if (n > 0) left -= n;
                        return n;
                    }
                    @Override public void close() throws java.io.IOException { raf.close(); }
                };
                h.put("Content-Length", String.valueOf(toRead));
                if (rng != null) {
                    // Content-Range reports the resolved start, end and total, for example "bytes
                    // 500-999/1000".
                    h.put("Content-Range", "bytes " + start + "-" + end + "/" + len);
                    return new android.webkit.WebResourceResponse("video/mp4", null, 206,
                            "Partial Content", h, rangeIn);
                }
                return new android.webkit.WebResourceResponse("video/mp4", null, 200,
                        "OK", h, rangeIn);
            }
            // The pattern allows no slashes, so only flat asset names directly under offline/ are
            // served: "app.js" passes, "../x" does not.
            if (!path.matches("[a-z0-9_.-]+")) return notFound();
            // The MIME type comes from the file extension; anything unrecognised is sent as
            // octet-stream.
            String mime = path.endsWith(".html") ? "text/html"
                    : path.endsWith(".js") ? "text/javascript"
                    : path.endsWith(".css") ? "text/css" : "application/octet-stream";
            // A missing asset makes open throw, which the catch turns into a 404.
            return new android.webkit.WebResourceResponse(mime, "utf-8", 200, "OK", h,
                    getAssets().open("offline/" + path));
        } catch (Exception e) {
            return notFound();
        }
    }

    private android.webkit.WebResourceResponse notFound() {
        // An empty body with 404 tells the page or service worker the resource is absent, instead
        // of the request going on to the network.
        return new android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                new java.util.HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    private boolean isOnline() {
        android.net.ConnectivityManager cm =
                (android.net.ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        android.net.NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or a missing ConnectivityManager, both count as offline.
        return n != null && n.isConnected();
    }

    /** Colors the phone's status bar + bottom nav bar to match the web theme. */
    private void applyBars(int color, boolean light) {
        // barColor is updated before the early web check, so the stored colour stays current even
        // before the WebView exists.
        barColor = color;
        getWindow().setStatusBarColor(color);
        getWindow().setNavigationBarColor(color);
        if (web != null) web.setBackgroundColor(color);
        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();
        // The light flags switch the bar icons to dark so they stay visible on a light bar colour.
        if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        // The navigation-bar icon flag exists only from API 26, so older devices change only the
        // status-bar icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (light) flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            else flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    private void askNotificationPermission() {
        // Runtime notification permission exists only from API 33, so older devices return at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        if (Notify.prefs(this).getBoolean("askedNotif", false)) return;
        // The flag is saved before asking, so the prompt is shown at most once, whatever the user
        // answers.
        Notify.prefs(this).edit().putBoolean("askedNotif", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIF_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAYER_REQUEST) {
            if (data != null) {
                String id = data.getStringExtra("id");
                // Milliseconds become whole seconds by integer division: 95500 ms becomes 95.
                long posSec = data.getLongExtra("posMs", 0) / 1000;
                long durSec = data.getLongExtra("durMs", 0) / 1000;
                // The id is checked against a strict pattern before it is placed inside the
                // JavaScript string literal.
                if (id != null && id.matches("[A-Za-z0-9_-]{3,64}")) {
                    web.evaluateJavascript("window.__scientiqNativeClosed&&"
                            + "window.__scientiqNativeClosed('" + id + "'," + posSec + "," + durSec + ")", null);
                }
            }
            return;
        }
        // Results for other request codes, or a file result with no pending callback, go to the
        // default handling.
        if (requestCode != FILE_REQUEST || fileCallback == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        Uri[] results = null;
        if (resultCode == RESULT_OK && data != null) {
            // A multi-select result comes as clip data; a single pick comes as data. A cancel
            // leaves results null, which tells the page no file was chosen.
            if (data.getClipData() != null) {
                int n = data.getClipData().getItemCount();
                results = new Uri[n];
                for (int i = 0; i < n; i++) results[i] = data.getClipData().getItemAt(i).getUri();
            } else if (data.getData() != null) {
                results = new Uri[]{ data.getData() };
            }
        }
        fileCallback.onReceiveValue(results);
        // Cleared after answering, so the next chooser does not answer it a second time.
        fileCallback = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String deep = intent.getStringExtra(Notify.EXTRA_URL);
        // Like onCreate but without saved state; an intent whose URL is not on the site leaves the
        // current page unchanged.
        if (deep != null && isSiteUrl(Uri.parse(deep))) { web.loadUrl(deep); return; }
        Uri d = intent.getData();
        if (d != null && isSiteUrl(d)) web.loadUrl(d.toString());
    }

    @Override
    public void onBackPressed() {
        // Back first leaves fullscreen, then walks WebView history, and only then closes the
        // activity.
        if (customView != null) { exitFullscreen(); return; }
        if (web.canGoBack()) { web.goBack(); return; }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with restoreState in onCreate, which is used only when no notification URL was
        // supplied.
        web.saveState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes cookies to storage so the session survives if the process is killed while in the
        // background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onDestroy() {
        if (web != null) web.destroy();
        super.onDestroy();
    }

    /** Bridge that lets the web page store the token and enqueue downloads. */
    private class Bridge {
        /**
         * Bridge methods run on the WebView's JavaScript thread, not the UI thread, so any view
         * work is posted with runOnUiThread.
         */
        @JavascriptInterface
        public void atTop(boolean top) { pageAtTop = top; }

        @JavascriptInterface
        public void setSystemBars(String hexColor, boolean light) {
            final int color;
            // Colours such as "#RRGGBB" or "#AARRGGBB" parse; anything else makes parseColor
            // throw, and the call is ignored.
            try { color = Color.parseColor(hexColor); } catch (Exception e) { return; }
            // Saved so that onCreate can tint the bars before the page loads next time.
            getSharedPreferences("bars", MODE_PRIVATE).edit()
                    .putInt("color", color).putBoolean("light", light).apply();
            runOnUiThread(() -> applyBars(color, light));
        }

        @JavascriptInterface
        public void registerDevice(String token) {
            // A null or empty token is ignored, so it cannot clear an existing registration.
            if (token == null || token.isEmpty()) return;
            Notify.prefs(MainActivity.this).edit().putString("deviceToken", token).apply();
            Notify.scheduleSync(MainActivity.this, true);
            runOnUiThread(() -> askNotificationPermission());
        }

        @JavascriptInterface
        public boolean hasDevice() {
            return Notify.prefs(MainActivity.this).getString("deviceToken", null) != null;
        }

        @JavascriptInterface
        public void clearDevice() {
            // Clearing the whole preferences file also drops askedNotif and the saved offline play
            // positions along with the token.
            Notify.prefs(MainActivity.this).edit().clear().apply();
            Notify.stopSync(MainActivity.this);
            OfflineStore.removeAll(MainActivity.this);
        }

        // ---- Offline downloads -------------------------------------------

        @JavascriptInterface
        public void downloadRecording(String json) {
            try {
                JSONObject o = new JSONObject(json);
                // A missing id gives "", and safeId decides whether it is accepted.
                String id = o.optString("id");
                if (!OfflineStore.safeId(id)) return;
                String token = Notify.prefs(MainActivity.this).getString("deviceToken", null);
                // Downloads are allowed only while a device token is stored, and an id whose video
                // file already exists is skipped.
                if (token == null) return;
                if (OfflineStore.videoFile(MainActivity.this, id).exists()) return;
                // Progress is kept as "state|done|total", and the metadata sits under "meta:" + id
                // in the same preferences, which is how getDownloads and retryDownload find it
                // again.
                OfflineStore.prog(MainActivity.this).edit().putString(id, "queued|0|0").apply();
                OfflineStore.prog(MainActivity.this).edit().putString("meta:" + id, o.toString()).apply();
                startDownload(id, o.toString());
                runOnUiThread(() -> askNotificationPermission());
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public String getDownloads() {
            try {
                JSONObject out = new JSONObject();
                JSONArray items = new JSONArray();
                // Finished downloads first.
                JSONArray index = OfflineStore.index(MainActivity.this);
                java.util.Set<String> done = new java.util.HashSet<>();
                for (int i = 0; i < index.length(); i++) {
                    JSONObject m = index.getJSONObject(i);
                    if (!OfflineStore.videoFile(MainActivity.this, m.optString("id")).exists()) continue;
                    m.put("state", "done");
                    items.put(m);
                    done.add(m.optString("id"));
                }
                // In-flight ones from the latest progress snapshot.
                for (Map.Entry<String, ?> e : OfflineStore.prog(MainActivity.this).getAll().entrySet()) {
                    String id = e.getKey();
                    if (id.startsWith("meta:") || done.contains(id)) continue;
                    // For example, "queued|0|0" yields state queued, done 0, total 0; values with
                    // fewer than three parts are skipped.
                    String[] p = String.valueOf(e.getValue()).split("\\|");
                    if (p.length < 3 || "done".equals(p[0])) continue;
                    String metaJson = OfflineStore.prog(MainActivity.this).getString("meta:" + id, null);
                    // Without stored metadata, the item gets a minimal record with the generic
                    // title "Recording".
                    JSONObject m = metaJson != null ? new JSONObject(metaJson) : new JSONObject().put("id", id).put("title", "Recording");
                    // A non-numeric count makes parseLong throw, and the whole call falls back to
                    // an empty list.
                    m.put("state", p[0]).put("done", Long.parseLong(p[1])).put("total", Long.parseLong(p[2]));
                    items.put(m);
                }
                out.put("items", items);
                out.put("usedBytes", OfflineStore.usedBytes(MainActivity.this));
                // Free space is measured on the volume that holds the app's internal files
                // directory.
                out.put("freeBytes", getFilesDir().getUsableSpace());
                out.put("online", isOnline());
                return out.toString();
            } catch (Exception e) {
                return "{\"items\":[]}";
            }
        }

        @JavascriptInterface
        public void deleteDownload(String id) {
            OfflineStore.remove(MainActivity.this, id);
            // Removing the meta entry means retryDownload can no longer restart this id.
            OfflineStore.prog(MainActivity.this).edit().remove("meta:" + id).apply();
        }

        @JavascriptInterface
        public void playVideo(String json) {
            try {
                JSONObject o = new JSONObject(json);
                // getString makes a missing url throw, so nothing is launched; startSec is in
                // seconds, so 12.5 becomes 12500 ms.
                Intent i = new Intent(
                        MainActivity.this, PlayerActivity.class)
                      .putExtra("id", o.optString("id"))
                      .putExtra("url", o.getString("url"))
                      .putExtra("title", o.optString("title"))
                      .putExtra("startMs", (long) (o.optDouble("startSec", 0) * 1000));
                // The player's result comes back through onActivityResult with PLAYER_REQUEST,
                // which reports the position to the page.
                runOnUiThread(() -> startActivityForResult(i, PLAYER_REQUEST));
            } catch (Exception ignored) {}
        }

        @JavascriptInterface
        public void playOffline(String id) {
            // The start position is the value saved under "offpos:" + id, or 0 if none.
            if (!OfflineStore.safeId(id)) return;
            File f = OfflineStore.videoFile(MainActivity.this, id);
            if (!f.exists()) return;
            JSONObject meta = OfflineStore.get(MainActivity.this, id);
            Intent i = new Intent(MainActivity.this, PlayerActivity.class)
                    .putExtra("id", id)
                    .putExtra("file", f.getAbsolutePath())
                    .putExtra("title", meta != null ? meta.optString("title") : "")
                    .putExtra("startMs", Notify.prefs(MainActivity.this).getLong("offpos:" + id, 0));
            // Started without a request code, so closing the player does not call back into the
            // page.
            runOnUiThread(() -> startActivity(i));
        }

        @JavascriptInterface
        public void retryDownload(String id) {
            String metaJson = OfflineStore.prog(MainActivity.this).getString("meta:" + id, null);
            // A retry needs the metadata saved by downloadRecording, and the id must pass the same
            // safeId check.
            if (metaJson == null || !OfflineStore.safeId(id)) return;
            // Reset this item to queued so it restarts.
            OfflineStore.prog(MainActivity.this).edit().putString(id, "queued|0|0").apply();
            startDownload(id, metaJson);
        }
    }
}
