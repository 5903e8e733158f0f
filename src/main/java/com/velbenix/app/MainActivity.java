/*
 * Hosts the Capacitor WebView shell for the web app and adds native behaviour around it. That
 * behaviour covers WebView settings and a JavaScript object named Android, routing of download
 * links (APK files to an in-app downloader, backup links to the system browser or
 * DownloadManager), an offline page for main-frame failures, App Link handling, a process-wide
 * HTTPS CA store, and push notifications. Control enters through onCreate, which installs the
 * WebView client and download listener; later work arrives through page callbacks, new intents and
 * calls from page script. The static staticBridge field is the shared route back to the page:
 * native results meant for it, including those from the nested messaging service and the APK
 * worker thread, are delivered by posting JavaScript to its WebView. The APK download runs on a
 * worker thread coordinated through a generation counter and volatile fields, and installation is
 * a separate step the page asks for after a complete event.
 */
package com.velbenix.app;

import android.Manifest;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Extends BridgeActivity, so super.onCreate builds the Capacitor bridge and WebView that getBridge
 * returns; every WebView access in this class goes through the static bridge reference rather than
 * a field of its own.
 */
@CapacitorPlugin(name = "FCMPlugin")
public class MainActivity extends BridgeActivity {
    private static final String TAG = "MainActivity";
    /**
     * Static so the nested VelbenixFirebaseMessagingService, which holds no activity reference,
     * can reach the WebView. It is assigned in onCreate, and every reader checks it and its
     * WebView for null, because the service can run when no activity has built a bridge.
     */
    private static Bridge staticBridge;

    /**
     * Bundled page shown on main-frame failures; showOfflinePage appends a ?reason= query, which
     * is why isOfflinePageUrl matches by prefix rather than by equality.
     */
    private static final String OFFLINE_PAGE = "file:///android_asset/offline.html";
    private static final String DEFAULT_MAIN_URL = "https://shop.example";
    private static final boolean IS_DEVELOPMENT = false;

