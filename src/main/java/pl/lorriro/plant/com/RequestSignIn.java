/*
 * Sign-in request carrying login and password; it passes false as the auth flag, unlike every
 * other request here.
 */
package pl.lorriro.plant.com;

import android.content.Context;

public final class RequestSignIn extends RequestBase {

    public RequestSignIn(Context context, String username, String password) {
        super(context, false);

        this.request = "/apiemployee/sign/in/";
        addData("login", username);
        addData("password", password);
    }
}
