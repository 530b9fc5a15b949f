/*
 * Runs the login screen: checks that the email and password are filled in, sends a RequestSignIn
 * through SPSender, and, when the response has a positive user id, stores the id, name, login,
 * token and a UI host in SPUser before opening ActivityMain and finishing. Tapping the logo five
 * times toggles Configuration.defaultUiHost between the prod and test hosts and saves the matching
 * test flag in SPUser. loginStart shows progress and disables the button; each path shown then
 * ends in loginEnd, which sets the status message and restores the button.
 */
package pl.lorriro.plant.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.Objects;

import pl.lorriro.plant.Configuration;
import pl.lorriro.plant.R;
import pl.lorriro.plant.com.RequestSignIn;
import pl.lorriro.plant.library.SPHelper;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPResult;
import pl.lorriro.plant.library.SPSender;
import pl.lorriro.plant.library.SPUser;

public class ActivityLogin extends AppCompatActivity {
    // UI references.
    private EditText edtEmail;
    private EditText edtPassword;
    private TextView txtStatus;
    private ProgressBar loginProgress;
    private Button btnLogin;
    /**
     * Replaced by a new SPUser on each host toggle and each successful response, so no state
     * carries over between them through this field.
     */
    private SPUser user;
    private final String LOG_TAG = "ActivityLogin";

    /**
     * Only the test-account branch sets this. It is reset on every attempt, so a later login on
     * this screen does not reuse an earlier attempt's host.
     */
    String customHost = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        View root = findViewById(R.id.login_form);

        // Apply system bar padding
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Set up the login form.
        setTitle(R.string.app_name);

        edtEmail = findViewById(R.id.edtEmail);
        edtPassword = findViewById(R.id.edtPassword);
        txtStatus = findViewById(R.id.txtStatus);
        TextView txtParams = findViewById(R.id.txtParams);
        ImageView imgLogo = findViewById(R.id.titleLogo);

        loginProgress = findViewById(R.id.loginProgress);

        txtParams.setText("Version: " + SPHelper.getAppVersionName(getApplicationContext()) + "\nAndroid: " + SPHelper.getAndroidVersion() + "\nModel: " + SPHelper.getPhoneModel());

        btnLogin = findViewById(R.id.btnLogin);
        btnLogin.requestFocus();
        btnLogin.setOnClickListener(view -> loginUser());

        imgLogo.setOnClickListener(view -> switchURI());

    }
    //Toggle URI after 5+ clicks on logo
    private int logoClicked = 0;
    /**
     * Clicks 1 to 4 raise the counter to 4; the fifth sees 4 > 3, toggles the host and resets to
     * 0, so every fifth click toggles.
     */
    private void switchURI() {
        if (logoClicked > 3) {
            Log.d(LOG_TAG, "Switching URI");
            switchURINow();
            logoClicked = 0;
        } else {
            logoClicked++;
        }
    }

    private void switchURINow() {
        user = new SPUser(this);
        // The flag is saved through SPUser, while defaultUiHost is a static field that keeps its
        // value only for the life of the process.
        if (Objects.equals(Configuration.defaultUiHost, Configuration.defaultUiHostProd)) {
            Configuration.defaultUiHost = Configuration.defaultUiHostTest;
            user.setTest(true);
            Toast.makeText(this, "Przełączono na wersję testową phonetest", Toast.LENGTH_LONG).show();
        } else {
            Configuration.defaultUiHost = Configuration.defaultUiHostProd;
            user.setTest(false);
            Toast.makeText(this, "Przełączono na wersję produkcyjną phone", Toast.LENGTH_LONG).show();
        }
        user.Save();
    }

    public void loginUser() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null; requireNonNull then throws, and the empty catch means the
        // keyboard is simply not hidden.
        if(imm != null) try {
            imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ignored) {

        }
        // Called before validation so that the empty-field returns also pass through loginEnd and
        // re-enable the button.
        loginStart();
        String login = edtEmail.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces are sent as typed.
        String passwd = edtPassword.getText().toString();

        if (login.isEmpty()) {
            loginEnd(getString(R.string.error_fieldlogin));
            return;
        }
        if (passwd.isEmpty()) {
            loginEnd(getString(R.string.error_fieldpassword));
            return;
        }

        // Test account: password field may carry "password,customHost"
        customHost = "";
        if (login.equals("test@demo.example")) {
            try {
                // "secret,host" gives the password "secret" and the custom host "host". "secret"
                // or "secret," yields one element, so tmp[1] throws; passwd then keeps the whole
                // text before any comma and customHost stays empty.
                String[] tmp = passwd.split(",");
                passwd = tmp[0];
                customHost = tmp[1];
            } catch (Exception ignored) {

            }
        }

        RequestSignIn request = new RequestSignIn(getApplicationContext(), login, passwd);
        SPSender sender = new SPSender(getApplicationContext());
        // parseLoginResult is the callback and may run on another thread, so it switches to the UI
        // thread itself.
        sender.SendRequest(request, this::parseLoginResult);

    }

    private void parseLoginResult(SPResult result) {

        runOnUiThread(() -> {
            String msg;
            SPResponse response = new SPResponse(result);
            if (response.isError()) {
                msg = response.getError().getMessage();
                // When the server gave no message, readMessage fills one in.
                if (Objects.equals(msg, "")) {
                    response.getError().readMessage(this);
                    msg = response.getError().getMessage();
                }
            } else {
                user = new SPUser(this);
                try {
                    Integer userId;
                    // Any exception in this block, from reading the response through saving and
                    // starting the next screen, ends in message "(2)". A null id would throw on
                    // unboxing at the comparison below.
                    userId = response.getSubInt("user", "id");

                    Log.d(LOG_TAG, "USER ID: " + userId);

                    Log.d(LOG_TAG, "USER NAME: " + response.getSubString("user", "name"));


                    // An id of 0 or less counts as a failed login with message "(1)".
                    if (userId > 0) {
                        user.setId(userId);
                        String name = response.getSubString("user", "name") + " " + response.getSubString("user", "surname");

                        user.setName(name);
                        user.setLogin(response.getSubString("user", "login"));
                        user.setToken(response.getSubString("user", "token"));

                        // A host from the password field wins; otherwise the saved test flag picks
                        // the test host, and prod clears any earlier custom host with "".
                        if (!customHost.isEmpty()) {
                            user.setCustomHost(customHost);
                        } else {
                            if (user.isTest()) {
                                user.setCustomHost(Configuration.defaultUiHostTest);
                            } else {
                                user.setCustomHost("");
                            }
                        }
                        user.Save();
                        msg = "";
                        loginEnd(msg);
                        final Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                        // CLEAR_TOP removes activities above an existing ActivityMain. finish then
                        // drops this screen, so Back does not return to it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        this.finish();
                        // Skips the final loginEnd, which already ran with an empty message.
                        return;
                    } else {
                        Log.e(LOG_TAG, "Empty user data");
                        msg = getString(R.string.error_loginpassword) + " (1)";
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "Cant save response user");
                    msg = getString(R.string.error_loginpassword) + " (2)";
                }
            }
            loginEnd(msg);
        });

    }
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Factory for callers that need to open this screen.
     */
    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, ActivityLogin.class);
    }

    public void loginStart() {
        loginProgress.setVisibility(View.VISIBLE);
        txtStatus.setText("");
        // Disabling the button keeps a second tap from sending another request while one is
        // pending.
        btnLogin.setEnabled(false);
    }

    public void loginEnd(String msg) {
        // An empty message clears the status line.
        txtStatus.setText(msg);
        btnLogin.setEnabled(true);
        loginProgress.setVisibility(View.GONE);
    }

}
