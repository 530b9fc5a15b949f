package pl.lorriro.plant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import pl.lorriro.plant.activity.ActivityLogin;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPResponseError;
import pl.lorriro.plant.library.SPResult;
import pl.lorriro.plant.utils.PermissionUtility;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends PlantTestBase {

    /**
     * Wraps a status code and body the way a network answer would arrive.
     */
    private static SPResponse response(int code, String body) {
        return new SPResponse(new SPResult(code, body));
    }

    @Test
    public void responsesReadDataErrorsAndBrokenBodies() throws Exception {
        SPResponse ok = response(200, "{\"data\":{\"user\":{\"id\":5,\"name\":\"Ala\"},\"items\":[{\"id\":\"a\"},{\"id\":\"b\"}]}}");
        assertTrue(ok.isSuccess());
        assertEquals(5, (int) ok.getSubInt("user", "id"));
        assertEquals("Ala", ok.getSubString("user", "name"));
        assertEquals("b", ok.getJSONArrayStrict("items").getJSONObject(1).getString("id"));
        // A missing key reads as null from both the strict and the plain array getter.
        assertNull(ok.getJSONArrayStrict("files"));
        assertNull(ok.getJSONArray("files"));

        SPResponse refused = response(423, "{\"error\":{\"code\":\"423\",\"message\":\"Brak pliku\"}}");
        assertTrue(refused.isError());
        assertEquals(423, refused.getError().getCode());
        assertEquals("Brak pliku", refused.getError().getMessage());

        // A body that is not JSON yields the INVALID_JSON code; a null result is read as error
        // 500.
        assertEquals(SPResponseError.INVALID_JSON, response(200, "<html>").getError().getCode());
        assertEquals(500, new SPResponse(null).getError().getCode());
        // An error object in the body under status 200 still does not count as an error.
        assertFalse(response(200, "{\"error\":{\"code\":\"403\",\"message\":\"x\"}}").isError());
    }

    @Test
    public void errorCodesReadTheirLocalTexts() {
        // Parallel arrays: code i must read text i, whatever message the server sent. 999, which
        // has no text of its own, falls to error_api_unknown.
        int[] codes = {403, 408, 601, 409, 423, 410, 500, 999};
        int[] texts = {R.string.error_api_notauthorized, R.string.error_api_malformed, R.string.error_api_json,
                R.string.error_api_session, R.string.error_api_params, R.string.error_api_image_canceled,
                R.string.error_api_server, R.string.error_api_unknown};
        for (int i = 0; i < codes.length; i++) {
            SPResponseError error = new SPResponseError(codes[i], "z serwera");
            error.readMessage(app);
            assertEquals(app.getString(texts[i]), error.getMessage());
        }
    }

    @Test
    public void theLoginFormChecksItsFieldsAndTheUserInTheAnswer() {
        ActivityLogin screen = launch(ActivityLogin.class);
        // An empty form is stopped locally with a status text, and the button stays enabled for
        // another try.
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("Podaj login", text(screen, R.id.txtStatus));
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());
        ((android.widget.EditText) screen.findViewById(R.id.edtEmail)).setText(LOGIN);
        screen.findViewById(R.id.btnLogin).performClick();
        assertEquals("Podaj hasło", text(screen, R.id.txtStatus));
        assertTrue(screen.findViewById(R.id.btnLogin).isEnabled());

        // An unknown account gets the text with "(1)". The wrong-password case in ServerJobsTest
        // expects the same text without it.
        assertEquals("Nieprawidłowy login lub hasło (1)", text(login("bez.konta@app.example", PASSWORD), R.id.txtStatus));
    }

    @Test
    public void permissionsAreAskedOnlyWhenMissingWithTheirSumAsCode() {
        ActivityLogin activity = launch(ActivityLogin.class);
        // CAMERA and ACCESS_FINE_LOCATION are granted before the request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        PermissionUtility.requestMultiPermission(activity, new Integer[]{512, 2, 4, 256, 8});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // 2 + 4 + 256 = 262: only the missing flags are added into the request code. 512 and 8
        // drop out as the two granted ones, and the three missing permissions are asked in the
        // order their flags were given.
        assertEquals(2 + 4 + 256, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE}, request.requestedPermissions);
    }
}
