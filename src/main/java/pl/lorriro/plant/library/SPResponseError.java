/*
 * Holds an error code and message for an API response, with fixed codes for known failures and a
 * mapping from code to a string resource.
 */
package pl.lorriro.plant.library;

import android.content.Context;

import pl.lorriro.plant.R;

public class SPResponseError {

    public final static int NOT_AUTHORIZED = 403;
    public final static int AUTH_TOKEN_NOT_SEND = 409;
    public final static int MALFORMED_REQUEST = 408;
    public final static int IMAGE_CANCELED = 410;
    /**
     * App-side code for a response body that failed JSON parsing, set by SPResponse.
     */
    public final static int INVALID_JSON = 601;
    public final static int INVALID_PARAMS = 423;
    private int code;
    private String message;

    /**
     * Code 0 here means no error, because SPResponse.isError only counts positive codes.
     */
    public SPResponseError(){
        this.code = 0;
        this.message = "";
    }

    public SPResponseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public SPResponseError(int code) {
        this.code = code;
        this.message = "";
    }

    /**
     * 500 is the code SPResponse uses when no result arrived; any code not listed, including 0,
     * maps to the unknown error text.
     */
    public int getStringFromCode(int code) {
        switch (code) {
            case NOT_AUTHORIZED:
                return R.string.error_api_notauthorized;
            case MALFORMED_REQUEST:
                return R.string.error_api_malformed;
            case INVALID_JSON:
                return R.string.error_api_json;
            case AUTH_TOKEN_NOT_SEND:
                return R.string.error_api_session;
            case SPResponseError.INVALID_PARAMS:
                return R.string.error_api_params;
            case SPResponseError.IMAGE_CANCELED:
                return R.string.error_api_image_canceled;
            case 500:
                return R.string.error_api_server;
            default:
                return R.string.error_api_unknown;
        }
    }

    @Override
    public String toString() {
        // Example: message Denied with code 403 prints as Denied[403].
        return message + "[" + code + "]";
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int errorCode) {
        this.code = errorCode;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String errorMessage) {
        this.message = errorMessage;
    }

    /**
     * Replaces whatever message the server sent with the localised text for the current code.
     */
    public void readMessage(Context context) {
        message = context.getString(getStringFromCode(code));
    }
}
