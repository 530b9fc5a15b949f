/*
 * Appends timestamped text entries to one file in the app's private files directory and reads them
 * back, whole or split into entries. init installs a process-wide handler that writes the stack
 * trace of any uncaught exception before passing it on. Writing and whole-file reading are
 * synchronized on the class, so a read never sees an entry half-written.
 */
package pl.lorriro.plant.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps crashes and log lines in a file in the app's private storage, one timestamped entry each,
 * for the About screen and for RequestLog.
 */
public class CrashLogger {
    private static final String LOG_TAG = "CrashLogger";
    private static final String FILE_NAME = "crash_logs.txt";
    private static final String SEPARATOR = "\n--------\n";

    private static Context appContext;
    private static boolean installed = false;

    /**
     * Records uncaught exceptions, then hands them to the handler that was there before.
     */
    public static synchronized void init(Context context) {
        // The application context is kept rather than the given one, so a handler that outlives an
        // activity holds no reference to it.
        appContext = context.getApplicationContext();
        // A second install would wrap this handler in another copy and write each crash twice.
        if (installed) return;
        installed = true;
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            saveCrash(appContext, e);
            // Forwarding keeps whatever the earlier handler did, such as ending the process.
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static void saveCrash(Context context, Throwable e) {
        saveCrash(context, Log.getStackTraceString(e));
    }

    public static synchronized void saveCrash(Context context, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        // Append mode adds to the file; the separator written after each entry is what
        // getLogsAsArray splits on.
        try (FileOutputStream out = new FileOutputStream(getFile(context), true)) {
            out.write((time + " " + text + SEPARATOR).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            Log.e(LOG_TAG, "saveCrash: " + ex.getMessage());
        }
    }

    public static synchronized String getLogsFormatted(Context context) {
        File file = getFile(context);
        if (!file.exists()) return "";
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            Log.e(LOG_TAG, "getLogsFormatted: " + ex.getMessage());
            return "";
        }
    }

    public static String[] getLogsAsArray(Context context) {
        List<String> entries = new ArrayList<>();
        // Whitespace-only pieces between separators are dropped, so entries a and b give exactly
        // two elements.
        for (String entry : getLogsFormatted(context).split(SEPARATOR)) {
            if (!entry.trim().isEmpty()) entries.add(entry);
        }
        return entries.toArray(new String[0]);
    }

    private static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
