/*
 * Sends a RequestBase to the API and reports the outcome as an SPResult through an IFTask.
 * SendRequest appends the request path to the configured base URL, then posts as multipart through
 * Volley when files are attached, otherwise as a JSON body through SPHttpClient on a background
 * thread. Both paths read the session token from SPUser at send time; the multipart path puts it
 * in an Authorization header.
 */
package pl.lorriro.plant.library;

import android.content.Context;
import android.util.Log;

import androidx.core.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import pl.lorriro.plant.Configuration;
import pl.lorriro.plant.com.RequestBase;
import pl.lorriro.plant.utils.VolleyMultipartRequest;
import pl.lorriro.plant.utils.VolleySingleton;

public class SPSender {

    private final String LOG_TAG = "SPSender";
    private final SPHttpClient io;
    private final Context context;

    /**
     * Starts as the base URL; SendRequest appends the request path to it, and both send paths use
     * the combined value.
     */
    private String post_url;

    public SPSender(Context context) {
        this.post_url = Configuration.apiURL;
        this.io = new SPHttpClient();
        this.context = context;
    }

    public void SendRequest(RequestBase request, IFTask task) {

        this.post_url += request.getRequestPath();
        Log.d(LOG_TAG, "SendRequestURL: " + post_url);
        if(request.hasImages()) {
            sendMultipartRequest(request, task);
        } else {
            sendJsonRequest(request.getDataAsPairs(), task);
        }
    }

    private void sendJsonRequest(List<Pair<String, Object>> data, final IFTask task) {

        // A new single-thread executor is created on each call and shut down once its task ends.
        // The callback runs on that worker thread, not the main thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        // Only the field count is logged, values may contain credentials
        Log.d(LOG_TAG, "SendData: " + data.size() + " fields");
        executorService.execute(() -> {

            // Stays null if the post throws, which SPResponse reads as code 500.
            SPResult result = null;
            try {

                // Common and request-specific fields go out together as one flat JSON object body.
                String dataToString = getQueryAsJsonString(data);

                SPUser user = new SPUser(context);
                result = io.PostString(this.post_url, dataToString, user.getToken());

            } catch(Exception e) {
                Log.e(LOG_TAG, "SendData: " + e.getMessage());
            }

            if(task != null) task.onTaskCompleted(result);
        });
        executorService.shutdown();
    }

    /**
     * Builds a map from the pairs, a later pair with the same key replacing an earlier one, and
     * serialises it with JSONObject.
     */
    private String getQueryAsJsonString(List<Pair<String,Object>> data_pairs){
        Map<String, Object> forConversion = new HashMap<>();
        for (Pair<String, Object> o : data_pairs)
            forConversion.put(o.first, o.second);

        return new JSONObject(forConversion).toString();
    }

    /**
     * task is called without a null check on both success and error, so a non-null task is needed
     * here.
     */
    public void sendMultipartRequest(RequestBase request, final IFTask task) {
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, post_url,
            response -> {
                String resultResponse = new String(response.data);
                SPResult result = new SPResult();
                result.setResultString(resultResponse);
                result.setResultCode(response.statusCode);

                task.onTaskCompleted(result);

            },
            error -> {
                // An HTTP error status arrives here with its body and is passed on as a normal
                // SPResult; a failure with no response at all gives null.
                NetworkResponse error_response = error.networkResponse;
                if (error_response != null) {
                    String errorText = new String(error_response.data);
                    SPResult result = new SPResult(error_response.statusCode, errorText);
                    task.onTaskCompleted(result);
                } else {
                    task.onTaskCompleted(null);
                }
            }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                SPUser user = new SPUser(context);
                params.put("Authorization", user.getToken());
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                // Every data value becomes text through String.valueOf, so a null value is sent as
                // the text null and nested maps as their toString.
                Map<String, String> params = new HashMap<>();
                for (Pair<String,Object> data : request.getDataAsPairs())
                    params.put(data.first, String.valueOf(data.second));

                return params;
            }

            @SuppressWarnings("TryFinallyCanBeTryWithResources")
            @Override
            protected Map<String, DataPart> getByteData() {
                Map<String, DataPart> params = new HashMap<>();

                int i = 0;
                for (File file : request.getFiles()) {
                    // The counter rises before the read, so a file that fails to read leaves a
                    // gap: if the second of three fails, the parts are file1 and file3.
                    i++;
                    // The buffer is sized from file.length cast to int, and the whole file is held
                    // in memory.
                    int size = (int) file.length();
                    byte[] bytes = new byte[size];

                    try {
                        BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
                        //noinspection ResultOfMethodCallIgnored
                        buf.read(bytes, 0, bytes.length);
                        buf.close();
                        // Every part is labelled image/jpeg, whatever the file holds.
                        params.put("file" + i, new DataPart(file.getName(), bytes, "image/jpeg"));
                    } catch (IOException e){
                        Log.e(LOG_TAG, "sendMultipartRequest: " + e.getMessage());
                    }

                }
                return params;
            }
        };

        // 20000 ms initial timeout, one retry, backoff multiplier 1; Volley adds timeout times
        // multiplier on retry, so the retry waits up to 40000 ms.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
            20000,
            1,
            1f));

        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest);
    }
}
