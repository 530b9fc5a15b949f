/*
 * Base for API requests: the constructor records app and device details as data fields every
 * request carries, and subclasses set the request path and add their own fields or files. SPSender
 * reads the path, the data and the file list to choose and build the HTTP call, while toJson
 * serialises path, headers and data into one JSON object.
 */
package pl.lorriro.plant.com;

import android.content.Context;

import androidx.core.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import pl.lorriro.plant.library.SPHelper;
import pl.lorriro.plant.library.SPUser;

@SuppressWarnings("unchecked")
public abstract class RequestBase {
    protected final String appVersion;
    protected final String androidVersion;
    protected final String phoneModel;
    protected final String appInstanceId;
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, Object> data = new HashMap<>();
    private final List<File> files = new ArrayList<>();
    protected String request;

    /**
     * Common fields are added before a subclass constructor body runs, so a subclass calling
     * addData with the same name overwrites them.
     */
    public RequestBase(Context context, boolean auth) {
        appVersion = SPHelper.getAppVersionName(context);
        phoneModel = SPHelper.getPhoneModel();
        androidVersion = String.valueOf(SPHelper.getAndroidVersion());
        SPUser user = new SPUser(context);
        appInstanceId = user.getAppInstanceId();
        addData("appInstanceId", appInstanceId);
        addData("version", appVersion);
        addData("model", phoneModel);
        addData("source", "android");
        addData("os", androidVersion);
        setAuth(auth);
    }

    public void addHeader(String name, String value){
        headers.put(name, value);
    }

    /**
     * Empty here; the constructor calls it with the auth flag passed by each subclass.
     */
    protected void setAuth(boolean auth){

    }

    public void addFile(File file){
        files.add(file);
    }

    public List<File> getFiles() {
        return files;
    }

    public void addData(String name, Object value){
        data.put(name, value);
    }

    public String toJson(){

        Map<String, Object> request = new HashMap<>();
        // Adds the debug header on each call; repeated calls just overwrite the same key.
        addHeader("debug", "true");
        request.put("request", this.request);
        request.put("headers", this.headers);
        request.put("data", this.data);
        return new JSONObject(request).toString();
    }

    public String getRequestPath() {
        return request;
    }

    public Map<String, Object> getData(){
        return data;
    }

    public List<Pair<String,Object>> getDataAsPairs(){

        // Pair order follows HashMap iteration, so it is not the insertion order.
        List<Pair<String,Object>> list = new ArrayList<>();
        for(Map.Entry<String,Object> entry : data.entrySet())
            list.add(new Pair<>(entry.getKey(), entry.getValue()));
        return list;

    }

    /**
     * True whenever any file was added; SPSender then sends multipart instead of JSON.
     */
    public boolean hasImages() {
        return !files.isEmpty();
    }
}
