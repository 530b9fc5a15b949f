/*
 * Request that posts the given errors object to the log creation endpoint, sent with the auth flag
 * set.
 */
package pl.lorriro.plant.com;

import android.content.Context;

public final class RequestLog extends RequestBase {
    private static final String LOG_TAG = "RequestLog ===== ";

    public RequestLog(Context context, Object errors) {
        super(context, true);

        this.request = "/apiemployee/log/create/";
        addData("errors", errors);
    }
}
