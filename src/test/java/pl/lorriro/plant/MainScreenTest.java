/*
 * Robolectric tests that drive ActivityMain with a user already saved: they work the floating
 * menu, options menu, dialogs, the page's JavaScript bridge named device, the WebView clients and
 * activity results, then check started intents, toasts, WorkManager work, view visibility and the
 * crash log file. signedIn runs before each test and empties the started-activity queue, so later
 * getNextStartedActivity checks see only what the test itself caused.
 */
package pl.lorriro.plant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.SwitchPreferenceCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import pl.lorriro.plant.activity.ActivityAbout;
import pl.lorriro.plant.activity.ActivityLogin;
import pl.lorriro.plant.activity.ActivityMain;
import pl.lorriro.plant.activity.ActivityPhoto;
import pl.lorriro.plant.activity.ActivityPreferences;
import pl.lorriro.plant.com.RequestPing;
import pl.lorriro.plant.library.SPUser;
import pl.lorriro.plant.utils.CrashLogger;
import pl.lorriro.plant.utils.WebViewHelper;

/** The jobs of the main screen, with a user saved as ActivityLogin saves one. */
public class MainScreenTest extends PlantTestBase {
    /**
     * Kept so tests can pause, resume or recreate the activity; after recreate, controller.get()
     * returns the new instance while main still points to the old one.
     */
    private ActivityController<ActivityMain> controller;
    private ActivityMain main;

    @Before
    public void signedIn() {
        SPUser user = new SPUser(app);
        user.setId(7);
        user.setName("Jan Kowalski");
        user.setToken("t0k3n");
        // The user must be saved before the activity is built, because the first test expects the
        // saved token at the end of the first loaded URL.
        user.Save();
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        main = controller.get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the permission prompt
    }

    private WebView webView() {
        return main.findViewById(R.id.webView);
    }

    /**
     * Calls the Java object registered under the JavaScript name device the way page script would,
     * and returns its string answer.
     */
    private String bridge(String function, String param) {
        return ((WebViewHelper.WebViewJavaScriptInterface) shadowOf(webView()).getJavascriptInterface("device"))
                .clientFunction(function, param);
    }

    /**
     * Mirrors a user who expands the menu before reaching an item, then runs queued main-thread
     * work so dialogs and toasts exist before any assertion.
     */
    private void openFabMenuAndClick(int id) {
        main.findViewById(R.id.fabMain).performClick();
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Acts on the newest dialog, then idles the looper so the click's effects are finished before
     * the next check.
     */
    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int visibility(ActivityMain activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Registers a resolver entry for the intent in Robolectric's package manager, so the app finds
     * something to handle it; without this the intent counts as unhandled.
     */
    private static void handles(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void startingSignedInLoadsTheAppAndSetsUpThePhone() throws Exception {
        // Signed-in start: the production UI host, then security/login/, then the saved token.
        assertEquals(Configuration.defaultUiHostProd + "security/login/t0k3n", shadowOf(webView()).getLastLoadedUrl());
        // Periodic work under the unique name BackgroundUpload is waiting, not running, right
        // after start.
        WorkInfo periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("BackgroundUpload").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());
        assertEquals(512 + 2 + 4 + 256 + 8, shadowOf(main).getLastRequestedPermission().requestCode);
        // Read by reflection because Activity keeps what setTaskDescription received in a private
        // field; only the label is checked.
        ActivityManager.TaskDescription task = ReflectionHelpers.getField(main, "mTaskDescription");
        assertEquals("Plant", task.getLabel());
    }

    @Test
    public void theFabMenuOpensAndClosesAndBackWalksTheHistory() {
        main.findViewById(R.id.fabMain).performClick();
        assertEquals(View.VISIBLE, visibility(main, R.id.fabLayoutExpanded));
        assertEquals(View.VISIBLE, visibility(main, R.id.fabBGLayout));
        // A click on the dimmed background closes the menu; one idle second lets delayed hiding
        // run before visibility is checked.
        main.findViewById(R.id.fabBGLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, visibility(main, R.id.fabLayoutExpanded));
        assertEquals(View.GONE, visibility(main, R.id.fabBGLayout));

        // Back while the menu is open closes the menu instead of leaving the page or the screen.
        main.findViewById(R.id.fabMain).performClick();
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, visibility(main, R.id.fabBGLayout));

        // With WebView history, back goes one page back and keeps the activity; with none, back
        // finishes it.
        shadowOf(webView()).setCanGoBack(true);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(main.isFinishing());
        shadowOf(webView()).setCanGoBack(false);
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logOutAsksFirstAndClearsTheUserOnYes() {
        // A negative answer keeps the user signed in.
        openFabMenuAndClick(R.id.fabLogout);
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new SPUser(app).isLogged());

        // The same action from the options menu, with the screen re-created while the dialog
        // shows; the re-created dialog's positive button must still clear the user, start the
        // login screen and finish the current one.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate(); // the phone turns while the dialog is open
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new SPUser(app).isLogged());
        assertTrue(started(controller.get(), ActivityLogin.class) != null && controller.get().isFinishing());
    }

