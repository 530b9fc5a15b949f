package pl.lorriro.plant.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import pl.lorriro.plant.com.RequestBase;
import pl.lorriro.plant.com.RequestQueueList;
import pl.lorriro.plant.com.RequestQueueUpdate;
import pl.lorriro.plant.com.RequestQueueUpload;
import pl.lorriro.plant.library.SPResponse;
import pl.lorriro.plant.library.SPResult;
import pl.lorriro.plant.library.SPSender;

/**
 * Uploads the files of the server's pending queue entries (made by ActivityPhoto through
 * RequestQueueCreate). A missing file or a refused upload is reported with RequestQueueUpdate.
 * When the server does not answer, the rest waits for the next run. Files are left in place; the
 * clean-up menu removes them.
 */
public class UploadWorker extends Worker {
    private static final String LOG_TAG = "UploadWorker";
    private static final long ANSWER_TIMEOUT_SECONDS = 120;

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SPResult listResult = send(new RequestQueueList(context));
        if (listResult == null) return Result.retry();
        SPResponse list = new SPResponse(listResult);
        JSONArray items = list.getJSONArrayStrict("items");
        if (list.isError() || items == null) {
            Log.d(LOG_TAG, "No queue to upload: " + list.getError());
            return Result.success();
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String id = item.optString("id");
            File file = new File(item.optString("remoteFilepath"));
            if (!file.exists()) {
                send(new RequestQueueUpdate(context, id, "Plik nie istnieje: " + file.getAbsolutePath()));
                continue;
            }
            SPResult uploadResult = send(new RequestQueueUpload(context, file, id));
            if (uploadResult == null) return Result.retry();
            SPResponse upload = new SPResponse(uploadResult);
            if (upload.isError()) {
                send(new RequestQueueUpdate(context, id, upload.getError().toString()));
            }
        }
        return Result.success();
    }

    /**
     * Sends the request and waits for its answer; null when none came.
     */
    private SPResult send(RequestBase request) {
        CountDownLatch answered = new CountDownLatch(1);
        SPResult[] answer = new SPResult[1];
        new SPSender(getApplicationContext()).SendRequest(request, result -> {
            answer[0] = result;
            answered.countDown();
        });
        try {
            if (!answered.await(ANSWER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        return answer[0];
    }
}
