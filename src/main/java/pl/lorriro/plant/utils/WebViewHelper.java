/*
 * Owns the activity's WebView and configures it for the app's web UI. The constructor only looks
 * up the view, so it must run after the layout containing R.id.webView is set. setupWebView must
 * then be called once before any page loads. That call enables JavaScript and storage, exposes the
 * "device" bridge to page scripts, and installs a chrome client for geolocation, new windows and
 * progress, plus a web client for renderer crashes, page starts and errors. Page starts go through
 * handleUrlLoad, which keeps app URLs inside the view and hands others to external apps. Main-page
 * load errors go through handleLoadError to the UIManager. Geolocation prompts and the bridge cast
 * the activity to ActivityMain and write its permissionsCallback and permissionsOrigin fields, so
 * the activity must be an ActivityMain.
 */
package pl.lorriro.plant.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Message;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import pl.lorriro.plant.Configuration;
import pl.lorriro.plant.R;
import pl.lorriro.plant.activity.ActivityMain;
import pl.lorriro.plant.library.IFStringTask;
import pl.lorriro.plant.library.SPUser;

public class WebViewHelper{
    /**
     * Request code for the geolocation permission. It is odd, so it can never equal a
     * PermissionUtility request code, which is always a sum of even flags.
     */
    public static final int APP_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final String LOG_TAG = "WebViewHelper";

    private final Activity activity;
    private final WebView webView;
    private final WebSettings webSettings;

    private final UIManager uiManager;

    public WebViewHelper(Activity activity, UIManager uiManager) {
        this.activity = activity;
        this.uiManager = uiManager;

        webView = activity.findViewById(R.id.webView);
        webSettings = webView.getSettings();




    }

