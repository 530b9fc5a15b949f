package pl.lorriro.plant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import pl.lorriro.plant.activity.ActivityLogin;
import pl.lorriro.plant.com.RequestBase;
import pl.lorriro.plant.com.RequestSignIn;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPResult;
import pl.lorriro.plant.library.SPSender;
import pl.lorriro.plant.library.SPUser;

/**
 * The host's part for every test: the API stand-in (stubs/api_server.py) on a free loopback port,
 * its address in the system property plant.apiURL and in Configuration.apiURL, and a fresh
 * WorkManager, which androidx.startup sets up on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlantTestBase {
    public static final String LOGIN = "jan.kowalski@app.example";
    public static final String PASSWORD = "Sadzonka1";

    protected Context app;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reset on each test, because some tests point apiURL at a closed port or switch
        // defaultUiHost to the test host.
        Configuration.apiURL = apiUrl();
        Configuration.defaultUiHost = Configuration.defaultUiHostProd;
        Configuration.uiURL = Configuration.defaultUiHostProd;
        androidx.work.Configuration configuration = new androidx.work.Configuration.Builder().build();
        // Installs a new WorkManagerImpl as the delegate, so WorkManager.getInstance returns a
        // manager built on this test's application and configuration.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
    }

    /** Starts the stand-in once for this JVM, unless plant.apiURL already names a running one. */
    public static synchronized String apiUrl() throws Exception {
        // synchronized plus this early return keeps later calls in the same JVM from starting a
        // second server.
        String url = System.getProperty("plant.apiURL");
        if (url != null) return url;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        File store = Files.createTempDirectory("plant-api").toFile();
        Process server = new ProcessBuilder("python3", "stubs/api_server.py", String.valueOf(port), store.getPath())
                .redirectErrorStream(true).redirectOutput(new File(store, "server.log")).start();
        // The shutdown hook stops the Python process when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls for up to about 10 seconds (100 tries, 100 ms apart) until a TCP connect succeeds.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                // The properties are set only after a successful connect, so a failed start leaves
                // no cached URL.
                System.setProperty("plant.apiStore", store.getPath());
                System.setProperty("plant.apiURL", "http://127.0.0.1:" + port);
                return System.getProperty("plant.apiURL");
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("API stand-in did not start: " + new File(store, "server.log"));
    }

    protected static File store() {
        // The property is set by apiUrl, which setUpHost calls before each test.
        return new File(System.getProperty("plant.apiStore"));
    }

    /** Runs the main looper until the condition holds, as a phone's main thread would. */
    public static void waitFor(BooleanSupplier condition) {
        // Gives the condition 30 seconds; past that, the assertion fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper, such as callbacks posted by background
            // threads, then sleeps 10 ms so worker threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Sends the request through the app's SPSender and waits for its answer. */
    protected SPResult send(RequestBase request) {
        AtomicReference<SPResult> answer = new AtomicReference<>();
        // The latch records that the callback ran, on whatever thread it runs; the reference
        // carries its result out to the caller.
        CountDownLatch answered = new CountDownLatch(1);
        new SPSender(app).SendRequest(request, result -> {
            answer.set(result);
            answered.countDown();
        });
        waitFor(() -> answered.getCount() == 0);
        return answer.get();
    }

    /** Signs in against the stand-in and saves the user as ActivityLogin does. */
    protected SPUser signIn() {
        // Reads id, name and token from the "user" object in the response data.
        SPResponse response = new SPResponse(send(new RequestSignIn(app, LOGIN, PASSWORD)));
        SPUser user = new SPUser(app);
        user.setId(response.getSubInt("user", "id"));
        user.setName(response.getSubString("user", "name"));
        user.setToken(response.getSubString("user", "token"));
        // Save() persists the user, so later code that builds new SPUser(app) reads the signed-in
        // account.
        user.Save();
        return user;
    }

    /** Types into ActivityLogin's form, clicks it and waits for the answer. */
    protected static ActivityLogin login(String login, String password) {
        ActivityLogin screen = launch(ActivityLogin.class);
        ((EditText) screen.findViewById(R.id.edtEmail)).setText(login);
        ((EditText) screen.findViewById(R.id.edtPassword)).setText(password);
        screen.findViewById(R.id.btnLogin).performClick();
        // Done when the screen finishes (success) or the login button is enabled again (refusal).
        waitFor(() -> screen.isFinishing() || screen.findViewById(R.id.btnLogin).isEnabled());
        return screen;
    }

    protected static <T extends Activity> T launch(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** The next activity of this class that the given one started, passing over the system's. */
    protected static Intent started(Activity activity, Class<? extends Activity> cls) {
        Intent intent;
        // Passes over intents with no component, which are the system's, and ones for other
        // classes; returns null once the started intents run out.
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())));
        return intent;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
