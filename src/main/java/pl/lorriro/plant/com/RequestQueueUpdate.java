/*
 * Reports failure for one queue entry: sends its id, the given error message and a fixed status of
 * error.
 */
package pl.lorriro.plant.com;

import android.content.Context;

public final class RequestQueueUpdate extends RequestBase {
    private static final String LOG_TAG = "RequestQueueUpdate ===== ";

    public RequestQueueUpdate(Context context, String id, String error) {
        super(context, true);

        this.request = "/apiemployee/filequeue/update/";
        addData("id", id);
        addData("errorMessage", error);
        addData("status", "error");
    }
}