    /**
     * Web app base URL read from capacitor.config.json in onCreate, falling back to
     * DEFAULT_MAIN_URL; in this class it is only passed to AppCrashReporter calls.
     */
    private String mainAppUrl = DEFAULT_MAIN_URL;
    /**
     * Keeps the error handlers from re-entering the offline page. It is set when the offline page
     * is requested or finishes loading, and cleared when any other page finishes, when a deep link
     * is loaded and before a retry reload. Without it, each error reported while the offline page
     * is already showing would start another load of it.
     */
    private boolean showingOfflinePage = false;
    /**
     * An App Link URL held until the next non-offline page finishes loading, so the bridge's own
     * start page loads first; onPageFinished consumes it once, and loadDeepLinkUrl refills it when
     * the WebView is not yet available.
     */
    private String pendingDeepLinkUrl = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, so it is in place before the bridge and WebView are
        // built.
        AppCrashReporter.install(this);
        try {
            // super.onCreate creates the Capacitor bridge, and getBridge is only meaningful after
            // it. The early returns below leave onCreate entirely, which also skips the CA store
            // setup in the second try block.
            super.onCreate(savedInstanceState);

            // Get bridge and WebView
            staticBridge = getBridge();
            if (staticBridge == null) {
                Log.e(TAG, "Bridge is null in onCreate");
                return;
            }

            // Built as soon as the bridge exists; onActivityResult, onDestroy and the OTP methods
            // of WebAppInterface each check it for null before use.
            otpSmsConsentHelper = new OtpSmsConsentHelper(this, staticBridge);

            WebView webView = staticBridge.getWebView();
            if (webView == null) {
                Log.e(TAG, "WebView is null in onCreate");
                return;
            }

            // JavaScript must stay enabled: the scripts injected in onPageFinished, the page hooks
            // such as onApkDownloadEvent and the Android interface all depend on it. The last
            // setting lets media start playing without a user gesture.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setAllowContentAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
            webSettings.setDatabaseEnabled(true);
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setBlockNetworkImage(false);
            webSettings.setBlockNetworkLoads(false);
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Enable cookie persistence.
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this WebView, and cookies are flushed to
            // storage here and after every page finish so the session outlives the process.
            // downloadAuthenticatedFile reads the same cookie store to authenticate
            // DownloadManager requests.
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.flush();

            // Read before reportPendingAsync, which receives it.
            mainAppUrl = loadMainAppUrl();

            // Upload any crash recorded in a previous session.
            AppCrashReporter.reportPendingAsync(this, mainAppUrl);

            // Exposed to page script as window.Android. WebView calls these methods on its own
            // background thread, so the ones that touch the activity or WebView hop to the UI
            // thread.
            webView.addJavascriptInterface(new WebAppInterface(), "Android");

            // Route downloads: APKs in-app, signed backups externally, everything else via DownloadManager.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
                if (isApkDownloadUrl(url)) {
                    downloadApkInApp(url);
                    leaveBinaryDownloadPage();
                } else if (isSignedBackupDownloadUrl(url)) {
                    openBackupDownloadExternally(url);
                    leaveBinaryDownloadPage();
                } else if (isSessionBackupDownloadUrl(url)) {
                    downloadAuthenticatedFile(url, userAgent, contentDisposition, mimeType);
                    leaveBinaryDownloadPage();
                } else {
                    downloadAuthenticatedFile(url, userAgent, contentDisposition, mimeType);
                    leaveBinaryDownloadPage();
                }
            });

            // Subclasses BridgeWebViewClient so every case not handled here still reaches
            // Capacitor's handling through the super calls.
            staticBridge.setWebViewClient(new BridgeWebViewClient(staticBridge) {
                
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    try {
                        if (request != null && request.getUrl() != null) {
                            String url = request.getUrl().toString();
                            if (isApkDownloadUrl(url)) {
                                downloadApkInApp(url);
                                return true;
                            }
                            if (isSignedBackupDownloadUrl(url)) {
                                openBackupDownloadExternally(url);
                                return true;
                            }
                            if (isSessionBackupDownloadUrl(url)) {
                                // No Content-Disposition is known at this point, so the file name
                                // comes from the URL in guessDownloadFilename. The user agent is
                                // read from the WebView settings so the download request presents
                                // the same one the WebView uses.
                                String ua = null;
                                try {
                                    WebView wv = staticBridge != null ? staticBridge.getWebView() : null;
                                    if (wv != null) {
                                        ua = wv.getSettings().getUserAgentString();
                                    }
                                } catch (Exception ignored) {
                                }
                                downloadAuthenticatedFile(url, ua, null, "application/octet-stream");
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in shouldOverrideUrlLoading", e);
                    }
                    // Any exception above falls through to Capacitor's default handling instead of
                    // blocking the navigation.
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    try {
                        if (isApkDownloadUrl(url)) {
                            downloadApkInApp(url);
                            return true;
                        }
                        if (isSignedBackupDownloadUrl(url)) {
                            openBackupDownloadExternally(url);
                            return true;
                        }
                        if (isSessionBackupDownloadUrl(url)) {
                            String ua = null;
                            try {
                                WebView wv = staticBridge != null ? staticBridge.getWebView() : null;
                                if (wv != null) {
                                    ua = wv.getSettings().getUserAgentString();
                                }
                            } catch (Exception ignored) {
                            }
                            downloadAuthenticatedFile(url, ua, null, "application/octet-stream");
                            return true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in shouldOverrideUrlLoading (legacy)", e);
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    try {
                        super.onPageFinished(view, url);

                        try {
                            CookieManager.getInstance().flush();
                        } catch (Exception cookieFlushError) {
                            Log.w(TAG, "Cookie flush failed", cookieFlushError);
                        }

                        if (isOfflinePageUrl(url)) {
                            showingOfflinePage = true;
                            return;
                        }

                        showingOfflinePage = false;

                        if (pendingDeepLinkUrl != null) {
                            // Copied and cleared before loading, so the next onPageFinished, fired
                            // by the deep link's own load, does not load it again.
                            final String deepLink = pendingDeepLinkUrl;
                            pendingDeepLinkUrl = null;
                            loadDeepLinkUrl(deepLink);
                            return;
                        }

                        if (webView != null) {
                            // Posted to the WebView's queue and run for every finished page,
                            // because each full load starts a fresh document without the earlier
                            // injections.
                            webView.post(() -> {
                                try {
                                    // The script path is relative, so it is fetched from whatever
                                    // origin the finished page has.
                                    String scriptSource = "var script = document.createElement('script');" +
                                           "script.src = '/js/fcm-bridge.js';" +
                                           "script.onload = function() {" +
                                           "  console.log('FCM Bridge script loaded successfully');" +
                                           "};" +
                                           "document.head.appendChild(script);";
                                    webView.evaluateJavascript(scriptSource, null);

                                    // Force a full page load for "login as" / "return to admin" links.
                                    String loginAsSource =
                                            "(function(){"
                                                + "if(window.__velbenixLoginAsHook)return;"
                                                + "window.__velbenixLoginAsHook=true;"
                                                + "document.addEventListener('click',function(e){"
                                                + "var a=e.target&&e.target.closest?e.target.closest('a[href*=\"/login-as\"],a[data-login-as],a[href*=\"/return-to-admin\"],a[data-return-to-admin]'):null;"
                                                + "if(!a||!a.href)return;"
                                                + "e.preventDefault();e.stopPropagation();"
                                                + "try{if(window.Livewire&&Livewire.stop){Livewire.stop();}}catch(_e){}"
                                                + "window.location.assign(a.href);"
                                                + "},true);"
                                                + "})();";
                                    // The hook guards itself with a window flag, so repeated
                                    // onPageFinished calls for the same document add only one
                                    // capture-phase listener. Matching clicks stop a running
                                    // Livewire instance, when there is one, before navigating to
                                    // the link's href.
                                    webView.evaluateJavascript(loginAsSource, null);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error evaluating JavaScript", e);
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onPageFinished", e);
                    }
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    try {
                        if (request != null && request.isForMainFrame() && !showingOfflinePage) {
                            showOfflinePage(resolveOfflineReason());
                        } else {
                            super.onReceivedError(view, request, error);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onReceivedError", e);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    try {
                        if (!showingOfflinePage && failingUrl != null && !isOfflinePageUrl(failingUrl)) {
                            showOfflinePage(resolveOfflineReason());
                        } else {
                            super.onReceivedError(view, errorCode, description, failingUrl);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onReceivedError (legacy)", e);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    try {
                        if (request != null && request.isForMainFrame() && !showingOfflinePage && errorResponse != null) {
                            if (errorResponse.getStatusCode() >= 500) {
                                showOfflinePage(isNetworkAvailable() ? "server" : "network");
                                return;
                            }
                        }
                        super.onReceivedHttpError(view, request, errorResponse);
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onReceivedHttpError", e);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    try {
                        if (!showingOfflinePage) {
                            showOfflinePage(isNetworkAvailable() ? "server" : "network");
                        }
                        handler.cancel();
                    } catch (Exception e) {
                        Log.e(TAG, "Error in onReceivedSslError", e);
                    }
                }
            });

            // Runs last, once the bridge and WebView client are in place; the link then waits in
            // pendingDeepLinkUrl until onPageFinished.
            stashDeepLinkFromIntent(getIntent());
        } catch (Exception e) {
            Log.e(TAG, "Fatal error in onCreate", e);
            // Any exception during setup finishes the activity; the CA store block below still
            // runs before onCreate returns.
            finish();
        }

        // Builds a KeyStore from the system CAs plus bundled certificates and makes it the
        // process-wide default for HttpsURLConnection, which the APK download worker uses. WebView
        // uses its own network stack, so its certificate checks are not changed by this and still
        // end in onReceivedSslError.
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty store, and the entries below are added to it.
            keyStore.load(null, null);

            // Keep the Android system CA store so normal HTTPS still works alongside the custom certs.
            try {
                // The system CAs are copied in first; without them the store would hold only the
                // bundled certificates and ordinary HTTPS hosts would fail validation.
                KeyStore androidCAStore = KeyStore.getInstance("AndroidCAStore");
                androidCAStore.load(null, null);
                Enumeration<String> aliases = androidCAStore.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate cert = androidCAStore.getCertificate(alias);
                    if (cert != null) {
                        keyStore.setCertificateEntry(alias, cert);
                    }
                }
                Log.d(TAG, "Loaded Android system CA store into trust KeyStore");
            } catch (Exception e) {
                Log.w(TAG, "Could not load AndroidCAStore; keeping custom certs only", e);
            }

            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The Laragon root is a local development CA: trusted in debug builds only.
            if (BuildConfig.DEBUG) {
                try {
                    InputStream caInput = getResources().openRawResource(R.raw.laragon);
                    Certificate ca = cf.generateCertificate(caInput);
                    keyStore.setCertificateEntry("laragon", ca);
                    caInput.close();
                    Log.d(TAG, "Successfully loaded Laragon certificate");
                } catch (Exception e) {
                    Log.w(TAG, "Failed to load Laragon certificate", e);
                }
            }

            try {
                // Looked up by name rather than through R.raw, so a build without this raw
                // resource still compiles; getIdentifier then returns 0, which is logged and
                // skipped.
                int liaraCertId = getResources().getIdentifier("liara", "raw", getPackageName());
                if (liaraCertId != 0) {
                    InputStream caInput = getResources().openRawResource(liaraCertId);
                    Certificate ca = cf.generateCertificate(caInput);
                    keyStore.setCertificateEntry("liara", ca);
                    caInput.close();
                    Log.d(TAG, "Successfully loaded Liara certificate");
                } else {
                    Log.w(TAG, "Liara certificate not found in resources");
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to load Liara certificate", e);
            }

            // If anything in this block throws, the default socket factory is never replaced and
            // HTTPS connections keep the platform's default CA set.
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            Log.d(TAG, "SSL configuration completed successfully");
        } catch (Exception e) {
            Log.e(TAG, "Failed to initialize SSL", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Load an App Link received while the activity is already running.
        String deepLinkUrl = extractDeepLinkUrl(intent);
        if (deepLinkUrl != null) {
            loadDeepLinkUrl(deepLinkUrl);
        }
    }

    /**
     * Request code for the unknown-sources settings screen that installPendingApk opens and
     * onActivityResult matches.
     */
    private static final int REQUEST_INSTALL_UNKNOWN_APPS = 4421;

    /**
     * Helper for the SMS consent flow; activity results are offered to it before the default
     * handling.
     */
    private OtpSmsConsentHelper otpSmsConsentHelper;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INSTALL_UNKNOWN_APPS) {
            // Returning from "allow install from unknown sources": launch the installer once it is allowed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls()) {
                installPendingApk();
            }
            return;
        }
        if (otpSmsConsentHelper != null && otpSmsConsentHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        cancelInAppApkDownload();
        if (otpSmsConsentHelper != null) {
            otpSmsConsentHelper.stopListening();
            otpSmsConsentHelper = null;
        }
        super.onDestroy();
    }

    private void stashDeepLinkFromIntent(Intent intent) {
        String deepLinkUrl = extractDeepLinkUrl(intent);
        if (deepLinkUrl != null) {
            // Deferred until the first page load finishes.
            Log.d(TAG, "Queuing deep link for after first page load: " + deepLinkUrl);
            // Overwrites any link queued earlier, so only the latest one is loaded.
            pendingDeepLinkUrl = deepLinkUrl;
        }
    }

    private String extractDeepLinkUrl(Intent intent) {
        if (intent == null) {
            return null;
        }

        try {
            Uri data = intent.getData();
            if (data == null) {
                return null;
            }

            String scheme = data.getScheme();
            if (scheme == null || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) {
                return null;
            }

            String host = data.getHost();
            if (host == null || host.isEmpty()) {
                return null;
            }

            String allowedHost = getString(R.string.app_link_host);
            if (!host.equalsIgnoreCase(allowedHost)) {
                Log.w(TAG, "Ignoring deep link for unexpected host: " + host);
                return null;
            }

            String path = data.getEncodedPath();
            if (path == null || path.isEmpty()) {
                path = "/";
            }

            String query = data.getEncodedQuery();
            String fragment = data.getEncodedFragment();

            StringBuilder httpsUrl = new StringBuilder("https://")
                .append(allowedHost)
                .append(path);

            if (query != null && !query.isEmpty()) {
                httpsUrl.append('?').append(query);
            }
            if (fragment != null && !fragment.isEmpty()) {
                httpsUrl.append('#').append(fragment);
            }

            return httpsUrl.toString();
        } catch (Exception e) {
            Log.e(TAG, "Error extracting deep link URL", e);
            return null;
        }
    }

    /**
     * APK links never load in the WebView, even when they arrive as deep links. When the bridge or
     * WebView is not available yet, the URL is queued in pendingDeepLinkUrl for onPageFinished.
     * The offline flag is cleared before loading so that an error on the new page can bring the
     * offline page back.
     */
    private void loadDeepLinkUrl(final String targetUrl) {
        try {
            if (isApkDownloadUrl(targetUrl)) {
                downloadApkInApp(targetUrl);
                return;
            }
            if (staticBridge == null) {
                pendingDeepLinkUrl = targetUrl;
                return;
            }

            WebView webView = staticBridge.getWebView();
            if (webView == null) {
                pendingDeepLinkUrl = targetUrl;
                return;
            }

            showingOfflinePage = false;
            webView.post(() -> {
                try {
                    Log.d(TAG, "Loading deep link in WebView: " + targetUrl);
                    webView.loadUrl(targetUrl);
                } catch (Exception e) {
                    Log.e(TAG, "Error loading deep link URL", e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in loadDeepLinkUrl", e);
        }
    }

    /**
     * Reads the whole asset with a Scanner whose \A delimiter matches only at the start of input,
     * so next() returns the full text. An empty file gives an empty string, which JSONObject
     * rejects. That case, a missing server.url and a blank value all fall back to
     * DEFAULT_MAIN_URL.
     */
    private String loadMainAppUrl() {
        try {
            InputStream inputStream = getAssets().open("capacitor.config.json");
            Scanner scanner = new Scanner(inputStream).useDelimiter("\\A");
            String configJson = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            inputStream.close();

            JSONObject config = new JSONObject(configJson);
            if (config.has("server")) {
                JSONObject server = config.getJSONObject("server");
                if (server.has("url")) {
                    String url = server.getString("url").trim();
                    if (!url.isEmpty()) {
                        return url;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not read main app URL from capacitor.config.json", e);
        }
        return DEFAULT_MAIN_URL;
    }

    /**
     * Prefix match, so OFFLINE_PAGE with any ?reason= query counts; null gives false.
     */
    private boolean isOfflinePageUrl(String url) {
        return url != null && url.startsWith(OFFLINE_PAGE);
    }

    // Two backup download flows exist:
    //  A) Signed one-time link: /my-database-backup/signed-download?token=…
    //  B) Session download:     /my-database-backup/download?date=…
    private boolean isSignedBackupDownloadUrl(String url) {
        return backupUrlPathContains(url, "/my-database-backup/signed-download");
    }

    /**
     * Signed links are excluded first so the two flows never overlap; after that, either path
     * fragment matches. Example: /my-database-backup/download?date=... and
     * /admin/database-backups/5 are session downloads, while
     * /my-database-backup/signed-download?token=... is not.
     */
    private boolean isSessionBackupDownloadUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        if (isSignedBackupDownloadUrl(url)) {
            return false;
        }

        return backupUrlPathContains(url, "/my-database-backup/download")
            || backupUrlPathContains(url, "/database-backups/");
    }

    private boolean backupUrlPathContains(String url, String needle) {
        if (url == null || url.isEmpty() || needle == null || needle.isEmpty()) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);
            String path = uri.getPath();
            return path != null && !path.isEmpty() && path.toLowerCase().contains(needle.toLowerCase());
        } catch (Exception e) {
            Log.w(TAG, "Could not parse download URL path: " + url, e);
            return false;
        }
    }

    // Signed one-time URLs are opened in the system browser.
    private void openBackupDownloadExternally(String url) {
        try {
            // The toasts show text to the user only; the scheme check and the choice of browser
            // happen inside openUrlInExternalBrowser.
            Toast.makeText(this, "باز کردن دانلود در مرورگر…", Toast.LENGTH_SHORT).show();
            openUrlInExternalBrowser(url);
        } catch (Exception e) {
            Log.e(TAG, "Error opening backup download externally: " + url, e);
            Toast.makeText(this, "باز کردن مرورگر ممکن نشد", Toast.LENGTH_SHORT).show();
        }
    }

    // Go back from the page that triggered a binary download, if possible.
    private void leaveBinaryDownloadPage() {
        // Posted rather than run directly, and the WebView is looked up again inside the task. The
        // step therefore happens after the current WebView callback returns, and only when there
        // is history to go back to; with a single entry nothing changes.
        try {
            if (staticBridge == null) {
                return;
            }
            WebView wv = staticBridge.getWebView();
            if (wv == null) {
                return;
            }
            wv.post(() -> {
                try {
                    WebView current = staticBridge != null ? staticBridge.getWebView() : null;
                    if (current != null && current.canGoBack()) {
                        current.goBack();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Could not leave binary download page", e);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "Could not schedule leaveBinaryDownloadPage", e);
        }
    }

    /**
     * Entry point for WebAppInterface.openExternalUrl: blank input is ignored, APK links stay in
     * the app, and everything else goes to a browser outside the app.
     */
    private void handleExternalUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        if (isApkDownloadUrl(url)) {
            downloadApkInApp(url);
            return;
        }
        openUrlInExternalBrowser(url);
    }

    // Downloads through Android DownloadManager, passing the WebView cookies and user agent.
    private void downloadAuthenticatedFile(String url, String userAgent, String contentDisposition, String mimeType) {
        try {
            if (url == null || url.trim().isEmpty()) {
                return;
            }

            String normalizedUrl = url.trim();
            Uri uri = Uri.parse(normalizedUrl);
            String scheme = uri.getScheme();
            if (scheme == null || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) {
                Log.w(TAG, "Refusing non-http(s) download: " + normalizedUrl);
                Toast.makeText(this, "لینک دانلود نامعتبر است", Toast.LENGTH_SHORT).show();
                return;
            }

            DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                Toast.makeText(this, "دانلود در دسترس نیست", Toast.LENGTH_SHORT).show();
                return;
            }

            String filename = guessDownloadFilename(normalizedUrl, contentDisposition);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(filename);
            request.setDescription("در حال دانلود…");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.allowScanningByMediaScanner();
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            // MIME type and user agent are optional; blank values are left to DownloadManager's
            // own defaults.
            if (mimeType != null && !mimeType.trim().isEmpty()) {
                request.setMimeType(mimeType.trim());
            }

            if (userAgent != null && !userAgent.trim().isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent.trim());
            }

            try {
                String cookies = CookieManager.getInstance().getCookie(normalizedUrl);
                if (cookies != null && !cookies.isEmpty()) {
                    request.addRequestHeader("Cookie", cookies);
                }
            } catch (Exception cookieError) {
                Log.w(TAG, "Could not read WebView cookies for download", cookieError);
            }

            // The id returned by enqueue is not kept; progress and completion are reported only by
            // the system notification.
            downloadManager.enqueue(request);
            Toast.makeText(this, "دانلود شروع شد: " + filename, Toast.LENGTH_SHORT).show();
            Log.d(TAG, "Authenticated download enqueued: " + normalizedUrl + " -> " + filename);
        } catch (Exception e) {
            Log.e(TAG, "Error starting authenticated download: " + url, e);
            Toast.makeText(this, "شروع دانلود ممکن نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Order of preference: a file name from Content-Disposition, then a backup name when the last
     * path segment is download, then a last segment that looks like a file name, then a fallback
     * chosen by URL kind. Example: .../download?date=YYYY-MM-DD with digits in that pattern gives
     * database-backup-YYYY-MM-DD.sql.gz, and any other date value gives database-backup.sql.gz.
     */
    private String guessDownloadFilename(String url, String contentDisposition) {
        String fromHeader = filenameFromContentDisposition(contentDisposition);
        if (fromHeader != null && !fromHeader.isEmpty()) {
            return sanitizeDownloadFilename(fromHeader);
        }

        try {
            Uri uri = Uri.parse(url);
            String last = uri.getLastPathSegment();
            if (last != null && "download".equalsIgnoreCase(last)) {
                String date = uri.getQueryParameter("date");
                if (date != null && date.matches("^\\d{4}-\\d{2}-\\d{2}$")) {
                    return "database-backup-" + date + ".sql.gz";
                }
                return "database-backup.sql.gz";
            }
            // A segment containing '=' or lacking '.' is not treated as a file name, so for
            // example /files/42 falls through to the defaults below.
            if (last != null && !last.isEmpty() && !last.contains("=") && last.contains(".")) {
                return sanitizeDownloadFilename(last);
            }
        } catch (Exception ignored) {
        }

        // Reached when parsing throws or no segment fits: session backup URLs still get a backup
        // name, and anything else gets the generic .bin name.
        return isSessionBackupDownloadUrl(url) ? "database-backup.sql.gz" : "velbenix-download.bin";
    }

    /**
     * The extended filename*= form is preferred over filename=. Returns null when the header is
     * blank, has neither form or cannot be parsed. An empty quoted name returns an empty string,
     * which guessDownloadFilename treats like null.
     */
    private String filenameFromContentDisposition(String contentDisposition) {
        if (contentDisposition == null || contentDisposition.trim().isEmpty()) {
            return null;
        }

        try {
            String cd = contentDisposition.trim();
            int starIdx = cd.toLowerCase().indexOf("filename*=");
            if (starIdx >= 0) {
                String part = cd.substring(starIdx + "filename*=".length()).trim();
                if (part.startsWith("\"") && part.endsWith("\"") && part.length() > 1) {
                    part = part.substring(1, part.length() - 1);
                }
                int semiIdx = part.indexOf(';');
                if (semiIdx >= 0) {
                    part = part.substring(0, semiIdx).trim();
                }
                // Drops the charset and language prefix up to the two quotes, then percent-decodes
                // as UTF-8. Example: filename*=UTF-8''backup%20v2.zip gives backup v2.zip;
                // URLDecoder also turns a + into a space.
                int langIdx = part.indexOf("''");
                if (langIdx >= 0) {
                    part = part.substring(langIdx + 2);
                }
                return URLDecoder.decode(part, StandardCharsets.UTF_8.name());
            }

            int idx = cd.toLowerCase().indexOf("filename=");
            if (idx >= 0) {
                String part = cd.substring(idx + "filename=".length()).trim();
                // A quoted value ends at the next quote, so a semicolon inside it is kept.
                // Example: filename="a;b.gz" gives a;b.gz, while an unquoted filename=a.gz; size=3
                // is cut at the semicolon to a.gz.
                if (part.startsWith("\"")) {
                    int end = part.indexOf('"', 1);
                    if (end > 1) {
                        return part.substring(1, end);
                    }
                }
                int semi = part.indexOf(';');
                if (semi >= 0) {
                    part = part.substring(0, semi).trim();
                }
                if (part.startsWith("\"") && part.endsWith("\"") && part.length() > 1) {
                    part = part.substring(1, part.length() - 1);
                }
                return part;
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not parse Content-Disposition: " + contentDisposition, e);
        }

        return null;
    }

    /**
     * Each run of the listed characters (backslash, slash, colon, *, ?, double quote, <, >, |)
     * becomes a single underscore. Names longer than 120 characters keep their last 120, which
     * preserves the extension. Example: reports/2: final.sql becomes reports_2_ final.sql. A name
     * that is empty after trimming gets the generic .bin name.
     */
    private String sanitizeDownloadFilename(String filename) {
        String cleaned = filename.replaceAll("[\\\\/:*?\"<>|]+", "_").trim();
        if (cleaned.isEmpty()) {
            return "velbenix-download.bin";
        }
        if (cleaned.length() > 120) {
            cleaned = cleaned.substring(cleaned.length() - 120);
        }
        return cleaned;
    }

    private boolean isApkDownloadUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String lower = url.toLowerCase();
        int queryIndex = lower.indexOf('?');
        String withoutQuery = queryIndex >= 0 ? lower.substring(0, queryIndex) : lower;
        return withoutQuery.endsWith(".apk");
    }

    /**
     * A repeat start for the same URL within this many milliseconds of the previous start is
     * dropped, as long as apkDownloadActiveUrl still holds that URL.
     */
    private static final long APK_DOWNLOAD_DEDUPE_MS = 2000L;
    /**
     * Timeouts apply per connection, so each redirect hop gets its own limits; the read timeout
     * bounds each wait for data, not the whole transfer.
     */
    private static final int APK_CONNECT_TIMEOUT_MS = 20000;
    private static final int APK_READ_TIMEOUT_MS = 45000;
    /**
     * Redirect hops allowed in one download; a sixth consecutive Location header fails it.
     */
    private static final int APK_MAX_REDIRECTS = 5;

    /**
     * Identifies the current APK download. Each start and each cancel increments it, while a
     * worker keeps the value it was started with and stops at its next check once the two differ.
     * A superseded worker therefore stops writing files and sending events.
     */
    private final AtomicLong apkDownloadGeneration = new AtomicLong(0L);
    /**
     * URL of the download in progress, used to drop duplicate starts; cleared by cancel, and by
     * the worker's finally block when its generation is still current.
     */
    private volatile String apkDownloadActiveUrl = null;
    private volatile long apkDownloadLastStartAtMs = 0L;
    /**
     * Worker thread and its open connection, shared so a new start or a cancel can interrupt the
     * thread and disconnect the socket to unblock a pending read.
     */
    private volatile Thread apkDownloadThread = null;
    private volatile HttpURLConnection apkDownloadConnection = null;

    /**
     * Runs on the UI thread, called from the WebView client, the download listener, deep links and
     * the Android interface. It validates the scheme, drops duplicates, stops any earlier worker,
     * prepares the target files and hands off to a new worker thread. Failures before the handoff
     * reach the page as an error event.
     */
    private void downloadApkInApp(String url) {
        try {
            if (url == null || url.trim().isEmpty()) {
                return;
            }

            String normalizedUrl = url.trim();
            Uri apkUri = Uri.parse(normalizedUrl);
            String scheme = apkUri.getScheme();
            if (scheme == null || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) {
                Log.w(TAG, "Refusing to download non-http(s) URL: " + normalizedUrl);
                emitApkDownloadEvent("error", 0, "لینک دانلود نامعتبر است");
                return;
            }

            Thread activeThread = apkDownloadThread;
            String activeUrl = apkDownloadActiveUrl;
            long now = System.currentTimeMillis();

            // Two duplicate checks: the same URL while its worker is still alive, and the same URL
            // again within APK_DOWNLOAD_DEDUPE_MS of its start. Example: a second tap on the same
            // link 1500 ms after the first start is ignored. A different URL always goes ahead and
            // supersedes the running one.
            if (activeThread != null && activeThread.isAlive() && normalizedUrl.equals(activeUrl)) {
                Log.d(TAG, "APK download already in progress; ignoring duplicate: " + normalizedUrl);
                return;
            }

            if (normalizedUrl.equals(activeUrl)
                && (now - apkDownloadLastStartAtMs) < APK_DOWNLOAD_DEDUPE_MS) {
                Log.d(TAG, "APK download debounced; ignoring duplicate: " + normalizedUrl);
                return;
            }

            // Example: a last segment My App(2).apk becomes My_App_2_.apk; a segment not ending in
            // .apk is first replaced by the default name.
            String filename = apkUri.getLastPathSegment();
            if (filename == null || filename.isEmpty() || !filename.toLowerCase().endsWith(".apk")) {
                filename = "velbenix-update.apk";
            }
            filename = filename.replaceAll("[^a-zA-Z0-9._-]", "_");

            // App-specific external storage, which needs no storage permission. installPendingApk
            // shares files from here through FileProvider, so this directory has to be among that
            // provider's paths.
            File downloadDir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (downloadDir == null) {
                emitApkDownloadEvent("error", 0, "فضای ذخیره\u200cسازی در دسترس نیست");
                return;
            }
            if (!downloadDir.exists() && !downloadDir.mkdirs()) {
                emitApkDownloadEvent("error", 0, "ساخت پوشه دانلود ممکن نشد");
                return;
            }

            // Started before any file is touched, so the previous worker is disconnected,
            // interrupted and awaited for up to two seconds before the destination file is deleted
            // below.
            long generation = beginNewApkDownloadGeneration();

            final File destFile = new File(downloadDir, filename);
            // Bytes go to the .part file and only get the final name once complete; a .part file
            // left by an earlier interrupted run is resumed with a Range request.
            final File partialFile = new File(downloadDir, filename + ".part");
            // Remove any previously completed file; the partial file is kept for resuming.
            if (destFile.exists()) {
                destFile.delete();
            }

            // Recorded now even though the file only exists after finalizeApkPartial; an install
            // request before then finds no file and reports an error.
            pendingApkFile = destFile;
            apkDownloadActiveUrl = normalizedUrl;
            apkDownloadLastStartAtMs = now;

            // 1 when a non-empty .part file exists, otherwise 0; the real percentage is sent once
            // the response reveals the total size.
            int startPercent = partialProgressPercent(partialFile);
            emitApkDownloadEvent("started", startPercent, "");

            Log.d(TAG, "Starting in-app APK download: " + normalizedUrl + " gen=" + generation);

            // The worker receives the normalized URL, both files and its generation;
            // apkDownloadThread is set before start so a later call can find and stop it.
            Thread worker = new Thread(() -> runInAppApkDownload(normalizedUrl, destFile, partialFile, generation), "apk-in-app-download");
            apkDownloadThread = worker;
            worker.start();
        } catch (Exception e) {
            Log.e(TAG, "Error starting in-app APK download: " + url, e);
            emitApkDownloadEvent("error", 0, "شروع دانلود ناموفق بود");
        }
    }

    /**
     * Increments first, so the old worker already counts as stale when it wakes. Disconnecting the
     * socket and interrupting free it from blocking network reads, then join waits up to 2000 ms
     * on the calling thread, which for downloadApkInApp is the UI thread. If the caller is
     * interrupted while waiting, its interrupt flag is restored.
     */
    private long beginNewApkDownloadGeneration() {
        long generation = apkDownloadGeneration.incrementAndGet();
        disconnectApkDownloadConnection();
        Thread previous = apkDownloadThread;
        if (previous != null && previous != Thread.currentThread()) {
            try {
                previous.interrupt();
            } catch (Exception ignored) {
            }
            try {
                previous.join(2000);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        apkDownloadThread = null;
        return generation;
    }

    /**
     * Unlike a new start it does not wait for the worker. It clears apkDownloadActiveUrl, so a
     * later request for the same URL is not treated as a duplicate.
     */
    private void cancelInAppApkDownload() {
        apkDownloadGeneration.incrementAndGet();
        apkDownloadActiveUrl = null;
        disconnectApkDownloadConnection();
        Thread worker = apkDownloadThread;
        if (worker != null) {
            try {
                worker.interrupt();
            } catch (Exception ignored) {
            }
        }
        apkDownloadThread = null;
    }

    private void disconnectApkDownloadConnection() {
        // The field is read and cleared before disconnecting, so each connection is taken by one
        // caller; errors from disconnect are ignored.
        HttpURLConnection connection = apkDownloadConnection;
        apkDownloadConnection = null;
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * True once a newer generation exists or the worker thread has been interrupted. It is checked
     * before each network step, before each buffer write, and before and after finalizing.
     */
    private boolean isApkDownloadStale(long generation) {
        return generation != apkDownloadGeneration.get() || Thread.currentThread().isInterrupted();
    }

    private int partialProgressPercent(File partialFile) {
        if (partialFile == null || !partialFile.exists()) {
            return 0;
        }
        if (partialFile.length() <= 0L) {
            return 0;
        }
        // Unknown total: show a small non-zero value so the UI knows we are resuming.
        return 1;
    }

    /**
     * Worker body. It follows redirects itself and asks for a byte range when a partial file
     * exists. It then appends to or restarts the .part file depending on the reply, streams in 16
     * KB chunks while sending throttled progress events, and renames the .part file at the end. A
     * stale generation ends it silently at any step; other failures send an error event and a
     * non-fatal report.
     */
    private void runInAppApkDownload(String downloadUrl, File destFile, File partialFile, long generation) {
        int lastPercent = -1;
        long lastEmitAt = 0L;
        HttpURLConnection connection = null;
        OutputStream output = null;
        InputStream input = null;

        try {
            if (isApkDownloadStale(generation)) {
                return;
            }

            URL current = new URL(downloadUrl);
            int redirects = 0;
            // existing is the size of the .part file from an earlier run, and a positive size
            // makes every request, each redirect hop included, carry a Range header. Example:
            // 4194304 bytes on disk sends Range: bytes=4194304-.
            long existing = partialFile.exists() ? Math.max(0L, partialFile.length()) : 0L;
            boolean resumeRequested = existing > 0L;

            while (true) {
                if (isApkDownloadStale(generation)) {
                    return;
                }

                connection = (HttpURLConnection) current.openConnection();
                apkDownloadConnection = connection;
                // Automatic redirects are off, so each hop's Location can be checked for an http
                // or https scheme and counted against APK_MAX_REDIRECTS.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(APK_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout(APK_READ_TIMEOUT_MS);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "VelbenixAppUpdater/1.0 (Android; in-app)");
                connection.setRequestProperty("Accept", "*/*");
                if (resumeRequested) {
                    connection.setRequestProperty("Range", "bytes=" + existing + "-");
                }
                connection.setDoInput(true);

                int responseCode = connection.getResponseCode();
                if (responseCode >= 300 && responseCode < 400) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (apkDownloadConnection == connection) {
                        apkDownloadConnection = null;
                    }
                    connection = null;
                    if (location == null || location.trim().isEmpty()) {
                        throw new IOException("redirect without location");
                    }
                    URL next = new URL(current, location.trim());
                    String nextScheme = next.getProtocol();
                    if (!"https".equalsIgnoreCase(nextScheme) && !"http".equalsIgnoreCase(nextScheme)) {
                        throw new IOException("unsafe redirect scheme");
                    }
                    redirects++;
                    if (redirects > APK_MAX_REDIRECTS) {
                        throw new IOException("too many redirects");
                    }
                    current = next;
                    continue;
                }

                // Four outcomes. A 206 after a range request appends to the .part file. A 200
                // means the whole file was sent, so any partial data is discarded and writing
                // starts over. A 416 after a range request means the range starts at or past the
                // end, so the existing .part file is taken as complete. Anything else fails,
                // including a 206 without a range request.
                if (responseCode == HttpURLConnection.HTTP_PARTIAL && resumeRequested) {
                    // Resume OK.
                } else if (responseCode == HttpURLConnection.HTTP_OK) {
                    if (resumeRequested) {
                        partialFile.delete();
                        existing = 0L;
                    }
                } else if (responseCode == 416 && resumeRequested) {
                    connection.disconnect();
                    if (apkDownloadConnection == connection) {
                        apkDownloadConnection = null;
                    }
                    connection = null;
                    if (existing > 0L) {
                        finalizeApkPartial(partialFile, destFile, generation);
                        return;
                    }
                    partialFile.delete();
                    throw new IOException("HTTP 416");
                } else {
                    throw new IOException("HTTP " + responseCode);
                }

                if (isApkDownloadStale(generation)) {
                    return;
                }

                // For 206 the total comes from the size in Content-Range, or else from existing
                // plus Content-Length, because a partial reply's length covers only the remainder.
                // For 200, Content-Length is the whole file. total stays non-positive when the
                // server gives neither.
                long total = -1;
                long downloaded = existing;
                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    total = parseContentRangeTotal(connection.getHeaderField("Content-Range"));
                    if (total <= 0) {
                        total = connection.getContentLengthLong();
                        if (total > 0) {
                            total = existing + total;
                        }
                    }
                    // Appends after the bytes already on disk; the 200 path below truncates the
                    // file instead.
                    output = new FileOutputStream(partialFile, true);
                } else {
                    total = connection.getContentLengthLong();
                    output = new FileOutputStream(partialFile, false);
                }

                input = connection.getInputStream();

                // Shows the resumed position at once, capped at 99 so nothing reads as finished
                // before finalizing. Example: 4194304 of 10485760 bytes gives 4194304*100/10485760
                // = 40.
                if (total > 0 && downloaded > 0) {
                    lastPercent = (int) Math.min(99L, (downloaded * 100L) / total);
                    emitApkDownloadEvent("progress", lastPercent, "");
                }

                byte[] buffer = new byte[16 * 1024];
                int read;

                while ((read = input.read(buffer)) != -1) {
                    if (isApkDownloadStale(generation)) {
                        return;
                    }
                    output.write(buffer, 0, read);
                    downloaded += read;

                    // downloaded only grows, so a percent that differs from lastPercent is higher
                    // by at least one. With a known total, an event therefore goes out once per
                    // whole-percent step and none in between.
                    boolean shouldEmit = true;
                    if (total > 0) {
                        int percent = (int) Math.min(100L, (downloaded * 100L) / total);
                        long now = System.currentTimeMillis();
                        if (percent == lastPercent) {
                            shouldEmit = false;
                        } else if (percent == 100 || percent - lastPercent >= 1 || (now - lastEmitAt) >= 200L) {
                            lastPercent = percent;
                            lastEmitAt = now;
                        } else {
                            shouldEmit = false;
                        }
                        if (shouldEmit) {
                            emitApkDownloadEvent("progress", percent, "");
                        }
                    } else {
                        // Without a total, events are timed instead: every 400 ms a soft value is
                        // sent, starting at 5 and rising by one to at most 90. lastEmitAt starts
                        // at 0, so the first chunk emits at once, and the page then sees 5, 6, 7
                        // and so on, one step per interval.
                        long now = System.currentTimeMillis();
                        if (nowNeedsIndeterminateProgress(lastEmitAt)) {
                            lastEmitAt = now;
                            int softPercent = lastPercent < 0 ? 5 : Math.min(90, lastPercent + 1);
                            if (softPercent != lastPercent) {
                                lastPercent = softPercent;
                                emitApkDownloadEvent("progress", softPercent, "");
                            }
                        }
                    }
                }

                // Closed before finalizing so every byte is on disk when the file is renamed or
                // copied; output is set to null so finally does not close it again.
                output.flush();
                output.close();
                output = null;

                if (isApkDownloadStale(generation)) {
                    return;
                }

                finalizeApkPartial(partialFile, destFile, generation);
                return;
            }
        } catch (Exception e) {
            // A stale worker exits quietly, because disconnects and interrupts caused by a newer
            // start or a cancel surface here as exceptions.
            if (isApkDownloadStale(generation)) {
                Log.d(TAG, "In-app APK download superseded/cancelled");
                return;
            }
            Log.e(TAG, "In-app APK download failed", e);
            // The event message carries the exception class and message, cut to 160 characters
            // plus an ellipsis; the percent reported is the last one sent, or 0 if none was.
            String detail = e.getClass().getSimpleName();
            if (e.getMessage() != null && !e.getMessage().isEmpty()) {
                detail = detail + ": " + e.getMessage();
            }
            // Truncate long error details.
            if (detail.length() > 160) {
                detail = detail.substring(0, 160) + "…";
            }
            emitApkDownloadEvent("error", Math.max(0, lastPercent), "دانلود ناموفق بود. " + detail);
            try {
                // Passes the URL and last percent as context; any exception from the report itself
                // is ignored.
                AppCrashReporter.reportNonFatalAsync(
                    this,
                    mainAppUrl,
                    "apk_download",
                    e,
                    "url=" + downloadUrl + "; percent=" + lastPercent
                );
            } catch (Exception ignored) {
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception ignored) {
                }
            }
            // Shared fields are cleared only while they still belong to this worker, so the
            // connection, thread and URL of a newer download stay untouched.
            if (apkDownloadConnection == connection) {
                apkDownloadConnection = null;
            }
            if (apkDownloadThread == Thread.currentThread()) {
                apkDownloadThread = null;
            }
            if (generation == apkDownloadGeneration.get() && downloadUrl.equals(apkDownloadActiveUrl)) {
                apkDownloadActiveUrl = null;
            }
        }
    }

    /**
     * Moves the .part file to the final name, by rename or else by copy and delete. A stale
     * generation before the move leaves the .part file in place, and after the move deletes the
     * result. On success pendingApkFile names the file and the page gets progress 100 then
     * complete; installation waits for installDownloadedApk.
     */
    private void finalizeApkPartial(File partialFile, File destFile, long generation) throws IOException {
        if (isApkDownloadStale(generation)) {
            return;
        }
        if (destFile.exists()) {
            destFile.delete();
        }
        // When renameTo fails the data is copied instead, and the .part file is deleted only after
        // a successful copy.
        if (!partialFile.renameTo(destFile)) {
            if (!copyFile(partialFile, destFile)) {
                throw new IOException("failed to finalize apk file");
            }
            partialFile.delete();
        }

        if (isApkDownloadStale(generation)) {
            destFile.delete();
            return;
        }

        pendingApkFile = destFile;
        emitApkDownloadEvent("progress", 100, "");
        emitApkDownloadEvent("complete", 100, "");
        Log.d(TAG, "In-app APK download complete: " + destFile.getAbsolutePath());
    }

    /**
     * Reads the size after the last slash of a Content-Range value. Example: bytes
     * 4194304-10485759/10485760 gives 10485760. An unknown size '*', a missing or non-numeric
     * part, or a size of zero gives -1.
     */
    private long parseContentRangeTotal(String contentRange) {
        if (contentRange == null || contentRange.isEmpty()) {
            return -1;
        }
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= contentRange.length()) {
            return -1;
        }
        String totalPart = contentRange.substring(slash + 1).trim();
        if ("*".equals(totalPart)) {
            return -1;
        }
        try {
            long total = Long.parseLong(totalPart);
            return total > 0 ? total : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private boolean nowNeedsIndeterminateProgress(long lastEmitAt) {
        // Throttles progress updates when the total size is unknown.
        return (System.currentTimeMillis() - lastEmitAt) >= 400L;
    }

    /**
     * Overwrites the target, returns false rather than throwing on any failure, and closes both
     * streams in finally; finalizeApkPartial turns false into an IOException.
     */
    private boolean copyFile(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error copying APK file", e);
            return false;
        } finally {
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The file installPendingApk hands to the installer. downloadApkInApp sets it at start and
     * finalizeApkPartial sets it again on completion, so it names the expected file even before
     * that file exists.
     */
    private File pendingApkFile = null;

    /**
     * Needs a completed download; otherwise the file is missing and an error event asks for a new
     * download. From Android O the app needs the install-unknown-apps permission. Without it the
     * page gets need_permission and the settings screen for this package opens, and
     * onActivityResult calls back here once installs are allowed.
     */
    private void installPendingApk() {
        try {
            if (pendingApkFile == null || !pendingApkFile.exists()) {
                emitApkDownloadEvent("error", 100, "فایل نصب پیدا نشد؛ دوباره دانلود کنید");
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    emitApkDownloadEvent("need_permission", 100, "برای نصب، اجازه نصب از منابع ناشناس را فعال کنید");
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                    startActivityForResult(settingsIntent, REQUEST_INSTALL_UNKNOWN_APPS);
                    return;
                }
            }

            // Shared through the FileProvider whose authority is the package name plus
            // .fileprovider. getUriForFile throws IllegalArgumentException when the file lies
            // outside that provider's configured paths, which ends in the catch below.
            Uri contentUri = FileProvider.getUriForFile(
                this,
                getPackageName() + ".fileprovider",
                pendingApkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI, since it cannot read this
            // app's files by path.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(installIntent);
            // installing only means the installer activity was started; the result of the
            // installation is not reported back here.
            emitApkDownloadEvent("installing", 100, "");
        } catch (Exception e) {
            Log.e(TAG, "Error launching APK installer", e);
            emitApkDownloadEvent("error", 100, "باز کردن نصب\u200cکننده ممکن نشد");
        }
    }

    /**
     * Delivers {type, percent, message} to window.onApkDownloadEvent when the page defines it. It
     * can be called from the worker thread because evaluation is posted to the WebView. Quotes in
     * type are removed; backslashes and quotes in message are escaped and line breaks become
     * spaces, so each stays one JS string literal. Example: it's fine is written as it\'s fine
     * between the quotes. percent is clamped to 0..100.
     */
    private void emitApkDownloadEvent(String type, int percent, String message) {
        try {
            if (staticBridge == null || staticBridge.getWebView() == null) {
                return;
            }

            String safeType = type == null ? "" : type.replace("'", "");
            String safeMessage = message == null ? "" : message
                .replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", " ")
                .replace("\r", " ");

            final String js =
                "try{"
                    + "if(typeof window.onApkDownloadEvent==='function'){"
                    + "window.onApkDownloadEvent({"
                    + "type:'" + safeType + "',"
                    + "percent:" + Math.max(0, Math.min(100, percent)) + ","
                    + "message:'" + safeMessage + "'"
                    + "});"
                    + "}"
                    + "}catch(e){console.error(e);}";

            staticBridge.getWebView().post(() -> {
                try {
                    staticBridge.getWebView().evaluateJavascript(js, null);
                } catch (Exception e) {
                    Log.e(TAG, "Error emitting APK download event", e);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error in emitApkDownloadEvent", e);
        }
    }

    /**
     * Lists activities that can view the URL as a browsable link and drops this app's own package
     * so the link is not handed back here. One candidate is launched directly; several go through
     * a chooser with the first as target and the rest as initial intents. Example: three browsers
     * give one target plus two extras. With none left, it tries the browser package named below,
     * and only logs if that also fails.
     */
    private void openUrlInExternalBrowser(String url) {
        try {
            if (url == null || url.trim().isEmpty()) {
                return;
            }

            String normalizedUrl = url.trim();
            Uri externalUri = Uri.parse(normalizedUrl);
            String scheme = externalUri.getScheme();
            if (scheme == null || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) {
                Log.w(TAG, "Refusing to open non-http(s) URL externally: " + normalizedUrl);
                return;
            }

            Intent viewIntent = new Intent(Intent.ACTION_VIEW, externalUri);
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> candidates = packageManager.queryIntentActivities(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
            ArrayList<Intent> browserIntents = new ArrayList<>();
            String selfPackage = getPackageName();

            for (ResolveInfo info : candidates) {
                if (info.activityInfo == null) {
                    continue;
                }
                String packageName = info.activityInfo.packageName;
                if (selfPackage.equals(packageName)) {
                    continue;
                }
                Intent target = new Intent(viewIntent);
                target.setPackage(packageName);
                browserIntents.add(target);
            }

            if (browserIntents.isEmpty()) {
                Intent chrome = new Intent(viewIntent);
                chrome.setPackage("com.android.chrome");
                try {
                    startActivity(chrome);
                } catch (Exception chromeError) {
                    Log.w(TAG, "No external browser found for: " + normalizedUrl);
                }
                return;
            }

            Intent launch = browserIntents.remove(0);
            if (browserIntents.isEmpty()) {
                startActivity(launch);
                return;
            }

            Intent chooser = Intent.createChooser(launch, "باز کردن با");
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, browserIntents.toArray(new Parcelable[0]));
            startActivity(chooser);
        } catch (Exception e) {
            Log.e(TAG, "Error opening URL in external browser: " + url, e);
        }
    }

    /**
     * Reports whether the active network has internet capability over Wi-Fi, cellular, Ethernet or
     * VPN. It does not test that the server answers, so true leads the callers to blame the
     * server. Any exception counts as no network.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }

            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }

            NetworkCapabilities capabilities =
                connectivityManager.getNetworkCapabilities(activeNetwork);
            if (capabilities == null) {
                return false;
            }

            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        } catch (Exception e) {
            Log.e(TAG, "Error checking network availability", e);
            return false;
        }
    }

    /**
     * Maps current connectivity onto the two reasons showOfflinePage passes on.
     */
    private String resolveOfflineReason() {
        return isNetworkAvailable() ? "server" : "network";
    }

    /**
     * Any reason other than server is sent as network; for example, showOfflinePage("timeout")
     * loads the offline page with ?reason=network. The flag is set before loadUrl, so errors
     * raised while that load is in flight do not start another one.
     */
    private void showOfflinePage(String reason) {
        try {
            if (staticBridge == null) {
                return;
            }
            WebView webView = staticBridge.getWebView();
            if (webView == null) {
                return;
            }

            String safeReason = "server".equals(reason) ? "server" : "network";
            showingOfflinePage = true;
            webView.loadUrl(OFFLINE_PAGE + "?reason=" + safeReason);
        } catch (Exception e) {
            Log.e(TAG, "Error showing offline page", e);
        }
    }

    /**
     * Runs on the UI thread from WebAppInterface.retryConnection. The page's optional
     * onRetryStarted and onRetryFailed hooks are called through evaluateJavascript. With no
     * network the offline page stays and receives onRetryFailed('network'). Otherwise the flag is
     * cleared and the current load stopped before the bridge reloads, so a new failure can show
     * the offline page again.
     */
    private void retryAndReloadApp() {
        try {
            if (staticBridge == null) {
                return;
            }
            final WebView retryWebView = staticBridge.getWebView();
            if (retryWebView == null) {
                return;
            }

            retryWebView.evaluateJavascript(
                "typeof onRetryStarted==='function'&&onRetryStarted()",
                null
            );

            if (!isNetworkAvailable()) {
                retryWebView.evaluateJavascript(
                    "typeof onRetryFailed==='function'&&onRetryFailed('network')",
                    null
                );
                return;
            }

            showingOfflinePage = false;
            retryWebView.stopLoading();
            staticBridge.reload();
        } catch (Exception e) {
            Log.e(TAG, "Error in retryAndReloadApp", e);
            if (staticBridge != null && staticBridge.getWebView() != null) {
                staticBridge.getWebView().evaluateJavascript(
                    "typeof onRetryFailed==='function'&&onRetryFailed('network')",
                    null
                );
            }
        }
    }
    
    /**
     * Fetches the FCM registration token asynchronously. When it is non-empty and the WebView
     * exists, the token is passed to window.sendFCMToken inside single quotes on the WebView's
     * thread. A failed task is only logged, and the page receives nothing.
     */
    private void getFCMTokenAndSend() {
        try {
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        try {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                                return;
                            }

                            String token = task.getResult();
                            Log.d(TAG, "FCM Token received");
                          
                            if (token != null && !token.isEmpty() && staticBridge != null && staticBridge.getWebView() != null) {
                                staticBridge.getWebView().post(() -> {
                                    try {
                                        String jsCode = "if (typeof window.sendFCMToken === 'function') {" +
                                                       "  window.sendFCMToken('" + token + "');" +
                                                       "} else {" +
                                                       "  console.error('sendFCMToken function not available');" +
                                                       "}";
                                        staticBridge.getWebView().evaluateJavascript(jsCode, null);
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error evaluating JavaScript for FCM token", e);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error in FCM token completion", e);
                        }
                    }
                });
        } catch (Exception e) {
            Log.e(TAG, "Error getting FCM token", e);
        }
    }

   
    /**
     * On Android O and later, notifications need a channel to post to, and this id must equal the
     * one used in VelbenixFirebaseMessagingService.showNotification. Creating a channel that
     * already exists keeps the user's settings for it. Below O this does nothing.
     */
    private void createNotificationChannel() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "velbenix_notification_channel";
                String channelName = "Velbenix Notifications";
                String channelDescription = "Velbenix notification channel";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.setDescription(channelDescription);
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                
                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "Notification channel created successfully");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification channel", e);
        }
    }

   
    /**
     * Methods reachable from page script as window.Android.*. WebView calls them on its own
     * background thread, so most are wrapped in runOnUiThread, and their outer catches only cover
     * that scheduling.
     */
    class WebAppInterface {
        @JavascriptInterface
        public void requestNotificationPermission() {
            try {
                runOnUiThread(() -> {
                    try {
                      
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) 
                                    != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                            }
                        }
                      
                        createNotificationChannel();
                        
                        FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    try {
                                        if (!task.isSuccessful()) {
                                            Log.w(TAG, "Failed to get FCM token", task.getException());
                                            return;
                                        }
                                        
                                        String token = task.getResult();
                                        if (token != null && !token.isEmpty() && staticBridge != null && staticBridge.getWebView() != null) {
                                            Log.d(TAG, "az MainActivity dare requestNotificationPermission FCM token received");
                                           
                                            staticBridge.getWebView().post(() -> {
                                                try {
                                                    String jsCode = "if (typeof window.onTokenReceived === 'function') {" +
                                                                   "  window.onTokenReceived('" + token + "');" +
                                                                   "} else {" +
                                                                   "  console.error('onTokenReceived function not available');" +
                                                                   "}";
                                                    staticBridge.getWebView().evaluateJavascript(jsCode, null);
                                                } catch (Exception e) {
                                                    Log.e(TAG, "Error evaluating JavaScript", e);
                                                }
                                            });
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error in FCM token task", e);
                                    }
                                }
                            });
                    } catch (Exception e) {
                        Log.e(TAG, "Error requesting notification permission", e);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error in requestNotificationPermission", e);
            }
        }
        
        @JavascriptInterface
        public String getAppVersion() {
            return BuildConfig.VERSION_NAME;
        }

        @JavascriptInterface
        public void getFCMToken() {
            try {
                getFCMTokenAndSend();
            } catch (Exception e) {
                Log.e(TAG, "Error in getFCMToken", e);
            }
        }

        @JavascriptInterface
        public void retryConnection() {
            try {
                runOnUiThread(() -> retryAndReloadApp());
            } catch (Exception e) {
                Log.e(TAG, "Error in retryConnection", e);
            }
        }

        @JavascriptInterface
        public void registerForPushNotifications() {
            try {
                runOnUiThread(() -> {
                    try {
                     
                        FirebaseMessaging.getInstance().subscribeToTopic("all")
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    try {
                                        if (!task.isSuccessful()) {
                                            Log.w(TAG, "Failed to subscribe to topic", task.getException());
                                            return;
                                        }
                                        Log.d(TAG, "Successfully subscribed to topic");
                                     
                                        getFCMTokenAndSend();
                                    } catch (Exception e) {
                                        Log.e(TAG, "Error in subscribe task", e);
                                    }
                                }
                            });
                    } catch (Exception e) {
                        Log.e(TAG, "Error registering for push notifications", e);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error in registerForPushNotifications", e);
            }
        }

        @JavascriptInterface
        public void startOtpSmsListener() {
            try {
                runOnUiThread(() -> {
                    if (otpSmsConsentHelper != null) {
                        otpSmsConsentHelper.startListening();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error in startOtpSmsListener", e);
            }
        }

        @JavascriptInterface
        public void stopOtpSmsListener() {
            try {
                runOnUiThread(() -> {
                    if (otpSmsConsentHelper != null) {
                        otpSmsConsentHelper.stopListening();
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Error in stopOtpSmsListener", e);
            }
        }

        @JavascriptInterface
        public void openExternalUrl(String url) {
            try {
                runOnUiThread(() -> handleExternalUrl(url));
            } catch (Exception e) {
                Log.e(TAG, "Error in openExternalUrl", e);
            }
        }

        @JavascriptInterface
        public void downloadApk(String url) {
            try {
                runOnUiThread(() -> downloadApkInApp(url));
            } catch (Exception e) {
                Log.e(TAG, "Error in downloadApk", e);
            }
        }

        @JavascriptInterface
        public void installDownloadedApk() {
            try {
                runOnUiThread(() -> installPendingApk());
            } catch (Exception e) {
                Log.e(TAG, "Error in installDownloadedApk", e);
            }
        }
    }

    /**
     * Static nested class, so it has no activity instance and reaches the page only through
     * staticBridge. When no activity has built the bridge in this process, messages still produce
     * notifications but nothing is sent to the page.
     */
    public static class VelbenixFirebaseMessagingService extends FirebaseMessagingService {

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            try {
                Log.d(TAG, "From: " + remoteMessage.getFrom());
                Log.d(TAG, "Message Type: " + (remoteMessage.getData().size() > 0 ? "Data Message" : "Notification Message"));

                for (String key : remoteMessage.getData().keySet()) {
                    Log.d(TAG, "Data: " + key + " = " + remoteMessage.getData().get(key));
                }

                if (remoteMessage.getData().size() > 0) {
                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());

                    String title = remoteMessage.getData().get("title");
                    String body = remoteMessage.getData().get("body");

                    if (title != null && body != null) {
                        showNotification(title, body);
                    }
                }

                // Check if message contains a notification payload
                if (remoteMessage.getNotification() != null) {
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

                    showNotification(remoteMessage.getNotification().getTitle(),
                            remoteMessage.getNotification().getBody());
                }

                // Send notification to WebView
                if (staticBridge != null && staticBridge.getWebView() != null) {
                    staticBridge.getWebView().post(() -> {
                        try {
                            JSONObject notificationData = new JSONObject();
                            
                            if (remoteMessage.getNotification() != null) {
                                notificationData.put("title", remoteMessage.getNotification().getTitle());
                                notificationData.put("body", remoteMessage.getNotification().getBody());
                            }
                            
                            notificationData.put("data", new JSONObject(remoteMessage.getData()));

                            String jsCode = "if (typeof window.onNotificationReceived === 'function') {" +
                                           "  window.onNotificationReceived(" + notificationData.toString() + ");" +
                                           "} else {" +
                                           "  console.error('onNotificationReceived function not available');" +
                                           "}";
                            staticBridge.getWebView().evaluateJavascript(jsCode, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Error sending notification to WebView", e);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in onMessageReceived", e);
            }
        }

        private void showNotification(String title, String messageBody) {
            try {
                Log.d(TAG, "Creating notification - Title: " + title + ", Body: " + messageBody);

                // The id is the current time in milliseconds cut to an int, so notifications
                // posted in different milliseconds get different ids and do not replace each
                // other. The same value serves as the PendingIntent request code, keeping each
                // intent separate.
                int notificationId = (int) System.currentTimeMillis();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_IMMUTABLE is required for apps targeting Android 12 and later, and
                // FLAG_ONE_SHOT lets the intent fire once. CLEAR_TOP removes activities above an
                // existing MainActivity in its task.
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(getApplicationContext(), notificationId, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                Uri defaultSoundUri = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                        getApplicationContext(), "velbenix_notification_channel")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentIntent(pendingIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);

                // Create the channel on Android O and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "velbenix_notification_channel";
                    String channelName = "Velbenix Notifications";
                    String channelDescription = "Velbenix app notifications";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName,
                            importance);
                    notificationChannel.setDescription(channelDescription);
                    notificationChannel.enableLights(true);
                    notificationChannel.enableVibration(true);
                    notificationChannel.setShowBadge(true);
                    notificationManager.createNotificationChannel(notificationChannel);
                    Log.d(TAG, "Notification channel created");
                }

                notificationManager.notify(notificationId, notificationBuilder.build());
                Log.d(TAG, "Notification sent successfully with ID: " + notificationId);
            } catch (Exception e) {
                Log.e(TAG, "Error showing notification", e);
            }
        }

        @Override
        public void onNewToken(String token) {
            try {
                Log.d(TAG, "Refreshed token received");

                if (staticBridge != null && staticBridge.getWebView() != null) {
                    staticBridge.getWebView().post(() -> {
                        try {
                            String jsCode = "if (typeof window.onTokenReceived === 'function') {" +
                                           "  window.onTokenReceived('" + token + "');" +
                                           "} else {" +
                                           "  console.error('onTokenReceived function not available');" +
                                           "}";
                            staticBridge.getWebView().evaluateJavascript(jsCode, null);
                        } catch (Exception e) {
                            Log.e(TAG, "Error evaluating JavaScript for token refresh", e);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Error in onNewToken", e);
            }
        }
    }
}
