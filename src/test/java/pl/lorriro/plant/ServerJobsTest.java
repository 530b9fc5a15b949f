package pl.lorriro.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.preference.SwitchPreferenceCompat;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import pl.lorriro.plant.activity.ActivityAbout;
import pl.lorriro.plant.activity.ActivityLogin;
import pl.lorriro.plant.activity.ActivityMain;
import pl.lorriro.plant.activity.ActivityPhoto;
import pl.lorriro.plant.activity.ActivityPreferences;
import pl.lorriro.plant.com.RequestPing;
import pl.lorriro.plant.com.RequestQueueList;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPUser;
import pl.lorriro.plant.model.ImageModel;
import pl.lorriro.plant.utils.CrashLogger;
import pl.lorriro.plant.utils.WebViewHelper;

/** The jobs that talk to the API, run against its stand-in. */
public class ServerJobsTest extends PlantTestBase {

    private static String loadedUrl(Activity main) {
        // The last URL the main screen's WebView was asked to load.
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static ActivityMain startedMain(Activity login) {
        // Builds ActivityMain from the intent that the login screen started, so it sees the same
        // extras.
        return Robolectric.buildActivity(ActivityMain.class, started(login, ActivityMain.class)).setup().get();
    }

    @Test
    public void signInRefusesAWrongPasswordAndOpensTheAppWithTheRightOne() {
        ActivityLogin screen = login(LOGIN, "zle-haslo");
        // A wrong password gets the refusal text without the "(1)" that an unknown account gets in
        // RulesTest.
        assertEquals("Nieprawidłowy login lub hasło", text(screen, R.id.txtStatus));
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());

        screen = login(LOGIN, PASSWORD);
        SPUser user = new SPUser(app);
        assertEquals(7, (int) user.getId());
        assertEquals("Jan Kowalski", user.getName());
        assertTrue(screen.isFinishing());
        // After sign-in, the main page opens the UI host's security/login/ path followed by the
        // saved token.
        assertEquals(Configuration.defaultUiHostProd + "security/login/" + user.getToken(), loadedUrl(startedMain(screen)));
    }

    @Test
    public void theTestAccountSavesTheHostGivenWithItsPassword() {
        // For this account, the password field carries "demo," followed by a UI host, and that
        // host is saved as the user's custom host.
        ActivityLogin screen = login("test@demo.example", "demo,https://ui.example/custom/");
        SPUser user = new SPUser(app);
        assertEquals("https://ui.example/custom/", user.getCustomHost());
        assertEquals("https://ui.example/custom/security/login/" + user.getToken(), loadedUrl(startedMain(screen)));
    }

    @Test
    public void fiveClicksOnTheLogoSwitchToTheTestHost() {
        ActivityLogin screen = launch(ActivityLogin.class);
        // Four clicks leave the production host; the fifth switches to the test host. setUpHost
        // resets this for the next test.
        for (int i = 0; i < 4; i++) screen.findViewById(R.id.titleLogo).performClick();
        assertEquals(Configuration.defaultUiHostProd, Configuration.defaultUiHost);
        screen.findViewById(R.id.titleLogo).performClick();
        assertEquals(Configuration.defaultUiHostTest, Configuration.defaultUiHost);

        login(LOGIN, PASSWORD);
        assertEquals(Configuration.defaultUiHostTest, new SPUser(app).getCustomHost());
    }

    @Test
    public void aboutSendsTheLogsToTheServer() throws Exception {
        // nanoTime makes the entry unique, so the check on the server's logs.txt finds this run's
        // entry.
        String entry = "wpis " + System.nanoTime();
        CrashLogger.saveCrash(app, entry);
        ActivityAbout about = launch(ActivityAbout.class);
        String api = Configuration.apiURL;
        // The socket is bound and closed again, so its port refuses connections and the first send
        // must fail with the server-error text.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            Configuration.apiURL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        about.findViewById(R.id.btnAboutSendLogs).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.error_api_server), ShadowToast.getTextOfLatestToast());

        Configuration.apiURL = api;
        signIn();
        about.findViewById(R.id.btnAboutSendLogs).performClick();
        waitFor(() -> "Wysłano poprawnie".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new String(Files.readAllBytes(new File(store(), "logs.txt").toPath())).contains(entry));
    }

    /** Opens the photo screen from the page, adds two photos, sends them and hands the result back. */
    static JSONArray sendTwoPhotos(ActivityMain main, List<File> files) throws Exception {
        ((WebViewHelper.WebViewJavaScriptInterface) shadowOf((WebView) main.findViewById(R.id.webView))
                .getJavascriptInterface("device")).clientFunction("photo", "42");
        // The clientFunction("photo", "42") call above made ActivityMain start the photo screen;
        // that intent is built into a real activity here.
        Intent photoIntent = started(main, ActivityPhoto.class);
        ActivityPhoto photo = Robolectric.buildActivity(ActivityPhoto.class, photoIntent).setup().get();
        for (int i = 0; i < 2; i++) addFromGallery(photo);
        // The two saved copies in filesDir/Pictures are handed to the caller, which checks whether
        // sending removed or kept them.
        File[] saved = new File(photo.getFilesDir(), "Pictures").listFiles();
        files.addAll(List.of(saved));
        photo.findViewById(R.id.buttonSendPhoto).performClick();
        waitFor(photo::isFinishing);

        Intent result = shadowOf(photo).getResultIntent();
        // The result is handed back to ActivityMain by hand, and the page then gets a script
        // carrying TASK_EDIT_SET_IMAGES.
        shadowOf(main).receiveResult(photoIntent, shadowOf(photo).getResultCode(), result);
        String page = shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        assertTrue(page, page.contains("TASK_EDIT_SET_IMAGES"));
        // The result extra is JSON whose data array holds one item per photo.
        JSONArray items = new JSONObject(result.getStringExtra("result")).getJSONArray("data");
        assertEquals(2, items.length());
        return items;
    }

