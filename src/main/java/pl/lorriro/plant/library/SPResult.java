/*
 * Mutable holder of an HTTP status code and body text; the no-argument constructor gives status 0
 * and an empty body, which no real HTTP status can be mistaken for.
 */
package pl.lorriro.plant.library;

/**
 * Raw answer of the API: the HTTP status and the body text.
 */
public class SPResult {
    private int resultCode;
    private String resultString;

    public SPResult() {
        this(0, "");
    }

    public SPResult(int code, String text) {
        this.resultCode = code;
        this.resultString = text;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultString() {
        return resultString;
    }

    public void setResultString(String resultString) {
        this.resultString = resultString;
    }
}