    @Test
    public void settingsOpenWithBackgroundSendingOn() {
        // The floating item and the options item both open settings; the started intent is then
        // used to build the settings screen.
        openFabMenuAndClick(R.id.fabSettings);
        assertTrue(started(main, ActivityPreferences.class) != null);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        ActivityPreferences settings = Robolectric.buildActivity(ActivityPreferences.class,
                started(main, ActivityPreferences.class)).setup().get();
        ActivityPreferences.SettingsFragment fragment = (ActivityPreferences.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // With no value set by the test, the background sending switch reads as on.
        assertTrue(((SwitchPreferenceCompat) fragment.findPreference("preferences_background")).isChecked());
    }

    /**
     * Creates count empty .jpg files in filesDir/Pictures, the folder the about screen counts and
     * clean-up empties, and returns that folder.
     */
    private File pictures(int count) throws Exception {
        File folder = new File(app.getFilesDir(), "Pictures");
        folder.mkdirs();
        for (int i = 0; i < count; i++) new File(folder, "p" + i + ".jpg").createNewFile();
        return folder;
    }

    @Test
    public void aboutShowsTheVersionTheDeviceThePhotosAndTheLogs() throws Exception {
        pictures(2);
        CrashLogger.saveCrash(app, "wpis do pokazania");
        openFabMenuAndClick(R.id.fabAbout);
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, started(main, ActivityAbout.class)).setup().get();
        // The file count 2 in the device line matches the two pictures created above.
        assertEquals("Wersja 1.3.4", text(about, R.id.txtAboutVersion));
        assertEquals("Android: 15 | Model: robolectric\nPlików w folderze: 2", text(about, R.id.txtDeviceInfo));
        assertTrue(text(about, R.id.txtCrashLogs).contains("wpis do pokazania"));
        about.findViewById(R.id.btnAboutBack).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void cleanUpDeletesThePhotosAfterAsking() throws Exception {
        // With no pictures folder yet, clean-up only shows a toast and asks nothing.
        openFabMenuAndClick(R.id.fabCleanup);
        assertEquals("Brak plików do usunięcia", ShadowToast.getTextOfLatestToast());

        File folder = pictures(3);
        shadowOf(main).clickMenuItem(R.id.menu_cleanup);
        // With three files the question names the count, and the positive answer empties the
        // folder and reports the same count.
        assertEquals("Usunąć zdjęcia z telefonu (plików: 3)?",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, folder.listFiles().length);
        assertEquals("Usunięto plików: 3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadNowEnqueuesTheWorkerAndTheAcceleratorRepeatsIt() throws Exception {
        // Run now enqueues one-off work under ManualBackgroundUpload and toasts; the options item
        // toasts a second time.
        openFabMenuAndClick(R.id.fabRun);
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("ManualBackgroundUpload").get().size());
        assertEquals("Rozpoczęto wysyłanie plików", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.menu_upload_now);
        assertEquals(2, ShadowToast.shownToastCount());

        // Thirty seconds later a third toast shows that a repeat ran while resumed; paused for
        // five minutes no further toast comes, so pausing stops the repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(3, ShadowToast.shownToastCount());
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void thePageCallsIntoThePhone() {
        // photo with a task id starts ActivityPhoto carrying that id as idTask.
        bridge("photo", "42");
        assertEquals("42", started(main, ActivityPhoto.class).getStringExtra("idTask"));

        // Expected intent: a navigation query for the coordinates, bound to the maps app's
        // package.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=52.1,21.0"))
                .setPackage("com.google.android.apps.maps");
        // With no app to handle it, navigate starts nothing; once handled, invalid JSON and JSON
        // without lat are still ignored, and only full coordinates start the intent.
        bridge("navigate", "{\"lat\":52.1,\"lng\":21.0}");
        assertNull(shadowOf(main).getNextStartedActivity());
        handles(navigation);
        bridge("navigate", "nie json");
        bridge("navigate", "{\"lng\":21.0}");
        assertNull(shadowOf(main).getNextStartedActivity());
        bridge("navigate", "{\"lat\":52.1,\"lng\":21.0}");
        assertTrue(navigation.filterEquals(shadowOf(main).getNextStartedActivity()));

        // appInstanceId answers the same value on repeated calls, and RequestPing sends that same
        // value.
        String id = bridge("appInstanceId", "");
        assertEquals(id, bridge("appInstanceId", ""));
        assertEquals(id, new RequestPing(app).getData().get("appInstanceId"));

        // An unknown function name ends in a toast naming the function and its parameter, shown
        // once the looper runs.
        bridge("scan", "x");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unknown function: scan, with param: x", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void photoResultsReachThePageOnlyAsJson() {
        // Cancelling ActivityPhoto with back returns plain text; fed back to ActivityMain it is
        // not JSON, so no script runs in the page and a processing error is logged.
        bridge("photo", "42");
        Intent request = started(main, ActivityPhoto.class);
        ActivityPhoto photo = Robolectric.buildActivity(ActivityPhoto.class, request).setup().get();
        photo.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(photo.isFinishing());
        assertEquals("ANULOWANO", shadowOf(photo).getResultIntent().getStringExtra("result"));
        shadowOf(main).receiveResult(request, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        assertTrue(CrashLogger.getLogsFormatted(app).contains("PhotoResult: Błąd przetwarzania wyniku"));

        // A JSON result with an empty data array toasts that no photo was added and still runs
        // page script carrying TASK_EDIT_SET_IMAGES.
        bridge("photo", "43");
        shadowOf(main).receiveResult(started(main, ActivityPhoto.class), ActivityMain.resultCodePhoto,
                new Intent().putExtra("result", "{\"data\":[]}"));
        assertEquals(app.getString(R.string.msg_no_photo_added), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("TASK_EDIT_SET_IMAGES"));
    }

    @Test
    public void aDeepLinkOpensItsPageAndAnyOtherLinkTheHomePage() {
        // A link on the accepted host is loaded as given, and starting that page opens no other
        // app and no dialog; a link to another host loads the start page instead.
        String link = "https://plant.example/zadania/5";
        ActivityMain linked = Robolectric.buildActivity(ActivityMain.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        WebView page = linked.findViewById(R.id.webView);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        while (shadowOf(linked).getNextStartedActivity() != null) ; // the permission prompt
        shadowOf(page).getWebViewClient().onPageStarted(page, link, null);
        assertNull(shadowOf(linked).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ActivityMain other = Robolectric.buildActivity(ActivityMain.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/zadania/5"))).setup().get();
        assertEquals(Configuration.uiURLStartPage, shadowOf((WebView) other.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void theWebViewHandlersAnswerThePage() {
        WebSettings settings = webView().getSettings();
        // File and content access from the page are all off.
        assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess()
                || settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
        boolean[] allowed = {false};
        // A geolocation prompt from the page asks for fine location; once the permission is
        // granted, the page's callback is told to allow.
        shadowOf(webView()).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example",
                (origin, allow, retain) -> allowed[0] = allow);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);

        // An outside URL with no app to open it shows the no-app dialog; once an app handles
        // ACTION_VIEW for it, that intent is started instead.
        String outside = "https://other.example/plik.pdf";
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), outside, null);
        assertEquals(app.getString(R.string.error_noapp_description),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(outside));
        handles(view);
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), outside, null);
        assertTrue(view.filterEquals(shadowOf(main).getNextStartedActivity()));

        // A main-frame load error shows the offline notice; the next page start hides it again.
        String page = webView().getUrl();
        shadowOf(webView()).getWebViewClient().onReceivedError(webView(), request(page), error());
        assertEquals(View.VISIBLE, visibility(main, R.id.txtOffline));
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), page, null);
        assertEquals(View.GONE, visibility(main, R.id.txtOffline));
        // Progress below the threshold shows the bar at that value; reaching PROGRESS_THRESHOLD
        // hides it.
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), 30);
        assertEquals(30, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        assertEquals(View.VISIBLE, visibility(main, R.id.progressBar));
        shadowOf(webView()).getWebChromeClient().onProgressChanged(webView(), Configuration.PROGRESS_THRESHOLD);
        assertEquals(View.GONE, visibility(main, R.id.progressBar));

        // With no active network, resuming switches the page to use the cache before the network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        controller.pause().resume();
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView().getSettings().getCacheMode());

