/*
 * Asks for the file queue, filtered by adding a status of pending to the data fields.
 */
package pl.lorriro.plant.com;

import android.content.Context;

public final class RequestQueueList extends RequestBase {
    private static final String LOG_TAG = "RequestQueueList ===== ";

    public RequestQueueList(Context context) {
        super(context, true);

        this.request = "/apiemployee/filequeue/list/";
        addData("status", "pending");
    }
}