    static void addFromGallery(ActivityPhoto photo) throws Exception {
        File picked = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A small 40x30 JPEG in a temp file plays the picked gallery image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        photo.findViewById(R.id.fabSelect).performClick();
        Intent pick = shadowOf(photo).getNextStartedActivity();
        // The select button starts ACTION_PICK; answering it with the file's URI adds the photo to
        // the list.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Thread.sleep(2); // the saved name carries the time in milliseconds
    }

    @Test
    public void photosGoDirectlyWhenBackgroundSendingIsSwitchedOff() throws Exception {
        signIn();
        ActivityPreferences settings = launch(ActivityPreferences.class);
        ActivityPreferences.SettingsFragment fragment = (ActivityPreferences.SettingsFragment)
                settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Background sending is on by default; one click turns it off, so photos go straight to
        // the server.
        SwitchPreferenceCompat background = fragment.findPreference("preferences_background");
        background.performClick();
        assertFalse(background.isChecked());

        List<File> files = new java.util.ArrayList<>();
        JSONArray items = sendTwoPhotos(launch(ActivityMain.class), files);
        for (int i = 0; i < 2; i++) {
            String name = items.getJSONObject(i).getString("filename");
            assertEquals("image", items.getJSONObject(i).getString("type"));
            assertTrue(name, new File(store(), name).exists());
        }
        for (File file : files) assertFalse(file.exists());

        SPUser user = new SPUser(app);
        // With a token the server refuses, the screen still finishes, but the photo's file is
        // kept.
        user.setToken("wygasly");
        user.Save();
        ActivityPhoto photo = launch(ActivityPhoto.class);
        addFromGallery(photo);
        File refused = ((ImageModel) ((ListView) photo.findViewById(R.id.layPhoto)).getAdapter().getItem(0)).getFile();
        photo.findViewById(R.id.buttonSendPhoto).performClick();
        waitFor(photo::isFinishing);
        assertTrue(refused.exists());
    }

    @Test
    public void photosGoToTheServerQueueByDefaultAndKeepTheirFiles() throws Exception {
        signIn();
        List<File> files = new java.util.ArrayList<>();
        JSONArray items = sendTwoPhotos(launch(ActivityMain.class), files);
        // Queued items carry a non-empty filequeueId, the local files stay, and the server lists
        // both as pending.
        for (int i = 0; i < 2; i++) assertFalse(items.getJSONObject(i).getString("filequeueId").isEmpty());
        for (File file : files) assertTrue(file.exists());
        assertEquals(2, queue("pending").length());
    }

    private JSONArray queue(String status) {
        // Lists the server's queue items in the given status: pending, done or error.
        RequestQueueList request = new RequestQueueList(app);
        request.addData("status", status);
        return new SPResponse(send(request)).getJSONArrayStrict("items");
    }

    @Test
    public void theWorkerUploadsTheQueueAndReportsMissingFiles() throws Exception {
        signIn();
        ActivityMain main = launch(ActivityMain.class);
        List<File> files = new java.util.ArrayList<>();
        sendTwoPhotos(main, files);
        // One file is removed, so the worker has one item to upload and one to report as missing.
        assertTrue(files.get(0).delete());

        shadowOf(main).clickMenuItem(R.id.menu_upload_now);
        // The menu item enqueues the unique work "ManualBackgroundUpload"; the test polls until it
        // reaches a finished state.
        waitFor(() -> manualUpload().getState().isFinished());
        JSONArray done = queue("done");
        JSONArray failed = queue("error");
        assertEquals(1, done.length());
        // The queue entry records the phone's absolute path of the uploaded file as
        // remoteFilepath.
        assertEquals(files.get(1).getAbsolutePath(), done.getJSONObject(0).getString("remoteFilepath"));
        assertEquals(1, failed.length());
        assertTrue(failed.getJSONObject(0).getString("errorMessage").contains(files.get(0).getName()));
        assertEquals(0, queue("pending").length());
    }

    private WorkInfo manualUpload() {
        try {
            // Blocks on the future for the unique work's infos and takes the first; any failure
            // becomes an AssertionError.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("ManualBackgroundUpload").get().get(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theWorkerTriesAgainLaterWhenTheServerDoesNotAnswer() throws Exception {
        signIn();
        ActivityMain main = launch(ActivityMain.class);
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            Configuration.apiURL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        shadowOf(main).clickMenuItem(R.id.menu_upload_now);
        // One run attempt with the work back in ENQUEUED means the worker asked to be retried when
        // the closed port gave no answer.
        waitFor(() -> manualUpload().getRunAttemptCount() == 1 && manualUpload().getState() == WorkInfo.State.ENQUEUED);
    }

    @Test
    public void pingGetsTheServersAnswer() {
        signIn();
        SPResponse response = new SPResponse(send(new RequestPing(app)));
        assertTrue(response.isSuccess());
        // The ping answer carries a non-empty "time" value.
        assertFalse(response.getString("time").isEmpty());
    }
}
