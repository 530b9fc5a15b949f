/*
 * Shows an about screen with the app version, the Android version and phone model, the number of
 * entries in the app's private Pictures folder, and the crash logs that CrashLogger formats. The
 * send button wraps those logs in a RequestLog, sends it through SPSender, and reports the outcome
 * in a toast. The back button closes the screen.
 */
package pl.lorriro.plant.activity;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;

import pl.lorriro.plant.R;
import pl.lorriro.plant.com.RequestLog;
import pl.lorriro.plant.library.SPHelper;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPSender;
import pl.lorriro.plant.utils.CrashLogger;

public class ActivityAbout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Pads the root view by the system bar sizes so content does not sit under them; the
        // insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        TextView txtAboutVersion = findViewById(R.id.txtAboutVersion);
        txtAboutVersion.setText(getString(R.string.msg_version) + " " + SPHelper.getAppVersionName(this));

        //Device info
        TextView txtDeviceInfo = findViewById(R.id.txtDeviceInfo);
        // listFiles returns null when the folder does not exist or cannot be read, so the count
        // then stays 0; it counts files and subfolders directly inside only.
        File[] files = new File(this.getFilesDir(), "Pictures").listFiles();
        int num_files = 0;
        if (files != null) {
            num_files = files.length;
        }
        txtDeviceInfo.setText("Android: " + SPHelper.getAndroidVersion() + " | Model: " + SPHelper.getPhoneModel() + "\n" + "Plików w folderze: " + num_files);

        //Logs
        TextView txtCrashLogs = findViewById(R.id.txtCrashLogs);
        String logs = CrashLogger.getLogsFormatted(this);
        txtCrashLogs.setText(logs);

        //Send logs
        Button btnAboutSendLogs = findViewById(R.id.btnAboutSendLogs);
        btnAboutSendLogs.setOnClickListener(view -> {
            // The logs are read again at click time, so the request carries the logs as they are
            // then, not the text set at creation.
            RequestLog request = new RequestLog(ActivityAbout.this, CrashLogger.getLogsAsArray(ActivityAbout.this));
            SPSender sender = new SPSender(ActivityAbout.this);
            // The callback may run off the main thread, so the toast is posted to the UI thread.
            // A failed send shows the error, with the local text when the server gave none.
            sender.SendRequest(request, result -> runOnUiThread(() -> {
                SPResponse response = new SPResponse(result);
                if (response.isError()) {
                    if (response.getError().getMessage().isEmpty()) response.getError().readMessage(this);
                    Toast.makeText(this, response.getError().getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Wysłano poprawnie", Toast.LENGTH_SHORT).show();
                }
            }));
        });

        //Back
        Button btnAboutBack = findViewById(R.id.btnAboutBack);
        btnAboutBack.setOnClickListener(view -> {
            finish();
        });
    }
}
