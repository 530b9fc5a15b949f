/*
 * Turns an SPResult from the server into an error state plus a flat map of string values taken
 * from the body's data object. The constructor sets the error first, from a missing result or the
 * status code, then parses data, which can replace the error with INVALID_JSON when the body is
 * not JSON. Getters read that map and fall back to empty strings, zero, false or null instead of
 * throwing; nested objects are stored as JSON text and parsed again on demand by the sub getters.
 */
package pl.lorriro.plant.library;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SPResponse {

    private final String LOG_TAG = "SPResponse=====";
    /**
     * Each value is kept as a string: nested objects and arrays are stored as their JSON text.
     */
    private final Map<String, String> data = new HashMap<>();
    private SPResponseError error;

    public SPResponse(SPResult result) {

        // No server connection
        if (result == null) {
            // A null result maps to code 500, which SPResponseError turns into the server error
            // message.
            error = new SPResponseError(500);
            return;
        }

        Log.d(LOG_TAG, "Response CODE: " + result.getResultCode());
        Log.d(LOG_TAG, "Response STRING: " + result.getResultString());

        // HTTP status outside 200-399
        if (result.getResultCode() < 200 || result.getResultCode() >= 400) {
            // Example: status 404 with body {"error":{"code":"403","message":"x"}} yields code 403
            // and message x.
            error = parseError(result.getResultString());
        }

        // Runs for error responses too, so data fields in an error body are still readable.
        parseData(result.getResultString());
    }

    private void parseData(String data_string){
        try {
            JSONObject body = new JSONObject(data_string);
            try {
                // A missing or null data key leaves the map empty; a data value that is not an
                // object is caught by the inner catch and also leaves it empty.
                if(body.isNull("data")) {
                    Log.i(LOG_TAG, "No data in response (1)");
                } else {
                    JSONObject rdata = body.getJSONObject("data");
                    Iterator<String> iter = rdata.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // Android's getString coerces non-string values to text, e.g. the number 5
                        // is stored as "5".
                        data.put(key, rdata.getString(key));
                    }
                }

            } catch (Exception ex) {
                Log.i(LOG_TAG, "No data in response (2)");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            // A body that is not JSON at all replaces any error already set from the status code.
            error = new SPResponseError(SPResponseError.INVALID_JSON);
        }
    }

    private SPResponseError parseError(String data_string) {

        try {
            JSONObject body = new JSONObject(data_string);

            try {
                // An error body without an error object returns code 0, which isError treats as no
                // error.
                if (body.isNull("error")) {
                    return new SPResponseError();
                } else {
                    JSONObject errorObject = body.getJSONObject("error");
                    Log.i(LOG_TAG, "Resulting in ERROR");
                    // The code is read as text and parsed, so a non-numeric code lands in the
                    // catch as INVALID_JSON.
                    return new SPResponseError(Integer.parseInt(errorObject.getString("code")), errorObject.getString("message"));
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "No error in response");
                error = new SPResponseError(SPResponseError.INVALID_JSON);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            error = new SPResponseError(SPResponseError.INVALID_JSON);
        }
        // Reached only after a parse failure, when error has just been set to INVALID_JSON.
        return error;
    }

    /**
     * Parses a JSON object string into string values; on failure it returns the entries read so
     * far and marks the whole response INVALID_JSON, so a bad nested value makes isError true.
     */
    private Map<String, String> stringToMap(String text){
        Map<String, String> data = new HashMap<>();
        try {
            JSONObject jObject = new JSONObject(text);
            Iterator<?> keys = jObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                data.put(key, jObject.getString(key));
            }

        } catch (JSONException e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
            error = new SPResponseError(SPResponseError.INVALID_JSON);
        }
        return data;
    }

    @SuppressWarnings("SameParameterValue")
    public JSONObject stringToJSONObject(String text){
        JSONObject jObject = null;
        try {
            jObject = new JSONObject(text);

        } catch (JSONException e) {
            Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
        }
        return jObject;
    }

    public boolean isError() {
        // Only a positive code counts as an error, so an SPResponseError with code 0 means
        // success.
        if (error == null) return false;
        return error.getCode() > 0;
    }

    public boolean isSuccess(){
        return !isError();
    }

    public SPResponseError getError() {
        return error;
    }

    /**
     * Example: if data.user was the object {"age":30}, getSubInt("user","age") returns 30; a
     * missing parent or field, or a non-numeric value, gives 0.
     */
    public Integer getSubInt(String parent, String field){
        String parent_string = getString(parent);
        if(parent_string.isEmpty()) return 0;
        Map<String,String> parent_fields = stringToMap(parent_string);

        int out = 0;
        if(parent_fields.containsKey(field)) {
            String field_string = parent_fields.get(field);
            try {
                out = Integer.parseInt(field_string);
            } catch (NumberFormatException ignored) {
                Log.e(LOG_TAG, "Can't parse to int: " + field_string);
            }
        }
        return out;
    }

    /**
     * Missing keys and non-numeric values both give 0, so 0 cannot tell absence from a real zero.
     */
    public Integer getInt(String key){
        int out = 0;
        if(data.containsKey(key)) {
            String out_string = data.get(key);
            try {
                out = Integer.parseInt(out_string);
            } catch (NumberFormatException ignored) {
                Log.e(LOG_TAG, "Can't parse to int: " + out_string);
            }
        }
        return out;
    }

    /**
     * Any text other than true, ignoring case, gives false, as Boolean.parseBoolean does.
     */
    public Boolean getBoolean(String key){
        boolean out = false;
        if(data.containsKey(key)) {
            String out_string = data.get(key);
            try {
                out = Boolean.parseBoolean(out_string);
            } catch (NumberFormatException ignored) {
                Log.e(LOG_TAG, "Can't parse to boolean: " + out_string);
            }
        }
        return out;
    }

    /**
     * Same lookup as getSubInt but returns the raw text, or an empty string when parent or field
     * is missing.
     */
    public String getSubString(String parent, String field){
        String parent_string = getString(parent);
        if(parent_string.isEmpty()) return "";
        Map<String,String> parent_fields = stringToMap(parent_string);

        if(parent_fields.containsKey(field)) return parent_fields.get(field);
        else return "";
    }

    public String getString(String key){
        if(data.containsKey(key)) return data.get(key);
        else return "";
    }

    /**
     * Missing or unparsable values give 0.
     */
    public float getFloat(String key){
        float out = 0;
        if(data.containsKey(key)) {
            String out_string = data.get(key);
            try {
                out = Float.parseFloat(out_string);
            } catch (NumberFormatException ignored) {
                Log.e(LOG_TAG, "Can't parse to boolean: " + out_string);
            }
        }
        return out;
    }

    /**
     * Behaves exactly like getString.
     */
    public String getData(String key) {
        if (data.containsKey(key)) return data.get(key);
        else return "";
    }

    /**
     * Treats the value under key as a JSON object and returns its files array, whatever key is
     * passed; null if the value is not an object or has no such array.
     */
    public JSONArray getJSONArray(String key) {
        JSONArray outArray = null;
        try {
            String parent = getString(key);

            JSONObject jObject = new JSONObject(parent);

            outArray = jObject.getJSONArray("files");
        } catch (JSONException e) {
            return outArray;
        }
        return outArray;
    }

    /**
     * Expects the value under key to be a JSON array itself and returns null when the text does
     * not parse as one.
     */
    public JSONArray getJSONArrayStrict(String key) {
        JSONArray outArray = null;
        try {
            outArray = new JSONArray(getString(key));
        } catch (JSONException e) {
            return outArray;
        }
        return outArray;
    }
}
