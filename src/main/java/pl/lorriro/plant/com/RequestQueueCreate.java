/*
 * Registers a file in the server queue by sending its local absolute path as remoteFilepath; no
 * file is attached, so it goes out as a JSON request.
 */
package pl.lorriro.plant.com;

import android.content.Context;
import android.util.Log;

import java.io.File;

public final class RequestQueueCreate extends RequestBase {
    private static final String LOG_TAG = "RequestQueueCreate ===== ";

    public RequestQueueCreate(Context context, File file) {
        super(context, true);

        this.request = "/apiemployee/filequeue/create/";
        Log.d(LOG_TAG, "Adding photo: " + file.getAbsolutePath());

        addData("remoteFilepath", file.getAbsolutePath());
    }
}
