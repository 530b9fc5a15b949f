/*
 * Plain data holder for one entry of a server answer: seven string fields with a getter each,
 * filled through setters by whoever parses the answer.
 */
package pl.lorriro.plant.library;

/**
 * One image or file queue entry from the server's answer, returned by ActivityPhoto to the page.
 */
public class SPResultImage {
    /**
     * Every field starts as an empty string, so a getter returns null only if a setter was given
     * null.
     */
    private String id = "";
    private String type = "";
    private String url = "";
    private String urlThumb = "";
    private String filename = "";
    private String filequeueId = "";
    private String state = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrlThumb() {
        return urlThumb;
    }

    public void setUrlThumb(String urlThumb) {
        this.urlThumb = urlThumb;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getFilequeueId() {
        return filequeueId;
    }

    public void setFilequeueId(String filequeueId) {
        this.filequeueId = filequeueId;
    }

    public String getState() {
        return state;
    }
}
