/*
 * Hosts the main screen: a web interface driven through WebViewHelper, plus a floating action menu
 * and an options menu that open settings or about, log out, delete stored pictures or start an
 * upload. onCreate applies a custom host saved in SPUser, schedules a periodic UploadWorker,
 * redirects to ActivityLogin when no user is logged in, builds the start URL from the saved token,
 * then loads either a deep-link URL or the home page. Photos come back from ActivityPhoto as a
 * JSON string, which is handed to the page through runJSFunction. While the screen is in the
 * foreground, a main-thread handler enqueues a manual upload every two minutes. It starts in
 * onResume and stops in onPause. Geolocation permission answers go to a callback held in public
 * fields.
 */
package pl.lorriro.plant.activity;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONException;
import org.json.JSONObject;

import pl.lorriro.plant.Configuration;
import pl.lorriro.plant.R;
import pl.lorriro.plant.library.SPUser;
import pl.lorriro.plant.utils.CrashLogger;
import pl.lorriro.plant.utils.PermissionUtility;
import pl.lorriro.plant.utils.UIManager;
import pl.lorriro.plant.utils.WebViewHelper;
import pl.lorriro.plant.worker.UploadWorker;

/**
 * Holds the menu state, the geolocation callback pair, the WebView helper and the upload timer,
 * all used on the main thread.
 */
public class ActivityMain extends AppCompatActivity {
    private static final String LOG_TAG = "ActivityMain";
    /**
     * The photo result is processed only when ActivityPhoto returns this exact code. RESULT_OK
     * (-1) or a cancel (0) fall into the skipped branch.
     */
    public static final int resultCodePhoto = 100;

    /**
     * Set once a deep-link URL has been passed to the WebView. It is read only in onCreate.
     */
    private boolean intentHandled = false;

    LinearLayout fabLayoutExpanded;
    FloatingActionButton fabMain;
    TextView fabLogout, fabCleanup, fabRun, fabSettings, fabAbout;
    View fabBGLayout;
    /**
     * True from showFABMenu until closeFABMenu. The back handler and the close animation's end
     * listener both read it.
     */
    boolean isFABOpen = false;

    // --- GEOLOCATION PERMISSIONS ---
    public String permissionsOrigin = null;
    /**
     * Filled in from outside this class and used in onRequestPermissionsResult. If the callback is
     * null, the permission answer is dropped.
     */
    public GeolocationPermissions.Callback permissionsCallback = null;

    private WebViewHelper webViewHelper; // Abstrakcja WebView

    // Odbiera wynik z ActivityPhoto
    private ActivityResultLauncher<Intent> photoActivityResultLauncher;

    // --- FOREGROUND ACCELERATOR ---
    // Podczas pracy aplikacji na pierwszym planie sprawdzaj co 2 min czy są pliki do wysyłki
    private final android.os.Handler acceleratorHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Each run posts itself again, so one post starts a chain that repeats every two minutes until
     * removeCallbacks breaks it.
     */
    private final Runnable acceleratorRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(LOG_TAG, "Foreground accelerator: triggering upload check...");
            triggerUploadNow();
            // Rescheduling happens after the trigger. Because the manual work uses KEEP, ticks
            // that arrive while an upload is still pending do not stack up extra uploads.
            acceleratorHandler.postDelayed(this, java.util.concurrent.TimeUnit.MINUTES.toMillis(2));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashLogger.init(getApplicationContext()); // Inicjalizacja Crash Loggera
        setContentView(R.layout.activity_main);

