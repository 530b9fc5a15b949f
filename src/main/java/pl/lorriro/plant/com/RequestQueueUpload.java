/*
 * Uploads a file for an existing queue entry: the attached file makes the send multipart, and the
 * entry id travels as a form field.
 */
package pl.lorriro.plant.com;

import android.content.Context;
import android.util.Log;

import java.io.File;

public final class RequestQueueUpload extends RequestBase {
    private static final String LOG_TAG = "RequestQueueUpload ===== ";

    public RequestQueueUpload(Context context, File file, String id) {
        super(context, true);

        this.request = "/apiemployee/filequeue/upload/";
        Log.d(LOG_TAG, "Adding photo: " + file.getAbsolutePath());
        addFile(file);
        addData("id", id);
    }
}
