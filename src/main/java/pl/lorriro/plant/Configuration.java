/*
 * Holds app-wide settings as public static fields. Any class can reassign the non-final ones while
 * the app runs, and ActivityLogin does so with defaultUiHost to switch between the prod and test
 * UI hosts.
 */
package pl.lorriro.plant;

public class Configuration {

    public static final String engineName = "Plant";
    public static final String defaultApiHost = "https://app.example";

    /**
     * Starts equal to defaultUiHostProd; ActivityLogin compares it with that field to decide which
     * way to toggle.
     */
    public static String defaultUiHost = "https://app.example/phone/";
    public static String defaultUiHostProd = "https://app.example/phone/";
    public static String defaultUiHostTest = "https://app.example/phonetest/";

    public static int PROGRESS_THRESHOLD = 65;
    public static int SLIDE_EFFECT = 2200;
    public static boolean OVERRIDE_USER_AGENT = false;
    public static boolean ENABLE_MIXED_CONTENT = true;
    public static boolean POSTFIX_USER_AGENT = true;

    public static String USER_AGENT = "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/59.0.3071.115 Mobile PLANT/537.36";
    public static String USER_AGENT_POSTFIX = "Plant";

    public static String apiURL = defaultApiHost;
    /**
     * Takes defaultUiHostProd's value once, when the class initializes, so later reassignments of
     * either host field do not change it.
     */
    public static String uiURL = defaultUiHostProd;
    public static String uiURLStartPage = "";

    public static final boolean debugMode = true;

}
