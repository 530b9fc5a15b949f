package pl.lorriro.plant.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import pl.lorriro.plant.Configuration;
import pl.lorriro.plant.R;

/**
 * The parts of ActivityMain's screen around the WebView: the loading bar, the offline notice and
 * the entry in recent apps.
 */
public class UIManager {
    private final Activity activity;
    private final ProgressBar progressBar;
    private final TextView txtOffline;

    public UIManager(Activity activity) {
        this.activity = activity;
        progressBar = activity.findViewById(R.id.progressBar);
        txtOffline = activity.findViewById(R.id.txtOffline);
    }

    public void changeRecentAppsIcon() {
        activity.setTaskDescription(new ActivityManager.TaskDescription(
                activity.getString(R.string.app_name),
                BitmapFactory.decodeResource(activity.getResources(), R.mipmap.ic_launcher),
                ContextCompat.getColor(activity, R.color.colorPrimary)));
    }

    /**
     * A new page load also hides the offline notice of the previous one.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            setOffline(false);
            progressBar.setProgress(0);
        }
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    public void setLoadingProgress(int progress) {
        progressBar.setProgress(progress);
        if (progress >= Configuration.PROGRESS_THRESHOLD) {
            setLoading(false);
        }
    }

    public void setOffline(boolean offline) {
        txtOffline.setVisibility(offline ? View.VISIBLE : View.GONE);
    }
}