        // Pads the root layout by the system bar sizes so the content stays clear of the status
        // and navigation bars. The insets are returned unconsumed so child views still receive
        // them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinatorLayout), (v, insets) -> {
            Insets sysBar  = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(sysBar.left, sysBar.top, sysBar.right, sysBar.bottom);
            return insets;
        });

        // Launcher dla ActivityPhoto; wynik (JSON ze zdjęciami) przekazywany jest do JS
        photoActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            addLog("PhotoResult", "Odebrano wynik z ActivityPhoto, resultCode=" + result.getResultCode());
            if (result.getResultCode() == resultCodePhoto && result.getData() != null) {
                try {
                    Intent data = result.getData();
                    String resultData = data.getStringExtra("result");
                    if (resultData == null) {
                        addLog("PhotoResult", "Extra result jest null");
                        return;
                    }

                    // UTF-8 byte length can exceed the char count. For example, "ą" is 1 char but
                    // 2 bytes, so both numbers are logged.
                    int bytes = resultData.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
                    addLog("PhotoResult", "Odebrano result, chars=" + resultData.length() + ", bytes=" + bytes);

                    // Parsing is only a check: a malformed string throws JSONException, which is
                    // caught below, so it never reaches the page.
                    JSONObject jsonData = new JSONObject(resultData);
                    if (jsonData.has("data")) {
                        int count = jsonData.getJSONArray("data").length();
                        addLog("PhotoResult", "JSON poprawny, liczba obrazów=" + count);
                        // An empty "data" array only adds a toast. The string is still passed to
                        // JS below.
                        if (count == 0) {
                            Toast.makeText(this, R.string.msg_no_photo_added, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        addLog("PhotoResult", "JSON poprawny, ale brak pola data");
                    }

                    // The original string is sent, not the parsed object, so it goes through even
                    // when it has no "data" field.
                    runJSFunction("TASK_EDIT_SET_IMAGES", resultData);
                    addLog("PhotoResult", "Wywołano JS TASK_EDIT_SET_IMAGES");
                } catch (Exception e) {
                    addLog("PhotoResult", "Błąd przetwarzania wyniku: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    // The exception goes to CrashLogger, next to the string trail that addLog
                    // already wrote there.
                    CrashLogger.saveCrash(getApplicationContext(), e);
                }
            } else {
                addLog("PhotoResult", "Wynik pominięty, dataNull=" + (result.getData() == null));
            }
        });

        // Poproś o niezbędne pozwolenia
        PermissionUtility.requestMultiPermission(this, new Integer[]{
                PermissionUtility.REQUEST_PERMISSION_CAMERA,
                PermissionUtility.REQUEST_PERMISSION_READ_EXTERNAL_STORAGE,
                PermissionUtility.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE,
                PermissionUtility.REQUEST_PERMISSION_ACCESS_NETWORK_STATE,
                PermissionUtility.REQUEST_PERMISSION_ACCESS_LOCATION});

        // The custom host overwrites both static Configuration URLs, so any later code that reads
        // Configuration sees it.
        SPUser spUser = new SPUser(this);
        if(spUser.isCustomHost()) {
            Configuration.defaultUiHost = spUser.getCustomHost();
            Configuration.uiURL = spUser.getCustomHost();
        }

        setupBackgroundUpload();

        // finish() only schedules closing this activity, and CLEAR_TOP drops any activities above
        // an existing ActivityLogin.
        if(spUser.isLogged() == false) {
            Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }

        // Joined with no separator added. If uiURL is "H/" and the token is "T", the start page
        // becomes "H/security/login/T".
        Configuration.uiURLStartPage = Configuration.uiURL + "security/login/" + spUser.getToken();

        // Must run after setContentView, because initFAB looks up views in that layout.
        initFAB();

        // Przekazanie akcji do abstrakcyjnego helpera i silnika
        UIManager uiManager = new UIManager(this);
        // onPause and onResume use webViewHelper without a null check, so it has to be assigned
        // here in onCreate.
        webViewHelper = new WebViewHelper(this, uiManager);
        webViewHelper.setupWebView();

        uiManager.changeRecentAppsIcon();

        // Handle Deep Links
        try {
            Intent intent = getIntent();
            final String appLinkAction = intent.getAction();
            // Only a VIEW intent carrying a non-empty URI loads that URI. A VIEW intent whose data
            // is null or empty loads neither the link nor the home page.
            if (! intentHandled && appLinkAction != null && appLinkAction.equals(Intent.ACTION_VIEW)) {
                final Uri appLinkData = intent.getData();
                String url = "";
                if(appLinkData != null)
                    url = appLinkData.toString();
                if(!url.isEmpty()) {
                    intentHandled = true;
                    webViewHelper.loadIntentUrl(url);
                }
            }else{
                // Standardowe ładowanie domowego
                webViewHelper.loadHome();
            }
        } catch (Exception e) {
            // Any exception while reading the intent falls back to the home page.
            webViewHelper.loadHome();
        }

        // Obsługa przycisku "Back": najpierw menu FAB, potem historia WebView
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back first closes an open menu. Only when the menu is closed does it step back
                // through the WebView history.
                if (isFABOpen) {
                    closeFABMenu();
                } else {
                    // Delegacja do silnika WebView
                    if (!webViewHelper.goBack()) {
                        // Jeżeli silnik WebView nie ma gdzie się cofnąć, wywołaj domyślne powrót systemowy
                        setEnabled(false);
                        // This callback is disabled before re-dispatching, so the press reaches
                        // the next handler or the system default, which finishes the activity. It
                        // is re-enabled afterwards so the next press is handled here again.
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                }
            }
        });
    }

    /* Wynik prośby o uprawnienie geolokalizacji (requestCode 1) przekazywany do callbacku WebView */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the location request code is handled here, and only grantResults[0] decides. An
        // empty array, as from an interrupted request, counts as denied. The two booleans are
        // allow and retain.
        if (requestCode == WebViewHelper.APP_PERMISSIONS_REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionsCallback != null) {
                    permissionsCallback.invoke(permissionsOrigin, true, true);
                }
            } else {
                if (permissionsCallback != null) {
                    permissionsCallback.invoke(permissionsOrigin, false, false);
                }
            }
        } else {
            // Other request codes go to the superclass so that fragments and others still get
            // their results.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Binds the menu views. Each action item closes the menu before acting, so the overlay never
     * stays over a new screen or dialog.
     */
    private void initFAB() {
        fabLayoutExpanded = findViewById(R.id.fabLayoutExpanded);
        fabMain = findViewById(R.id.fabMain);
        fabLogout = findViewById(R.id.fabLogout);
        fabCleanup = findViewById(R.id.fabCleanup);
        fabRun = findViewById(R.id.fabRun);
        fabSettings = findViewById(R.id.fabSettings);
        fabAbout = findViewById(R.id.fabAbout);
        fabBGLayout = findViewById(R.id.fabBGLayout);

        fabLogout.setOnClickListener(v -> {
            closeFABMenu();
            logOut();
        });

        fabSettings.setOnClickListener(v -> {
            closeFABMenu();
            startActivity(new Intent(getApplicationContext(), ActivityPreferences.class));
        });

        fabAbout.setOnClickListener(v -> {
            closeFABMenu();
            startActivity(new Intent(getApplicationContext(), ActivityAbout.class));
        });

        fabCleanup.setOnClickListener(v -> {
            closeFABMenu();
            cleanupDevice();
        });

        fabRun.setOnClickListener(v -> {
            closeFABMenu();
            triggerUploadNow();
        });

        // The main button toggles the menu based on isFABOpen.
        fabMain.setOnClickListener(v -> {
            if (!isFABOpen) {
                showFABMenu();
            } else {
                closeFABMenu();
            }
        });

        // Tapping the dimmed overlay outside the menu closes it.
        fabBGLayout.setOnClickListener(v -> closeFABMenu());
    }

    private void showFABMenu(){
        isFABOpen=true;
        fabLayoutExpanded.setVisibility(View.VISIBLE);
        fabBGLayout.setVisibility(View.VISIBLE);
        // rotationBy is relative while closeFABMenu uses rotation(0), so the icon always returns
        // to 0° however many turns happened.
        fabMain.animate().rotationBy(180);
        fabLayoutExpanded.animate().translationY(getResources().getDimension(R.dimen.standard_60));
    }

    private void closeFABMenu(){
        isFABOpen=false;
        fabBGLayout.setVisibility(View.GONE);
        fabMain.animate().rotation(0);
        fabLayoutExpanded.animate().translationY(0);
        // A listener set on a view's animator stays attached for later animations, including the
        // open one. The isFABOpen check keeps the layout visible if the menu was reopened before
        // this close animation ended.
        fabLayoutExpanded.animate().translationY(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) {
                if(!isFABOpen){
                    fabLayoutExpanded.setVisibility(View.GONE);
                }
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }

    public void runJSFunction(String name, String parameters) {
        // The page's return value is only logged.
        webViewHelper.runJSFunction(name, parameters, value -> {
            Log.d(LOG_TAG, "Result from JS: " + value);
        });
    }

    private void addLog(String tag, String message) {
        // Writes through CrashLogger as well as logcat, so the photo-result trace is kept in the
        // crash log too.
        CrashLogger.saveCrash(getApplicationContext(), tag + ": " + message);
        Log.d(LOG_TAG, tag + ": " + message);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        int size = menu.size();
        for (int i = 0; i < size; i++) {
            Drawable drawable = menu.getItem(i).getIcon();
            if (drawable != null) {
                // mutate gives this item its own drawable state, so the tint does not spread to
                // other users of the same icon resource.
                drawable.mutate();
                // SRC_ATOP keeps the icon's shape and paints it in the light text color.
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.textColorLight), PorterDuff.Mode.SRC_ATOP);
                drawable.setAlpha(255);
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns true so the menu is always shown as inflated.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_settings){
            final Intent intent = new Intent(this, ActivityPreferences.class);
            startActivity(intent);
            return true;
        }
        if(id == R.id.menu_logout){
            logOut();
            return true;
        }
        if(id == R.id.menu_cleanup){
            cleanupDevice();
            return true;
        }
        if(id == R.id.menu_upload_now){
            triggerUploadNow();
            return true;
        }

        // Ids not matched above go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause(){
        webViewHelper.onPause();
        // Stopping here means no upload ticks run in the background, where only the periodic
        // worker runs.
        stopUploadAccelerator();
        super.onPause();
    }

    @Override
    protected void onResume() {
        webViewHelper.onResume();
        webViewHelper.forceCacheIfOffline();
        // onPause removes the callbacks, so each resume starts a single chain. The first tick
        // comes after 30 seconds.
        startUploadAccelerator();
        super.onResume();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Przy niskiej pamięci zapisz informację w logu
        if (level >= TRIM_MEMORY_MODERATE && webViewHelper != null) {
            CrashLogger.saveCrash(getApplicationContext(), "Low memory: clearing WebView RAM cache (level: " + level + ")");
            webViewHelper.clearCache(false);
        }
    }

    // --- FOREGROUND ACCELERATOR LOGIC ---

    private void startUploadAccelerator() {
        // Pierwsze wywołanie po 30 sekundach, potem co 2 min
        acceleratorHandler.postDelayed(acceleratorRunnable, java.util.concurrent.TimeUnit.SECONDS.toMillis(30));
    }

    private void stopUploadAccelerator() {
        // Removes every pending post of the runnable. Runs happen on the main thread, so none is
        // in progress while this executes.
        acceleratorHandler.removeCallbacks(acceleratorRunnable);
        Log.d(LOG_TAG, "Foreground accelerator stopped");
    }

    // --- MANUAL UPLOAD ---

    private void triggerUploadNow() {
        // The unique name with KEEP leaves a pending or running manual upload in place, so at most
        // one manual upload request exists and a long upload is not cancelled. The accelerator,
        // FAB and menu all share it.
        androidx.work.OneTimeWorkRequest uploadWorkRequest =
            new androidx.work.OneTimeWorkRequest.Builder(UploadWorker.class)
                .addTag("ManualUpload")
                .build();

        // This unique name is separate from the periodic "BackgroundUpload", and this request sets
        // no network constraint.
        androidx.work.WorkManager.getInstance(this).enqueueUniqueWork(
                "ManualBackgroundUpload", androidx.work.ExistingWorkPolicy.KEEP, uploadWorkRequest);

        // The toast appears on every call, including accelerator ticks and calls that KEEP
        // ignored.
        Toast.makeText(this, R.string.msg_upload_started, Toast.LENGTH_SHORT).show();
    }

    private void cleanupDevice() {
        // Only the direct entries of filesDir/Pictures are counted and deleted.
        java.io.File picturesDir = new java.io.File(getFilesDir(), "Pictures");

        if (!picturesDir.exists()) {
            Toast.makeText(this, R.string.msg_cleanup_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        java.io.File[] files = picturesDir.listFiles();
        // listFiles returns null on an I/O error or if the path is not a directory. That case
        // counts as zero and ends in the "empty" toast.
        int count = files != null ? files.length : 0;

        if (count == 0) {
            Toast.makeText(this, R.string.msg_cleanup_empty, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_cleanup)
                .setMessage(getString(R.string.msg_cleanup_confirm, count))
                .setPositiveButton(R.string.action_yes, (dialog, which) -> {
                    int deleted = 0;
                    // Deletes the snapshot listed before the dialog opened. Files added meanwhile
                    // stay, and File.delete fails on non-empty subdirectories.
                    for (java.io.File file : files) {
                        if (file.delete()) {
                            deleted++;
                        }
                    }
                    // Reports the number actually deleted, which can be lower than the count shown
                    // in the question.
                    Toast.makeText(this, getString(R.string.msg_cleanup_success, deleted), Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    private void logOut() {
        showLogoutDialog();
    }

    // Dialog potwierdzenia wylogowania
    void showLogoutDialog() {
        // Built through newInstance so the title and message ids sit in the fragment arguments.
        ActivityMain.MyLogoutDialogFragment newFragment = ActivityMain.MyLogoutDialogFragment.newInstance(
            R.string.title_logout, R.string.msg_logout, this);
        newFragment.show(getSupportFragmentManager(), "dialog");
    }

    public static class MyLogoutDialogFragment extends DialogFragment {
        Context context;

        public static MyLogoutDialogFragment newInstance(int title, int message, Context context) {
            MyLogoutDialogFragment frag = new MyLogoutDialogFragment();
            // The context is kept in a field, not in the arguments. A fragment recreated after a
            // rotation does not have it, so the positive button uses the fragment's activity.
            frag.context = context;
            Bundle args = new Bundle();
            // Resource ids go into the arguments Bundle, which survives fragment recreation,
            // unlike plain fields.
            args.putInt("title", title);
            args.putInt("message", message);
            frag.setArguments(args);
            return frag;
        }   

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the ids back from the arguments, so a recreated fragment shows the same texts.
            int title = getArguments().getInt("title");
            int message = getArguments().getInt("message");

            // The positive button casts the host activity to ActivityMain. showLogoutDialog always
            // shows it from ActivityMain. The empty negative listener just lets the dialog
            // dismiss.
            return new AlertDialog.Builder(requireActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.action_yes,
                            (dialog, whichButton) -> ((ActivityMain) requireActivity()).doLogoutClick())
                    .setNegativeButton(R.string.action_cancel,
                            (dialog, whichButton) -> { })
                    .create();
        }
    }

    public void doLogoutClick(){
        SPUser spUser = new SPUser(this);
        // Clear empties the user data and Save persists that, before the login screen opens.
        spUser.Clear();
        spUser.Save();
        startLogin();
    }

    private void startLogin(){
        final Intent intent = new Intent(getApplicationContext(), ActivityLogin.class);
        // Unlike the redirect in onCreate, no CLEAR_TOP flag is added here.
        startActivity(intent);
        finish();
    }

    // Nawigacja w Google Maps do współrzędnych (lat, lng) z JSON
    public void startNavigate(String loc) {
        JSONObject json;
        try {
            // Expects an object such as {"lat":52.1,"lng":21.0}. Invalid JSON returns silently.
            json = new JSONObject(loc);
        } catch (JSONException err) {
            return;
        }
        // A missing or JSON-null lat ends here. A missing lng is caught by getString below.
        if(json.isNull("lat")){
            Log.i(LOG_TAG, "No data navigation request");
            return;
        }
        String lat, lng;
        try{
            // getString turns numbers into text, so the example above gives
            // "google.navigation:q=52.1,21.0".
            lat = json.getString("lat");
            lng = json.getString("lng");
        }catch (JSONException err){
            Log.i(LOG_TAG, "No data navigation request");
            return;
        }

        String navigation = "google.navigation:q="+lat+","+lng;

        Log.d(LOG_TAG, navigation);

        Uri gmmIntentUri = Uri.parse(navigation);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // The intent is limited to the Google Maps app. If resolveActivity finds no handler,
        // nothing happens and no error is shown.
        mapIntent.setPackage("com.google.android.apps.maps");
        // Uruchom tylko, jeśli Google Maps jest dostępne
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    // Uruchamia ActivityPhoto dla podanego zadania
    public void startPhoto(String data){
        Intent intent = new Intent(getApplicationContext(), ActivityPhoto.class);
        Bundle bundle = new Bundle();
        // The given string travels as "idTask". The result comes back through the launcher
        // registered in onCreate.
        bundle.putString("idTask", data);
        intent.putExtras(bundle);
        // The launcher must be registered before the activity starts, which is why registration
        // sits in onCreate.
        photoActivityResultLauncher.launch(intent);
    }

    private void setupBackgroundUpload() {
        // Periodic uploads run only with a connected network.
        androidx.work.Constraints constraints = new androidx.work.Constraints.Builder()
                .setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                .build();

        // Minimum interval is 15 minutes for PeriodicWorkRequest
        androidx.work.PeriodicWorkRequest uploadWorkRequest =
            new androidx.work.PeriodicWorkRequest.Builder(UploadWorker.class, 15, java.util.concurrent.TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        // KEEP leaves an existing schedule in place, so calling this on every onCreate does not
        // restart the 15-minute period.
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "BackgroundUpload", androidx.work.ExistingPeriodicWorkPolicy.KEEP, uploadWorkRequest);

        Log.d(LOG_TAG, "Background upload worker scheduled (15 min interval)");
    }
}