    /**
     * getActiveNetworkInfo returns null when there is no default network; that case counts as
     * offline here.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Offline: cached resources are used even when stale, and the network is tried only if nothing
     * is cached. Online: the cache is bypassed and everything is fetched from the network.
     */
    private void useCache(Boolean isOfflineMode){
        if (isOfflineMode){
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        else{
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
    }
    /**
     * Samples connectivity only at the moment it is called. setupWebView calls it once, so a later
     * change in connectivity needs another call.
     */
    public void forceCacheIfOffline(){
        useCache(!isNetworkAvailable());
    }

    /**
     * An inner, non-static class, so the bridge can reach the enclosing helper's activity.
     */
    public class WebViewJavaScriptInterface {

        private final Context context;

        /*
         * Context is needed for toasts and for reading the app instance id
         */
        public WebViewJavaScriptInterface(Context context) {
            this.context = context;
        }

        /*
         * Called from JavaScript as device.clientFunction(function, param).
         */
        @JavascriptInterface
        public String clientFunction(String function, String param) {

            // Bridge methods are invoked on a WebView background thread rather than the UI thread.
            // Script callers get back "" for photo, navigate and unknown names, and the instance
            // UUID for appInstanceId. Both the photo and navigate branches require the activity to
            // be an ActivityMain; any other activity throws ClassCastException.
            if (function.equals("photo")) {
                ((ActivityMain) activity).startPhoto(param);
                return "";
            } else if (function.equals("navigate")) {
                Log.d(LOG_TAG, param);
                ((ActivityMain) activity).startNavigate(param);
                return "";
            } else if (function.equals("appInstanceId")) {
                // Funkcja używana przez JS do pobrania App Instance ID (niezależnie od zalogowania)
                Log.d(LOG_TAG, "JS pobiera appInstanceId dla WebView");
                // A new SPUser reloads all user settings just to read the instance id. The first
                // such call also creates and stores the id.
                SPUser user = new SPUser(context);
                return user.getAppInstanceId();
            } else {
                // The toast is posted to the UI thread because this method runs off it.
                activity.runOnUiThread(() -> Toast.makeText(context,
                        "Unknown function: " + function + ", with param: " + param, Toast.LENGTH_LONG).show());
            }


            return "";
        }
    }
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void setupWebView(){

        // CookieManager is a process-wide singleton, so this cookie setting applies to every
        // WebView in the app, not just this one.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        // File and content URLs are disabled, so the page cannot read local files or content
        // providers through the WebView.
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowContentAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);

        WebViewJavaScriptInterface jsInterface = new WebViewJavaScriptInterface(activity);
        // The bridge becomes window.device for page JavaScript. It takes effect from the next page
        // load, which is why setupWebView must run before loadHome or loadIntentUrl.
        webView.addJavascriptInterface(jsInterface, "device");
        webSettings.setSupportMultipleWindows(false);


        // polityka bezpieczeństwa i stabilności
        webSettings.setSafeBrowsingEnabled(true);

        // Renderer priority
        webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, true);

        // Cache/storage settings
        webSettings.setDatabasePath(activity.getApplicationContext().getFilesDir().getAbsolutePath());
        webSettings.setDomStorageEnabled(true);  // localStorage - wazne
        webSettings.setDatabaseEnabled(true);
        if (Configuration.ENABLE_MIXED_CONTENT) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The cache mode is chosen once here, from connectivity at setup time.
        forceCacheIfOffline();

        // The user agent is built in up to two steps. With override only, it becomes USER_AGENT.
        // With postfix only, it becomes the default string plus a space and USER_AGENT_POSTFIX.
        // With both, it becomes USER_AGENT plus a space and the postfix.
        if (Configuration.OVERRIDE_USER_AGENT || Configuration.POSTFIX_USER_AGENT) {

            String ua = webSettings.getUserAgentString();

            if (Configuration.OVERRIDE_USER_AGENT) ua = Configuration.USER_AGENT;
            if (Configuration.POSTFIX_USER_AGENT) {
                ua = ua + " " + Configuration.USER_AGENT_POSTFIX; //add postfix
            }
            webSettings.setUserAgentString(ua); //either ua is default, overriden or overriden with posfixed
        }


        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

                ((ActivityMain) activity).permissionsOrigin = null;
                ((ActivityMain) activity).permissionsCallback = null;
                // The callback and origin are cleared first so that a stale pair from an earlier
                // prompt is not answered for this one. If permission is already granted, the
                // origin is allowed at once and the decision is retained. Otherwise the pair is
                // stored on ActivityMain so the permission result can answer it later.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Should we show an explanation?


                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                        // The pair is stored and the request sent only when OK is pressed. If the
                        // dialog is dismissed another way, the fields stay null and the page's
                        // prompt gets no answer.
                        new AlertDialog.Builder(activity)
                                .setMessage("Czy zezwolić na dostęp do geolokalizacji")

                                .setNeutralButton(android.R.string.ok,
                                        (dialog, which) -> {
                                            ((ActivityMain) activity).permissionsCallback = callback;
                                            ((ActivityMain) activity).permissionsOrigin = origin;
                                            ActivityCompat.requestPermissions(activity,
                                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                    APP_PERMISSIONS_REQUEST_LOCATION);
                                        }).show();
                    } else {
                        // No explanation needed, we can request the permission.
                        ((ActivityMain) activity).permissionsCallback = callback;
                        ((ActivityMain) activity).permissionsOrigin = origin;
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                APP_PERMISSIONS_REQUEST_LOCATION);
                        // APP_PERMISSIONS_REQUEST_LOCATION is an
                        // app-defined int constant. The callback method gets the
                        // result of the request.
                    }
                } else {
                    callback.invoke(origin, true, true);
                }
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }


            /**
             * Blokuje otwieranie nowych okien/kart (target="_blank")
             * Otwiera je w tym samym oknie WebView zamiast przekierowywać
             */
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Pobierz URL klikniętego odnośnika
                Message href = view.getHandler().obtainMessage();
                // requestFocusNodeHref places the focused link's address in the message data under
                // the key "url". Without a link it stays null, and returning false means no new
                // window is created.
                view.requestFocusNodeHref(href);
                String url = href.getData().getString("url");
                
                if (url != null) {
                    // Załaduj URL w tym samym WebView zamiast otwierać nowe okno
                    webView.loadUrl(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Aktualizuj progress bar
                uiManager.setLoadingProgress(progress);

                super.onProgressChanged(view, progress);
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                // Zapisz informacje o crashu renderera
                String crashMsg = "Renderer padł! Czy to crash? " + detail.didCrash() + 
                                 ", priorytet: " + detail.rendererPriorityAtExit();
                // Both the crash flag and the renderer priority at exit are recorded before the
                // view is torn down.
                CrashLogger.saveCrash(activity.getApplicationContext(), crashMsg);
                
                // Jeśli view istnieje, usuń martwy WebView i utwórz ekran od nowa ze stroną startową
                if (view != null) {
                    CrashLogger.saveCrash(activity.getApplicationContext(), 
                        "Padło więc przeładowanie strony home");
                    ((android.view.ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    new android.os.Handler().postDelayed(activity::recreate, 500);
                }
                return true; // Zapobiega crashowi aplikacji
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);

                // URL routing happens here, after the load has already started, rather than before
                // the request is made.
                handleUrlLoad(webView, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Errors for subresources such as images or scripts are ignored. Only an error
                // whose URL equals the view's current URL, i.e. the main page, is logged and
                // handled.
                String errorUrl = request.getUrl().toString();
                
                // Obsłuż tylko błąd dotyczący aktualnie ładowanej strony
                if (view.getUrl() != null && view.getUrl().equals(errorUrl)) {
                    String errorMsg = "WebView Error (" + error.getErrorCode() + "): " + 
                                     error.getDescription() + " at " + errorUrl;
                    Log.e(LOG_TAG, errorMsg);
                    CrashLogger.saveCrash(activity.getApplicationContext(), errorMsg);
                    handleLoadError(error.getErrorCode());
                }
            }
        });

    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    public void clearCache(boolean include_disk_files){
        if (webView != null) {
            webView.clearCache(include_disk_files);
        }

    }

    private void showNoAppDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_noapp_heading)
                .setMessage(R.string.error_noapp_description)
                .show();
    }

    /**
     * An unsupported-scheme error steps back in history after 100 ms. Any other code switches the
     * UI into offline mode.
     */
    private void handleLoadError(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME: // Unsupported URL scheme (error_code == -10)
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                goBack();
                            }
                        },
                        100);
                break;
            default:
                uiManager.setOffline(true);
        }
    }
    private void handleUrlLoad(WebView view, String url) {
        // A null URL, either configured prefix, or an https plant.example address counts as
        // internal and only turns on the loading indicator.
        if (url == null || url.startsWith(Configuration.uiURL) || url.startsWith(Configuration.apiURL) || isAppUrl(url)) {
            uiManager.setLoading(true);
        } else {
            // Zewnętrzne URL - spróbuj otworzyć w innej aplikacji
            Log.d(LOG_TAG, "Poza URL jest: " + url);
            Log.d(LOG_TAG, "Poza URL UI: " + Configuration.uiURL);
            Log.d(LOG_TAG, "Poza URL API: " + Configuration.apiURL);

            // The external page is stopped and the view reloaded before another app is asked to
            // open the link.
            view.stopLoading();

            view.reload();
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // If no installed activity can handle the URL, or starting one throws, execution
                // falls through to the "no app" dialog. The early return skips that dialog after a
                // successful start.
                ComponentName componentName = intent.resolveActivity(activity.getPackageManager());
                if (componentName != null) {
                    activity.startActivity(intent);
                    return;
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Błąd otwierania zewnętrznego URL: " + url, e);
                CrashLogger.saveCrash(activity.getApplicationContext(), e);
            }

            showNoAppDialog(activity);
        }
    }



    /**
     * Returns false when there is no history, so the caller can handle the back action itself.
     */
    public boolean goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }


    /**
     * Ładuje stronę startową
     */
    public void loadHome() {
        webView.loadUrl(Configuration.uiURLStartPage);
    }



    /**
     * Ładuje URL z obsługi intent
     * @param url URL do załadowania
     */
    public void loadIntentUrl(String url) {
        if (isAppUrl(url)) {
            webView.loadUrl(url);
        } else {
            loadHome();
        }
    }

    private static boolean isAppUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme())
                && "plant.example".equalsIgnoreCase(uri.getHost());
    }

    /**
     * Must be called on the UI thread, as evaluateJavascript requires. Both arguments go through
     * String.valueOf, so a null becomes the text "null", and then through JSONObject.quote, which
     * makes them string literals. The callback receives the result JSON-encoded: "\"1\"" when
     * triggerWebViewEvent ran without throwing, and "\"0\"" when it threw.
     */
    public void runJSFunction(String jsFunction, String data, IFStringTask callback) {
        // Argumenty są cytowane jako literały JS, aby nie dało się wstrzyknąć kodu
        webView.evaluateJavascript("(function() { " +
                " try { triggerWebViewEvent(" + JSONObject.quote(String.valueOf(jsFunction)) + ","
                + JSONObject.quote(String.valueOf(data)) + "); return " + "'1'" + "; }" +
                " catch(e) { return " + "'0'" + " } " +
                "})();",
                new android.webkit.ValueCallback<String>() {
                    @Override

                    public void onReceiveValue(String s) {
                        callback.onTaskCompleted(s);
                    }
                });
    }

}
