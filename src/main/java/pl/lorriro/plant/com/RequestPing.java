/*
 * Auth-flagged request to the ping endpoint carrying only the common fields.
 */
package pl.lorriro.plant.com;

import android.content.Context;

public final class RequestPing extends RequestBase {

    public RequestPing(Context context) {
        super(context, true);

        this.request = "/apicommon/ping/";
    }
}
