/*
 * Bundles one image's caption, bitmap and backing file with three flags (sending, sendSuccess,
 * sent) for tracking an upload. The class only stores these flags; callers set them through the
 * setters. deleteFiles removes the backing file.
 */
package pl.lorriro.plant.model;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;

public class ImageModel {
    private static final String LOG_TAG = "ImageModel===";
    String caption;
    Bitmap image;
    File file;

    boolean sending = false;


    boolean sendSuccess = false;

    boolean sent = false;

    public ImageModel(String caption, Bitmap image, File image_file){
        // A null image_file throws NullPointerException here, before any field is assigned.
        Log.d(LOG_TAG, image_file.getAbsolutePath());
        this.caption = caption;
        this.image = image;
        this.file = image_file;
    }

    public String getCaption() {
        return caption;
    }

    public Bitmap getImage() {
        return image;
    }

    public File getFile() {
        return file;
    }

    public boolean isSendSuccess() {
        return sendSuccess;
    }

    public void setSendSuccess(boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    public void deleteFiles(){
        // The boolean result of delete is ignored and any exception is swallowed, so a file that
        // could not be removed produces no signal.
        try {
            if (this.file != null) this.file.delete();
        }
        catch (Exception e){

        }
    }

}