        // Moderate memory pressure clears the WebView cache but keeps its disk files.
        main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertFalse(shadowOf(webView()).didClearCacheIncludeDiskFiles());

        // After the renderer is reported gone, the old WebView is destroyed and detached, and the
        // WebView now in the layout loads the start page.
        WebView dead = webView();
        shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, new RenderProcessGoneDetail() {
            public boolean didCrash() { return true; }
            public int rendererPriorityAtExit() { return WebView.RENDERER_PRIORITY_BOUND; }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(dead).wasDestroyCalled() && dead.getParent() == null);
        assertEquals(Configuration.uiURLStartPage,
                shadowOf((WebView) controller.get().findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /**
     * A main-frame GET request for the failing URL, as the error callback receives it.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * A load error whose description reports an unresolved host name.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
    }

    @Test
    public void crashesAndLogLinesAreKeptShownAndSent() throws Exception {
        // The exception goes uncaught on its own thread; joining waits until that thread's handler
        // has finished writing the record.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("awaria w tle");
        });
        crashing.start();
        crashing.join();
        // A photo result with no intent is still logged as received.
        bridge("photo", "1");
        shadowOf(main).receiveResult(started(main, ActivityPhoto.class), ActivityMain.resultCodePhoto, null);

        // The about screen shows both entries, and sending the logs uploads a file that contains
        // both.
        signIn();
        ActivityAbout about = launch(ActivityAbout.class);
        assertTrue(text(about, R.id.txtCrashLogs).contains("awaria w tle"));
        assertTrue(text(about, R.id.txtCrashLogs).contains("PhotoResult: Odebrano wynik z ActivityPhoto"));
        about.findViewById(R.id.btnAboutSendLogs).performClick();
        waitFor(() -> "Wysłano poprawnie".equals(ShadowToast.getTextOfLatestToast()));
        String sent = new String(java.nio.file.Files.readAllBytes(new File(store(), "logs.txt").toPath()));
        assertTrue(sent.contains("awaria w tle") && sent.contains("PhotoResult: Odebrano wynik z ActivityPhoto"));
    }
}
