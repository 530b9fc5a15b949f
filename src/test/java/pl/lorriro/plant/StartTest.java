/*
 * Runs the app the way a phone's launcher does: it finds the package's launcher activity, follows
 * each activity that starts another, and prints the visible texts of the screen it lands on. With
 * the plant.login property set, it fills in the form, waits for the answer and prints the
 * following screen. follow builds each activity from the intent the previous one started. describe
 * and texts walk the view tree to produce the printout.
 */
package pl.lorriro.plant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.lorriro.plant.activity.ActivityLogin;

/**
 * The start: runs the app as a phone's launcher does and prints the screen it lands on. With
 * -Dplant.login=... -Dplant.password=... it signs in there and prints the next screen.
 */
public class StartTest extends PlantTestBase {

    @Test
    public void startsOnTheLoginScreen() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Takes the first launcher activity the package manager resolves for this package.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
        Activity screen = follow(main.setClassName(app, launcher.activityInfo.name));
        String text = describe(screen);
        System.out.println(text);
        assertEquals(ActivityLogin.class, screen.getClass());
        // The landing screen must be the login form, showing the sign-in text and version 1.3.4.
        assertTrue(text, text.contains("Zaloguj") && text.contains("Version: 1.3.4"));

        String login = System.getProperty("plant.login");
        if (login != null) {
            ((EditText) screen.findViewById(R.id.edtEmail)).setText(login);
            ((EditText) screen.findViewById(R.id.edtPassword)).setText(System.getProperty("plant.password", ""));
            screen.findViewById(R.id.btnLogin).performClick();
            Activity form = screen;
            waitFor(() -> form.isFinishing() || form.findViewById(R.id.btnLogin).isEnabled());
            // After a successful sign-in, this is the activity the form started; null means the
            // form stayed open, so it is printed again.
            Intent next = shadowOf(screen).getNextStartedActivity();
            System.out.println(next == null ? describe(screen) : describe(follow(next)));
        }
    }

    /** Launches the activity the intent names and each one it starts in turn, as Android would. */
    @SuppressWarnings("unchecked")
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            // The component's class name is loaded by reflection, so any screen in the chain can
            // be built.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Each step replaces the activity, so the loop returns the last one, which started no
            // activity with a component.
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // The system's own screens, such as the permission prompt, have no component here.
            do intent = shadowOf(activity).getNextStartedActivity();
            while (intent != null && intent.getComponent() == null);
        }
        return activity;
    }

    private static String describe(Activity activity) {
        // A header with the activity's class name and title, followed by one line per visible
        // text.
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void texts(View view, StringBuilder text) {
        // A hidden view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty field shows its hint instead, so empty form fields still appear in the
            // printout.
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) text.append(shown).append('\n');
        }
        // A WebView contributes the URL it currently shows.
        if (view instanceof WebView) text.append("WebView: ").append(((WebView) view).getUrl()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
