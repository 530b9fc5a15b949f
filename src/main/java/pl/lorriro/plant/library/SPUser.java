/*
 * Holds the signed-in user's id, name, login, token, custom host and test flag. The constructor
 * reads all six from SPSettings under the APP_USER_* keys. Setters change only the in-memory copy,
 * and nothing is written back until Save stores all six under the same keys. Separately,
 * getAppInstanceId keeps an installation identifier under its own key, which works whether or not
 * a user is logged in.
 */
package pl.lorriro.plant.library;

import android.content.Context;

import java.util.UUID;

public class SPUser {
    private Integer id;
    private String name;
    private String login;
    private String token;
    private String customHost = "";
    private Boolean test=false;
    SPSettings settings;
    /**
     * These are the keys used in SPSettings. APP_INSTANCE_ID is written only by getAppInstanceId,
     * so neither Save nor Clear ever touches it.
     */
    public static final String APP_USER_ID = "appUser_uid";
    public static final String APP_USER_NAME = "appUser_name";
    public static final String APP_USER_LOGIN = "appUser_login";
    public static final String APP_USER_TOKEN = "appUser_token";
    public static final String APP_USER_CUSTOMHOST = "appUser_host";
    public static final String APP_USER_TEST = "appUser_test";
    public static final String APP_INSTANCE_ID = "app_instance_id";

    public SPUser(Context context){
        settings=new SPSettings(context);
        id=settings.getInt(APP_USER_ID);
        name=settings.getString(APP_USER_NAME);
        login=settings.getString(APP_USER_LOGIN);
        token=settings.getString(APP_USER_TOKEN);
        customHost=settings.getString(APP_USER_CUSTOMHOST);
        test=settings.getBoolean(APP_USER_TEST);
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCustomHost() {
        return customHost;
    }

    public void setCustomHost(String customHost) {
        this.customHost = customHost;
    }

    public Boolean getTest() {
        return test;
    }

    public void setTest(Boolean test) {
        this.test = test;
    }

    /**
     * Resets five fields in memory only; test keeps its current value. SPSettings still holds the
     * old values until Save is called. After this, isLogged returns false because id is 0.
     */
    public void Clear(){
        this.id = 0;
        this.name = "";
        this.login = "";
        this.token = "";
        this.customHost = "";
    }

    public void Save(){
        settings.setInt(APP_USER_ID,id);
        settings.setString(APP_USER_NAME,name);
        settings.setString(APP_USER_LOGIN,login);
        settings.setString(APP_USER_TOKEN,token);
        settings.setString(APP_USER_CUSTOMHOST,customHost);
        settings.setBoolean(APP_USER_TEST,test);
    }

    public boolean isCustomHost() {
        return !customHost.isEmpty();
    }

    public boolean isTest() {
        return test;
    }

    /**
     * An id of 0 or less counts as logged out, so a freshly cleared user (id 0) is reported as not
     * logged.
     */
    public boolean isLogged() {
        return id>0;
    }

    /**
     * Pobiera unikalny identyfikator tej instalacji aplikacji.
     * Jeśli identyfikator nie istnieje, zostanie utworzony i zapisany.
     * 
     * @return identyfikator UUID instancji aplikacji (niezależny od zalogowania)
     */
    public String getAppInstanceId() {
        // An empty stored value is treated as "not yet created". The first call generates a random
        // UUID and stores it at once, without waiting for Save. Later calls read back that same
        // string for as long as the setting is kept.
        String instanceId = settings.getString(APP_INSTANCE_ID, "");
        if (instanceId.isEmpty()) {
            // First run - generate new UUID for this app installation
            instanceId = java.util.UUID.randomUUID().toString();
            settings.setString(APP_INSTANCE_ID, instanceId);
        }
        return instanceId;
    }
}
